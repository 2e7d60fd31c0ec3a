package com.zallelin.laundrytracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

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
