/*
 * Holds the neutral part of the light calendar theme shared by its colored subclasses. It sets the
 * light background and white day cells, black day numbers, and gray for both history and disabled
 * items. It also sets the light mini calendar colors for background, highlight, top text and the
 * two day text colors. Accent values such as the enabled item color and the today backgrounds are
 * left to subclasses like BlueLightCalendarTheme.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.CalendarTheme;

abstract class LightCalendarTheme implements CalendarTheme {

    @Override
    public int getDailyItemBackgroundResId() {
        return R.drawable.daily_alarm_item_background;
    }

    @Override
    public int getPressedItemColorId() {
        return R.color.transparent_white;
    }

    /**
     * History and disabled items both map to clock_gray, so they look the same in this theme;
     * pointing one elsewhere leaves the other unchanged.
     */
    @Override
    public int getHistoryItemColorId() {
        return R.color.clock_gray;
    }

    @Override
    public int getDisableItemColorId() {
        return R.color.clock_gray;
    }

    /**
     * Uses the same color id as LightActivityTheme's full screen background, so the calendar
     * blends into the page.
     */
    @Override
    public int getCalendarViewBackgroundColorId() {
        return R.color.background_holo_light;
    }

    @Override
    public int getDayBackgroundColorId() {
        return R.color.white;
    }

    @Override
    public int getDayNumberColorId() {
        return R.color.black;
    }

    @Override
    public int getMiniBackgroundColorId() {
        return R.color.miniBgLight;
    }

    @Override
    public int getMiniHLBackgroundColorId() {
        return R.color.miniHLLight;
    }

    @Override
    public int getMiniTopTextColorId() {
        return R.color.miniTopTextLight;
    }

    /**
     * Days off get their own text color, separate from the regular day color below.
     */
    @Override
    public int getMiniDayOffTextColorId() {
        return R.color.dayOffLight;
    }

    @Override
    public int getMiniDayTextColorId() {
        return R.color.dayLight;
    }
}
