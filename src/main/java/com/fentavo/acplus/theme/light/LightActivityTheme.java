/*
 * Holds the neutral activity resources shared by the blue, green and orange light themes: full
 * screen and ad backgrounds, normal and pressed item backgrounds, a white item color, off-state
 * tab icons and the timeline color. The shown subclasses supply the accent-dependent parts, namely
 * the resource theme, selected item background, tab indicator, on-state tab icons and style. The
 * class is abstract and package-private, so only classes in this package can extend it.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ActivityTheme;

/**
 * 亮色的基本默认样式
 */
abstract class LightActivityTheme implements ActivityTheme {

    @Override
    public int getFullScreenBackgroundColorId() {
        return R.color.background_holo_light;
    }

    @Override
    public int getADBackgroundColorId() {
        return R.color.ad_background;
    }

    @Override
    public int getItemBackgroundResId() {
        return R.drawable.swipeable_item_background;
    }

    /**
     * Pressed-state counterpart of getItemBackgroundResId.
     */
    @Override
    public int getItemPressedBackgroundResId() {
        return R.drawable.swipeable_item_background_pressed;
    }

    /**
     * Returns a color id, whereas the two getters above return drawable ids for the same item.
     */
    @Override
    public int getItemBackgroundColorId() {
        return R.color.white;
    }

    /**
     * Off-state tab icons carry no accent color and are shared by all light variants; only the
     * on-state icons differ per accent.
     */
    @Override
    public int getTimerTabOffResId() {
        return R.drawable.ic_tab_timer_off;
    }

    @Override
    public int getStopWatchTabOffResId() {
        return R.drawable.ic_tab_stopwatch_off;
    }

    @Override
    public int getAlarmTabOffResId() {
        return R.drawable.ic_tab_alarm_off;
    }

    @Override
    public int getTimeSignalTabOffResId() {
        return R.drawable.ic_tab_timesignal_off;
    }

    @Override
    public int getTimeLineColorId() {
        return R.color.timeline_color;
    }
}
