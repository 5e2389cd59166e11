/*
 * Gives the dark activity theme purple accents: the tab indicator, the four selected tab icons,
 * the activity style and a purple ResTheme. The class is package-private, so elsewhere it is
 * handled only through the ActivityTheme type.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ResTheme;

class PurpleDarkActivityTheme extends DarkActivityTheme {

    /**
     * Created once when the class loads; every instance and every getResTheme call shares this
     * object.
     */
    private static final ResTheme RES_THEME = new PurpleDarkResTheme();

    @Override
    public ResTheme getResTheme() {
        return RES_THEME;
    }

    @Override
    public int getTabIndicatorResId() {
        return R.drawable.tab_indicator_ab_purple;
    }

    @Override
    public int getTimerTabOnResId() {
        return R.drawable.ic_tab_timer_on_purple;
    }

    @Override
    public int getStopWatchTabOnResId() {
        return R.drawable.ic_tab_stopwatch_on_purple;
    }

    @Override
    public int getAlarmTabOnResId() {
        return R.drawable.ic_tab_alarm_on_purple;
    }

    @Override
    public int getTimeSignalTabOnResId() {
        return R.drawable.ic_tab_timesignal_on_purple;
    }

    /**
     * This getter returns a style resource id, while the others here return drawable ids.
     */
    @Override
    public int getThemeResId() {
        return R.style.AppTheme_Dark_Purple;
    }
}
