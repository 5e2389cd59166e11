/*
 * Contract for the color and drawable resource ids that a calendar view and its mini calendar draw
 * with; in the dark implementations, getters ending in ColorId return color resources and those
 * ending in ResId return drawables.
 */
package com.fentavo.acplus.theme;

public interface CalendarTheme {

    int getDayNumberColorId();

    int getDayBackgroundColorId();

    int getCalendarViewBackgroundColorId();

    int getDailyItemBackgroundResId();

    int getEnableItemColorId();

    int getDisableItemColorId();

    int getHistoryItemColorId();

    int getPressedItemColorId();

    int getMiniBackgroundColorId();

    int getMiniTopBackgroundColorId();

    int getMiniHLBackgroundColorId();

    int getMiniTopTextColorId();

    int getMiniDayTextColorId();

    int getMiniDayOffTextColorId();

    int getMiniTodayBackgroundResId();

    int getMiniTodayHLBackgroundResId();
}
