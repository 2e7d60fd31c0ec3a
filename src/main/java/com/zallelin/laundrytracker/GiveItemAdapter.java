/*
 * Shows one row per item from the database's item query, each with a name, a count field and plus
 * and minus buttons, and keeps the chosen counts in a list of GiveItem that parallels the cursor.
 * Counts change by typing (CountWatcher), by tapping a button, or by holding it, which posts a
 * repeater to the handler every repeatDelay milliseconds until the finger lifts. Views are
 * recycled, so bindView re-tags the row's widgets with the cursor position and points the item at
 * the current EditText and watcher. The modified flag records unsaved edits, and saveTransaction
 * writes the nonzero counts as one pending transaction and clears the flag.
 */
package com.zallelin.laundrytracker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallelin.laundrytracker.AppUtils.AppLog;
import com.zallelin.laundrytracker.TransactionDatabase.TransactionStatus;

import java.util.ArrayList;

public class GiveItemAdapter extends CursorAdapter {

    /**
     * Built once per row view in newView and kept as the view's tag; bindView updates position for
     * each new binding.
     */
    static class ViewHolder {
        public Button plusButton;
        public Button minusButton;
        public EditText countEdit;
        public TextView itemLabel;
        public int position;
        public CountWatcher watcher;
    }

    /**
     * Pushes typed counts into the item list; the row position comes from the EditText's tag,
     * which bindView sets.
     */
    private class CountWatcher implements TextWatcher {

        private EditText countEdit;

        private CountWatcher(EditText countEdit) {
            this.countEdit = countEdit;
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            int position = (Integer) countEdit.getTag();
            // An empty field counts as 0, so clearing the text sets the item to zero.
            int count = (countEdit.getText().toString().equals("") ?
                         0 :
                         Integer.parseInt(countEdit.getText().toString()));
            AppLog.debug("Position = " + position + ", Set count = " + count);
            // The flag is set before the range check, so a typed value outside 0..999 still marks
            // the adapter modified even though the stored count is left unchanged.
            GiveItemAdapter.this.modified = true;

            if (count >= 0 && count <= 999) {
                // Passes false because the text already shows the value; rewriting it here would
                // re-enter this watcher.
                GiveItemAdapter.this.updateCount(position, count, false);
            }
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
     * One row's state. Only dbId, count, rate and name cross a Parcel; countEdit and watcher are
     * view links that bindView sets again.
     */
    public static class GiveItem implements Parcelable {

        public static final Parcelable.Creator<GiveItem> CREATOR = new Parcelable.Creator<GiveItem>() {
            public GiveItem createFromParcel(Parcel in) {
                return new GiveItem(in);
            }

            public GiveItem[] newArray(int size) {
                return new GiveItem[size];
            }
        };

        public int dbId;
        public String name;
        public int count;
        public double rate;
        public EditText countEdit;
        public CountWatcher watcher;

        public GiveItem() {
        }

        /**
         * Reads fields in the same order writeToParcel writes them: dbId, count, rate, name.
         */
        public GiveItem(Parcel in) {
            dbId = in.readInt();
            count = in.readInt();
            rate = in.readDouble();
            name = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return name + ":" + dbId + ":" + count + ":" + rate;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(dbId);
            out.writeInt(count);
            out.writeDouble(rate);
            out.writeString(name);
        }
    }

    /**
     * Listeners are shared by every row; the tag on the clicked view tells increment and decrement
     * which item to change.
     */
    final View.OnClickListener plusClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppLog.traceEnter();
            GiveItemAdapter.this.increment(v);
        }
    };
    final View.OnClickListener minusClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppLog.traceEnter();
            GiveItemAdapter.this.decrement(v);
        }
    };
    /**
     * Created on the constructing thread, so repeater posts run on that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds between steps while a button is held, so holding plus adds about one every 150
     * ms.
     */
    private static int repeatDelay = 150;
    private boolean plusHeld = false;
    private boolean minusHeld = false;
    /**
     * Sets plusHeld and starts the repeat chain; returning false leaves the long press unconsumed.
     */
    final View.OnLongClickListener plusLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            GiveItemAdapter.this.plusHeld = true;
            GiveItemAdapter.this.handler.post(new PlusRepeater(v));
            return false;
        }
    };
    final View.OnTouchListener plusTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // ACTION_UP or ACTION_CANCEL clears the flag, which stops the repeater at its
            // next tick. Returning false lets the button still handle the event.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (plusHeld) {
                    plusHeld = false;
                }
            }

            return false;
        }
    };
    final View.OnLongClickListener minusLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            GiveItemAdapter.this.minusHeld = true;
            GiveItemAdapter.this.handler.post(new MinusRepeater(v));
            return false;
        }
    };
    final View.OnTouchListener minusTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (minusHeld) {
                    minusHeld = false;
                }
            }

            return false;
        }
    };
    /**
     * Consumes every touch on the count field; on release it focuses the field, selects all text
     * so typing replaces the count, and shows the soft keyboard.
     */
    final View.OnTouchListener countTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            AppLog.debug("Position = " + v.getTag() + ", Focus = " + v.hasFocus());

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (v.requestFocus()) {
                    ((EditText) v).selectAll();
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(v, 0);
                    }
                }
            }

            return true;
        }
    };
    private Context context;
    private LayoutInflater inflater;
    private boolean modified;
    private ArrayList<GiveItem> items;

    /**
     * Starts with an empty list that bindView fills as rows appear.
     */
    public GiveItemAdapter(Context context, int flags) {
        super(context, App.getDatabase().queryItems(), flags);
        AppLog.traceEnter();
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        modified = false;
        items = new ArrayList<GiveItem>();
    }

    /**
     * Adopts the caller's list as is (same reference), so its counts show as rows bind and later
     * edits are visible to the caller.
     */
    public GiveItemAdapter(Context context, int flags, ArrayList<GiveItem> items) {
        super(context, App.getDatabase().queryItems(), flags);
        AppLog.traceEnter();
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        modified = false;
        this.items = items;
    }

    /**
     * Sets the stored count and, when refreshView is true, rewrites the field for a button change.
     */
    private void updateCount(int position, int count, boolean refreshView) {
        AppLog.debug("Position = " + position + ", Count = " + count + ", RefreshField = " + refreshView);
        GiveItem item = items.get(position);
        item.count = count;

        if (refreshView) {
            // The watcher is detached during setText so the programmatic change does not loop back
            // through afterTextChanged; the cursor is then put at the end.
            item.countEdit.removeTextChangedListener(item.watcher);
            item.countEdit.setText(item.count + "");
            item.countEdit.setSelection(item.countEdit.length());
            item.countEdit.addTextChangedListener(item.watcher);
        }
    }

    /**
     * Inserts a pending transaction, adds one line per item with a nonzero count at a rate rounded
     * to the currency's decimal places, and returns the pair (total units, transaction id). Counts
     * 2, 0 and 3 give two lines and a total of 5. The list holds only rows bound so far, so the
     * loop covers those.
     */
    public android.support.v4.util.Pair saveTransaction(String timestamp) {
        AppLog.debug("Timestamp = " + timestamp);
        long transactionId = App.getDatabase().insertTransaction(timestamp, TransactionStatus.PENDING);
        int size = items.size();
        int itemsAdded = 0;
        int precision = Settings.getCurrencyDecimalPlaces(context);

        for (int i = 0; i < size; ++i) {
            GiveItem item = items.get(i);

            if (item.count != 0) {
                AppLog.info("Name = " + item.name + ", Count = " + item.count + ", Rate = " + item.rate);
                App.getDatabase().insertTransactionItem(transactionId, item.name, item.count, AppUtils.round(item.rate, precision));
                // Sums units, not distinct items.
                itemsAdded += item.count;
            }
        }

        // With nothing to save the new transaction is removed again, though its id is still
        // returned alongside a total of 0.
        if (itemsAdded == 0) {
            App.getDatabase().deleteTransaction(transactionId);
        }

        modified = false;
        AppLog.trace("ItemsAdded = " + itemsAdded + "TransId = " + transactionId);
        return new android.support.v4.util.Pair(Integer.valueOf(itemsAdded), Long.valueOf(transactionId));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        AppLog.debug("Position = " + cursor.getPosition());
        // Listeners are attached here once per inflated row; position-dependent data is set in
        // bindView.
        View view = this.inflater.inflate(R.layout.dhobi_give_row, parent, false);
        GiveItemAdapter.ViewHolder holder = new GiveItemAdapter.ViewHolder();
        holder.plusButton = ((Button) view.findViewById(R.id.btn_plus));
        holder.minusButton = ((Button) view.findViewById(R.id.btn_minus));
        holder.countEdit = ((EditText) view.findViewById(R.id.count));
        holder.itemLabel = ((TextView) view.findViewById(R.id.item));
        holder.watcher = new CountWatcher(holder.countEdit);
        holder.countEdit.addTextChangedListener(holder.watcher);
        holder.countEdit.setOnTouchListener(this.countTouchListener);
        holder.plusButton.setOnClickListener(this.plusClickListener);
        holder.plusButton.setOnLongClickListener(this.plusLongClickListener);
        holder.plusButton.setOnTouchListener(this.plusTouchListener);
        holder.minusButton.setOnClickListener(this.minusClickListener);
        holder.minusButton.setOnLongClickListener(this.minusLongClickListener);
        holder.minusButton.setOnTouchListener(this.minusTouchListener);
        holder.countEdit.clearFocus();
        view.setTag(holder);
        return view;
    }

    /**
     * Caps the count at 999, the same upper bound the typed path accepts; at the cap nothing
     * changes and modified is left as it was.
     */
    public void increment(View v) {
        int position = ((Integer) v.getTag()).intValue();
        GiveItem item = this.items.get(position);
        int count = item.count;
        AppLog.debug("Position = " + position + ", old count = " + count);

        if (count < 999) {
            ++count;
            modified = true;
            updateCount(position, count, true);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        GiveItemAdapter.ViewHolder holder = (ViewHolder) view.getTag();
        int position = cursor.getPosition();
        AppLog.debug("Position = " + position);
        holder.position = position;
        holder.plusButton.setTag(Integer.valueOf(position));
        holder.minusButton.setTag(Integer.valueOf(position));
        holder.countEdit.setTag(Integer.valueOf(position));
        GiveItem item;

        // Items are created lazily as rows are first bound. A row bound before the rows above it,
        // as after a jump to the end, reads those rows in first, so items stays in cursor order.
        while (position >= this.items.size()) {
            // Always reads the next missing index, so items.get(i) matches cursor row i.
            cursor.moveToPosition(this.items.size());
            item = new GiveItem();
            item.dbId = cursor.getInt(cursor.getColumnIndex("_id"));
            item.name = cursor.getString(cursor.getColumnIndex("name"));
            item.count = 0;
            String rate = cursor.getString(cursor.getColumnIndex("rate"));
            // An empty rate string becomes 0.0.
            item.rate = rate.equals("") ? 0.0D : Double.parseDouble(rate);
            this.items.add(item);
        }
        // The loop moved the cursor, so it is put back on the row being bound before the position
        // check below.
        cursor.moveToPosition(position);
        item = this.items.get(position);

        // A recycled view may last have shown another item, so the item is pointed at this row's
        // field and watcher.
        item.countEdit = holder.countEdit;
        item.watcher = holder.watcher;
        holder.itemLabel.setText(item.name);
        holder.countEdit.removeTextChangedListener(item.watcher);
        holder.countEdit.setText(Integer.toString(item.count));
        holder.countEdit.setSelection(holder.countEdit.length());
        holder.countEdit.clearFocus();
        holder.countEdit.addTextChangedListener(item.watcher);
        AppUtils.hideKeyboard((Activity) context);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = ((Activity) context).getTheme();
        // Odd positions use the dark row color and even ones the light, e.g. row 3 is dark and row
        // 4 light.
        if (cursor.getPosition() % 2 == 1) {
            theme.resolveAttribute(R.attr.row_color_dark, typedValue, true);
        }
        else {
            theme.resolveAttribute(R.attr.row_color_light, typedValue, true);
        }
        view.setBackgroundColor(typedValue.data);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Stops at 0, so holding minus on a zero count changes nothing.
     */
    public void decrement(View v) {
        int position = ((Integer) v.getTag()).intValue();
        GiveItem item = this.items.get(position);
        int count = item.count;
        AppLog.debug("Position = " + position + ", old count = " + count);

        if (count > 0) {
            --count;
            this.modified = true;
            this.updateCount(position, count, true);
        }
    }

    public boolean isModified() {
        return this.modified;
    }

    public ArrayList<GiveItem> getItems() {
        return this.items;
    }

    /**
     * Runs one decrement and reposts a fresh copy after repeatDelay while minusHeld is true; once
     * the touch listener clears the flag, the next run stops the chain.
     */
    class MinusRepeater implements Runnable {

        private View view;

        MinusRepeater(View view) {
            this.view = view;
        }

        public void run() {

            if (GiveItemAdapter.this.minusHeld) {
                GiveItemAdapter.this.decrement(this.view);
                GiveItemAdapter.this.handler.postDelayed(new MinusRepeater(this.view), GiveItemAdapter.repeatDelay);
            }
        }
    }

    /**
     * Same chain as MinusRepeater, driven by plusHeld and increment.
     */
    class PlusRepeater implements Runnable {

        private View view;

        PlusRepeater(View view) {
            this.view = view;
        }

        public void run() {

            if (GiveItemAdapter.this.plusHeld) {
                GiveItemAdapter.this.increment(this.view);
                GiveItemAdapter.this.handler.postDelayed(new PlusRepeater(this.view), GiveItemAdapter.repeatDelay);
            }
        }
    }
}
