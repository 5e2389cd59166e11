/*
 * Base for dark calendar themes: supplies the neutral white, blackish and gray resources that
 * every dark color shares, and leaves the enabled item color, the mini top background and both
 * mini today drawables to subclasses.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.CalendarTheme;

abstract class DarkCalendarTheme implements CalendarTheme {

    @Override
    public int getDayNumberColorId() {
        return R.color.white;
    }

    @Override
    public int getDayBackgroundColorId() {
        return R.color.blackish;
    }

    @Override
    public int getCalendarViewBackgroundColorId() {
        return R.color.background_holo_dark;
    }

    @Override
    public int getDailyItemBackgroundResId() {
        return R.drawable.daily_alarm_item_background_dark;
    }

    /**
     * Disabled and history items use the same gray, so color alone does not tell them apart.
     */
    @Override
    public int getDisableItemColorId() {
        return R.color.clock_gray;
    }

    @Override
    public int getHistoryItemColorId() {
        return R.color.clock_gray;
    }

    /**
     * Uses the same translucent blackish color as the dark dialog's content background.
     */
    @Override
    public int getPressedItemColorId() {
        return R.color.blackish_trans;
    }

    @Override
    public int getMiniBackgroundColorId() {
        return R.color.miniBgDark;
    }

    @Override
    public int getMiniHLBackgroundColorId() {
        return R.color.miniHLDark;
    }

    @Override
    public int getMiniTopTextColorId() {
        return R.color.white;
    }

    @Override
    public int getMiniDayTextColorId() {
        return R.color.white;
    }

    @Override
    public int getMiniDayOffTextColorId() {
        return R.color.transparent_white;
    }
}
