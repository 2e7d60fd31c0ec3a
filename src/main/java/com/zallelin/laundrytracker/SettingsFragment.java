/*
 * Shows the app's preferences from R.xml.preferences and keeps each list preference's summary set
 * to its chosen entry and the alert-sound preference's summary set to a ringtone title. A screen
 * key taken from a view intent by readScreenExtra is kept in the static targetScreen, and the next
 * onCreate opens that sub-screen as the root and then clears it. Between onStart and onStop the
 * fragment listens for preference changes: a color theme change finishes the activity and starts
 * Settings again, any other key refreshes that preference's summary.
 */
package com.zallelin.laundrytracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import com.zallelin.laundrytracker.AppUtils.AppLog;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static so a value set by readScreenExtra is read by the next onCreate; empty means show the
     * whole tree.
     */
    static String targetScreen = "";
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Shows a ringtone preference's sound name and any other preference's raw value; returning
     * true lets the change be saved.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof RingtonePreference) {
                SettingsFragment.updateRingtoneSummary((RingtonePreference) preference, stringValue);
            }
            else {
                preference.setSummary(stringValue);
            }

            return true;
        }
    };

    private String resolveString(int resourceId) {
        return App.getContext().getResources().getString(resourceId);
    }

    /**
     * Attaches summaryUpdater and runs it once with the stored string, or "" when none is stored,
     * so the summary is right before any change. A null preference is skipped.
     */
    private static void bindSummary(Preference preference) {
        if (preference != null) {
            preference.setOnPreferenceChangeListener(summaryUpdater);
            summaryUpdater.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        }
    }

    /**
     * Walks groups recursively and updates each leaf; leaves of types updateSummary does not
     * handle keep their summary.
     */
    private void updateAllSummaries(Preference preference) {

        if (preference instanceof PreferenceGroup) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) preference;

            for (int i = 0; i < preferenceGroup.getPreferenceCount(); ++i) {
                this.updateAllSummaries(preferenceGroup.getPreference(i));
            }
        }
        else {
            this.updateSummary(preference);
        }
    }

    /**
     * An empty value means no sound and shows the silent label.
     */
    private static void updateRingtoneSummary(RingtonePreference preference, String value) {
        AppLog.traceEnter();

        if (value.isEmpty()) {
            preference.setSummary(App.getContext().getResources().getString(R.string.setting_reminders_grp_alert_grp_alert_sound_silent));
        }
        else {

            try {
                Uri uri = Uri.parse(value);
                Ringtone ringtone = RingtoneManager.getRingtone(App.getContext(), uri);

                // A URI that yields no ringtone falls back to the default notification sound; if
                // that fails too the silent label is shown.
                if (ringtone == null) {
                    ringtone = RingtoneManager.getRingtone(App.getContext(), android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
                }

                if (ringtone == null) {
                    preference.setSummary(App.getContext().getResources().getString(R.string.setting_reminders_grp_alert_grp_alert_sound_silent));
                }
                else {
                    String ringtoneName = ringtone.getTitle(App.getContext());
                    //Fixing for 'Unknown ringtone'
                    if(ringtoneName.contains(App.getContext().getResources().getString(R.string.unknown))) {
                        ringtoneName = App.getContext().getResources().getString(R.string.default_alert_sound);
                    }
                    else if (ringtoneName.contains(App.getContext().getResources().getString(R.string.ringtone))) {
                        ringtoneName = ringtoneName.replace(App.getContext().getResources().getString(R.string.ringtone), App.getContext().getResources().getString(R.string.alert_sound));
                    }
                    preference.setSummary(ringtoneName);
                }
            }
            catch (Exception e) {
                // Any failure is logged and the summary is left as it was.
                AppLog.error("Exception in SettingsFragment: " + e);
            }
        }
    }

    private void updateSummary(Preference preference) {
        AppLog.traceEnter();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
        else if (preference instanceof RingtonePreference) {
            updateRingtoneSummary((RingtonePreference) preference,
                                  getPreferenceScreen().getSharedPreferences().getString(getResources().getString(R.string.setting_reminders_grp_alert_grp_alert_sound),
                                          App.getContext().getResources().getString(R.string.setting_reminders_grp_alert_grp_alert_sound_silent)));
        }
    }

    /**
     * Only a view action (matched ignoring case) whose extras carry a non-empty value under the
     * screen key name sets targetScreen; it has an effect only if called before onCreate.
     */
    public void readScreenExtra(Intent intent) {
        AppLog.debug("" + intent);

        if (intent != null) {
            String action = intent.getAction();

            if (Intent.ACTION_VIEW.equalsIgnoreCase(action) && intent.getExtras() != null) {
                String pageToOpen = intent.getExtras().getString(this.resolveString(R.string.pref_screen_key_name));

                if (pageToOpen != null && !pageToOpen.isEmpty()) {
                    AppLog.warn("Page to open : " + pageToOpen);
                    targetScreen = pageToOpen;
                }
                else {
                    AppLog.error("Settings intent had extras but not the screen name");
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.preferences);
        this.listener = this;
        AppLog.info("Preference screen to open " + targetScreen);

        // The chosen sub-screen becomes the root and titles the activity; targetScreen is reset so
        // the next creation shows the whole tree again.
        if (!targetScreen.isEmpty()) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(targetScreen);
            preferenceScreen.setDependency((String) null);
            this.getActivity().setTitle(preferenceScreen.getTitle());
            this.setPreferenceScreen(preferenceScreen);
            targetScreen = "";
        }

        // The alert-sound preference gets the live summary updater; all others are refreshed once
        // by updateAllSummaries.
        Preference preference = this.findPreference(this.resolveString(R.string.setting_reminders_grp_alert_grp_alert_sound));
        SettingsFragment.bindSummary(preference);
        this.updateAllSummaries(this.getPreferenceScreen());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        AppLog.debug("Key : " + key);

        // Finishes this activity and starts the Settings activity afresh.
        if (key.equalsIgnoreCase(AppUtils.getString(R.string.setting_key_color_theme))) {
            Intent settingIntent = new Intent(this.getActivity(), Settings.class);
            this.getActivity().finish();
            this.startActivity(settingIntent);

        }
        else {
            this.updateSummary(this.findPreference(key));
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        PreferenceScreen preferenceScreen = this.getPreferenceScreen();
        SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
        // Registered here and unregistered in onStop, so changes are heard only while the fragment
        // is started.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceScreen preferenceScreen = this.getPreferenceScreen();
        SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
}
