/*
 * Covers receiving clothes from the pending list (tile 1): marking items received in part or in
 * full, and the dialog of received and pending counts and amounts. It also covers limits that
 * refuse a count below what was already received or above what was given, and where leaving the
 * screen leads. The helpers open the pending list at a row and read a stored received count by
 * transaction and item position, so each test can check both the screen and the database.
 */
package com.zallelin.laundrytracker;

import static com.zallelin.laundrytracker.AppDriver.dialogMessage;
import static com.zallelin.laundrytracker.AppDriver.status;
import static com.zallelin.laundrytracker.AppDriver.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiveClothesTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
    }

    /**
     * Positions follow the order queryTransactionItems returns rows in; in these tests row 0 is
     * Shirt.
     */
    private int received(int transId, int row) {
        Cursor cursor = App.getDatabase().queryTransactionItems(transId);
        cursor.moveToPosition(row);
        return cursor.getInt(cursor.getColumnIndex("rcvd_count"));
    }

    private void openPending(int row) {
        app.tile(1);
        app.click(R.id.pending_transactions_list, row, R.id.row);
    }

    @Test
    public void aTransactionIsReceivedInPartThenInFull() {
        // Transaction 1 gets three of item 0 and two of item 1. Receiving two of row 0 gives
        // received 2 × 3.00 = 6.00 and pending 3 × 3.00 = 9.00.
        app.give(0, 0, 0, 1, 1);
        openPending(0);
        app.click(R.id.receive_item_list, 0, R.id.btn_plus);
        app.click(R.id.receive_item_list, 0, R.id.btn_plus);
        app.menu(R.id.action_save);

        assertEquals("Received count  2\nAmount           \u20B96.00\n\n\nPending count   3\nAmount           \u20B99.00",
                dialogMessage());
        assertEquals("PARTIAL_RECEIVED", status(1));
        assertEquals(2, received(1, 0));

        openPending(0);
        // Receive all marks the remaining three (one Shirt plus two of the second item), so the
        // dialog shows 3 and 9.00 received with nothing pending, and the status becomes RECEIVED.
        app.menu(R.id.action_receive_all);
        assertEquals("Mark every item as received?", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Received count  3\nAmount           \u20B99.00\n\n\nPending count   0\nAmount           \u20B90.00",
                dialogMessage());
        assertEquals("RECEIVED", status(1));
        assertEquals(2, received(1, 1));
        assertNotNull(app.activity.findViewById(R.id.gridview));
    }

    @Test
    public void thePendingListShowsOldestFirstWithCountsOrTheEmptyText() {
        // With nothing pending, the empty view shows; back returns to the dashboard before any
        // data is added.
        app.tile(1);
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.empty).getVisibility());
        app.back();

        app.give(0, 0, 1);
        app.give(2);
        // Transaction 1 (two Shirts and one T-Shirt) is made partial by receiving everything, then
        // resetting T-Shirt to 0, so its row reads given 3 and pending 1. It comes before
        // transaction 2 because the list runs oldest first.
        App.getDatabase().markAllReceived(1);
        App.getDatabase().updateReceivedCount(1, "T-Shirt", 0);
        App.getDatabase().updateTransactionStatus(1, TransactionDatabase.TransactionStatus.PARTIAL_RECEIVED);
        app.tile(1);
        View first = app.list(R.id.pending_transactions_list).getChildAt(0);
        assertEquals("Given 3\t\tPending 1", ((TextView) first.findViewById(R.id.counts)).getText().toString());
        assertEquals(2, app.list(R.id.pending_transactions_list).getCount());
    }

    @Test
    public void aCountBelowTheOneReceivedOrAboveTheGivenOneIsRefused() {
        app.give(0, 0, 1);
        // One Shirt is already received, and minus cannot go below that, so the field stays at 1.
        App.getDatabase().updateReceivedCount(1, "Shirt", 1);
        openPending(0);

        app.click(R.id.receive_item_list, 0, R.id.btn_minus);
        EditText field = (EditText) app.list(R.id.receive_item_list).getChildAt(0).findViewById(R.id.rcvd_count);
        assertEquals("1", field.getText().toString());

        // A typed 0 is below the one already received and is refused, and the stored count stays
        // 1.
        app.type(R.id.receive_item_list, 0, R.id.rcvd_count, "0");
        app.menu(R.id.action_save);
        assertEquals("Received count 0 of Shirt is less than the 1 already received.", dialogMessage());
        assertEquals(1, received(1, 0));

        // Row 0's 2 is valid, but T-Shirt was given only 1, so the save is refused and neither row
        // is written; the status stays PENDING.
        app.type(R.id.receive_item_list, 0, R.id.rcvd_count, "2");
        app.type(R.id.receive_item_list, 1, R.id.rcvd_count, "2");
        app.menu(R.id.action_save);
        assertEquals("Received count 2 of T-Shirt is more than the 1 given.", dialogMessage());
        assertEquals(1, received(1, 0));
        assertEquals("PENDING", status(1));

        // Plus presses on the over-limit row leave its 2 as it is.
        app.click(R.id.receive_item_list, 1, R.id.btn_plus);
        app.click(R.id.receive_item_list, 1, R.id.btn_plus);
        assertEquals("2", ((EditText) app.list(R.id.receive_item_list).getChildAt(1)
                .findViewById(R.id.rcvd_count)).getText().toString());
    }

    @Test
    public void aRecycledRowTakesTheColourOfTheItemItShows() {
        // store(1) gives enough rows to scroll, and the invalid colour must follow the item rather
        // than stay on a reused view.
        AppDriver.store(1);
        openPending(0);
        app.type(R.id.receive_item_list, 0, R.id.rcvd_count, "2");
        int invalid = app.activity.getResources().getColor(R.color.invalid_value_color);
        app.scroll(R.id.receive_item_list, 1);
        assertFalse(app.colours(R.id.receive_item_list, R.id.rcvd_count).contains(invalid));
        app.scroll(R.id.receive_item_list, -1);
        assertEquals(invalid, (int) app.colours(R.id.receive_item_list, R.id.rcvd_count).get(0));
    }

    @Test
    public void listsJumpedToTheirLastRowReceiveFromItAndLeavingClosesTheirCursors() {
        // After store(8), the list's last row is transaction 8 and its last item is row 11. One
        // plus there makes it PARTIAL_RECEIVED, and both list cursors close after leaving.
        AppDriver.store(8);
        app.tile(1);
        Cursor transactions = app.cursor(R.id.pending_transactions_list);
        app.last(R.id.pending_transactions_list).findViewById(R.id.row).performClick();
        AppDriver.idle();
        Cursor items = app.cursor(R.id.receive_item_list);
        app.last(R.id.receive_item_list).findViewById(R.id.btn_plus).performClick();
        app.menu(R.id.action_save);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("PARTIAL_RECEIVED", status(8));
        assertEquals(1, received(8, 11));
        assertTrue(transactions.isClosed());
        assertTrue(items.isClosed());
    }

    @Test
    public void leavingGoesToThePendingListOnlyWhenMoreThanOneWasPending() {
        // With one pending transaction, back goes straight to the dashboard.
        app.give(0);
        openPending(0);
        app.back();
        assertNotNull(app.activity.findViewById(R.id.gridview));

        // With two pending, the second row is opened; home asks and neutral stays, then back asks
        // again and positive saves. Since another transaction remains pending, leaving lands on
        // the pending list, now one row long.
        app.give(1);
        openPending(1);
        app.click(R.id.receive_item_list, 0, R.id.btn_plus);
        app.menu(android.R.id.home);
        assertEquals("Save the changes?", dialogMessage());
        press(AlertDialog.BUTTON_NEUTRAL);
        app.back();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("RECEIVED", status(2));
        assertNotNull(app.activity.findViewById(R.id.pending_transactions_list));
        assertTrue(app.list(R.id.pending_transactions_list).getCount() == 1);
    }
}
