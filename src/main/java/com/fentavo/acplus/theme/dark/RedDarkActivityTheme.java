/*
 * Gives the dark activity theme a red accent: the tab indicator, the selected icons for the timer,
 * stopwatch, alarm and time signal tabs, the activity style and a red ResTheme. The class is
 * package-private, so outside code sees it only as an ActivityTheme.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ResTheme;

class RedDarkActivityTheme extends DarkActivityTheme {

    /**
     * A single RedDarkResTheme is created at class load and returned by every getResTheme call.
     */
    private static final ResTheme RES_THEME = new RedDarkResTheme();
    
    @Override
    public ResTheme getResTheme() {
        return RES_THEME;
    }

    @Override
    public int getTabIndicatorResId() {
        return R.drawable.tab_indicator_ab_red;
    }

    @Override
    public int getTimerTabOnResId() {
        return R.drawable.ic_tab_timer_on_red;
    }

    @Override
    public int getStopWatchTabOnResId() {
        return R.drawable.ic_tab_stopwatch_on_red;
    }

    @Override
    public int getAlarmTabOnResId() {
        return R.drawable.ic_tab_alarm_on_red;
    }

    @Override
    public int getTimeSignalTabOnResId() {
        return R.drawable.ic_tab_timesignal_on_red;
    }

    /**
     * Returns a style resource id rather than a drawable id.
     */
    @Override
    public int getThemeResId() {
        return R.style.AppTheme_Dark_Red;
    }
}
