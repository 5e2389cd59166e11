/*
 * Fills the four calendar resources that DarkCalendarTheme leaves abstract with blue variants; the
 * enabled item color is the same clock_blue resource the blue circle timer uses.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class BlueDarkCalendarTheme extends DarkCalendarTheme {

    @Override
    public int getEnableItemColorId() {
        return R.color.clock_blue;
    }

    @Override
    public int getMiniTopBackgroundColorId() {
        return R.color.miniTopBlue;
    }

    @Override
    public int getMiniTodayBackgroundResId() {
        return R.drawable.mini_today_blue;
    }

    @Override
    public int getMiniTodayHLBackgroundResId() {
        return R.drawable.mini_today_hl_dark_blue;
    }
}
