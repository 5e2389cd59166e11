/*
 * Entry point for the blue dark theme: hands out fixed activity, dialog, circle timer and calendar
 * theme objects along with the blue theme color resource.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ActivityTheme;
import com.fentavo.acplus.theme.CalendarTheme;
import com.fentavo.acplus.theme.CircleTimerTheme;
import com.fentavo.acplus.theme.DialogTheme;
import com.fentavo.acplus.theme.ThemeFactory;

public class BlueDarkThemeFactory implements ThemeFactory {
    /**
     * All four theme objects are static and built when the class first loads, so every
     * BlueDarkThemeFactory, including the fresh ones that ThemeUtils creates per call, returns the
     * same instances.
     */
    private static final ActivityTheme ACTIVITY_THEME = new BlueDarkActivityTheme();
    /**
     * The dialog theme has no blue variant; it uses the shared dark dialog colors.
     */
    private static final DialogTheme DIALOG_THEME = new DarkDialogTheme();
    private static final CircleTimerTheme CIRCLE_TIMER_THEME = new BlueDarkCircleTimerTheme();
    private static final CalendarTheme CALENDAR_THEME = new BlueDarkCalendarTheme();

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
        return R.color.theme_color_blue;
    }
}
