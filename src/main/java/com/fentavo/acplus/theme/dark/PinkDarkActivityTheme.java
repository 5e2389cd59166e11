/*
 * Applies pink accents to the dark activity theme: the tab indicator, the selected icons for the
 * four tabs, the activity style and a pink ResTheme. Being package-private, it is visible outside
 * this package only as an ActivityTheme.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ResTheme;

class PinkDarkActivityTheme extends DarkActivityTheme {

    /**
     * One shared instance is created at class load, so every getResTheme call returns the same
     * PinkDarkResTheme.
     */
    private static final ResTheme RES_THEME = new PinkDarkResTheme();
    
    @Override
    public ResTheme getResTheme() {
        return RES_THEME;
    }

    @Override
    public int getTabIndicatorResId() {
        return R.drawable.tab_indicator_ab_pink;
    }

    @Override
    public int getTimerTabOnResId() {
        return R.drawable.ic_tab_timer_on_pink;
    }

    @Override
    public int getStopWatchTabOnResId() {
        return R.drawable.ic_tab_stopwatch_on_pink;
    }

    @Override
    public int getAlarmTabOnResId() {
        return R.drawable.ic_tab_alarm_on_pink;
    }

    @Override
    public int getTimeSignalTabOnResId() {
        return R.drawable.ic_tab_timesignal_on_pink;
    }

    /**
     * Returns a style resource id, not a drawable like the getters above.
     */
    @Override
    public int getThemeResId() {
        return R.style.AppTheme_Dark_Pink;
    }
}
