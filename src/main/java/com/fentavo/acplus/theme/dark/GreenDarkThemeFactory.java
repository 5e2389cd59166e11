/*
 * Assembles the green dark theme by handing out one activity theme, one dialog theme, one circle
 * timer theme and one calendar theme, plus a green theme color id. Each part lives in a static
 * final field built when the class loads. As a result, every factory instance and every call
 * returns the same objects, which callers may cache or compare by identity.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ActivityTheme;
import com.fentavo.acplus.theme.CalendarTheme;
import com.fentavo.acplus.theme.CircleTimerTheme;
import com.fentavo.acplus.theme.DialogTheme;
import com.fentavo.acplus.theme.ThemeFactory;

public class GreenDarkThemeFactory implements ThemeFactory {
    private static final ActivityTheme ACTIVITY_THEME = new GreenDarkActivityTheme();
    /**
     * The dialog theme is the only part that is not green-specific; it is a plain DarkDialogTheme.
     */
    private static final DialogTheme DIALOG_THEME = new DarkDialogTheme();
    private static final CircleTimerTheme CIRCLE_TIMER_THEME = new GreenDarkCircleTimerTheme();
    private static final CalendarTheme CALENDAR_THEME = new GreenDarkCalendarTheme();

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
        return R.color.theme_color_green;
    }

}
