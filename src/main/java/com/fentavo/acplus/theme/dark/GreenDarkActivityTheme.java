/*
 * Green dark activity theme: mirrors BlueDarkActivityTheme with the green style, tab indicator and
 * 'on' tab icons, and inherits the shared dark backgrounds and 'off' icons from DarkActivityTheme.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ResTheme;

class GreenDarkActivityTheme extends DarkActivityTheme {
    /**
     * Built once when the class loads and shared by every instance, so getResTheme always returns
     * the same GreenDarkResTheme object.
     */
    private static final ResTheme RES_THEME = new GreenDarkResTheme();

    @Override
    public ResTheme getResTheme() {
        return RES_THEME;
    }

    @Override
    public int getThemeResId() {
        return R.style.AppTheme_Dark_Green;
    }

    @Override
    public int getTabIndicatorResId() {
        return R.drawable.tab_indicator_ab_green;
    }

    @Override
    public int getAlarmTabOnResId() {
        return R.drawable.ic_tab_alarm_on_green;
    }

    @Override
    public int getTimerTabOnResId() {
        return R.drawable.ic_tab_timer_on_green;
    }

    @Override
    public int getStopWatchTabOnResId() {
        return R.drawable.ic_tab_stopwatch_on_green;
    }

    @Override
    public int getTimeSignalTabOnResId() {
        return R.drawable.ic_tab_timesignal_on_green;
    }
}
