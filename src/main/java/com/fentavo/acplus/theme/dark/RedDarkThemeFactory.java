/*
 * Bundles the red dark theme into one ThemeFactory: an activity theme, a dialog theme, a circle
 * timer theme, a calendar theme and a theme color id. Each part is built once when the class is
 * initialized and kept in a static field. Every factory instance therefore hands back the same
 * shared objects on every call, and callers should not expect fresh copies.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ActivityTheme;
import com.fentavo.acplus.theme.CalendarTheme;
import com.fentavo.acplus.theme.CircleTimerTheme;
import com.fentavo.acplus.theme.DialogTheme;
import com.fentavo.acplus.theme.ThemeFactory;

public class RedDarkThemeFactory implements ThemeFactory {
    /**
     * Static, so it is created once at class load and shared by all instances of this factory.
     */
    private static final ActivityTheme ACTIVITY_THEME = new RedDarkActivityTheme();
    /**
     * The dialog part has no red variant; the generic dark dialog theme is used as it is.
     */
    private static final DialogTheme DIALOG_THEME = new DarkDialogTheme();
    private static final CircleTimerTheme CIRCLE_TIMER_THEME = new RedDarkCircleTimerTheme();
    private static final CalendarTheme CALENDAR_THEME = new RedDarkCalendarTheme();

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
        return R.color.theme_color_red;
    }
}
