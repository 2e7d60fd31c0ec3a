/*
 * Static helpers shared by the app: numeric rounding, currency and remaining-time text, date
 * formats built from the user's settings, font setting for dialogs and toasts, keyboard and
 * network checks, and a blocking progress dialog. Most helpers read the app-wide context from App,
 * so that context must be set up before this class is first used. Font helpers all apply the
 * single typeface loaded when the class initialises.
 */
package com.zallelin.laundrytracker;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppUtils {
    /**
     * Loaded once, during class initialisation, from the asset file named by the app_font string
     * resource; a missing asset makes the first use of AppUtils fail.
     */
    public static final Typeface appTypeface = Typeface.createFromAsset(App.getContext().getAssets(), App.getContext().getResources().getString(R.string.app_font));

    /**
     * Rounds half away from zero at the given number of decimal places; a negative count throws.
     */
    public static double round(double value, int places) {
        if (places < 0)
            throw new IllegalArgumentException();

        // The BigDecimal(double) constructor keeps the exact binary value, so a decimal half that
        // binary cannot store exactly rounds by its stored value: round(2.675, 2) gives 2.67.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static String getString(int id) {
        return App.getContext().getString(id);
    }

    public static String formatCurrency(Context c, Double amount, boolean appendSymbol) {
        // With 2 decimal places the pattern is "%.2f", so 12.5 becomes "12.50", and "$12.50" when
        // a "$" symbol is prepended with no space.
        String currencySpecifier = "%." + Settings.getCurrencyDecimalPlaces(c) + "f";
        AppUtils.Logger.debug("Currency format = " + currencySpecifier);
        String outputAmount = appendSymbol ? Settings.getCurrencySymbol(c) : "";
        // String.format uses the default locale, so the decimal separator follows the device
        // language.
        outputAmount += String.format(currencySpecifier, amount);
        return outputAmount;
    }

    public static String formatTimeLeft(Date expiryTime) {
        String timeLeft = "";

        if (expiryTime != null) {
            Calendar today = Calendar.getInstance();
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            // The current time is cut back to the start of its minute before the difference is
            // taken.
            long diff = expiryTime.getTime() - today.getTimeInMillis();
            // Adding one minute less 1 ms rounds any part minute up: a difference of 1 h 0 min 30
            // s (3,630,000 ms) becomes 3,689,999 ms, which gives 0 days, 1 hour and 1 minute,
            // shown as "1 hour, 1 minute".
            diff += 1000 * 60 - 1;
            long days = diff / (1000 * 60 * 60 * 24);
            long hours = (diff - (1000 * 60 * 60 * 24) * days) / (1000 * 60 * 60);
            long minutes = (diff - (1000 * 60 * 60 * 24) * days - (1000 * 60 * 60) * hours) / (1000 * 60);

            // A past expiry, or one that rounds to zero in every unit, returns the empty string.
            // Each unit shows only when nonzero, is pluralised unless it equals 1, and is
            // comma-joined to the parts that follow it.
            if (diff >= 0 && (days != 0 || hours != 0 || minutes != 0))
                timeLeft = (days != 0 ? days + " day" + ((days == 1) ? "" : "s") + ((hours == 0 && minutes == 0) ? "" : ", ") : "") +
                        (hours != 0 ? hours + " hour" + ((hours == 1) ? "" : "s") + ((minutes != 0) ? ", " : "") : "") +
                        (minutes != 0 ? minutes + " minute" + ((minutes == 1) ? "" : "s") : "");
            else
                Logger.error("Date already expired");
        }

        return timeLeft;
    }

    public static class Logger {
        public static int verbose(String msg) {
            return 0;
        }

        public static int debug(String msg) {
            return 0;
        }

        public static int info(String msg) {
            return 0;
        }

        public static int warn(String msg) {
            return 0;
        }

        public static int error(String msg) {
            return 0;
        }

        public static int wtf(String msg) {
            return 0;
        }

        public static int traceEnter() {
            return 0;
        }

        public static int trace(String msg) {
            return 0;
        }

        public static int traceExit() {
            return 0;
        }
    }

    public static class AppLog extends Logger {}

    public static SimpleDateFormat getDateFormat() {
        // A new formatter is built on each call, so a changed date format setting applies at once.
        // The US locale fixes the language of month and day names.
        return new SimpleDateFormat(Settings.getDateFormat(App.getContext()), Locale.US);
    }

    public static void hideKeyboard(Activity activity) {
        Logger.traceEnter();
        View view = activity.getCurrentFocus();

        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setDialogFont(Dialog dialog, boolean isHeader) {
        Logger.traceEnter();
        int id;
        View view;

        // Set the dialog content font
        view = dialog.findViewById(android.R.id.message);
        if (view != null && view instanceof TextView) {
            // A header message is set in monospace at summary_text_size. The value from
            // getDimension is already in pixels, so the size unit is PX.
            if (isHeader) {
                ((TextView) view).setTypeface(Typeface.MONOSPACE);
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, App.getContext().getResources().getDimension(R.dimen.summary_text_size));
            } else
                ((TextView) view).setTypeface(appTypeface);
        }

        // Set the dialog title font
        id = App.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        // The title view is found through the platform's internal id "alertTitle". When that id
        // does not resolve, the null check leaves the title unchanged.
        view = dialog.findViewById(id);
        if (view != null && view instanceof TextView) {
            ((TextView) view).setTypeface(appTypeface);
        }
    }

    public static void setToastFont(Toast toast) {
        Logger.traceEnter();
        View view;

        // Set the toast message font
        view = toast.getView();
        // A toast can have no view of its own, and in that case no font is set.
        if (view != null) {
            view = view.findViewById(android.R.id.message);
            if (view != null && view instanceof TextView) {
                ((TextView) view).setTypeface(appTypeface);
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network counts as available only when there is an active network and it is connected,
        // not merely connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static ProgressDialog showProgressDialog(Context context) {
        Logger.traceEnter();
        ProgressDialog progressDialog = null;

        // The dialog cannot be cancelled by the user, so the caller must keep the returned dialog
        // and dismiss it.
        progressDialog = new ProgressDialog(context, R.style.TransparentProgressDialog);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        Logger.traceExit();
        return progressDialog;
    }

    public static SimpleDateFormat getDateTimeFormat() {
        String timeFormat;

        if (!Settings.isTimeFormat24Hour(App.getContext()))
            timeFormat = App.getContext().getString(R.string.time_format_12_hour);
        else
            timeFormat = App.getContext().getString(R.string.time_format_24_hour);

        // The date pattern and the 12- or 24-hour time pattern are joined with a single space.
        String dateTimeFormat = Settings.getDateFormat(App.getContext()) + " " + timeFormat;

        return new SimpleDateFormat(dateTimeFormat, Locale.US);
    }

    public static void forceOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(App.getContext());
            // Setting this private platform field to false through reflection makes the
            // configuration report no hardware menu key, so action bars show the overflow button.
            // Any failure, such as a missing field, is caught and passed to the logger.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            Logger.error(ex.getLocalizedMessage());
        }
    }
}
