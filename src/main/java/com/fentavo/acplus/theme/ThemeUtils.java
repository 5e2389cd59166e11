/*
 * Chooses and caches the app-wide ThemeFactory, and maps an integer color code to per-color
 * resources. getCurrentThemeFactory reads the black-app flag and the theme color from
 * GeneralPreferences once, picks a dark or light factory through getDarkThemeFactory or
 * getLightThemeFactory, and keeps it in a static field until setCurrentThemeFactory replaces it.
 * The helpers that take a color code read no preferences. Every switch uses the same scheme: 0
 * green, 2 purple, 3 orange, 4 red, 5 pink, and any other value, including 1 and negatives, blue.
 */
package com.fentavo.acplus.theme;

import android.content.Context;

import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.dark.BlueDarkThemeFactory;
import com.fentavo.acplus.theme.dark.GreenDarkThemeFactory;
import com.fentavo.acplus.theme.dark.OrangeDarkThemeFactory;
import com.fentavo.acplus.theme.dark.PinkDarkThemeFactory;
import com.fentavo.acplus.theme.dark.PurpleDarkThemeFactory;
import com.fentavo.acplus.theme.dark.RedDarkThemeFactory;
import com.fentavo.acplus.theme.light.BlueLightThemeFactory;
import com.fentavo.acplus.theme.light.GreenLightThemeFactory;
import com.fentavo.acplus.theme.light.OrangeLightThemeFactory;
import com.fentavo.acplus.theme.light.PinkLightThemeFactory;
import com.fentavo.acplus.theme.light.PurpleLightThemeFactory;
import com.fentavo.acplus.theme.light.RedLightThemeFactory;

public class ThemeUtils {

    /**
     * Fallback factory, assigned only when the preference-based choice in getCurrentThemeFactory
     * comes out null.
     */
    private static final ThemeFactory DEFAULT_THEME = new BlueLightThemeFactory();

    /**
     * Process-wide cache of the chosen factory; null means not resolved yet, so the next
     * getCurrentThemeFactory call reads the preferences again.
     */
    private static volatile ThemeFactory mCurrentThemeFactory;

    static {
        mCurrentThemeFactory = null;
    }

    /**
     * Resolves the factory lazily on the first call, or after the cache is cleared, and returns
     * the cached instance afterwards, so later preference changes have no effect until
     * setCurrentThemeFactory is called. It is synchronized so that two threads racing on the first
     * call cannot each build and store a different factory. Example: isBlackApp true and theme
     * color 4 give a RedDarkThemeFactory, which every later call returns.
     */
    public static synchronized ThemeFactory getCurrentThemeFactory(Context context) {
        if (mCurrentThemeFactory == null) {
            if (GeneralPreferences.isBlackApp(context)) {
                mCurrentThemeFactory = getDarkThemeFactory(context);
            } else {
                mCurrentThemeFactory = getLightThemeFactory(context);
            }
            if (mCurrentThemeFactory == null) {
                mCurrentThemeFactory = DEFAULT_THEME;
            }
        }
        return mCurrentThemeFactory;
    }

    /**
     * Replaces the cached factory; passing null makes the next getCurrentThemeFactory call re-read
     * GeneralPreferences.
     */
    public static synchronized void setCurrentThemeFactory(ThemeFactory factory) {
        mCurrentThemeFactory = factory;
    }

    /**
     * Builds a new dark factory for the stored color code. The default label sits between case 0
     * and case 2, but it only catches codes that have no case label, so 1, 6 or -1 all give blue
     * and the result is never null.
     */
    public static ThemeFactory getDarkThemeFactory(Context context) {
        switch (GeneralPreferences.getThemeColor(context)) {
            case 0:
                return new GreenDarkThemeFactory();
            default:
                return new BlueDarkThemeFactory();
            case 2:
                return new PurpleDarkThemeFactory();
            case 3:
                return new OrangeDarkThemeFactory();
            case 4:
                return new RedDarkThemeFactory();
            case 5:
                return new PinkDarkThemeFactory();
        }
    }

    /**
     * Light counterpart of getDarkThemeFactory, using the same code mapping and also never
     * returning null.
     */
    public static ThemeFactory getLightThemeFactory(Context ctx) {
        switch (GeneralPreferences.getThemeColor(ctx)) {
            case 0:
                return new GreenLightThemeFactory();
            default:
                return new BlueLightThemeFactory();
            case 2:
                return new PurpleLightThemeFactory();
            case 3:
                return new OrangeLightThemeFactory();
            case 4:
                return new RedLightThemeFactory();
            case 5:
                return new PinkLightThemeFactory();
        }
    }

    /**
     * Returns the light theme's 'on' alarm tab icon for a color code, whatever the dark setting
     * is; each call constructs a fresh factory just to read one value. Example: 3 gives the orange
     * light icon and 9 the blue one.
     */
    public static int getAlarmOnResId(int color) {
        switch (color) {
            case 0:
                return new GreenLightThemeFactory().getActivityTheme().getAlarmTabOnResId();
            default:
                return new BlueLightThemeFactory().getActivityTheme().getAlarmTabOnResId();
            case 2:
                return new PurpleLightThemeFactory().getActivityTheme().getAlarmTabOnResId();
            case 3:
                return new OrangeLightThemeFactory().getActivityTheme().getAlarmTabOnResId();
            case 4:
                return new RedLightThemeFactory().getActivityTheme().getAlarmTabOnResId();
            case 5:
                return new PinkLightThemeFactory().getActivityTheme().getAlarmTabOnResId();
        }
    }

    /**
     * Same lookup as getAlarmOnResId, but for the time-signal tab's 'on' icon.
     */
    public static int getTimeSignalOnResId(int color) {
        switch (color) {
            case 0:
                return new GreenLightThemeFactory().getActivityTheme().getTimeSignalTabOnResId();
            default:
                return new BlueLightThemeFactory().getActivityTheme().getTimeSignalTabOnResId();
            case 2:
                return new PurpleLightThemeFactory().getActivityTheme().getTimeSignalTabOnResId();
            case 3:
                return new OrangeLightThemeFactory().getActivityTheme().getTimeSignalTabOnResId();
            case 4:
                return new RedLightThemeFactory().getActivityTheme().getTimeSignalTabOnResId();
            case 5:
                return new PinkLightThemeFactory().getActivityTheme().getTimeSignalTabOnResId();
        }
    }

    /**
     * Returns the light factory's getThemeColor result for a code; the stored preference and the
     * dark flag are not consulted.
     */
    public static int getThemeColor(int color) {
        switch (color) {
            case 0:
                return new GreenLightThemeFactory().getThemeColor();
            default:
                return new BlueLightThemeFactory().getThemeColor();
            case 2:
                return new PurpleLightThemeFactory().getThemeColor();
            case 3:
                return new OrangeLightThemeFactory().getThemeColor();
            case 4:
                return new RedLightThemeFactory().getThemeColor();
            case 5:
                return new PinkLightThemeFactory().getThemeColor();
        }
    }

    /**
     * Maps a color code straight to a dark appwidget background drawable without building a
     * factory; unknown codes give blue.
     */
    public static int getDarkAppwidgetBackground(int color) {
        switch (color) {
            case 0:
                return R.drawable.appwidget_dark_bg_clickable_green;
            default:
                return R.drawable.appwidget_dark_bg_clickable_blue;
            case 2:
                return R.drawable.appwidget_dark_bg_clickable_purple;
            case 3:
                return R.drawable.appwidget_dark_bg_clickable_orange;
            case 4:
                return R.drawable.appwidget_dark_bg_clickable_red;
            case 5:
                return R.drawable.appwidget_dark_bg_clickable_pink;
        }
    }

    /**
     * Light twin of getDarkAppwidgetBackground, with the same code mapping.
     */
    public static int getLightAppwidgetBackground(int color) {
        switch (color) {
            case 0:
                return R.drawable.appwidget_bg_clickable_green;
            default:
                return R.drawable.appwidget_bg_clickable_blue;
            case 2:
                return R.drawable.appwidget_bg_clickable_purple;
            case 3:
                return R.drawable.appwidget_bg_clickable_orange;
            case 4:
                return R.drawable.appwidget_bg_clickable_red;
            case 5:
                return R.drawable.appwidget_bg_clickable_pink;
        }
    }
}
