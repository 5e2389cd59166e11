/*
 * Green accent variant of the light activity theme. It supplies green drawables for the selected
 * list item, the tab indicator and the tabs' on-state icons, along with the green light style and
 * a green resource theme. Off-state tab icons and neutral backgrounds are inherited from
 * LightActivityTheme.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ResTheme;

class GreenLightActivityTheme extends LightActivityTheme {
    /**
     * Built once at class initialization; getResTheme returns this same instance on every call.
     */
    private static final ResTheme RES_THEME = new GreenLightResTheme();

    @Override
    public ResTheme getResTheme() {
        return RES_THEME;
    }

    @Override
    public int getItemSelectedBackgroundResId() {
        return R.drawable.swipeable_item_background_green_selected;
    }

    @Override
    public int getTabIndicatorResId() {
        return R.drawable.tab_indicator_ab_green;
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
    public int getAlarmTabOnResId() {
        return R.drawable.ic_tab_alarm_on_green;
    }

    @Override
    public int getTimeSignalTabOnResId() {
        return R.drawable.ic_tab_timesignal_on_green;
    }

    @Override
    public int getThemeResId() {
        // Returns a style id from R.style, unlike the drawable ids returned by the other getters.
        return R.style.AppTheme_Light_Green;
    }
}
