/*
 * Gives the light calendar its blue accents: the enabled item color, the mini calendar's today
 * backgrounds and its top bar color. Gray and neutral colors stay as LightCalendarTheme defines
 * them.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;

public class BlueLightCalendarTheme extends LightCalendarTheme {

    @Override
    public int getEnableItemColorId() {
        return R.color.clock_blue;
    }

    @Override
    public int getMiniTodayBackgroundResId() {
        return R.drawable.mini_today_blue;
    }

    @Override
    public int getMiniTodayHLBackgroundResId() {
        return R.drawable.mini_today_hl_blue;
    }

    @Override
    public int getMiniTopBackgroundColorId() {
        return R.color.miniTopBlue;
    }
}
