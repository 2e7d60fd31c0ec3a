/*
 * Drives the settings screen under Robolectric: each test builds a fresh AppDriver and opens
 * Settings, either from the intent the main menu starts or from a hand-built intent. The tests
 * then check preference summaries, the colour theme picker dialog, and how stored preferences
 * change the formatting on the main screens. A theme change is checked by pausing and resuming the
 * driver's controller, then reading colorPrimary from the MainActivity instance that results.
 * Tests that store preferences commit them to the default SharedPreferences before acting.
 */
package com.zallelin.laundrytracker;

import static com.zallelin.laundrytracker.AppDriver.dialogMessage;
import static com.zallelin.laundrytracker.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
    }

    /**
     * The menu click only records the started intent, so the intent is fetched and built into a
     * Settings activity here. idle() then runs queued work, such as the fragment transaction,
     * before callers look up the fragment.
     */
    private Settings openSettings() {
        app.menu(R.id.action_settings);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        idle();
        return settings;
    }

    /**
     * Casts whatever fragment sits in preference_container, so a different fragment there fails
     * with ClassCastException.
     */
    private static SettingsFragment fragment(Settings settings) {
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.preference_container);
    }

    /**
     * resolveRefs is true, so value.data holds the final ARGB colour rather than a reference to
     * one, which lets tests compare themes by the colour they apply.
     */
    private static int primaryColour(android.app.Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void theMenuOpensSettingsWithEachChosenEntryAsItsSummary() {
        Settings settings = openSettings();
        SettingsFragment fragment = fragment(settings);
        // Nothing has been stored yet, so these summaries are the entries the screen shows for its
        // defaults.
        assertEquals("17 Dec 2026", fragment.findPreference("setting_key_date_format").getSummary());
        assertEquals("24 hour", fragment.findPreference("setting_key_time_format").getSummary());
        assertEquals("Indian Rupee (\u20B9)", fragment.findPreference("setting_key_currency").getSummary());
        assertEquals("2", fragment.findPreference("setting_key_currency_decimal_places").getSummary());
        assertEquals("Red", fragment.findPreference("setting_key_color_theme").getSummary());

        ((ListPreference) fragment.findPreference("setting_key_currency")).setValueIndex(1);
        assertEquals("US Dollar ($)", fragment.findPreference("setting_key_currency").getSummary());

        // Home works as up here and must finish Settings.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void lockedColoursPromptToUpgradeAndAnUnlockedOneRestyles() {
        Settings settings = openSettings();
        // Position 4 in the preference screen's adapter opens the colour theme picker; idle() lets
        // its dialog appear.
        fragment(settings).getPreferenceScreen().onItemClick(null, null, 4, 0);
        idle();
        AlertDialog themes = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = themes.getListView();
        // Row 4 of the picker is a premium colour, shown with a suffix and disabled.
        TextView locked = (TextView) rows.getChildAt(4).findViewById(R.id.custom_list_view_row_text_view);
        assertEquals("Indigo (Premium)", locked.getText().toString());
        assertFalse(locked.isEnabled());

        // A locked row leaves the stored theme at Red and only shows the upgrade message.
        rows.getChildAt(4).performClick();
        idle();
        assertEquals("This is a premium feature. Upgrade to use it.", dialogMessage());
        assertEquals(ThemeHelper.ThemeColor.Red, ThemeHelper.getCurrentTheme(settings));

        // Row 2, Purple, is unlocked, so it is stored and Settings finishes and starts itself
        // again to apply it.
        rows.getChildAt(2).performClick();
        idle();
        assertEquals(ThemeHelper.ThemeColor.Purple, ThemeHelper.getCurrentTheme(settings));
        assertTrue(settings.isFinishing());
        assertEquals(Settings.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Resuming makes MainActivity recreate itself with the stored theme, so getInstance
        // returns a new object whose primary colour is the Purple one.
        app.controller.pause().resume();
        idle();
        MainActivity restyled = MainActivity.getInstance();
        assertNotSame(app.activity, restyled);
        assertEquals(0xFF9C27B0, primaryColour(restyled));
    }

    @Test
    public void aViewIntentOpensJustTheRemindersScreen() {
        // An ACTION_VIEW intent whose extra names a nested screen key makes Settings show only
        // that group, titled with its name.
        Intent intent = new Intent(app.activity, Settings.class).setAction(Intent.ACTION_VIEW)
                .putExtra("pref_screen_key_name", "setting_reminders_grp");
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        idle();
        assertEquals("Reminders", settings.getTitle().toString());
        SettingsFragment fragment = fragment(settings);
        assertEquals("setting_reminders_grp", fragment.getPreferenceScreen().getKey());
        assertEquals("15 minutes", fragment.findPreference("setting_reminder_snooze_time").getSummary());
        assertEquals("Silent", fragment.findPreference("setting_reminders_grp_alert_grp_alert_sound").getSummary());
    }

    @Test
    public void formatsCurrencyAndDecimalPlacesShowOnTheScreens() {
        // commit, not apply, so the values are written before the assertions read them.
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit()
                .putString("setting_key_time_format", "2")
                .putString("setting_key_date_format", "yyyy-MM-dd")
                .putString("setting_key_currency", "US Dollar ($)")
                .putString("setting_key_currency_decimal_places", "0")
                .commit();
        assertEquals("$", Settings.getCurrencySymbol(app.activity));
        // With "0" decimal places, 3.5 rounds up to "$4".
        assertEquals("$4", AppUtils.formatCurrency(app.activity, 3.5, true));
        // Time format "2" appends the 12-hour "hh:mm a" to the stored date pattern.
        assertEquals("yyyy-MM-dd hh:mm a", AppUtils.getDateTimeFormat().toPattern());

        app.tile(2);
        assertEquals("Rate ($)", ((TextView) app.activity.findViewById(R.id.rate)).getText().toString());
        TextView rate = (TextView) app.list(R.id.item_list).getChildAt(0).findViewById(R.id.rate);
        assertEquals("3", rate.getText().toString());
        app.back();
        app.tile(0);
        String stamp = ((Button) app.activity.findViewById(R.id.timestamp)).getText().toString();
        // The stamp itself is the failure message, so a mismatch shows the text that was actually
        // on the button.
        assertTrue(stamp, stamp.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void aThemeNumberWithoutAStyleFallsBackToRed() {
        // Number 0 has no matching colour and falls back to Red, as the stored "13" is expected to
        // do after the activity is recreated.
        assertEquals(ThemeHelper.ThemeColor.Red, ThemeHelper.ThemeColor.fromNumber(0));
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit()
                .putString("setting_key_color_theme", "13").commit();
        app.controller.pause().resume();
        idle();
        assertEquals(0xFFF44336, primaryColour(MainActivity.getInstance()));
    }
}
