/*
 * Gives the dark calendar theme its red accents: the enabled item color, the mini calendar's today
 * backgrounds and its top bar color. DarkCalendarTheme supplies every method not overridden here.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class RedDarkCalendarTheme extends DarkCalendarTheme {

    @Override
    public int getEnableItemColorId() {
        return R.color.clock_red;
    }

    @Override
    public int getMiniTodayBackgroundResId() {
        return R.drawable.mini_today_red;
    }

    @Override
    public int getMiniTodayHLBackgroundResId() {
        return R.drawable.mini_today_hl_dark_red;
    }

    @Override
    public int getMiniTopBackgroundColorId() {
        return R.color.miniTopRed;
    }
}
