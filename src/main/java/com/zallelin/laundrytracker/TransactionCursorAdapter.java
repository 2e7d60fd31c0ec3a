/*
 * Shows transaction rows from a cursor as list rows with a shaded background and a tap-to-edit
 * action. newView inflates a row and attaches a ViewHolder, and bindView fills the row's texts.
 * For each cursor position, bindView caches the id, the timestamp, and the given and received
 * totals from the database, so each position is queried only once. The row click listener maps the
 * tapped row back to its cached transaction id and opens the edit screen.
 */
package com.zallelin.laundrytracker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class TransactionCursorAdapter extends CursorAdapter {
    /**
     * The cache is indexed by cursor position and only ever appended in order, so entry i always
     * holds row i.
     */
    private List<Transaction> transactions = new ArrayList<Transaction>();
    /**
     * firstRowSeen is set by the first inflated view; multipleRowsSeen becomes true once a second
     * view is inflated.
     */
    private boolean firstRowSeen = false, multipleRowsSeen;
    private Context context;
    private LayoutInflater inflater;

    public class Transaction {
        public int id;
        public String timestamp;
        public int received;
        public int given;
    }

    /**
     * Kept as the view's tag so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public View row;
        public TextView timestamp;
        public TextView counts;
        public int position;
    }

    public TransactionCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        AppUtils.Logger.traceEnter();
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        multipleRowsSeen = false;
        transactions.clear();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        AppUtils.Logger.debug("Position = " + cursor.getPosition());
        View view = inflater.inflate(R.layout.dhobi_transactions_row, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.row = view.findViewById(R.id.row);
        viewHolder.timestamp = (TextView) view.findViewById(R.id.timestamp);
        viewHolder.counts = (TextView) view.findViewById(R.id.counts);
        viewHolder.row.setOnClickListener(rowClickListener);
        view.setTag(viewHolder);

        if (firstRowSeen) {
            multipleRowsSeen = true;
        }

        firstRowSeen = true;
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Transaction transaction;
        AppUtils.Logger.debug("Position = " + cursor.getPosition());
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.position = cursor.getPosition();
        // The row tag carries the position so the shared click listener can find the cached
        // transaction.
        viewHolder.row.setTag(viewHolder.position);

        // Rows are cached by position so the counts are only queried once. A row bound before the
        // rows above it, as after a jump to the end, reads those rows in first.
        while (viewHolder.position >= transactions.size()) {
            cursor.moveToPosition(transactions.size());
            transaction = new Transaction();
            transaction.id = cursor.getInt(cursor.getColumnIndex("_id"));
            transaction.timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
            AppUtils.Logger.info("Received timestamp = " + transaction.timestamp);
            // The pair's first value is stored as given and its second as received.
            android.support.v4.util.Pair<Integer, Integer> count = App.getDatabase().getCountTotals(transaction.id);
            transaction.given = count.first;
            transaction.received = count.second;
            transactions.add(transaction);
        }
        // The loop may have moved the cursor, so it is moved back before the row shading reads its
        // position.
        cursor.moveToPosition(viewHolder.position);
        transaction = transactions.get(viewHolder.position);

        // Each bind sets the timestamp text to 1.25 times the counts text size, so 16 px counts
        // give a 20 px timestamp.
        viewHolder.timestamp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (viewHolder.counts.getTextSize() * 1.25));

        String date = null;
        try {
            // Stored timestamps are parsed with TransactionDatabase.dateFormat and shown in the user's
            // date and time format. If parsing fails, the timestamp text is not set.
            date = AppUtils.getDateTimeFormat().format(TransactionDatabase.dateFormat.parse(transaction.timestamp));
            AppUtils.Logger.info("timestamp = " + date);
        } catch (ParseException e) {
            AppUtils.Logger.error("Exception: " + e.toString());
        }

        if (date != null)
            viewHolder.timestamp.setText(date);

        // Labels are left-aligned and padded to 5 and 7 characters plus a space. The pending
        // figure shown is given minus received.
        viewHolder.counts.setText(String.format("%-5s ", context.getResources().getString(R.string.given)) + transaction.given + "\t\t" +
                String.format("%-7s ", context.getResources().getString(R.string.pending)) + (transaction.given - transaction.received));

        TypedValue tv = new TypedValue();
        // The context must be an Activity, because the row colours are theme attributes.
        Resources.Theme theme = ((Activity) context).getTheme();
        // Even positions use the light colour and odd positions use the dark one, so row 0 is
        // light and row 1 is dark.
        if ((cursor.getPosition() % 2) == 1)
            theme.resolveAttribute(R.attr.row_color_dark, tv, true);
        else
            theme.resolveAttribute(R.attr.row_color_light, tv, true);

        view.setBackgroundColor(tv.data);
    }

    final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            AppUtils.Logger.debug("Position = " + position);
            // The position was cached when its row was bound, so its entry exists by the time the
            // row can be tapped.
            MainActivity.getInstance().showFragment(TransactionEditFragment.newInstance(transactions.get(position).id));
        }
    };
}
