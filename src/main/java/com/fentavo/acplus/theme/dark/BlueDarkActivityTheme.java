/*
 * Blue dark activity theme: supplies the blue style, tab indicator and 'on' tab icons, while the
 * shared dark backgrounds and 'off' icons come from DarkActivityTheme.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ResTheme;

class BlueDarkActivityTheme extends DarkActivityTheme {
    /**
     * Created once when the class loads and shared by every instance, so getResTheme always
     * returns the same BlueDarkResTheme object.
     */
    private static final ResTheme RES_THEME = new BlueDarkResTheme();


    @Override
    public ResTheme getResTheme() {
        return RES_THEME;
    }

    @Override
    public int getThemeResId() {
        return R.style.AppTheme_Dark_Blue;
    }

    @Override
    public int getTabIndicatorResId() {
        return R.drawable.tab_indicator_ab_blue;
    }

    @Override
    public int getAlarmTabOnResId() {
        return R.drawable.ic_tab_alarm_on_blue;
    }

    @Override
    public int getTimerTabOnResId() {
        return R.drawable.ic_tab_timer_on_blue;
    }

    @Override
    public int getStopWatchTabOnResId() {
        return R.drawable.ic_tab_stopwatch_on_blue;
    }

    @Override
    public int getTimeSignalTabOnResId() {
        return R.drawable.ic_tab_timesignal_on_blue;
    }
}
