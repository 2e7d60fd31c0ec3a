/*
 * Exercises the give-clothes screen (tile 0): saving counted items as a PENDING transaction, the
 * saved dialog's count and amount, limits on counts, rounding of rates and choosing the
 * transaction time. The reminder path saves one item, then the saved dialog's negative button
 * leads to the date and time picker for premium users or to the upgrade prompt otherwise. A picked
 * time schedules an alarm, and that alarm's saved intent is handed to ReminderReceiver to post the
 * notification and then to snooze it. The pick helper fills the picker layout shared by the
 * timestamp and reminder dialogs and presses its set button.
 */
package com.zallelin.laundrytracker;

import static com.zallelin.laundrytracker.AppDriver.dialog;
import static com.zallelin.laundrytracker.AppDriver.dialogMessage;
import static com.zallelin.laundrytracker.AppDriver.idle;
import static com.zallelin.laundrytracker.AppDriver.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GiveClothesTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
    }

    /**
     * Counts every stored transaction, so 0 means a save wrote nothing.
     */
    private int transactionCount() {
        return App.getDatabase().queryTransactions().getCount();
    }

    /**
     * idle lets the main looper show the dialog before the latest dialog is fetched.
     */
    private Dialog openTimestampPicker() {
        app.activity.findViewById(R.id.timestamp).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sets year, month and day, then hour and minute, then presses set; seconds and milliseconds
     * are never passed, so a chosen time has minute precision.
     */
    private static void pick(Dialog picker, Calendar when) {
        ((DatePicker) picker.findViewById(R.id.date_picker))
                .updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(when.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(when.get(Calendar.MINUTE));
        picker.findViewById(R.id.btn_set).performClick();
        idle();
    }

    /**
     * Saves one Shirt and presses the saved dialog's negative button. The latest dialog is then
     * either the date and time picker or, without premium, the upgrade prompt.
     */
    private Dialog saveOneAndOpenReminderPicker() {
        app.tile(0);
        app.click(R.id.trans_item_list, 0, R.id.btn_plus);
        app.menu(R.id.action_save);
        press(AlertDialog.BUTTON_NEGATIVE);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void givingTwoItemsStoresOnePendingTransactionAndShowsTheSavedDialog() {
        app.tile(0);
        // Two presses on row 0 and one on row 2 give Shirt 2 and Trouser 1; at 3.00 each, the
        // saved dialog shows 3 given and 3 × 3.00 = 9.00.
        app.click(R.id.trans_item_list, 0, R.id.btn_plus);
        app.click(R.id.trans_item_list, 0, R.id.btn_plus);
        app.click(R.id.trans_item_list, 2, R.id.btn_plus);
        app.menu(R.id.action_save);

        assertEquals("Given count  3\nAmount        \u20B99.00", dialogMessage());
        Cursor transactions = App.getDatabase().queryTransactions();
        assertEquals(1, transactions.getCount());
        assertEquals("PENDING", transactions.getString(transactions.getColumnIndex("status")));
        Cursor rows = App.getDatabase().queryTransactionItems(1);
        assertEquals(2, rows.getCount());
        assertEquals("Shirt", rows.getString(rows.getColumnIndex("name")));
        assertEquals(2, rows.getInt(rows.getColumnIndex("count")));
        rows.moveToNext();
        assertEquals("Trouser", rows.getString(rows.getColumnIndex("name")));
        assertEquals(1, rows.getInt(rows.getColumnIndex("count")));
        // Once the saved dialog is shown, the dashboard grid is back.
        assertNotNull(app.activity.findViewById(R.id.gridview));
    }

    @Test
    public void aListJumpedToItsLastRowGivesThatItemAndLeavingClosesItsCursor() {
        app.tile(0);
        Cursor items = app.cursor(R.id.trans_item_list);
        // The list's last row is Others, so one press there stores a single Others item; the
        // list's cursor is closed after the save.
        app.last(R.id.trans_item_list).findViewById(R.id.btn_plus).performClick();
        app.menu(R.id.action_save);
        press(AlertDialog.BUTTON_POSITIVE);
        Cursor rows = App.getDatabase().queryTransactionItems(1);
        assertEquals(1, rows.getCount());
        assertEquals("Others", rows.getString(rows.getColumnIndex("name")));
        assertTrue(items.isClosed());
    }

    @Test
    public void aReminderIsSetAndItsNotificationSnoozes() {
        Settings.setPremiumUser(app.activity);
        Dialog picker = saveOneAndOpenReminderPicker();

        // A time two hours back is refused with a toast, and the picker stays open for another
        // try.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -2);
        pick(picker, past);
        assertEquals("A past time cannot be chosen", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isShowing());

        // One day and two hours ahead is accepted, and the toast begins with the one-day part of
        // the time remaining.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_YEAR, 1);
        later.add(Calendar.HOUR_OF_DAY, 2);
        pick(picker, later);
        assertFalse(picker.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Reminder set for 1 day, "));
        AlarmManager alarmManager = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // The picker carries only hours and minutes, so the expected trigger time drops seconds
        // and milliseconds to match the alarm.
        later.set(Calendar.SECOND, 0);
        later.set(Calendar.MILLISECOND, 0);
        assertEquals(later.getTimeInMillis(), alarm.getTriggerAtMs());

        // Delivering the alarm's saved intent to a new receiver posts notification 1 for
        // transaction 1. Its tap intent opens MainActivity, and its first action is snooze.
        new ReminderReceiver().onReceive(app.activity, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager notificationManager =
                (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(1);
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Clothes given on "));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Snooze removes the notification and schedules a new alarm 15 minutes out. The bounds run
        // from before the call plus 15 minutes to after it plus 15 minutes, allowing for time
        // passing during onReceive.
        long before = System.currentTimeMillis();
        Intent snooze = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        new ReminderReceiver().onReceive(app.activity, snooze);
        assertNull(shadowOf(notificationManager).getNotification(1));
        long snoozedTo = shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(snoozedTo >= before + 15 * 60 * 1000 && snoozedTo <= System.currentTimeMillis() + 15 * 60 * 1000);
    }

    @Test
    public void theReminderFollowsTheAlertSettings() {
        // The alert preferences are written before the reminder fires, and the channel of the
        // posted notification must carry the chosen sound and vibrate.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app.activity).edit()
                .putString("setting_reminders_grp_alert_grp_alert_type", "3")
                .putString("setting_reminders_grp_alert_grp_alert_sound", "content://settings/system/notification_sound")
                .commit();
        app.give(0);
        // A reminder set for now is enough, since the alarm's intent is delivered directly rather
        // than waited for.
        ReminderReceiver.setReminder(app.activity, 1, new java.util.Date());
        AlarmManager alarmManager = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
        new ReminderReceiver().onReceive(app.activity,
                shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent());

        NotificationManager notificationManager =
                (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.NotificationChannel channel =
                notificationManager.getNotificationChannel(shadowOf(notificationManager).getNotification(1).getChannelId());
        assertEquals("content://settings/system/notification_sound", String.valueOf(channel.getSound()));
        assertTrue(channel.shouldVibrate());
    }

    @Test
    public void countsStayWithinZeroTo999() {
        app.tile(0);
        // Minus on a zero count leaves 0, and plus on 999 leaves 999.
        app.click(R.id.trans_item_list, 0, R.id.btn_minus);
        EditText count = (EditText) app.list(R.id.trans_item_list).getChildAt(0).findViewById(R.id.count);
        assertEquals("0", count.getText().toString());

        app.type(R.id.trans_item_list, 0, R.id.count, "999");
        app.click(R.id.trans_item_list, 0, R.id.btn_plus);
        assertEquals("999", count.getText().toString());

        // The 1000 typed into row 1 adds nothing to the total: the saved dialog counts only row
        // 0's 999, for 999 × 3.00 = 2997.00.
        app.type(R.id.trans_item_list, 1, R.id.count, "1000");
        app.menu(R.id.action_save);
        assertEquals("Given count  999\nAmount        \u20B92997.00", dialogMessage());
    }

    @Test
    public void nothingCountedShowsTheToastAndStoresNothing() {
        app.tile(0);
        // Saving with every count at 0 only shows a toast; no transaction is written and the
        // dashboard returns.
        app.menu(R.id.action_save);
        assertEquals("Nothing to save", ShadowToast.getTextOfLatestToast());
        assertEquals(0, transactionCount());
        assertNotNull(app.activity.findViewById(R.id.gridview));
    }

    @Test
    public void theRateIsRoundedToTheCurrencyDecimalPlaces() {
        // With one decimal place set, a Shirt rate of 3.456 is stored as 3.5 and the amount shows
        // one decimal, so both the stored rate and the dialog follow the setting.
        App.getDatabase().updateItemRate("Shirt", 3.456);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app.activity).edit()
                .putString("setting_key_currency_decimal_places", "1").commit();
        app.tile(0);
        app.click(R.id.trans_item_list, 0, R.id.btn_plus);
        app.menu(R.id.action_save);

        Cursor rows = App.getDatabase().queryTransactionItems(1);
        assertEquals(3.5, rows.getDouble(rows.getColumnIndex("rate")), 0);
        assertEquals("Given count  1\nAmount        \u20B93.5", dialogMessage());
    }

    @Test
    public void aFutureTimestampIsRefusedAndAnEarlierOneTaken() {
        app.tile(0);
        Button timestamp = (Button) app.activity.findViewById(R.id.timestamp);
        String now = timestamp.getText().toString();
        Dialog picker = openTimestampPicker();

        // Two days ahead is refused, and the button keeps the time it showed when the screen
        // opened.
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DAY_OF_YEAR, 2);
        pick(picker, future);
        assertEquals("A future time cannot be chosen", ShadowToast.getTextOfLatestToast());
        assertEquals(now, timestamp.getText().toString());

        // A past time closes the picker, and the button shows it as day, short month, year, hours
        // and minutes. The saved transaction stores it in year-month-day T hour:minute form.
        Calendar earlier = Calendar.getInstance();
        earlier.set(2025, Calendar.MARCH, 4, 9, 30);
        pick(picker, earlier);
        assertFalse(picker.isShowing());
        assertEquals("04 Mar 2025 09:30", timestamp.getText().toString());

        app.click(R.id.trans_item_list, 0, R.id.btn_plus);
        app.menu(R.id.action_save);
        Cursor transactions = App.getDatabase().queryTransactions();
        assertTrue(transactions.getString(transactions.getColumnIndex("timestamp")).startsWith("2025-03-04T09:30"));
    }

    @Test
    public void aUserWithoutPremiumGetsTheUpgradePromptAndNoPicker() {
        // Without premium, the step after the saved dialog is the upgrade prompt, not the picker.
        Dialog prompt = saveOneAndOpenReminderPicker();
        assertEquals("This is a premium feature. Upgrade to use it.", dialogMessage());
        assertFalse(prompt instanceof DateTimePickerDialog);

        // Accepting the prompt broadcasts the purchase-premium action, and the broadcast alone
        // leaves the premium flag unset.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent sent = shadowOf(app.activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.zallelin.laundrytracker.BILLING_ACTION_PURCHASE_PREMIUM", sent.getAction());
        assertFalse(Settings.isPremiumUser(app.activity));
    }

    @Test
    public void leavingWithUnsavedCountsAsksYesCancelOrNo() {
        app.tile(0);
        app.click(R.id.trans_item_list, 0, R.id.btn_plus);
        app.back();
        assertEquals("Save the changes?", dialogMessage());
        // The neutral button keeps the screen open; the home button then asks again, and negative
        // leaves without saving anything.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertNotNull(app.activity.findViewById(R.id.trans_item_list));

        app.menu(android.R.id.home);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, transactionCount());
        assertNotNull(app.activity.findViewById(R.id.gridview));

        app.tile(0);
        app.click(R.id.trans_item_list, 1, R.id.btn_plus);
        app.back();
        // Back, then the positive button, saves the single counted item as one transaction.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, transactionCount());
    }
}
