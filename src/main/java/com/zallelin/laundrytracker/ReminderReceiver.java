/*
 * Schedules, fires and snoozes reminders for each transaction through AlarmManager, using the
 * transaction id both as the PendingIntent request code and as the notification id. setReminder
 * and cancelReminder build the same alarm PendingIntent, so a cancel matches the alarm that was
 * set. When the alarm arrives, onReceive builds a channel from the alert settings, reads the
 * transaction's timestamp for the text and posts a notification. Its Snooze action comes back to
 * this receiver under its own action, which onReceive checks first.
 */
package com.zallelin.laundrytracker;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.text.ParseException;
import java.util.Date;

/**
 * Sets and cancels the reminder alarm of a transaction. When the alarm fires it posts a
 * notification that opens the app, with a Snooze action that sets the reminder again later.
 */
public class ReminderReceiver extends BroadcastReceiver {
    private static final String ACTION_SNOOZE = "com.zallelin.laundrytracker.SNOOZE";
    private static final String EXTRA_TRANS_ID = "transId";
    private static final long[] VIBRATE_PATTERN = new long[] {0, 500, 250, 500};

    /**
     * The request code is the transaction id, so each transaction has its own alarm, and a second
     * setReminder for the same id replaces the earlier alarm. This intent has no action, which
     * keeps it apart from the snooze intent that uses the same request code.
     */
    private static PendingIntent alarmIntent(Context context, int transId) {
        Intent intent = new Intent(context, ReminderReceiver.class).putExtra(EXTRA_TRANS_ID, transId);
        return PendingIntent.getBroadcast(context, transId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void setReminder(Context context, int transId, Date date) {
        AppUtils.Logger.debug("TransId = " + transId + ", Date = " + date);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes a wall-clock time in milliseconds and wakes the device. On newer
        // Android versions set() is inexact, so the alarm can arrive somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), alarmIntent(context, transId));
    }

    public static void cancelReminder(Context context, int transId) {
        AppUtils.Logger.debug("TransId = " + transId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context, transId));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int transId = intent.getIntExtra(EXTRA_TRANS_ID, -1);
        AppUtils.Logger.debug("TransId = " + transId + ", Action = " + intent.getAction());
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (ACTION_SNOOZE.equals(intent.getAction())) {
            notificationManager.cancel(transId);
            // Reschedules from now, not from the first alarm time: with 300 snooze seconds the
            // alarm is set 300000 ms ahead. The 1000L makes the product a long.
            setReminder(context, transId,
                    new Date(System.currentTimeMillis() + Settings.getSnoozeSeconds(context) * 1000L));
            return;
        }

        String soundName = Settings.getAlertSoundName(context);
        Uri sound = null;
        // A sound is used only with the sound alert type and a stored name that is neither empty
        // nor the silent entry. Otherwise sound stays null and no sound is set.
        if (Settings.isSoundAlertType(context) && !soundName.isEmpty()
                && !soundName.equals(context.getString(R.string.setting_reminders_grp_alert_grp_alert_sound_silent))) {
            sound = Uri.parse(soundName);
        }
        boolean vibrate = Settings.isVibrateAlertType(context) || Settings.isVibrationEnabled(context);

        // A channel's sound and vibration are fixed once it is made, so each alert setting has one.
        String channelId = "reminder " + sound + " " + vibrate;
        // Channels exist only from Android O. On older versions the builder's setSound and
        // setVibrate below take effect instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.reminders), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(sound, null);
            channel.enableVibration(vibrate);
            channel.setVibrationPattern(vibrate ? VIBRATE_PATTERN : null);
            notificationManager.createNotificationChannel(channel);
        }

        // Stays empty when the transaction is gone or its timestamp fails to parse, so the
        // notification is still posted, only without the time.
        String given = "";
        Cursor cursor = App.getDatabase().queryTransaction(transId);
        if (cursor != null) {
            try {
                given = AppUtils.getDateTimeFormat().format(TransactionDatabase.dateFormat.parse(
                        cursor.getString(cursor.getColumnIndex("timestamp"))));
            } catch (ParseException e) {
                AppUtils.Logger.error("Exception: " + e.toString());
            }
            cursor.close();
        }

        PendingIntent openApp = PendingIntent.getActivity(context, transId,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Intent snoozeIntent = new Intent(context, ReminderReceiver.class).setAction(ACTION_SNOOZE)
                .putExtra(EXTRA_TRANS_ID, transId);
        PendingIntent snooze = PendingIntent.getBroadcast(context, transId, snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.give_cloths)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(String.format(context.getString(R.string.reminder_text), given))
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(0, context.getString(R.string.snooze), snooze);
        if (sound != null) {
            builder.setSound(sound);
        }
        if (vibrate) {
            builder.setVibrate(VIBRATE_PATTERN);
        }
        // Posting under the transaction id replaces any earlier notification for it, and the
        // snooze branch cancels that notification by the same id.
        notificationManager.notify(transId, builder.build());
    }
}
