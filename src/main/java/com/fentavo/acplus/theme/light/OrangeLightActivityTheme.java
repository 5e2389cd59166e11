/*
 * Orange accent variant of the light activity theme. It supplies orange drawables for the selected
 * list item, the tab indicator and the tabs' on-state icons, along with the orange light style and
 * an orange resource theme. Off-state tab icons and neutral backgrounds are inherited from
 * LightActivityTheme.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ResTheme;

class OrangeLightActivityTheme extends LightActivityTheme {

    /**
     * Built once at class initialization; getResTheme returns this same instance on every call.
     */
    private static final ResTheme RES_THEME = new OrangeLightResTheme();

    @Override
    public ResTheme getResTheme() {
        return RES_THEME;
    }

    @Override
    public int getItemSelectedBackgroundResId() {
        return R.drawable.swipeable_item_background_orange_selected;
    }

    @Override
    public int getTabIndicatorResId() {
        return R.drawable.tab_indicator_ab_orange;
    }

    @Override
    public int getTimerTabOnResId() {
        return R.drawable.ic_tab_timer_on_orange;
    }

    @Override
    public int getStopWatchTabOnResId() {
        return R.drawable.ic_tab_stopwatch_on_orange;
    }

    @Override
    public int getAlarmTabOnResId() {
        return R.drawable.ic_tab_alarm_on_orange;
    }

    @Override
    public int getTimeSignalTabOnResId() {
        return R.drawable.ic_tab_timesignal_on_orange;
    }

    @Override
    public int getThemeResId() {
        // Returns a style id from R.style, unlike the drawable ids returned by the other getters.
        return R.style.AppTheme_Light_Orange;
    }
}
