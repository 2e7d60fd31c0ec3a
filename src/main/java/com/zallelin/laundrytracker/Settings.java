/*
 * Static accessors read and write app settings in the default shared preferences. Each falls back
 * to a fixed value when the key was never saved, and some turn stored string codes into booleans
 * or numbers. The activity hosts the settings fragment below a toolbar. It applies the stored
 * colour theme before creating its views and remembers that theme, so onResume can recreate the
 * screen once the theme preference differs.
 */
package com.zallelin.laundrytracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class Settings extends AppCompatActivity {
    public static final Integer DELAY_MILLIS = 2000;
    /**
     * The theme in effect when onCreate ran, compared against the current preference in onResume.
     */
    private ThemeHelper.ThemeColor appliedTheme;

    /**
     * The stored code "1" means 24-hour, any other number means 12-hour, and an unset key counts
     * as 24-hour.
     */
    public static boolean isTimeFormat24Hour(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultValue = "1";
        String timeFormatStr = preferences.getString(context.getString(R.string.setting_key_time_format), defaultValue);
        return (Integer.parseInt(timeFormatStr) == 1);
    }

    /**
     * @return Date format string.
     */
    public static String getDateFormat(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultValue = context.getString(R.string.setting_entry_date_format_ddmmmyyyy);
        return preferences.getString(context.getString(R.string.setting_key_date_format), defaultValue);
    }

    /**
     * Returns the text between the first "(" and the first ")" of the stored currency entry; for
     * example, an entry "Euro (€)" yields "€". The fallback entry is the setting_currency_INR
     * string.
     */
    public static String getCurrencySymbol(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultValue = context.getString(R.string.setting_currency_INR);
        String currencyFormatStr = preferences.getString(context.getString(R.string.setting_key_currency), defaultValue);
        AppUtils.Logger.info("Currency string is " + currencyFormatStr);
        /* Get the internal symbol from the text inside parentheses. */
        int leftBraceIndex = currencyFormatStr.indexOf("(");
        int rightBraceIndex = currencyFormatStr.indexOf(")");
        return currencyFormatStr.substring(leftBraceIndex + 1, rightBraceIndex);
    }

    /**
     * Stored as a numeric string, defaulting to 2 places.
     */
    public static int getCurrencyDecimalPlaces(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultValue = "2";
        return (Integer.parseInt(preferences.getString(context.getString(R.string.setting_key_currency_decimal_places),
                defaultValue
        )));
    }

    /**
     * Defaults to false, and only setPremiumUser stores true.
     */
    public static boolean isPremiumUser(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        /* Unless set by us, it is assumed to be false */
        return preferences.getBoolean(context.getString(R.string.is_premium_user), false);
    }

    public static void setPremiumUser(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.is_premium_user), true);
        editor.commit();
    }

    /**
     * Defaults to true until clearPremiumCheck stores false.
     */
    public static boolean shouldCheckPremiumStatus(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        /* Unless set by us, it is assumed to be true */
        return preferences.getBoolean(context.getString(R.string.setting_check_premium_status), true);
    }

    public static void clearPremiumCheck(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.setting_check_premium_status), false);
        editor.commit();
    }

    public static boolean isVibrationEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return (preferences.getBoolean(
                context.getString(R.string.setting_reminders_grp_alert_grp_alert_vibration),
                false));
    }

    public static String getAlertSoundName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is the silent-sound string, read through the App instance's resources rather
        // than the passed context.
        String defaultSoundName = App.getInstance().getResources().getString(R.string.setting_reminders_grp_alert_grp_alert_sound_silent);
        return (preferences.getString(
                context.getString(R.string.setting_reminders_grp_alert_grp_alert_sound),
                defaultSoundName));
    }

    /**
     * Alert type codes: 1 is sound only, 2 is vibrate only and 3 is both, so code 3 makes this
     * method and isVibrateAlertType both true. An unset key counts as 1. The key here is a literal
     * string rather than a resource.
     */
    public static boolean isSoundAlertType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultValue = "1"; //i.e. Sound
        Integer alertTypeCode = Integer.parseInt(
                preferences.getString("setting_reminders_grp_alert_grp_alert_type", defaultValue)
        );
        return (alertTypeCode == 1 || alertTypeCode == 3);
    }

    public static boolean isVibrateAlertType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultValue = "1"; //i.e. Sound
        Integer alertTypeCode = Integer.parseInt(
                preferences.getString("setting_reminders_grp_alert_grp_alert_type", defaultValue)
        );
        return (alertTypeCode == 2 || alertTypeCode == 3);
    }

    /**
     * Maps the stored code to seconds: 2 gives 1800, 3 gives 3600 and 4 gives 7200. Code 1 and any
     * other code give 900 (15 minutes).
     */
    public static int getSnoozeSeconds(Context context) {
        int snoozeSeconds;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultValue = "1"; //i.e. 15 minutes
        int snoozeValueCode = Integer.parseInt(
                preferences.getString(context.getString(R.string.setting_reminder_snooze_time), defaultValue)
        );
        switch (snoozeValueCode) {
            case 2:
                snoozeSeconds = 30 * 60;
                break;
            case 3:
                snoozeSeconds = 60 * 60;
                break;
            case 4:
                snoozeSeconds = 120 * 60;
                break;
            default:
                snoozeSeconds = 15 * 60;
                break;
        }
        AppUtils.Logger.trace("Reminder snooze time = " + snoozeSeconds / 60 + " minutes");
        return snoozeSeconds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is recorded and applied before super.onCreate, so the views created afterwards
        // use it.
        appliedTheme = ThemeHelper.getCurrentTheme(this);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_preferences);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // The action bar can be null if the toolbar was not installed, so the up arrow is enabled
        // only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        SettingsFragment preferencesFragment = new SettingsFragment();
        // The launching intent is handed to the fragment before the fragment replaces the
        // container's content.
        preferencesFragment.readScreenExtra(getIntent());
        getFragmentManager().beginTransaction().replace(R.id.preference_container, preferencesFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                this.onBackPressed();
                rv = true;
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }
        return rv;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.Logger.traceEnter();

        // Recreating only when the theme actually differs avoids a restart on every resume; the
        // recreated onCreate then records the new theme.
        if (ThemeHelper.getCurrentTheme(this) != appliedTheme) {
            AppUtils.Logger.warn("Theme changed to : " + ThemeHelper.getCurrentTheme(this));
            recreate();
        }
    }
}
