/*
 * Gives the light calendar its green accents: the enabled item color, the mini calendar's today
 * and highlighted-today backgrounds, and its top bar color. Gray and neutral colors are inherited
 * from LightCalendarTheme.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;

public class GreenLightCalendarTheme extends LightCalendarTheme {

    @Override
    public int getEnableItemColorId() {
        return R.color.clock_green;
    }

    @Override
    public int getMiniTodayBackgroundResId() {
        return R.drawable.mini_today_green;
    }

    @Override
    public int getMiniTodayHLBackgroundResId() {
        return R.drawable.mini_today_hl_green;
    }

    @Override
    public int getMiniTopBackgroundColorId() {
        return R.color.miniTopGreen;
    }
}
