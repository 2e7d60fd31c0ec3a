/*
 * Backs an editable list of one transaction's items, where each row shows an item's total and lets
 * the user set how many have been received. Rows come from a cursor of the transaction's item
 * rows. Each position's values are copied once into a ReceiveItem in items, and later binds and
 * edits use that copy. The plus and minus buttons, a held button's repeat task and typing in the
 * field all end in updateCount, which stores the count and colours the field when it is below
 * previousReceived or above total. saveReceivedCounts checks every item before writing any, then
 * writes the changed counts and sets the transaction's status from the database totals.
 */
package com.zallelin.laundrytracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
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

import com.zallelin.laundrytracker.AppUtils.Logger;

import java.util.ArrayList;

public class ReceiveCursorAdapter extends CursorAdapter {
	/**
	 * Delay in milliseconds between repeated steps while a button is held, so 150 gives roughly
	 * six or seven steps a second.
	 */
	private static int repeatDelay = 150;
	private Context context;
	/**
	 * Static, so every adapter instance shares it. Each constructor resets it to 0, and newView
	 * then sets it from the inflated field's own colour. updateCount restores this colour for
	 * counts in range.
	 */
	private static int defaultTextColor;
	/**
	 * Set by every edit and by every save, and reported through getHasChanges. Only construction
	 * and setHasChanges clear it.
	 */
	private boolean hasChanges;
	private LayoutInflater inflater;
	/**
	 * Indexed by cursor position and filled lazily by bindView, so position n of the list always
	 * describes cursor row n.
	 */
	private ArrayList<ReceiveItem> items;

	final View.OnClickListener incrementClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			Logger.traceEnter();
			incrementCount(v);
		}
	};

	final View.OnClickListener decrementClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			Logger.traceEnter();
			decrementCount(v);
		}
	};

	private Handler handler = new Handler();
	
	/**
	 * Set by a long click and cleared when the finger lifts or the touch is cancelled. A pending
	 * repeat task checks its flag and stops the chain once the flag is false.
	 */
	private boolean incrementing = false;
	private boolean decrementing = false;

	final View.OnLongClickListener incrementLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			incrementing = true;
			// The first step runs at once on the main thread through the handler, and each step
			// queues the next one.
			handler.post(new RepeatIncrementTask(view));
			return false;
		}
	};

	/**
	 * Returns false so the button still gets the event for its own click and long-press handling.
	 * The listener only watches for the release.
	 */
	final View.OnTouchListener incrementTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && incrementing) {
				incrementing = false;
			}
			return false;
		}
	};

	final View.OnLongClickListener decrementLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			decrementing = true;
			handler.post(new RepeatDecrementTask(view));
			return false;
		}
	};

	final View.OnTouchListener decrementTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if ((event.getAction() ==  MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && decrementing) {
				decrementing = false;
			}
			return false;
		}
	};

	final View.OnClickListener toggleKeyboardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Logger.traceEnter();
			InputMethodManager imm = (InputMethodManager)context.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	};

	/**
	 * On finger up, focuses the field, selects all its text so the next digit typed replaces the
	 * old count, and opens the keyboard. Returning true consumes every touch, so the EditText's
	 * own touch handling never runs.
	 */
	final View.OnTouchListener focusTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Logger.debug("Position = " + v.getTag() + ", Focus = " + v.hasFocus());
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (v.requestFocus()) {
					((EditText)v).selectAll();
					InputMethodManager imm = (InputMethodManager)context.getSystemService(
							Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						imm.showSoftInput(v, 0);
				}
			}
			return true;
		}
	};

	/**
	 * Starts with an empty item list. bindView reads each row's values from the cursor the first
	 * time that row is shown.
	 */
	public ReceiveCursorAdapter(Context context, int transId, int flags) {
		super(context, App.getDatabase().queryTransactionItems(transId), flags);
		Logger.traceEnter();
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		hasChanges = false;
		defaultTextColor = 0;
		items = new ArrayList<ReceiveItem>();
	}

	/**
	 * Uses the given list itself as the adapter's item list. bindView reads from the cursor only
	 * the positions beyond the list's size.
	 */
	public ReceiveCursorAdapter(Context context, int transId, int flags, ArrayList<ReceiveItem> items) {
		super(context, App.getDatabase().queryTransactionItems(transId), flags);
		Logger.traceEnter();
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		hasChanges = false;
		defaultTextColor = 0;
		this.items = items;
	}

	/**
	 * With refreshField true, the text is rewritten while the row's watcher is detached, so the
	 * write does not come back through afterTextChanged. Callers pass false when the field already
	 * holds the value. For example, with previousReceived 2 and total 5, a count of 1 or 6 is
	 * shown in the invalid colour and 2 to 5 in the default colour.
	 */
	private void updateCount(int position, int count, boolean refreshField) {
		Logger.debug("Position = " + position + ", Received count = " + count + ", RefreshField = " + refreshField);
		ReceiveItem item = items.get(position);
		item.received = count;
		if (refreshField) {
			item.editText.removeTextChangedListener(item.watcher);
			item.editText.setText("" + item.received);
			item.editText.setSelection(item.editText.length());
			item.editText.selectAll();
			item.editText.addTextChangedListener(item.watcher);
		}
		if (count < item.previousReceived || count > item.total) {
			item.editText.setTextColor(context.getResources().getColor(R.color.invalid_value_color));
		}
		else {
			item.editText.setTextColor(defaultTextColor);
		}
	}

	/**
	 * Makes two passes. The first pass checks every item and, at the first one out of range, shows
	 * an error dialog and returns -1. For example, received 6 with total 5 gets the "more"
	 * message. The second pass writes the changed counts, and the return value is how many were
	 * written.
	 */
	public int saveReceivedCounts(int transId) {
		Logger.traceEnter();
		int itemsUpdated = 0;
		int count = items.size();
		for (int i = 0; i < count; i++) {
			ReceiveItem item = items.get(i);
			if (item.received < item.previousReceived || item.received > item.total) {
				Logger.wtf("New received count is invalid: TransId = " + transId
						+ ", Name = " + item.name
						+ ", Total count = " + item.total
						+ ", Previous received count = " + item.previousReceived
						+ ", New received count = " + item.received);
				String message;
				Resources res = context.getResources();
				if (item.received < item.previousReceived) {
					message = String.format(res.getString(R.string.dlg_msg_error_receive_count_less),
							item.received, item.name, item.previousReceived);
				}
				else {
					message = String.format(res.getString(R.string.dlg_msg_error_receive_count_more),
							item.received, item.name, item.total);
				}
				AlertDialog dlg = new AlertDialog.Builder(context)
						.setTitle(R.string.dlg_hdr_error)
						.setMessage(message)
						.setCancelable(true)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										Logger.traceEnter();
										dialog.dismiss();
									}
								}).setIcon(android.R.drawable.ic_dialog_alert).show();
				AppUtils.setDialogFont(dlg, false);
				// Returning here, before the write loop, leaves the database untouched even when
				// the items before the invalid one were valid.
				return -1;
			}
		}
		// Only items whose count differs from the value loaded from the database are written;
		// itemsUpdated is the number written.
		for (int i = 0; i < count; i++) {
			ReceiveItem item = items.get(i);
			if (item.received != item.previousReceived) {
				Logger.info("TransId = " + transId
						+ ", Name = " + item.name
						+ ", Total count = " + item.total
						+ ", Previous received count = " + item.previousReceived
						+ ", New received count = " + item.received);
				App.getDatabase().updateReceivedCount(transId, item.name, item.received);
				itemsUpdated++;
			}
		}
		// Status is recomputed from the database totals only when something was written. For
		// example, totals of 10 given and 10 received give RECEIVED, while 10 and 7 give
		// PARTIAL_RECEIVED.
		if (itemsUpdated > 0) {
			Pair<Integer, Integer> counts = App.getDatabase().getCountTotals(transId);
			int totalCount = counts.first;
			int receivedCount = counts.second;
			Logger.info("Total count = " + totalCount + ", received count = " + receivedCount);
			TransactionDatabase.TransactionStatus status;
			if (totalCount == receivedCount)
				status = TransactionDatabase.TransactionStatus.RECEIVED;
			else
				status = TransactionDatabase.TransactionStatus.PARTIAL_RECEIVED;
			App.getDatabase().updateTransactionStatus(transId, status);
			Logger.info("TransId = " + transId + ", Number of items updated = " + itemsUpdated + ", Status = " + status);
		}
		Logger.trace("TransId = " + transId);
		// This is set even when itemsUpdated is 0, so a save with no edits still reports changes.
		hasChanges = true;
		return itemsUpdated;
	}

	/**
	 * One holder and one watcher are made per row view. The click, long-click and touch listeners
	 * are shared by every row and find their item through the position tag that bindView sets.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Logger.debug("Position = " + cursor.getPosition());
		View view;
		view = inflater.inflate(R.layout.dhobi_receive_row, parent, false);
		ReceiveRowHolder holder = new ReceiveRowHolder();
		holder.plusButton = (Button) view.findViewById(R.id.btn_plus);
		holder.minusButton = (Button) view.findViewById(R.id.btn_minus);
		holder.itemName = (TextView)view.findViewById(R.id.item);
		holder.totalView = (TextView)view.findViewById(R.id.count);
		holder.receivedField = (EditText)view.findViewById(R.id.rcvd_count);
		holder.watcher = new CountTextWatcher(holder.receivedField);
		holder.receivedField.addTextChangedListener(holder.watcher);
		holder.receivedField.setOnTouchListener(focusTouchListener);
		holder.plusButton.setOnClickListener(incrementClickListener);
		holder.plusButton.setOnLongClickListener(incrementLongClickListener);
		holder.plusButton.setOnTouchListener(incrementTouchListener);
		holder.minusButton.setOnClickListener(decrementClickListener);
		holder.minusButton.setOnLongClickListener(decrementLongClickListener);
		holder.minusButton.setOnTouchListener(decrementTouchListener);
		holder.receivedField.clearFocus();
		view.setTag(holder);
		defaultTextColor = holder.receivedField.getTextColors().getDefaultColor();
		return view;
	}

	/**
	 * Raises the count by one, but never above the item's total or 999. For example, with total 5
	 * and received 5, a tap does nothing and hasChanges is left unchanged.
	 */
	public void incrementCount(View view) {
		int position = (int)view.getTag();
		ReceiveItem item = items.get(position);
		int count = item.received;
		Logger.debug("Position = " + position + ", Old count = " + count + ", given count = " + item.total);
		if (count < 999 && count < item.total) {
			hasChanges = true;
			updateCount(position, count + 1, true);
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ReceiveRowHolder holder = (ReceiveRowHolder)view.getTag();
		int position = cursor.getPosition();
		Logger.debug("Position = " + position);
		holder.position = position;
		// These tags are how the shared listeners and the row's watcher map a view back to its
		// entry in items, and they are reset on every bind because views are recycled.
		holder.plusButton.setTag(position);
		holder.minusButton.setTag(position);
		holder.receivedField.setTag(position);
		ReceiveItem item;
		// Items are kept by cursor position. A row is read from the cursor the first time its
		// position is bound, and later binds reuse the stored item, so edits survive view
		// recycling. Items passed to the constructor are used in place of cursor values and must
		// be in cursor order. A row bound before the rows above it, as after a jump to the end,
		// reads those rows in first.
		while (position >= items.size()) {
			cursor.moveToPosition(items.size());
			item = new ReceiveItem();
			item.id = cursor.getInt(cursor.getColumnIndex("_id"));
			item.name = cursor.getString(cursor.getColumnIndex("name"));
			String receivedStr;
			String countStr = cursor.getString(cursor.getColumnIndex("count"));
			item.total = (countStr.equals("")? 0 : Integer.parseInt(countStr));
			receivedStr = cursor.getString(cursor.getColumnIndex("rcvd_count"));
			item.received = (receivedStr.equals("")? 0 : Integer.parseInt(receivedStr));
			// This value from the database is the lower limit for decrements and validation, and
			// saving compares against it to decide which items to write.
			item.previousReceived = item.received;
			items.add(item);
		}
		// The fill loop may have moved the cursor. Moving it back matters because the stripe
		// choice below reads the cursor's position.
		cursor.moveToPosition(position);
		item = items.get(position);
		// The item now points at whichever field currently shows it, so button edits made through
		// updateCount reach the visible view.
		item.editText = holder.receivedField;
		item.watcher = holder.watcher;
		// A recycled row may still carry another item's colour.
		updateCount(position, item.received, false);

		holder.itemName.setText(item.name);
		holder.totalView.setText(Integer.toString(item.total));
		// The watcher is detached while the stored count is written, so binding a row does not
		// count as an edit or set hasChanges.
		holder.receivedField.removeTextChangedListener(item.watcher);
		holder.receivedField.setText(Integer.toString(item.received));
		holder.receivedField.setSelection(holder.receivedField.length());
		holder.receivedField.clearFocus();
		holder.receivedField.addTextChangedListener(item.watcher);
		AppUtils.hideKeyboard((Activity) context);

		TypedValue color = new TypedValue();
		Resources.Theme theme = ((Activity)context).getTheme();
		// Odd positions get the dark row colour and even positions the light one, which gives
		// alternating stripes.
		if (cursor.getPosition() % 2 == 1)
			theme.resolveAttribute(R.attr.row_color_dark, color, true);
		else
			theme.resolveAttribute(R.attr.row_color_light, color, true);
		view.setBackgroundColor(color.data);
	}

	public void setHasChanges(boolean value) {
		hasChanges = value;
	}

	/**
	 * Writes directly to the database and does not update items or hasChanges.
	 */
	public void markReceived(int transId) {
		Logger.traceEnter();
		App.getDatabase().markAllReceived(transId);
		App.getDatabase().updateTransactionStatus(transId, TransactionDatabase.TransactionStatus.RECEIVED);
	}

	// Keeps incrementing while the plus button is held down.
	class RepeatIncrementTask implements Runnable {
		private View view;

		RepeatIncrementTask(View view) {
			this.view = view;
		}

		/**
		 * Each run makes one step and posts a fresh task after repeatDelay while the flag is still
		 * set. Once the finger lifts, the next pending run does nothing and the chain ends.
		 * incrementCount still keeps the count within its limits.
		 */
		@Override
		public void run() {
			if (incrementing) {
				incrementCount(view);
				handler.postDelayed(new RepeatIncrementTask(view), repeatDelay);
			}
		}
	}

	/**
	 * Lowers the count by one, but never below previousReceived or 0. For example, with
	 * previousReceived 3 and received 3, a tap does nothing.
	 */
	public void decrementCount(View view) {
		int position = (int)view.getTag();
		ReceiveItem item = items.get(position);
		int count = item.received;
		Logger.debug("Position = " + position + ", Old count = " + count + ", Already received count = " + item.previousReceived);
		if (count > 0 && count > item.previousReceived) {
			hasChanges = true;
			updateCount(position, count - 1, true);
		}
	}

	public boolean getHasChanges() {
		return hasChanges;
	}

	/**
	 * Returns the adapter's own list, not a copy, so changes the caller makes are seen by the
	 * adapter.
	 */
	public ArrayList<ReceiveItem> getItems() {
		return items;
	}

	// Keeps decrementing while the minus button is held down.
	class RepeatDecrementTask implements Runnable {
		private View view;

		RepeatDecrementTask(View view) {
			this.view = view;
		}

		@Override
		public void run() {
			if (decrementing) {
				decrementCount(view);
				handler.postDelayed(new RepeatDecrementTask(view), repeatDelay);
			}
		}
	}

	/**
	 * Attached to each row view as its tag, so bindView reuses the looked-up children instead of
	 * searching for them again.
	 */
	static class ReceiveRowHolder {
		public int position;
		public Button plusButton;
		public Button minusButton;
		public TextView itemName;
		public TextView totalView;
		public EditText receivedField;
		public CountTextWatcher watcher;
	}

	/**
	 * Bound to one row's field for the life of that view. It finds the current item through the
	 * field's position tag, so it follows the row through recycling.
	 */
	private class CountTextWatcher implements TextWatcher {
		private EditText editText;

		private CountTextWatcher(EditText editText)
		{
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			int position = (int)editText.getTag();
			Logger.debug("Position = " + position);
			int maxCount = items.get(position).total;
			int prevCount = items.get(position).previousReceived;
			int count;
			// An empty field counts as 0, so clearing the text gives received 0. That value is
			// shown as invalid whenever previousReceived is above 0.
			if (editText.getText().toString().equals(""))
				count = 0;
			else
				count = Integer.parseInt(editText.getText().toString());
			Logger.info("TotalCount = " + maxCount
					+ ", PreviousCount = " + prevCount
					+ ", Set count = " + count);
			// Any text change counts as an edit, even one that leaves the number the same.
			// updateCount is told not to refresh so the user's typing is not rewritten.
			hasChanges = true;
			updateCount(position, count, false);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			Logger.traceEnter();
		}
	}

	/**
	 * Only id, total, received, previousReceived and name are parcelled, in that order, and the
	 * Parcel constructor reads them back in the same order. editText and watcher are not
	 * parcelled, so a restored item gets them again on its next bind.
	 */
	public static class ReceiveItem implements Parcelable {
		public String name;
		public int id;
		public int total;
		public int received;
		public int previousReceived;
		public EditText editText;
		public CountTextWatcher watcher;

		public ReceiveItem() {}

		public ReceiveItem(Parcel in) {
			id = in.readInt();
			total = in.readInt();
			received = in.readInt();
			previousReceived = in.readInt();
			name = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeInt(total);
			dest.writeInt(received);
			dest.writeInt(previousReceived);
			dest.writeString(name);
		}

		public static final Parcelable.Creator<ReceiveItem> CREATOR
				= new Parcelable.Creator<ReceiveItem>() {
			public ReceiveItem createFromParcel(Parcel in) {
				return new ReceiveItem(in);
			}

			public ReceiveItem[] newArray(int size) {
				return new ReceiveItem[size];
			}
		};

		@Override
		public String toString() {
			// For example, name "Shirt" with id 7, total 5, received 3 and previousReceived 2
			// gives "Shirt:7:5:3:2".
			return name + ":" + id + ":" + total + ":" + received + ":" + previousReceived;
		}
	}
}
