/*
 * Maps the colour-theme preference, stored as a numeric string, to a ThemeColor and applies the
 * matching style to an activity. getCurrentTheme reads and parses the preference, and
 * ThemeColor.fromNumber turns the number into a constant, falling back to Red. applyTheme chooses
 * a style from that constant and, on Lollipop and later, colours the status bar from the style
 * just applied. Settings compares getCurrentTheme with the theme it applied, which lets it
 * recreate the activity after a change.
 */
package com.zallelin.laundrytracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.WindowManager;

public class ThemeHelper {

    /**
     * The numbers 1 to 19 match the values the preference stores, and fromNumber relies on each
     * one being unique.
     */
    enum ThemeColor {
        Red(1),
        Pink(2),
        Purple(3),
        Deep_Purple(4),
        Indigo(5),
        Blue(6),
        Light_Blue(7),
        Cyan(8),
        Teal(9),
        Green(10),
        Light_Green(11),
        Lime(12),
        Yellow(13),
        Amber(14),
        Orange(15),
        Deep_Orange(16),
        Brown(17),
        Grey(18),
        Blue_Grey(19);

        private final int number;

        ThemeColor(int val) {
            this.number = val;
        }

        /**
         * Scans the 19 constants in order; any unmatched number, such as 0 or 20, gives Red.
         */
        public static ThemeColor fromNumber(int num) {
            for (ThemeColor t : ThemeColor.values()) {
                if (num == t.getNumber()) {
                    return t;
                }
            }
            // Return Red theme by default.
            return Red;
        }

        public int getNumber() {
            return number;
        }
    }

    /**
     * @return One of the ThemeColors defined.
     */
    static ThemeColor getCurrentTheme(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A null default lets an unset key be told apart, and it then maps to 1 (Red).
        String defaultValue = null;
        String selection = preferences.getString(context.getResources().getString(R.string.setting_key_color_theme), defaultValue);
        AppUtils.Logger.warn("Theme selection := " + selection);
        int selection_int = 1; // Default is Red theme
        if (selection != null) {
            selection_int = Integer.parseInt(selection);
        }
        AppUtils.Logger.verbose("Selection int = " + selection_int);
        return ThemeColor.fromNumber(selection_int);
    }

    /**
     * Applies the current theme (as set in preferences) and sets up status bar color (only for Lollipop and
     * above).
     *
     * @param activity The Activity object passed here should be the calling activity. MUST BE CALLED
     *                 <b>BEFORE</b>
     *                 super.onCreate().
     */
    static void applyTheme(Activity activity) {
        ThemeColor currentTheme = getCurrentTheme(activity);
        AppUtils.Logger.verbose("Setting Theme to " + currentTheme);
        /* Set up theme */
        switch (currentTheme) {
            case Red:
                activity.setTheme(R.style._AppTheme_Red_Family);
                break;
            case Pink:
                activity.setTheme(R.style._AppTheme_Pink_Family);
                break;
            case Purple:
                activity.setTheme(R.style._AppTheme_Purple_Family);
                break;
            case Deep_Purple:
                activity.setTheme(R.style._AppTheme_Deep_Purple_Family);
                break;
            case Indigo:
                activity.setTheme(R.style._AppTheme_Indigo_Family);
                break;
            case Blue:
                activity.setTheme(R.style._AppTheme_Blue_Family);
                break;
            case Light_Blue:
                activity.setTheme(R.style._AppTheme_Light_Blue_Family);
                break;
            case Cyan:
                activity.setTheme(R.style._AppTheme_Cyan_Family);
                break;
            case Teal:
                activity.setTheme(R.style._AppTheme_Teal_Family);
                break;
            case Green:
                activity.setTheme(R.style._AppTheme_Green_Family);
                break;
            case Light_Green:
                activity.setTheme(R.style._AppTheme_Light_Green_Family);
                break;
            case Lime:
                activity.setTheme(R.style._AppTheme_Lime_Family);
                break;
            case Amber:
                activity.setTheme(R.style._AppTheme_Amber_Family);
                break;
            case Orange:
                activity.setTheme(R.style._AppTheme_Orange_Family);
                break;
            case Deep_Orange:
                activity.setTheme(R.style._AppTheme_Deep_Orange_Family);
                break;
            case Brown:
                activity.setTheme(R.style._AppTheme_Brown_Family);
                break;
            case Blue_Grey:
                activity.setTheme(R.style._AppTheme_Blue_Grey_Family);
                break;
            default:
                activity.setTheme(R.style._AppTheme_Red_Family);
                break;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue typedValue = new TypedValue();

            // Resolves colorPrimaryDark from the theme just set, so this has to run after the
            // setTheme call above.
            activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            // The window must draw system bar backgrounds for setStatusBarColor to take effect.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(typedValue.data);
        }
    }
}
