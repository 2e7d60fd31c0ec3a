/*
 * Lists pending transactions from a cursor, one row per transaction showing its formatted
 * timestamp, the total count given and the count still pending. The first bind of a position
 * caches that row's id, timestamp and totals (from App.getDatabase().getCountTotals) in items, and
 * later binds of that position reuse the cache. Each row's clickable view carries its position as
 * a tag. onRowClick uses that tag to find the cached id and opens a ReceiveFragment for it through
 * MainActivity.
 */
package com.zallelin.laundrytracker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.database.Cursor;
import android.support.v4.util.Pair;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallelin.laundrytracker.AppUtils.AppLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PendingCursorAdapter extends CursorAdapter {

    static class PendingRowHolder {
        public TextView timestampView;
        public TextView countsView;
        public View row;
        public int position;
    }
    
    public class PendingItem {
        public int id;
        public String timestamp;
        public int given;
        public int received;
    }
    
    private Context context;
    private LayoutInflater inflater;
    /**
     * Cache of cursor rows in cursor order, so an index equals a cursor position; only bindView
     * adds to it.
     */
    private List<PendingItem> items;
    /**
     * Passed to ReceiveFragment on each row click; once set to true it is never cleared.
     */
    private boolean multipleRowsSeen;
    private boolean firstRowSeen = false;
    
    public PendingCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        AppUtils.AppLog.traceEnter();
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        multipleRowsSeen = false;
        items = new ArrayList<PendingItem>();
        items.clear();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        AppLog.debug("Position = " + cursor.getPosition());
        View row = inflater.inflate(R.layout.dhobi_pending_transactions_row, parent, false);
        PendingRowHolder holder = new PendingRowHolder();
        holder.row = row.findViewById(R.id.row);
        holder.timestampView = (TextView)row.findViewById(R.id.timestamp);
        holder.countsView = (TextView)row.findViewById(R.id.counts);
        // One shared listener serves every row and tells rows apart by the position tag that
        // bindView puts on holder.row.
        holder.row.setOnClickListener(onRowClick);
        row.setTag(holder);
        // Becomes true once a second row view has been created
        if (firstRowSeen) {
            multipleRowsSeen = true;
        }
        firstRowSeen = true;
        return (row);
    }
    
    final OnClickListener onRowClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer cursor position set in bindView, which indexes items because
            // items follows cursor order.
            int position = (Integer)v.getTag();
            AppLog.debug("Position = " + position);
            MainActivity.getInstance().showFragment(ReceiveFragment.newInstance(items.get(position).id, multipleRowsSeen));
        }
   };

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        AppLog.debug("Position = " + cursor.getPosition());
        PendingRowHolder holder = (PendingRowHolder)row.getTag();
        
        int position = cursor.getPosition();
        holder.position = position;
        // The position goes on the clickable child, since the root view's tag already holds the
        // holder.
        holder.row.setTag(position);
        PendingItem pendingItem;
        // A row bound before the rows above it, as after a jump to the end, reads those rows in
        // first, so items stays in cursor order.
        while (position >= items.size()) {
            cursor.moveToPosition(items.size());
            pendingItem = new PendingItem();
            pendingItem.id = cursor.getInt(cursor.getColumnIndex("_id"));
            pendingItem.timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
            AppLog.info("Received timestamp = " + pendingItem.timestamp);
            // getCountTotals returns the given count first and the received count second.
            Pair<Integer, Integer> counts = App.getDatabase().getCountTotals(pendingItem.id);
            pendingItem.given = counts.first;
            pendingItem.received = counts.second;
            items.add(pendingItem);
        }
        // Puts the cursor back on the row being bound, because the loop may have moved it and the
        // row-color choice below reads cursor.getPosition().
        cursor.moveToPosition(position);
        pendingItem = items.get(position);
 
        // The timestamp text is a quarter larger than the counts text, so 40 px counts give a 50
        // px timestamp.
        holder.timestampView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(holder.countsView.getTextSize() * 1.25));
        // If the stored timestamp fails to parse, the error is logged and the timestamp view keeps
        // whatever text it already had.
        String formattedDate = null;
        try {
            formattedDate = AppUtils.getDateTimeFormat()
                .format(TransactionDatabase.dateFormat.parse(pendingItem.timestamp));
            AppLog.info("timestamp = " + formattedDate);
        } catch (ParseException e) {
            AppLog.error("Exception: " + e.toString());
        }
        if (formattedDate != null) {
            holder.timestampView.setText(formattedDate);
        }
        // Labels are left-justified and padded to 5 and 7 characters; pending is given minus
        // received, so given 10 and received 7 shows 10 and 3.
        holder.countsView.setText(
              String.format("%-5s ", context.getResources().getString(R.string.given)) + pendingItem.given
            + "\t\t"
            + String.format("%-7s ", context.getResources().getString(R.string.pending)) + (pendingItem.given - pendingItem.received));
        
        TypedValue typedValue = new TypedValue();
        // context must be an Activity here, or the cast fails.
        Theme theme = ((Activity)context).getTheme();
        // Odd positions use row_color_dark and even ones row_color_light, so position 0 is light
        // and position 1 dark.
        if (cursor.getPosition() % 2 == 1) {
            theme.resolveAttribute(R.attr.row_color_dark, typedValue, true);
        } else {
            theme.resolveAttribute(R.attr.row_color_light, typedValue, true);
        }
        row.setBackgroundColor(typedValue.data);
    }
}
