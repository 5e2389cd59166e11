/*
 * Supplies green accent resources for the dark calendar theme by overriding four DarkCalendarTheme
 * getters. The two color getters return R.color ids and the other two return R.drawable ids.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class GreenDarkCalendarTheme extends DarkCalendarTheme {
    @Override
    public int getMiniTopBackgroundColorId() {
        return R.color.miniTopGreen;
    }

    @Override
    public int getMiniTodayBackgroundResId() {
        return R.drawable.mini_today_green;
    }

    @Override
    public int getEnableItemColorId() {
        return R.color.clock_green;
    }

    @Override
    public int getMiniTodayHLBackgroundResId() {
        return R.drawable.mini_today_hl_dark_green;
    }
}
