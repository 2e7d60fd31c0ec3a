/*
 * Shows a transaction's items from a database cursor as editable rows of given and received
 * counts, and keeps the edits in an in-memory list of EditItem entries indexed by cursor position.
 * bindView fills that list lazily from the cursor and points each entry at its row's fields.
 * CountTextWatcher writes typed counts back and recolours a field when it breaks the count rules.
 * saveChanges validates every entry, writes the changed ones to the database and recomputes the
 * transaction status. Deleting a row removes the item from the database and from the list, then
 * refresh requeries and, if nothing is left, deletes the whole transaction.
 */
package com.zallelin.laundrytracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelin.laundrytracker.TransactionDatabase.TransactionStatus;

import java.util.ArrayList;

public class EditItemsAdapter extends android.support.v4.widget.CursorAdapter {

    /**
     * Colour of a count field in its normal state. It is static, so it is shared by every
     * instance, and newView sets it from the received field of each newly inflated row.
     */
    private static int defaultTextColor = 0;
    private Context context;
    /**
     * Transaction whose items are shown; delete and refresh use it, while saveChanges takes its id
     * as a parameter.
     */
    private int transactionId;
    /**
     * Entries in cursor order: index n holds the edits for the row at cursor position n. The list
     * grows only in bindView and shrinks only on delete.
     */
    private ArrayList<EditItem> items;
    /**
     * Set by any typed edit and by a save that passes validation; callers read it through
     * isChanged.
     */
    private boolean changed;
    private LayoutInflater inflater;

    /**
     * Starts with an empty item list, so every entry is read from the cursor when its row is first
     * bound.
     */
    public EditItemsAdapter(Context context, int transId, int flags) {

        super(context, App.getDatabase().queryTransactionItems(transId), flags);

        AppUtils.Logger.traceEnter();

        this.context = context;
        this.transactionId = transId;
        this.inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.changed = false;
        this.defaultTextColor = 0;
        this.items = new ArrayList<EditItem>();

    }

    /**
     * Takes an existing item list, so entries already in it keep their counts over the cursor's
     * values; bindView only reads positions at or beyond the list's size.
     */
    public EditItemsAdapter(Context context, int transId, int flags, ArrayList<EditItem> itemList) {

        super(context, App.getDatabase().queryTransactionItems(transId), flags);

        AppUtils.Logger.traceEnter();

        this.context = context;
        this.transactionId = transId;
        this.inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.changed = false;
        this.defaultTextColor = 0;
        this.items = itemList;

    }


    /**
     * Stores the given count for the entry at position and shows its field in the invalid colour
     * when the count is zero or below the received count. Example: given 2 with received 3 is
     * invalid; given 3 with received 3 uses the default colour. The entry's givenCountView must
     * already be set by bindView.
     */
    private void updateGivenCount(int position, int count) {

        AppUtils.Logger.debug("Position = " + position + ", Given count = " + count);

        EditItem item = items.get(position);
        item.givenCount = count;

        if ((count == 0) || (count < item.receivedCount)) {
            item.givenCountView.setTextColor(context.getResources().getColor(R.color.invalid_value_color));
        } else {
            item.givenCountView.setTextColor(EditItemsAdapter.defaultTextColor);
        }

    }


    /**
     * Stores the received count and shows it as invalid only when it exceeds the given count, so a
     * received count of zero is valid. The entry's receivedCountView must already be set by
     * bindView.
     */
    private void updateReceivedCount(int position, int count) {

        AppUtils.Logger.debug("Position = " + position + ", Received count = " + count);

        EditItem item = items.get(position);
        item.receivedCount = count;

        if (count > item.givenCount) {
            item.receivedCountView.setTextColor(context.getResources().getColor(R.color.invalid_value_color));
        } else {
            item.receivedCountView.setTextColor(EditItemsAdapter.defaultTextColor);
        }

    }


    /**
     * Returns -1 when validation fails after showing an error dialog, otherwise the number of
     * items written. All entries are validated before any write, so one bad entry stops the save
     * with nothing stored.
     */
    public int saveChanges(int transId) {

        int count = -1;

        AppUtils.Logger.traceEnter();
        int itemCount = items.size();

        EditItem item;
        Resources res = context.getResources();

        // Validate that the user input is correct
        for (int iter = 0; iter < itemCount; iter++) {

            item = items.get(iter);

            // Received above given is checked first, so an entry that breaks both rules reports
            // this error. Example: given 2 with received 3 stops the save here.
            if (item.receivedCount > item.givenCount) {

                AppUtils.Logger.wtf("New received count is invalid: " + "TransId = " + transId + ", Name = " +
                        item.name + ", Given count = " + item.givenCount + ", Received count = " + item.receivedCount);

                String errMsg = String.format(res.getString(R.string.dlg_msg_error_receive_count_more),
                        item.receivedCount, item.name, item.givenCount);

                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.dlg_hdr_error)
                        .setMessage(errMsg)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AppUtils.Logger.traceEnter();
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                AppUtils.setDialogFont(alertDialog, false);
                return count;
            }

            // Given count should not be zero
            if (item.givenCount == 0) {

                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.dlg_hdr_error)
                        .setMessage(R.string.dlg_msg_error_given_count_zero)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AppUtils.Logger.traceEnter();
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                AppUtils.setDialogFont(alertDialog, false);
                return count;
            }
        }

        // Only entries whose counts differ from the values first read from the cursor are written,
        // so an unchanged list yields 0 and leaves the status as it was.
        count = 0;

        for (int iter = 0; iter < itemCount; iter++) {

            item = items.get(iter);

            if ((item.receivedCount != item.previousReceivedCount) || (item.givenCount != item.previousGivenCount)) {

                AppUtils.Logger.info("TransId = " + transId + ", Name = " + item.name + ", Previous given count = " +
                        item.previousGivenCount + ", New given count = " + item.givenCount +
                        ", Previous received count = " + item.previousReceivedCount + ", New received count = " + item.receivedCount);

                App.getDatabase().updateItemCounts(transId, item.name, item.givenCount, item.receivedCount);

                count++;
            }
        }

        // Update the transaction status
        if (count > 0) {

            // There are some changes, update the transaction status

            android.support.v4.util.Pair total;
            // The status comes from the database totals over all items of the transaction, not
            // only the edited ones. Example: totals of 10 given and 7 received give
            // PARTIAL_RECEIVED, while 10 and 10 give RECEIVED.
            total = App.getDatabase().getCountTotals(transId);
            int givenCount = (Integer) total.first;
            int receivedCount = (Integer) total.second;

            AppUtils.Logger.info("Total count = " + givenCount + ", received count = " + receivedCount);

            TransactionStatus status;
            if (givenCount == receivedCount) {
                status = TransactionStatus.RECEIVED;
            } else {
                status = TransactionStatus.PARTIAL_RECEIVED;
            }

            App.getDatabase().updateTransactionStatus(transId, status);

            AppUtils.Logger.info("TransId = " + transId + ", Number of items updated = " + count + ", Status = " + status);
        }

        AppUtils.Logger.trace("TransId = " + transId);

        // Any save that passes validation marks the adapter changed, including one that wrote
        // nothing.
        this.changed = true;

        return count;
    }


    /**
     * Inflates a row and gives each count field its own watcher, kept in the holder so bindView
     * can detach and reattach it. The position tags that the watchers and listeners read are set
     * later, in bindView.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        AppUtils.Logger.debug("Position = " + cursor.getPosition());

        EditRowHolder rowHolder;

        View row = inflater.inflate(R.layout.dhobi_edit_row, parent, false);

        rowHolder = new EditRowHolder();
        rowHolder.itemName = (TextView) row.findViewById(R.id.item);
        rowHolder.givenCountEdit = (EditText) row.findViewById(R.id.given_count);
        rowHolder.givenWatcher = new CountTextWatcher(rowHolder.givenCountEdit, CountType.give);
        rowHolder.receivedCountEdit = (EditText) row.findViewById(R.id.rcvd_count);
        rowHolder.receivedWatcher = new CountTextWatcher(rowHolder.receivedCountEdit, CountType.receive);
        rowHolder.deleteButton = (ImageButton) row.findViewById(R.id.btn_delete);
        rowHolder.deleteButton.setOnClickListener(deleteClickListener);

        rowHolder.givenCountEdit.addTextChangedListener(rowHolder.givenWatcher);
        rowHolder.givenCountEdit.setOnTouchListener(focusTouchListener);
        rowHolder.receivedCountEdit.addTextChangedListener(rowHolder.receivedWatcher);
        rowHolder.receivedCountEdit.setOnTouchListener(focusTouchListener);
        rowHolder.givenCountEdit.clearFocus();
        rowHolder.receivedCountEdit.clearFocus();

        row.setTag(rowHolder);

        // The received field's colour is read from a fresh row, before any recolouring, and shared
        // through the static field.
        defaultTextColor = rowHolder.receivedCountEdit.getTextColors().getDefaultColor();

        return row;
    }


    @Override
    public void bindView(View row, Context context, Cursor cursor) {

        EditRowHolder rowHolder = (EditRowHolder) row.getTag();
        int position = cursor.getPosition();

        AppUtils.Logger.debug("Position = " + position);

        // Every control in the row carries the current position as its tag, because the watchers
        // and click listeners find their entry through it.
        rowHolder.position = position;
        rowHolder.deleteButton.setTag(position);
        rowHolder.givenCountEdit.setTag(position);
        rowHolder.receivedCountEdit.setTag(position);

        EditItem item;

        // An entry is created the first time its position is bound. After that the in-memory entry
        // wins over the cursor, so unsaved edits survive scrolling. A row bound before the rows
        // above it, as after a jump to the end, reads those rows in first.
        while (position >= items.size()) {

            // Each missing index is filled in order, so the list has no gaps; the cursor is moved
            // back to position afterwards for the row colour test.
            cursor.moveToPosition(items.size());
            item = new EditItem();
            item.itemId = cursor.getInt(cursor.getColumnIndex("_id"));
            item.name = cursor.getString(cursor.getColumnIndex("name"));

            String countValue = cursor.getString(cursor.getColumnIndex("count"));

            // Handle Given count
            if (countValue.equals("")) {
                item.givenCount = 0;
            } else {
                item.givenCount = Integer.parseInt(countValue);
            }
            // The database value is kept as the baseline that saveChanges compares against to
            // decide whether to write.
            item.previousGivenCount = item.givenCount;

            // Handle received count
            countValue = cursor.getString(cursor.getColumnIndex("rcvd_count"));
            if (countValue.equals("")) {
                item.receivedCount = 0;
            } else {
                item.receivedCount = Integer.parseInt(countValue);
            }
            item.previousReceivedCount = item.receivedCount;

            items.add(item);

        }
        cursor.moveToPosition(position);
        item = items.get(position);

        // Points the entry at this row's fields, because the update methods colour through the
        // entry's views rather than the row's.
        item.givenCountView = rowHolder.givenCountEdit;
        item.givenWatcher = rowHolder.givenWatcher;

        item.receivedCountView = rowHolder.receivedCountEdit;
        item.receivedWatcher = rowHolder.receivedWatcher;
        // A recycled row may still carry another item's colour, so both fields are recoloured.
        updateGivenCount(position, item.givenCount);
        updateReceivedCount(position, item.receivedCount);

        rowHolder.itemName.setText(item.name);

        // The watcher is detached while the text is set, so filling the field from the entry is
        // not taken as a user edit and does not set changed.
        rowHolder.givenCountEdit.removeTextChangedListener(item.givenWatcher);
        rowHolder.givenCountEdit.setText(Integer.toString(item.givenCount));
        // Places the text cursor after the last digit.
        rowHolder.givenCountEdit.setSelection(rowHolder.givenCountEdit.length());
        rowHolder.givenCountEdit.clearFocus();

        rowHolder.givenCountEdit.addTextChangedListener(item.givenWatcher);

        rowHolder.receivedCountEdit.removeTextChangedListener(item.receivedWatcher);
        rowHolder.receivedCountEdit.setText(Integer.toString(item.receivedCount));
        rowHolder.receivedCountEdit.setSelection(rowHolder.receivedCountEdit.length());
        rowHolder.receivedCountEdit.clearFocus();

        rowHolder.receivedCountEdit.addTextChangedListener(item.receivedWatcher);
        // The keyboard is hidden on each bind, so scrolling rows in does not leave it open.
        AppUtils.hideKeyboard((Activity) context);

        // Set the background color for a row
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = ((Activity) context).getTheme();

        // Odd positions use the dark row colour and even ones the light colour; for example,
        // position 3 is dark and position 4 is light.
        if ((cursor.getPosition() & 0x1) == 1) {
            theme.resolveAttribute(R.attr.row_color_dark, typedValue, true);
        } else {
            theme.resolveAttribute(R.attr.row_color_light, typedValue, true);
        }
        // typedValue.data holds the color
        row.setBackgroundColor(typedValue.data);
    }


    /**
     * Tells a watcher which of the two count fields it serves.
     */
    private enum CountType {
        give, receive;
    }


    /**
     * Reacts to edits in one count field: it reads the position from the field's tag, parses the
     * text and updates the matching entry.
     */
    private class CountTextWatcher implements TextWatcher {

        private EditText editText;
        private CountType type;

        private CountTextWatcher(EditText editText, CountType type) {
            this.editText = editText;
            this.type = type;
        }

        @Override
        public void afterTextChanged(Editable s) {

            int count = 0;

            int position = (Integer) editText.getTag();

            AppUtils.Logger.debug("Position = " + position);
            String countValue = editText.getText().toString();
            // An emptied field counts as 0, so clearing the given field makes it invalid, while
            // clearing the received field keeps it valid.
            if (countValue.equals("")) {
                count = 0;
            } else {
                count = Integer.parseInt(editText.getText().toString());
            }

            // Any edit marks the adapter changed, even if the new value equals the saved one.
            EditItemsAdapter.this.changed = true;

            // Each field's colour depends on the other count too, so the other one is recoloured.
            if (type == CountType.give) {
                updateGivenCount(position, count);
                updateReceivedCount(position, items.get(position).receivedCount);
            } else {
                updateReceivedCount(position, count);
                updateGivenCount(position, items.get(position).givenCount);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AppUtils.Logger.traceEnter();
        }
    }


    /**
     * Toggles the soft keyboard; when hiding, it only hides a keyboard that was shown implicitly.
     */
    final View.OnClickListener keyboardToggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppUtils.Logger.traceEnter();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    };

    // On touch, focuses the count field, selects its text and shows the keyboard
    final View.OnTouchListener focusTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            AppUtils.Logger.debug("Position = " + v.getTag() + ", Focus = " + v.hasFocus());

            // Acts only when the finger lifts, and returns true for every event, so the field's
            // own touch handling never runs; focus, selection and the keyboard come only from
            // here.
            if ((MotionEvent.ACTION_UP == event.getAction())) {

                // If the field cannot take focus, nothing is selected and no keyboard is shown.
                if (v.requestFocus()) {

                    ((EditText) v).selectAll();

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(v, 0);
                    }
                }
            }

            return true;
        }
    };


    /**
     * Asks for confirmation before deleting the item at the button's tagged position; the position
     * and entry are captured when the dialog opens.
     */
    final View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final int position = ((Integer) v.getTag()).intValue();
            final EditItem item = items.get(position);
            AppUtils.Logger.debug("Position = " + position + ", name = " + item.name);

            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.dlg_hdr_delete)
                    .setMessage(R.string.dlg_msg_delete_item_confirm)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            AppUtils.Logger.traceEnter();

                            // The database row is found by transaction id and item name.
                            App.getDatabase().deleteTransactionItem(transactionId, item.name);
                            EditItem editItem = items.get(position);
                            // Resets the removed entry's fields to the default colour, since those
                            // views will be recycled for other entries.
                            editItem.givenCountView.setTextColor(defaultTextColor);
                            editItem.receivedCountView.setTextColor(defaultTextColor);

                            // Removing the entry shifts every later entry down one index, which
                            // lines them up with the requeried cursor as long as it keeps the same
                            // order.
                            items.remove(position);
                            refresh();

                            Resources res = App.getContext().getResources();
                            String msg = String.format(res.getString(R.string.toast_msg_item_deleted), editItem.name);
                            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                            AppUtils.setToastFont(toast);
                            toast.show();

                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            AppUtils.Logger.traceEnter();
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            AppUtils.setDialogFont(alertDialog, false);
        }
    };


    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return this.changed;
    }

    /**
     * Returns the adapter's own list, so callers see later edits; the second constructor can take
     * such a list back.
     */
    public ArrayList<EditItem> getItems() {
        return items;
    }

    // Called when a delete of a item happens. We need a full refresh
    public void refresh() {

        AppUtils.Logger.traceEnter();

        Cursor cursor = App.getDatabase().queryTransactionItems(transactionId);

        if (cursor != null) {

            // An empty result means the last item was deleted, so its reminder is also cancelled
            // and the app switches to the transactions list.
            if (cursor.getCount() == 0) {

                // All items are deleted. Just delete the transaction.

                App.getDatabase().deleteTransaction(transactionId);
                ReminderReceiver.cancelReminder(context, transactionId);

                MainActivity.getInstance().showFragment(new TransactionsFragment());
            }
        }

        // changeCursor swaps in the new cursor and closes the old one; notifyDataSetChanged then
        // rebinds the visible rows.
        changeCursor(cursor);

        notifyDataSetChanged();
    }

    /**
     * Views and watchers of one inflated row, stored as the row's tag so that a recycled row is
     * rebound without new view lookups.
     */
    static class EditRowHolder {

        public TextView itemName;
        public EditText givenCountEdit;
        public CountTextWatcher givenWatcher;
        public EditText receivedCountEdit;
        public CountTextWatcher receivedWatcher;
        public ImageButton deleteButton;
        public int position;
    }


    /**
     * Edit state of one item: the counts read from the database, the current counts, and the views
     * and watchers of the row last bound to it. Only the id, name and counts go into a parcel; an
     * entry rebuilt from a parcel has null views until bindView sets them.
     */
    public static class EditItem implements Parcelable {

        public int itemId;
        public String name;
        public int previousGivenCount;
        public int givenCount;
        public int previousReceivedCount;
        public int receivedCount;

        @SuppressWarnings("unused")
        public EditText givenCountView;
        @SuppressWarnings("unused")
        public CountTextWatcher givenWatcher;
        @SuppressWarnings("unused")
        public EditText receivedCountView;
        @SuppressWarnings("unused")
        public CountTextWatcher receivedWatcher;

        public EditItem() {
        }

        public EditItem(Parcel in) {

            // Fields are read in the same order writeToParcel writes them; changing one order
            // without the other mixes up the values.
            this.itemId = in.readInt();
            this.name = in.readString();
            this.previousGivenCount = in.readInt();
            this.givenCount = in.readInt();
            this.previousReceivedCount = in.readInt();
            this.receivedCount = in.readInt();

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return name + ":" + itemId + ":" + givenCount + ":" + receivedCount + ":" + receivedCount;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeInt(itemId);
            dest.writeString(name);
            dest.writeInt(previousGivenCount);
            dest.writeInt(givenCount);
            dest.writeInt(previousReceivedCount);
            dest.writeInt(receivedCount);
        }

        // CREATOR is required by Parcelable to rebuild items from a parcel.
        public static final Parcelable.Creator<EditItem> CREATOR
                = new Parcelable.Creator<EditItem>() {
            public EditItem createItem(Parcel in) {
                return new EditItem(in);
            }

            public EditItem[] newItemArray(int size) {
                return new EditItem[size];
            }

            @Override
            public EditItem createFromParcel(Parcel in) {
                return createItem(in);
            }

            @Override
            public EditItem[] newArray(int size) {
                return newItemArray(size);
            }
        };
    }

}
