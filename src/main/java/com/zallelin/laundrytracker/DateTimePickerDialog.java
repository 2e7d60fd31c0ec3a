/*
 * Shows a date picker, a time picker and the device time zone in an untitled dialog, and reports
 * the choice through DateTimePickerListener. Callers can fill the pickers with setDate, set the
 * clock format with set24HourView and hide the zone label with setTimeZoneEnabled before showing
 * the dialog. On Set, the picked values go into a fresh Calendar, which is handed over together
 * with many fields broken out of it, and the dialog stays open until the listener dismisses the
 * Dialog it is given. On Cancel, the listener is told first and the dialog then closes itself.
 */
package com.zallelin.laundrytracker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks a date and a time. Set hands the choice to the listener, which closes the dialog when it
 * takes the choice; Cancel tells the listener and closes it.
 */
public class DateTimePickerDialog extends Dialog {

    public interface DateTimePickerListener {
        void onCancel();

        /**
         * The trailing int slots are filled by position in the Set handler: max gets the number of
         * days in the picked month, min the minute, halfHour the 12-hour clock hour (0 to 11) and
         * hour the 24-hour clock hour, so 14:30 arrives as min 30, halfHour 2 and hour 14.
         */
        void onDateTimeSet(Dialog dialog, Calendar calendar, Date date, int day, String dayName,
                           String monthName, int month, int year, String amPM, String weekOfMonth,
                           int max, int min, int halfHour, int hour, String timeZone);
    }

    private final DateTimePickerListener listener;
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private final TextView timeZoneView;

    public DateTimePickerDialog(Context context, DateTimePickerListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_time_picker);

        datePicker = (DatePicker) findViewById(R.id.date_picker);
        timePicker = (TimePicker) findViewById(R.id.time_picker);
        timeZoneView = (TextView) findViewById(R.id.time_zone);
        // Read once, from the default time zone, when the dialog is built.
        timeZoneView.setText(Calendar.getInstance().getTimeZone().getDisplayName());

        findViewById(R.id.btn_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.Logger.traceEnter();
                Calendar calendar = Calendar.getInstance();
                // Starts from now and overwrites only year through minute, so the seconds and
                // milliseconds of the current moment stay in the result. The month is zero-based
                // in both DatePicker and Calendar, so it passes through unchanged.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getHour(), timePicker.getMinute());
                DateTimePickerDialog.this.listener.onDateTimeSet(DateTimePickerDialog.this, calendar,
                        calendar.getTime(),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        new SimpleDateFormat("EEEE", Locale.US).format(calendar.getTime()),
                        new SimpleDateFormat("MMMM", Locale.US).format(calendar.getTime()),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.YEAR),
                        new SimpleDateFormat("a", Locale.US).format(calendar.getTime()),
                        String.valueOf(calendar.get(Calendar.WEEK_OF_MONTH)),
                        calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.HOUR),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.getTimeZone().getDisplayName());
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.Logger.traceEnter();
                DateTimePickerDialog.this.listener.onCancel();
                dismiss();
            }
        });
    }

    public void set24HourView(boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }

    public void setDate(Calendar calendar) {
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
    }

    public void setTimeZoneEnabled(boolean enabled) {
        timeZoneView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
