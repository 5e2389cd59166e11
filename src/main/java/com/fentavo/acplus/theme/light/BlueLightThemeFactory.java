/*
 * Bundles the blue light theme into one ThemeFactory. The activity, dialog, circle timer and
 * calendar themes are each created once when the class is initialized and held in static fields.
 * Every factory instance and every call therefore returns the same shared objects, and
 * getThemeColor supplies the blue color id.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ActivityTheme;
import com.fentavo.acplus.theme.CalendarTheme;
import com.fentavo.acplus.theme.CircleTimerTheme;
import com.fentavo.acplus.theme.DialogTheme;
import com.fentavo.acplus.theme.ThemeFactory;

public class BlueLightThemeFactory implements ThemeFactory {
    private static final ActivityTheme ACTIVITY_THEME = new BlueLightActivityTheme();
    /**
     * The dialog part has no blue variant; the neutral LightDialogTheme is used as it is.
     */
    private static final DialogTheme DIALOG_THEME = new LightDialogTheme();
    private static final CircleTimerTheme CIRCLE_TIMER_THEME = new BlueLightCircleTimerTheme();
    private static final CalendarTheme CALENDAR_THEME = new BlueLightCalendarTheme();

    @Override
    public ActivityTheme getActivityTheme() {
        return ACTIVITY_THEME;
    }

    @Override
    public DialogTheme getDialogTheme() {
        return DIALOG_THEME;
    }

    @Override
    public CircleTimerTheme getCircleTimerTheme() {
        return CIRCLE_TIMER_THEME;
    }

    @Override
    public CalendarTheme getCalendarTheme() {
        return CALENDAR_THEME;
    }

    @Override
    public int getThemeColor() {
        // Returns a color resource id, not a resolved color value.
        return R.color.theme_color_blue;
    }
}
