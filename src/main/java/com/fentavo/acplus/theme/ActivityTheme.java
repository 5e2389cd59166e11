/*
 * Contract for the per-color resources an activity screen uses: its style, backgrounds, tab
 * indicator, tab icons, and a nested ResTheme that carries further widget and action-bar
 * resources.
 */
package com.fentavo.acplus.theme;

public interface ActivityTheme {

    /**
     * Gives the ResTheme paired with this activity theme's color.
     */
    ResTheme getResTheme();

    int getThemeResId();

    int getFullScreenBackgroundColorId();

    int getItemBackgroundResId();

    int getItemPressedBackgroundResId();

    int getItemSelectedBackgroundResId();

    int getItemBackgroundColorId();

    int getTabIndicatorResId();

    int getAlarmTabOnResId();

    int getAlarmTabOffResId();

    int getTimerTabOnResId();

    int getTimerTabOffResId();

    int getStopWatchTabOnResId();

    int getStopWatchTabOffResId();

    int getTimeSignalTabOnResId();

    int getTimeSignalTabOffResId();

    int getTimeLineColorId();

    int getADBackgroundColorId();
}
