/*
 * Shows the items of one transaction, chosen by transactionId, with each row holding the item
 * name, count, received count and currency-formatted rate. The first bind of a position reads that
 * cursor row into items, and later binds reuse the entry. Rows only display data and react to
 * nothing.
 */
package com.zallelin.laundrytracker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallelin.laundrytracker.AppUtils.AppLog;

import java.util.ArrayList;
import java.util.List;

public class ReportCursorAdapter extends CursorAdapter {

    static class ReportRowHolder {
        public TextView itemName;
        public TextView countView;
        public TextView receivedCountView;
        public TextView rateView;
        public int position;
    }
    
    /**
     * Cached row; count and receivedCount are 0 when their column text is empty.
     */
    public class ReportItem {
        public int id;
        public String name;
        public int count;
        public int receivedCount;
        public double rate;
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * Cache of cursor rows in cursor order, so an index equals a cursor position; only bindView
     * adds to it.
     */
    private List<ReportItem> items;
    
    public ReportCursorAdapter(Context context, int transactionId, int flags) {
        // The transaction's items are queried here and handed to super as the adapter's cursor.
        super(context, App.getDatabase().queryTransactionItems(transactionId), flags);
        AppUtils.AppLog.traceEnter();
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<ReportItem>();
        items.clear();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        AppLog.debug("Position = " + cursor.getPosition());
        View row = inflater.inflate(R.layout.dhobi_one_transaction_report_row, parent, false);
        ReportRowHolder holder = new ReportRowHolder();
        holder.itemName = (TextView)row.findViewById(R.id.item);
        holder.countView = (TextView)row.findViewById(R.id.count);
        holder.receivedCountView = (TextView)row.findViewById(R.id.rcvd_count);
        holder.rateView = (TextView)row.findViewById(R.id.rate);

        row.setTag(holder);
        return (row);
    }
    
    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        AppLog.debug("Position = " + cursor.getPosition());
        ReportRowHolder holder = (ReportRowHolder)row.getTag();
        
        int position = cursor.getPosition();
        holder.position = position;
        ReportItem reportItem;
        // A row bound before the rows above it, as after a jump to the end, reads those rows in
        // first, so items stays in cursor order. Later binds of the same position reuse the
        // cached entry.
        while (position >= items.size()) {
            cursor.moveToPosition(items.size());
            reportItem = new ReportItem();
            reportItem.id = cursor.getInt(cursor.getColumnIndex("_id"));
            reportItem.name = cursor.getString(cursor.getColumnIndex("name"));
            String countStr = cursor.getString(cursor.getColumnIndex("count"));
            // count and rcvd_count are read as text and empty text means 0, so a row with an empty
            // rcvd_count shows 0 received.
            reportItem.count = countStr.equals("") ? 0 : Integer.parseInt(countStr);
            String receivedCount = cursor.getString(cursor.getColumnIndex("rcvd_count"));
            reportItem.receivedCount = receivedCount.equals("") ? 0 : Integer.parseInt(receivedCount);
            // rate is read as a double directly, unlike the counts.
            reportItem.rate = cursor.getDouble(cursor.getColumnIndex("rate"));
            items.add(reportItem);
        }
        // Puts the cursor back on the bound row, because the loop may have moved it and the
        // row-color choice reads cursor.getPosition().
        cursor.moveToPosition(position);
        reportItem = items.get(position);

        holder.itemName.setText(reportItem.name);
        holder.countView.setText(Integer.toString(reportItem.count));
        holder.receivedCountView.setText(Integer.toString(reportItem.receivedCount));
        holder.rateView.setText(AppUtils.formatCurrency(context, reportItem.rate, false));
        
        TypedValue typedValue = new TypedValue();
        // context must be an Activity for the theme lookup; odd positions take row_color_dark and
        // even ones row_color_light, so row 0 is light.
        Theme theme = ((Activity)context).getTheme();
        if (cursor.getPosition() % 2 == 1) {
            theme.resolveAttribute(R.attr.row_color_dark, typedValue, true);
        } else {
            theme.resolveAttribute(R.attr.row_color_light, typedValue, true);
        }
        row.setBackgroundColor(typedValue.data);
        // Removes any click listener from the reused row view.
        row.setOnClickListener(null);
    }


}
