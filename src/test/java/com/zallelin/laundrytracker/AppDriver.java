package com.zallelin.laundrytracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Drives the app the way a user does: taps, menu items and dialog buttons, from MainActivity.
 */
class AppDriver {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    AppDriver() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    void tile(int position) {
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    void back() {
        activity.onBackPressed();
        idle();
    }

    ListView list(int containerId) {
        return (ListView) activity.findViewById(containerId).findViewById(android.R.id.list);
    }

    void click(int containerId, int row, int viewId) {
        list(containerId).getChildAt(row).findViewById(viewId).performClick();
        idle();
    }

    /** Moves a list straight to its last row, as the End key does, and returns that row. */
    View last(int containerId) {
        ListView list = list(containerId);
        list.setSelection(list.getCount() - 1);
        idle();
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** Scrolls a list by whole rows, as a swipe does: a row that leaves gives its view to one that comes in. */
    void scroll(int containerId, int rows) {
        list(containerId).scrollListBy(rows * (list(containerId).getChildAt(0).getHeight() + 1));
        idle();
    }

    /** The text colours of one field in each row a list shows. */
    List<Integer> colours(int containerId, int viewId) {
        List<Integer> colours = new ArrayList<>();
        for (int row = 0; row < list(containerId).getChildCount(); row++) {
            colours.add(((EditText) list(containerId).getChildAt(row).findViewById(viewId)).getCurrentTextColor());
        }
        return colours;
    }

    /** The cursor a list shows, to see that leaving its screen closes it. */
    Cursor cursor(int containerId) {
        return ((CursorAdapter) list(containerId).getAdapter()).getCursor();
    }

    void type(int containerId, int row, int viewId, String text) {
        ((EditText) list(containerId).getChildAt(row).findViewById(viewId)).setText(text);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** The stored status of a transaction, or null when there is none. */
    static String status(int transId) {
        android.database.Cursor cursor = App.getDatabase().queryTransaction(transId);
        return cursor == null ? null : cursor.getString(cursor.getColumnIndex("status"));
    }

    /** Stores `count` pending transactions, a minute apart this month, each of one of every item. */
    static void store(int count) {
        Calendar when = Calendar.getInstance();
        when.set(Calendar.DAY_OF_MONTH, 15);
        for (int i = 0; i < count; i++) {
            when.set(Calendar.MINUTE, i);
            long id = App.getDatabase().insertTransaction(TransactionDatabase.dateFormat.format(when.getTime()),
                    TransactionDatabase.TransactionStatus.PENDING);
            Cursor items = App.getDatabase().queryItems();
            do {
                App.getDatabase().insertTransactionItem(id, items.getString(items.getColumnIndex("name")), 1, 3);
            } while (items.moveToNext());
            items.close();
        }
    }

    /** Gives clothes: one tap on + for each row listed, then Save, and OK on the saved dialog. */
    void give(int... rows) {
        tile(0);
        for (int row : rows) {
            click(R.id.trans_item_list, row, R.id.btn_plus);
        }
        menu(R.id.action_save);
        press(AlertDialog.BUTTON_POSITIVE);
    }
}
