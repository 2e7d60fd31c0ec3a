/*
 * Shows the item list as editable rows, each with a name, a rate field, plus and minus buttons and
 * a delete button, and keeps the rates in a parallel list of RateItem indexed by cursor position.
 * bindView fills that list from the cursor the first time a position is bound and links each entry
 * to the row's EditText and TextWatcher. After that, typing, losing focus, button taps and
 * held-button repeats all change the cached rate through updateRate. Any change sets dirty, and
 * saveRates writes every cached rate back by name and clears it. refresh requeries, updates the
 * owning fragment's empty view and swaps the cursor.
 */
package com.zallelin.laundrytracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources.Theme;
import android.database.Cursor;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelin.laundrytracker.AppUtils.AppLog;

import java.util.ArrayList;

public class RateCursorAdapter extends CursorAdapter {
    
    /**
     * Currency decimal places from Settings; they set the input filter, the rounding in increment
     * and decrement, and whether a step is 1 or 0.5. The constructors and refresh read this value
     * again.
     */
    private int precision = 2;
    /**
     * Interval between steps while plus or minus is held: 150 ms, about six or seven steps a
     * second.
     */
    private static int repeatDelayMs = 150;

    /**
     * Per-row view holder, kept as the root view's tag; newView creates it once and later binds
     * reuse it.
     */
    static class RateHolder {
        public Button plusButton;
        public Button minusButton;
        public EditText rateField;
        public TextView itemName;
        public RateWatcher rateWatcher;
        public int position;
        public ImageButton deleteButton;
    }
    
    /**
     * Each row gets one RateWatcher for its own field, made in newView; it reads the position from
     * the field's tag, so it follows the row when the view is rebound.
     */
    private class RateWatcher implements TextWatcher {

        private EditText rateField;
        
        private RateWatcher(EditText field) {
            rateField = field;
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            int position = (Integer)rateField.getTag();
            AppLog.debug("Position = " + position);
            String rateStr = rateField.getText().toString();
            double rate = 0;
            // An empty field or a lone decimal point counts as 0, so partial input such as "."
            // never reaches Double.parseDouble.
            if (! rateStr.equals("") && ! rateStr.equals(".")) {
                rate = Double.parseDouble(rateField.getText().toString());
            }
            AppLog.trace("New rate = " + rate);
            // Any text change that reaches here marks the list unsaved; updateRate and bindView
            // detach this watcher before their own setText, so only user edits arrive.
            dirty = true;
            // refreshDisplay is false so the text being typed is not rewritten under the user's
            // cursor.
            updateRate(position, rate, false);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AppLog.traceEnter();
        }
    }

    /**
     * Stores a rate in the cached item at position. When refreshDisplay is true, it also rewrites
     * that item's field with the currency-formatted value. The field is the one last bound to this
     * position, so the position must have been bound first.
     */
    private void updateRate(int position, double rate, boolean refreshDisplay) {
        AppLog.debug("Position = " + position + ", Rate = " + rate
                + ", RefreshField = " + refreshDisplay);
        RateItem item = items.get(position);
        item.rate = rate;
        if (refreshDisplay) {
            // The watcher is detached around setText so the rewrite does not call
            // afterTextChanged, which would loop back here and set dirty; the selection then moves
            // to the end of the new text.
            item.rateField.removeTextChangedListener(item.rateWatcher);
            item.rateField.setText(AppUtils.formatCurrency(context, item.rate, false));
            int end = item.rateField.length();
            item.rateField.setSelection(end);
            item.rateField.addTextChangedListener(item.rateWatcher);
        }
    }

    /**
     * Cached rows in cursor order, so an index equals a cursor position; bindView adds entries and
     * a confirmed delete removes them.
     */
    private ArrayList<RateItem> items;
    /**
     * True after an edit or step not yet saved; saveRates or setDirty clears it.
     */
    private boolean dirty;
    /**
     * Owning fragment, which refresh tells whether to show its empty view.
     */
    private DhobiItemsFragment listener;
    private LayoutInflater inflater;
    private Context context;
    
    public RateCursorAdapter(Context context, DhobiItemsFragment listener, int flags) {
        super(context, App.getDatabase().queryItems(), flags);
        AppUtils.AppLog.traceEnter();
        this.context = context;
        this.listener = listener;
        inflater = (LayoutInflater)this.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        dirty = false;
        items = new ArrayList<RateItem>();
        precision = Settings.getCurrencyDecimalPlaces(context);
    }

    /**
     * Takes an existing list in place of an empty one. bindView only reads the cursor for
     * positions past the list's end, so the supplied rates win over database values for positions
     * already in the list.
     */
    public RateCursorAdapter(Context context, DhobiItemsFragment listener, int flags, ArrayList<RateItem> items) {
        super(context, App.getDatabase().queryItems(), flags);
        AppUtils.AppLog.traceEnter();
        this.context = context;
        this.listener = listener;
        inflater = (LayoutInflater)this.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        dirty = false;
        this.items = items;
        precision = Settings.getCurrencyDecimalPlaces(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        AppLog.debug("Position = " + cursor.getPosition());
        View row = inflater.inflate(R.layout.dhobi_item_row, parent, false);
        RateHolder holder = new RateHolder();
        holder.deleteButton = (ImageButton)row.findViewById(R.id.btn_delete);
        holder.plusButton = (Button)row.findViewById(R.id.btn_plus);
        holder.minusButton = (Button)row.findViewById(R.id.btn_minus);
        holder.rateField = (EditText)row.findViewById(R.id.rate);
        holder.itemName = (TextView)row.findViewById(R.id.item);
        
        // The watcher is made once per view and attached here; bindView detaches and reattaches it
        // around its own setText.
        holder.rateWatcher = new RateWatcher(holder.rateField);
        holder.rateField.addTextChangedListener(holder.rateWatcher);
        holder.rateField.setOnFocusChangeListener(onRateFocusChange);
        holder.rateField.setOnTouchListener(onRateTouch);
        
        // The same listeners serve every row and find their item through the position tag that
        // bindView puts on each button and on the field.
        holder.plusButton.setOnClickListener(onPlusClick);
        holder.plusButton.setOnLongClickListener(onPlusLongClick);
        holder.plusButton.setOnTouchListener(onPlusTouch);
        holder.minusButton.setOnClickListener(onMinusClick);
        holder.minusButton.setOnLongClickListener(onMinusLongClick);
        holder.minusButton.setOnTouchListener(onMinusTouch);
        holder.deleteButton.setOnClickListener(onDeleteClick);
        
        row.setTag(holder);
        return (row);
    }
    
    final OnClickListener onPlusClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLog.traceEnter();
            increment(v);
        }
   };
    
    final OnClickListener onMinusClick = new OnClickListener() {
         @Override
         public void onClick(View view) {
             AppLog.traceEnter();
             decrement(view);
         }
    };
     
    final OnClickListener onDeleteClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // position and item are captured when the dialog opens and used when Yes is pressed.
            final int position = (Integer)view.getTag();
            final RateItem item = items.get(position);
            AppLog.debug("Position = " + position + ", name = " + item.name);
            AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.dlg_hdr_delete)
            .setMessage(R.string.dlg_msg_delete_item_confirm)
            .setCancelable(true)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppLog.traceEnter();
                    // Deletes by name, then drops the cached entry so later entries shift down one
                    // place; refresh then requeries so the rows are rebound against the new
                    // cursor.
                    App.getDatabase().deleteItem(item.name);
                    items.remove(position);
                    refresh();
                    Toast toast = Toast.makeText(
                            context, 
                            String.format(App.getContext().getResources().getString(R.string.toast_msg_item_deleted), item.name), 
                            Toast.LENGTH_SHORT);
                    AppUtils.setToastFont(toast);
                    toast.show();
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppLog.traceEnter();
                    dialog.dismiss();
                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
            // The font is applied after show, once the dialog exists.
            AppUtils.setDialogFont(dialog, false);
        }
    };
    
    /**
     * Runs the repeat steps on the thread that created the adapter.
     */
    private Handler handler=new Handler();
    /**
     * One held flag per direction for the whole adapter, not per row; the touch listeners clear
     * them on release.
     */
    private boolean plusHeld=false;
    private boolean minusHeld=false;

    final OnLongClickListener onPlusLongClick = new OnLongClickListener() {
        
        @Override
        public boolean onLongClick(View v) {
            // Repeating starts at once: the flag is set, then a first PlusRepeater is posted.
            // Returning false leaves the long click unconsumed.
            plusHeld = true;
            handler.post(new PlusRepeater(v));
            return false;
        }
    };

    // Keeps incrementing while the plus button is held down
    class PlusRepeater implements Runnable {
        private View view;

        PlusRepeater(View view) {
            this.view = view;
        }

        /**
         * Each run steps once and posts a fresh repeater after repeatDelayMs; once plusHeld is
         * false the next run does nothing and the chain ends.
         */
        public void run() {
            if (plusHeld) {
                increment(view);
                handler.postDelayed(new PlusRepeater(view), repeatDelayMs);
            }
        }
    }

    final OnTouchListener onPlusTouch = new OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Release or cancel stops the repeat. Returning false lets the button still handle the
            // touch itself, including click and long-click detection.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (plusHeld) {
                    plusHeld = false;
                }
            }
            return false;
        }
    };

    final OnLongClickListener onMinusLongClick = new OnLongClickListener() {
        
        @Override
        public boolean onLongClick(View v) {
            // Same scheme as onPlusLongClick, driving MinusRepeater through minusHeld.
            minusHeld = true;
            handler.post(new MinusRepeater(v));
            return false;
        }
    };

    // Keeps decrementing while the minus button is held down
    class MinusRepeater implements Runnable {
        private View view;

        MinusRepeater(View view) {
            this.view = view;
        }

        public void run() {
            if (minusHeld) {
                decrement(view);
                handler.postDelayed(new MinusRepeater(view), repeatDelayMs);
            }
        }
    }

    final OnTouchListener onMinusTouch = new OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Release or cancel clears minusHeld, which ends the MinusRepeater chain.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (minusHeld) {
                    minusHeld = false;
                }
            }
            return false;
        }
    };
    
    final OnTouchListener onRateTouch = new OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            AppLog.debug("Position = " + v.getTag() + ", Focus = " + v.hasFocus());
            // Returning true below consumes every touch, so the field's own touch handling never
            // runs. On finger up the field takes focus, shows the soft keyboard and selects all
            // its text, so typing replaces the old rate.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (v.requestFocus()) {
                    EditText field = (EditText)v;
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(v, 0);
                    }
                    field.selectAll();
                }
            }
            return true;
        }
    };
    
    final OnFocusChangeListener onRateFocusChange = new OnFocusChangeListener() {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            AppLog.debug("Position = " + v.getTag() + ", Focus = " + hasFocus + ", list size = " + items.size());
            // Nothing happens while items is empty.
            if (! items.isEmpty()) {
                EditText field = (EditText)v;
                // Gaining focus selects all the text. Losing it parses the text as RateWatcher
                // does and stores it with refreshDisplay true, so the field is reformatted: "7."
                // parses to 7.0 and is shown through formatCurrency.
                if (hasFocus) {
                    field.selectAll();
                } else {
                    int position = (Integer)field.getTag();
                    String rateStr = field.getText().toString();
                    double rate = 0;
                    if (! rateStr.equals("") && ! rateStr.equals(".")) {
                        rate = Double.parseDouble(field.getText().toString());
                    }
                    AppLog.info("New Rate = " + rate);
                    updateRate(position, rate, true);
                }
            }
        }
    };
    
    /**
     * Parcelable form of a row: only id, rate and name go into the parcel, in that order, and the
     * parcel constructor reads them back in the same order. rateField and rateWatcher are view
     * links that bindView sets again.
     */
    public static class RateItem implements Parcelable {
        public int id;
        public String name;
        public double rate;
        public EditText rateField;
        public RateWatcher rateWatcher;
        
        public RateItem() {
        }
        
        public RateItem(Parcel parcel) {
            this.id = parcel.readInt();
            this.rate = parcel.readDouble();
            this.name = parcel.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeDouble(rate);
            dest.writeString(name);
        }
        
        @Override
        public String toString() {
            return name + ":" + id + ":" + rate;
        }
        
        public static final Parcelable.Creator<RateItem> CREATOR
        = new Parcelable.Creator<RateItem>() {
            @Override
            public RateItem createFromParcel(Parcel in) {
                return new RateItem(in);
            }
    
            @Override
            public RateItem[] newArray(int size) {
                return new RateItem[size];
            }
        };
    }
    
    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        AppLog.debug("Position = " + cursor.getPosition() + ", size = " + items.size());
        RateHolder holder = (RateHolder)row.getTag();
        
        int position = cursor.getPosition();
        holder.position = position;
        // Every control gets the position so the shared listeners can find the item.
        holder.deleteButton.setTag(position);
        holder.plusButton.setTag(position);
        holder.minusButton.setTag(position);
        holder.rateField.setTag(position);
        // The filter is replaced on every bind so a precision change picked up by refresh reaches
        // reused views; it takes 3 and the current precision.
        holder.rateField.setFilters(new InputFilter[] { new DhobiItemsFragment.DecimalInputFilter(3, precision) });
        AppLog.info("New item = " + cursor.getString(cursor.getColumnIndex("name")));
        RateItem rateItem;
        // A row bound before the rows above it, as after a jump to the end, reads those rows in
        // first, so items stays in cursor order.
        while (position >= items.size()) {
            cursor.moveToPosition(items.size());
            rateItem = new RateItem();
            rateItem.id = cursor.getInt(cursor.getColumnIndex("_id"));
            rateItem.name = cursor.getString(cursor.getColumnIndex("name"));
            String rateStr = cursor.getString(cursor.getColumnIndex("rate"));
            // An empty rate column becomes 0.
            rateItem.rate = rateStr.equals("") ? 0 : Double.parseDouble(rateStr);
            items.add(rateItem);
        }
        // Puts the cursor back on the bound row, because the loop may have moved it and the
        // row-color choice reads cursor.getPosition().
        cursor.moveToPosition(position);
        rateItem = items.get(position);
        // Links the cached item to this view's field and watcher, which updateRate uses to rewrite
        // the displayed text.
        rateItem.rateField = holder.rateField;
        rateItem.rateWatcher = holder.rateWatcher;

        holder.itemName.setText(rateItem.name);
        // The watcher is detached while the stored rate is written, so binding never sets dirty.
        rateItem.rateField.removeTextChangedListener(rateItem.rateWatcher);
        holder.rateField.setText(AppUtils.formatCurrency(context, rateItem.rate, false));
        int end = holder.rateField.length();
        holder.rateField.setSelection(end);
        rateItem.rateField.addTextChangedListener(rateItem.rateWatcher);
        // The keyboard is hidden on each bind; context must be an Activity for this and for the
        // theme lookup below.
        AppUtils.hideKeyboard((Activity)context);
        
        TypedValue typedValue = new TypedValue();
        Theme theme = ((Activity)context).getTheme();
        // Odd positions take row_color_dark and even ones row_color_light.
        if (cursor.getPosition() % 2 == 1) {
            theme.resolveAttribute(R.attr.row_color_dark, typedValue, true);
        } else {
            theme.resolveAttribute(R.attr.row_color_light, typedValue, true);
        }
        row.setBackgroundColor(typedValue.data);
    }
    
    /**
     * Rounds the cached rate with AppUtils.round to precision places, then adds 1 when precision
     * is 0 and 0.5 otherwise, as long as the result stays at most 999.999. For example, 2.5
     * becomes 3.0, but 999.5 stays because 1000 would pass the cap. A refused step changes nothing
     * and leaves dirty alone.
     */
    public void increment(View v) {
        int position = (Integer)v.getTag();
        double rate = items.get(position).rate;
        AppLog.debug("Position = " + position + ", Old rate = " + rate);
        double rounded = AppUtils.round(rate, precision);
        double increment = (precision == 0) ? 1 : 0.5;
        if ((rounded + increment) <= 999.999) {
            rate = rounded + increment;
            dirty = true;
            updateRate(position, rate, true);
        }
        AppLog.trace("Position = " + position + ", New rate = " + rate);
    }
    
    /**
     * Mirror of increment with 0 as the floor: 0.5 steps down to 0, while 0.0 stays because -0.5
     * is below it.
     */
    public void decrement(View v) {
        int position = (Integer)v.getTag();
        double rate = items.get(position).rate;
        AppLog.debug("Position = " + position + ", Old rate = " + rate);
        double rounded = AppUtils.round(rate, precision);
        double decrement = (precision == 0) ? 1 : 0.5;
        if ((rounded - decrement) >= 0) {
            rate = rounded - decrement;
            dirty = true;
            updateRate(position, rate, true);
        }
        AppLog.trace("Position = " + position + ", New rate = " + rate);
    }
    
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    public boolean isDirty() {
        return dirty;
    }
    
    /**
     * Returns the adapter's own list, not a copy, so changes made through it affect the adapter.
     */
    public ArrayList<RateItem> getItems() {
        return items;
    }
    
    /**
     * Requeries the items and toggles the empty view only for a non-null cursor. precision is read
     * again before the rows rebind, and changeCursor closes the old cursor.
     */
    public void refresh() {
        AppLog.traceEnter();
        Cursor cursor = App.getDatabase().queryItems();
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                listener.setEmptyVisible(false);
            } else {
                listener.setEmptyVisible(true);
            }
        }
        precision = Settings.getCurrencyDecimalPlaces(context);        
        changeCursor(cursor);
        notifyDataSetChanged();
    }
    
    /**
     * Writes every cached rate to the database by item name, in list order, then clears dirty.
     */
    public void saveRates() {
        AppLog.traceEnter();
        for (int position = 0; position < items.size(); position++) {
            RateItem item = items.get(position);
            AppLog.info("Name = " + item.name + ", Rate = " + item.rate);
            App.getDatabase().updateItemRate(item.name, item.rate);
        }
        dirty = false;
    }
}
