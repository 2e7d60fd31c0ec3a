/*
 * Drives the edit-transactions screen (dashboard tile 3) through AppDriver against the app's
 * database. The tests check that edited received and given counts set a transaction's status, that
 * invalid counts are coloured and refused with a dialog, and that deleting items or whole
 * transactions removes the stored rows and any scheduled reminder alarm. Each test gets a fresh
 * AppDriver in setUp and marks the user premium where the screen needs it. Each then seeds
 * transactions and reads the results back through App.getDatabase() and the status helper.
 */
package com.zallelin.laundrytracker;

import static com.zallelin.laundrytracker.AppDriver.dialogMessage;
import static com.zallelin.laundrytracker.AppDriver.status;
import static com.zallelin.laundrytracker.AppDriver.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EditTransactionsTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
    }

    /**
     * Counts the item rows stored for one transaction, which drops to 0 once the transaction and
     * its items are deleted.
     */
    private int itemCount(int transId) {
        return App.getDatabase().queryTransactionItems(transId).getCount();
    }

    /**
     * Robolectric shadows this service, so the tests can peek at alarms that ReminderReceiver
     * schedules or cancels.
     */
    private AlarmManager alarms() {
        return (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Row numbers count from the top of the transactions list, which shows the newest transaction
     * first, as the counts check at the start of the first test bears out.
     */
    private void openTransaction(int row) {
        app.tile(3);
        app.click(R.id.transactions_list, row, R.id.row);
    }

    @Test
    public void countsAreEditedAnItemAndThenTheTransactionDeleted() {
        Settings.setPremiumUser(app.activity);
        // give(0, 0, 1, 2) becomes transaction 1 with three item rows (two of row 0, one each of
        // rows 1 and 2), and give(3) becomes transaction 2. Row 0 of the list is therefore
        // transaction 2, reading Given 1 and Pending 1, and row 1 is the one opened for editing.
        app.give(0, 0, 1, 2);
        app.give(3);
        app.tile(3);
        TextView newest = (TextView) app.list(R.id.transactions_list).getChildAt(0).findViewById(R.id.counts);
        assertEquals("Given 1\t\tPending 1", newest.getText().toString());

        app.click(R.id.transactions_list, 1, R.id.row);
        app.type(R.id.item_list, 0, R.id.rcvd_count, "2");
        app.type(R.id.item_list, 1, R.id.given_count, "4");
        app.type(R.id.item_list, 1, R.id.rcvd_count, "4");
        app.menu(R.id.action_save);
        assertEquals("Transaction saved", ShadowToast.getTextOfLatestToast());
        // Shirt is fully back (2 of 2) and row 1 is raised to 4 given and 4 received, but the
        // third item still has none back, so the status is partial rather than RECEIVED.
        assertEquals("PARTIAL_RECEIVED", status(1));
        assertNotNull(app.activity.findViewById(R.id.transactions_list));

        app.click(R.id.transactions_list, 1, R.id.row);
        app.click(R.id.item_list, 0, R.id.btn_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Shirt deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(2, itemCount(1));

        // A reminder one minute ahead is scheduled first, so the transaction delete below can be
        // seen cancelling it in the alarm shadow.
        ReminderReceiver.setReminder(app.activity, 1, new Date(System.currentTimeMillis() + 60000));
        app.menu(R.id.action_delete);
        assertEquals("Delete this transaction?", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Transaction deleted", ShadowToast.getTextOfLatestToast());
        assertNull(status(1));
        assertEquals(0, itemCount(1));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        // Only transaction 2 is left in the list.
        assertEquals(1, app.list(R.id.transactions_list).getCount());
    }

    @Test
    public void withoutPremiumTheTileOnlyPromptsToUpgrade() {
        // Without premium, the tile shows only the upgrade dialog and the dashboard grid stays on
        // screen.
        app.tile(3);
        assertEquals("This is a premium feature. Upgrade to use it.", dialogMessage());
        assertNotNull(app.activity.findViewById(R.id.gridview));

        Settings.setPremiumUser(app.activity);
        // The prompt is dismissed before retrying; with premium set and no transactions stored,
        // the empty view shows.
        AppDriver.dialog().dismiss();
        app.tile(3);
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void invalidCountsAreColouredAndRefused() {
        Settings.setPremiumUser(app.activity);
        app.give(0, 1);
        openTransaction(0);
        // The Shirt row was given once, so typing 2 received goes over and the field takes the
        // invalid colour straight away, before any save.
        app.type(R.id.item_list, 0, R.id.rcvd_count, "2");
        EditText received = (EditText) app.list(R.id.item_list).getChildAt(0).findViewById(R.id.rcvd_count);
        int invalid = app.activity.getResources().getColor(R.color.invalid_value_color);
        assertEquals(invalid, received.getCurrentTextColor());
        app.menu(R.id.action_save);
        assertEquals("Received count 2 of Shirt is more than the 1 given.", dialogMessage());

        app.type(R.id.item_list, 0, R.id.rcvd_count, "1");
        // A given count of zero is its own refusal. Afterwards the status stays PENDING and row
        // 0's stored received count is still 0, so a refused save writes nothing, not even the
        // valid first row.
        app.type(R.id.item_list, 1, R.id.given_count, "0");
        EditText given = (EditText) app.list(R.id.item_list).getChildAt(1).findViewById(R.id.given_count);
        assertEquals(invalid, given.getCurrentTextColor());
        app.menu(R.id.action_save);
        assertEquals("A given count cannot be 0.", dialogMessage());
        assertEquals("PENDING", status(1));
        Cursor rows = App.getDatabase().queryTransactionItems(1);
        assertEquals(0, rows.getInt(rows.getColumnIndex("rcvd_count")));

        // Both items are now given 1 and received 1, so the save marks the transaction RECEIVED.
        app.type(R.id.item_list, 1, R.id.given_count, "1");
        app.type(R.id.item_list, 1, R.id.rcvd_count, "1");
        app.menu(R.id.action_save);
        assertEquals("RECEIVED", status(1));
    }

    @Test
    public void aRecycledRowTakesTheColourOfTheItemItShows() {
        Settings.setPremiumUser(app.activity);
        // store(1) seeds enough rows for the item list to scroll, so a row view is reused for
        // another item.
        AppDriver.store(1);
        openTransaction(0);
        app.type(R.id.item_list, 0, R.id.rcvd_count, "2");
        int invalid = app.activity.getResources().getColor(R.color.invalid_value_color);
        // After scrolling one step, no visible received field keeps the invalid colour; scrolling
        // back shows row 0 in that colour again. The colour therefore follows the item shown, not
        // the reused view.
        app.scroll(R.id.item_list, 1);
        assertFalse(app.colours(R.id.item_list, R.id.rcvd_count).contains(invalid));
        app.scroll(R.id.item_list, -1);
        assertEquals(invalid, (int) app.colours(R.id.item_list, R.id.rcvd_count).get(0));
    }

    @Test
    public void listsJumpedToTheirLastRowEditItAndLeavingClosesTheirCursors() {
        Settings.setPremiumUser(app.activity);
        AppDriver.store(8);
        app.tile(3);
        Cursor transactions = app.cursor(R.id.transactions_list);
        // After store(8), the list's last row is the oldest transaction, 1, as the later status(1)
        // check shows.
        app.last(R.id.transactions_list).findViewById(R.id.row).performClick();
        AppDriver.idle();
        Cursor items = app.cursor(R.id.item_list);
        ((EditText) app.last(R.id.item_list).findViewById(R.id.rcvd_count)).setText("1");
        app.menu(R.id.action_save);
        assertEquals("PARTIAL_RECEIVED", status(1));
        // Reading the stored rows from their last confirms that the last item's received count of
        // 1 was saved.
        Cursor rows = App.getDatabase().queryTransactionItems(1);
        rows.moveToLast();
        assertEquals(1, rows.getInt(rows.getColumnIndex("rcvd_count")));
        // Cursors captured while each list was shown must be closed once the screen is left after
        // the save.
        assertTrue(transactions.isClosed());
        assertTrue(items.isClosed());
    }

    /**
     * When the only item is deleted, the transaction itself goes, its reminder alarm is cancelled
     * and the empty list view shows.
     */
    @Test
    public void deletingTheLastItemDeletesTheTransactionAndItsReminder() {
        Settings.setPremiumUser(app.activity);
        app.give(0);
        ReminderReceiver.setReminder(app.activity, 1, new Date(System.currentTimeMillis() + 60000));
        openTransaction(0);
        app.click(R.id.item_list, 0, R.id.btn_delete);
        press(AlertDialog.BUTTON_POSITIVE);

        assertNull(status(1));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void leavingWithUnsavedCountsAsks() {
        Settings.setPremiumUser(app.activity);
        app.give(0);
        openTransaction(0);
        // Changing the given count from 1 to 3 leaves unsaved changes, so back asks first; the
        // negative button discards them and returns to the list with the stored count still 1.
        app.type(R.id.item_list, 0, R.id.given_count, "3");
        app.back();
        assertEquals("Save the changes?", dialogMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(app.activity.findViewById(R.id.transactions_list));
        Cursor rows = App.getDatabase().queryTransactionItems(1);
        assertEquals(1, rows.getInt(rows.getColumnIndex("count")));
    }
}
