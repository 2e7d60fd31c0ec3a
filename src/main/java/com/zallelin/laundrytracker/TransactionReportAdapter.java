/*
 * Lists transactions, one row per cursor entry, showing a reformatted timestamp, the given count
 * and the pending count, with received transactions dimmed. On each position's first bind, its id
 * and timestamp are copied into a ReportEntry and its totals are queried from the database.
 * Tapping a row opens that transaction's report fragment and passes along the date, selection and
 * toggle values given to the constructor.
 */
package com.zallelin.laundrytracker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.util.Pair;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallelin.laundrytracker.AppUtils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionReportAdapter extends CursorAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<ReportEntry> entries;
	/**
	 * These are never read here except to forward them when a row is tapped.
	 */
	Date startDate, endDate, startDateButtonDate, endDateButtonDate;
	int monthSelection, yearSelection;
	boolean toggleState;

	final View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The position tag is set on the row in bindView.
			int position = (int)v.getTag();
			Logger.debug("Position = " + position);
			// The report screen's range, dates, spinner positions and mode are passed along with the
			// entry id, so the report fragment can hand them back on leaving.
			MainActivity.getInstance().showFragment(TransactionReportFragment.newInstance(entries.get(position).id,
					startDate, endDate, startDateButtonDate, endDateButtonDate, monthSelection, yearSelection, toggleState));
		}
	};

	public TransactionReportAdapter(Context context, Cursor c, Date startDate, Date endDate, Date startDateButtonDate, Date endDateButtonDate, int monthSelection, int yearSelection, boolean toggleState, int flags) {
		super(context, c, flags);
		Logger.traceEnter();
		this.context = context;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		entries = new ArrayList<>();
		entries.clear();
		this.startDate = startDate;
		this.endDate = endDate;
		this.startDateButtonDate = startDateButtonDate;
		this.endDateButtonDate = endDateButtonDate;
		this.monthSelection = monthSelection;
		this.yearSelection = yearSelection;
		this.toggleState = toggleState;
	}

	static class ReportRowHolder {
		public int position;
		public View row;
		public TextView timestampView;
		public TextView countsView;
	}

	public class ReportEntry {
		public int id;
		public int total;
		public int received;
		public String timestamp;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Logger.debug("Position = " + cursor.getPosition());
		View view;
		view = inflater.inflate(R.layout.dhobi_transaction_report_row, parent, false);
		ReportRowHolder holder = new ReportRowHolder();
		holder.row = view.findViewById(R.id.row);
		holder.timestampView = (TextView)view.findViewById(R.id.timestamp);
		holder.countsView = (TextView)view.findViewById(R.id.counts);
		holder.row.setOnClickListener(rowClickListener);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ReportRowHolder holder = (ReportRowHolder)view.getTag();
		int position = cursor.getPosition();
		Logger.debug("Position = " + cursor.getPosition());
		holder.position = position;
		holder.row.setTag(position);
		ReportEntry entry;
		// Entries are cached by cursor position, and the counts are queried once per position.
		// Later binds show the cached counts, not fresh database values. A row bound before the rows
		// above it, as after a jump to the end, reads those rows in first.
		while (position >= entries.size()) {
			cursor.moveToPosition(entries.size());
			entry = new ReportEntry();
			entry.id = cursor.getInt(cursor.getColumnIndex("_id"));
			entry.timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
			Logger.info("Received timestamp = " + entry.timestamp);
			Pair<Integer, Integer> counts = App.getDatabase().getCountTotals(entry.id);
			entry.total = counts.first;
			entry.received = counts.second;
			entries.add(entry);
		}
		cursor.moveToPosition(position);
		entry = entries.get(position);

		// Sized from the counts text on every bind, so it stays at 1.25 times that size and does
		// not grow on reuse. For example, 40 px counts text gives a 50 px timestamp.
		holder.timestampView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(holder.countsView.getTextSize()*1.25));
		SimpleDateFormat timestampFormat = AppUtils.getDateTimeFormat();
		String timestampString = null;
		// Parses the stored timestamp with the database format and reformats it for display. If
		// parsing fails, the view keeps whatever text it already had.
		try {
			timestampString = timestampFormat.format(TransactionDatabase.dateFormat.parse(entry.timestamp));
		} catch (ParseException e) {
			Logger.error("Exception: " + e.toString());
		}
		if (timestampString != null)
			holder.timestampView.setText(timestampString);
		// Labels are padded to 5 and 7 characters, and pending is total minus received. For
		// example, 12 given with 9 received shows 12 given and 3 pending.
		holder.countsView.setText(String.format("%-5s ", context.getResources().getString(R.string.given)) + entry.total + "\t\t" + String.format("%-7s ", context.getResources().getString(R.string.pending)) + (entry.total-entry.received));

		String statusStr = cursor.getString(cursor.getColumnIndex("status"));
		Logger.info("Status = " + statusStr + ", font timestamp = " + holder.timestampView.getTextSize() + ", font counts = " + holder.countsView.getTextSize());
		// valueOf throws IllegalArgumentException for a status string that matches no enum
		// constant.
		TransactionDatabase.TransactionStatus status = TransactionDatabase.TransactionStatus.valueOf(statusStr);
		// Received transactions are drawn at half opacity. Other rows are set back to full opacity
		// because a recycled view may still be dimmed.
		if (status == TransactionDatabase.TransactionStatus.RECEIVED) {
			Logger.info("Transaction is pending or partially received");
			holder.timestampView.setAlpha(0.5f);
			holder.countsView.setAlpha(0.5f);
		}
		else {
			holder.timestampView.setAlpha(1.0f);
			holder.countsView.setAlpha(1.0f);
		}
		TypedValue color = new TypedValue();
		Resources.Theme theme = ((Activity)context).getTheme();
		if (cursor.getPosition() % 2 == 1)
			theme.resolveAttribute(R.attr.row_color_dark, color, true);
		else
			theme.resolveAttribute(R.attr.row_color_light, color, true);
		view.setBackgroundColor(color.data);
	}
}
