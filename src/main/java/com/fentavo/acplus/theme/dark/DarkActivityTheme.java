/*
 * Base for dark activity themes: fixes the backgrounds, item color, timeline color and 'off' tab
 * icons used by every dark color subclass, and leaves the resource theme, style, tab indicator and
 * 'on' tab icons to each color subclass.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ActivityTheme;

/**
 * Package-private, so only theme classes in this package can extend it.
 */
abstract class DarkActivityTheme implements ActivityTheme {


    @Override
    public int getADBackgroundColorId() {
        return R.color.ad_background_dark;
    }


    @Override
    public int getFullScreenBackgroundColorId() {
        return R.color.background_holo_dark;
    }

    @Override
    public int getItemBackgroundResId() {
        return R.drawable.swipeable_item_background_dark;
    }

    /**
     * Pressed and selected items return the same drawable, so the two states look identical in
     * dark themes.
     */
    @Override
    public int getItemPressedBackgroundResId() {
        return R.drawable.swipeable_item_background_pressed;
    }

    @Override
    public int getItemSelectedBackgroundResId() {
        return R.drawable.swipeable_item_background_pressed;
    }

    @Override
    public int getItemBackgroundColorId() {
        return R.color.blackish_item;
    }

    @Override
    public int getTimeLineColorId() {
        return R.color.timeline_color_dark;
    }

    //alarm time tab
    @Override
    public int getAlarmTabOffResId() {
        return R.drawable.ic_tab_alarm_off_dark;
    }

    @Override
    public int getTimerTabOffResId() {
        return R.drawable.ic_tab_timer_off_dark;
    }

    @Override
    public int getStopWatchTabOffResId() {
        return R.drawable.ic_tab_stopwatch_off_dark;
    }

    @Override
    public int getTimeSignalTabOffResId() {
        return R.drawable.ic_tab_timesignal_off_dark;
    }
}
