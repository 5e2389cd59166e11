/*
 * Bundles one color variant's activity, dialog, circle timer and calendar themes with its main
 * theme color.
 */
package com.fentavo.acplus.theme;

public interface ThemeFactory {

    ActivityTheme getActivityTheme();

    DialogTheme getDialogTheme();

    CircleTimerTheme getCircleTimerTheme();

    CalendarTheme getCalendarTheme();

    int getThemeColor();
}
