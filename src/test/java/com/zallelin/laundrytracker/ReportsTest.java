/*
 * Tests the reports screen (tile 4): the summary of given, received and pending counts with their
 * amounts for the chosen month or date range, and the full report list with per-transaction
 * detail. It also tests export of a spreadsheet offered through a chooser, and the premium gate on
 * export. transaction() inserts rows directly at a chosen time, so the tests can place them
 * exactly on the edges of a month or range. summary() presses the summary button and reads and
 * dismisses the dialog. Amounts come from a rate of 3 per item.
 */
package com.zallelin.laundrytracker;

import static com.zallelin.laundrytracker.AppDriver.dialog;
import static com.zallelin.laundrytracker.AppDriver.dialogMessage;
import static com.zallelin.laundrytracker.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
    }

    /** Stores a transaction of `count` shirts at rate 3, `received` of them back, at the given time. */
    private static void transaction(Calendar when, int count, int received) {
        // The time is formatted with the database's own dateFormat to match stored rows. The
        // status is RECEIVED only when every item is back, and PENDING otherwise.
        TransactionDatabase db = App.getDatabase();
        long id = db.insertTransaction(TransactionDatabase.dateFormat.format(when.getTime()),
                received == count ? TransactionDatabase.TransactionStatus.RECEIVED
                        : TransactionDatabase.TransactionStatus.PENDING);
        db.insertTransactionItem(id, "Shirt", count, 3);
        db.updateReceivedCount((int) id, "Shirt", received);
    }

    /**
     * month is 0-based as in Calendar. Milliseconds are set separately because the six-field set
     * leaves them as read from the current time.
     */
    private static Calendar at(int year, int month, int day, int hour, int minute, int second, int ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, ms);
        return calendar;
    }

    /**
     * The dialog is dismissed after its text is read, leaving the reports screen ready for the
     * next step.
     */
    private String summary() {
        app.activity.findViewById(R.id.genSummary).performClick();
        idle();
        String message = dialogMessage();
        dialog().dismiss();
        return message;
    }

    /**
     * Opens the date picker behind the given button, sets the date and confirms; idle runs the
     * queued UI work after each click.
     */
    private void pickDate(int buttonId, int year, int month, int day) {
        app.activity.findViewById(buttonId).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theSummaryShowsTheCurrentMonthsCountsAndAmounts() {
        Calendar now = Calendar.getInstance();
        // This month holds 4 given and 1 received at 3 each: given 12.00, received 3.00 and
        // pending 3 × 3.00 = 9.00.
        transaction(now, 4, 1);
        app.tile(4);
        assertEquals("Given     4    (\u20B912.00)\nReceived  1    (\u20B93.00)\nPending   3    (\u20B99.00)", summary());
    }

    @Test
    public void theFullReportListsTheRangeAndOpensOneTransaction() {
        // Transaction 1 has three items and stays pending, while transaction 2 has one and is
        // fully received. Totals are given 4 (12.00), received 1 (3.00) and pending 3 (9.00).
        app.give(0, 0, 1);
        app.give(2);
        App.getDatabase().markAllReceived(2);
        App.getDatabase().updateTransactionStatus(2, TransactionDatabase.TransactionStatus.RECEIVED);
        app.tile(4);
        app.activity.findViewById(R.id.genFull).performClick();
        idle();

        TextView summary = (TextView) app.activity.findViewById(R.id.summaryText);
        assertEquals("Given     4    (\u20B912.00)\nReceived  1    (\u20B93.00)\nPending   3    (\u20B99.00)",
                summary.getText().toString());
        assertEquals(2, app.list(R.id.all_transactions_list).getCount());
        // Row 1 is the received transaction 2, drawn at half opacity, and row 0 is transaction 1,
        // so the list runs oldest first.
        TextView second = (TextView) app.list(R.id.all_transactions_list).getChildAt(1).findViewById(R.id.counts);
        assertEquals("Given 1\t\tPending 0", second.getText().toString());
        assertEquals(0.5f, second.getAlpha(), 0);

        // Opening row 0 shows transaction 1's own summary and its item rows, with the rate at two
        // decimals.
        app.click(R.id.all_transactions_list, 0, R.id.row);
        summary = (TextView) app.activity.findViewById(R.id.summaryText);
        assertEquals("Given     3    (\u20B99.00)\nReceived  0    (\u20B90.00)\nPending   3    (\u20B99.00)",
                summary.getText().toString());
        TextView rate = (TextView) app.list(R.id.transaction_items_list).getChildAt(1).findViewById(R.id.rate);
        assertEquals("3.00", rate.getText().toString());

        // Back leaves the detail for the list, then the list for the reports screen.
        app.back();
        assertNotNull(app.activity.findViewById(R.id.all_transactions_list));
        app.back();
        assertNotNull(app.activity.findViewById(R.id.genSummary));
    }

    @Test
    public void listsJumpedToTheirLastRowShowItAndLeavingClosesTheirCursors() {
        AppDriver.store(8);
        app.tile(4);
        app.activity.findViewById(R.id.genFull).performClick();
        idle();
        Cursor transactions = app.cursor(R.id.all_transactions_list);
        // The last row's item list ends with Others. The fragment is kept so its own transaction
        // cursor can be checked after the two backs.
        app.last(R.id.all_transactions_list).findViewById(R.id.row).performClick();
        idle();
        Cursor items = app.cursor(R.id.transaction_items_list);
        TextView item = (TextView) app.last(R.id.transaction_items_list).findViewById(R.id.item);
        assertEquals("Others", item.getText().toString());
        TransactionReportFragment report = (TransactionReportFragment)
                app.activity.getSupportFragmentManager().findFragmentById(R.id.container);
        app.back();
        app.back();
        assertTrue(transactions.isClosed());
        assertTrue(items.isClosed());
        assertTrue(report.transactionCursor.isClosed());
    }

    @Test
    public void exportWritesTheSpreadsheetAndOffersToSendIt() throws Exception {
        // give(0, 0, 1) stores three items. The report file goes to the external cache and is
        // offered as a stream in a send intent wrapped in a chooser.
        app.give(0, 0, 1);
        Settings.setPremiumUser(app.activity);
        app.tile(4);
        app.activity.findViewById(R.id.export).performClick();
        idle();

        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File file = new File(files.get(0).getPath());
        assertEquals(new File(app.activity.getExternalCacheDir(), "LaundryReport.xls"), file);

        // jxl cells are addressed (column, row). The summary block starts at row 3, with the given
        // count and amount on row 4. The item table heading is on row 10, Shirt is on row 11 with
        // 2 in column 3, and T-Shirt is on row 12.
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        assertEquals("Duration", sheet.getCell(0, 0).getContents());
        assertEquals("Summary", sheet.getCell(0, 3).getContents());
        assertEquals("3 (\u20B99.00)", sheet.getCell(1, 4).getContents());
        assertEquals("Item", sheet.getCell(1, 10).getContents());
        assertEquals("Shirt", sheet.getCell(1, 11).getContents());
        assertEquals("2", sheet.getCell(3, 11).getContents());
        assertEquals("T-Shirt", sheet.getCell(1, 12).getContents());
    }

    @Test
    public void withoutPremiumExportOnlyPromptsToUpgrade() {
        // Without premium, export shows only the upgrade prompt and starts no activity.
        app.tile(4);
        app.activity.findViewById(R.id.export).performClick();
        idle();
        assertEquals("This is a premium feature. Upgrade to use it.", dialogMessage());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void aMonthRunsFromItsFirstToItsLastMillisecond() {
        // Counts 1, 2, 4 and 8 are distinct bits, so each total shows exactly which transactions
        // fell inside. The month's first and last milliseconds give 1 + 2 = 3, while one
        // millisecond before (4) and one after (8) are left out.
        Calendar now = Calendar.getInstance();
        Calendar first = at(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, 0, 0, 0, 0);
        transaction(first, 1, 0);
        Calendar last = (Calendar) first.clone();
        last.add(Calendar.MONTH, 1);
        last.add(Calendar.MILLISECOND, -1);
        transaction(last, 2, 0);
        Calendar before = (Calendar) first.clone();
        before.add(Calendar.MILLISECOND, -1);
        transaction(before, 4, 0);
        Calendar after = (Calendar) last.clone();
        after.add(Calendar.MILLISECOND, 1);
        transaction(after, 8, 0);

        app.tile(4);
        assertTrue(summary().startsWith("Given     3 "));

        // The year index assumes five years with the current one at index 4, so in January the
        // previous month's year is index 3; month positions match Calendar's 0-based months. Only
        // the transaction one millisecond before this month lies in the previous month, so given
        // is 4.
        Spinner years = (Spinner) app.activity.findViewById(R.id.yearText);
        years.setSelection(4 - (now.get(Calendar.YEAR) - before.get(Calendar.YEAR)));
        idle();
        Spinner months = (Spinner) app.activity.findViewById(R.id.monthText);
        months.setSelection(before.get(Calendar.MONTH));
        idle();
        assertTrue(summary().startsWith("Given     4 "));
    }

    @Test
    public void aDateRangeCoversWholeDaysAndAStartAfterTheEndIsRefused() {
        // A range covers whole days: its first midnight (1) and the last millisecond of its end
        // day (2) count, for 3, while the following midnight (4) does not.
        transaction(at(2025, Calendar.MARCH, 3, 0, 0, 0, 0), 1, 0);
        transaction(at(2025, Calendar.MARCH, 5, 23, 59, 59, 999), 2, 0);
        transaction(at(2025, Calendar.MARCH, 6, 0, 0, 0, 0), 4, 0);
        app.tile(4);
        app.activity.findViewById(R.id.datesButton).performClick();
        pickDate(R.id.startDateText, 2025, Calendar.MARCH, 3);
        pickDate(R.id.endDateText, 2025, Calendar.MARCH, 5);
        assertTrue(summary().startsWith("Given     3 "));

        // A start after the end is refused with a dialog when the full report is requested, and
        // the reports screen stays.
        pickDate(R.id.startDateText, 2025, Calendar.MARCH, 7);
        app.activity.findViewById(R.id.genFull).performClick();
        idle();
        assertEquals("The start date is after the end date.", dialogMessage());
        assertNotNull(app.activity.findViewById(R.id.genSummary));

        // Back in month-and-year mode, the summary gives 0, as these transactions lie outside the
        // selected month.
        app.activity.findViewById(R.id.monthYearButton).performClick();
        assertTrue(summary().startsWith("Given     0 "));
    }
}
