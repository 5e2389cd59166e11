/*
 * Supplies orange accent resources for the dark calendar theme. The two color getters return
 * R.color ids and the other two return R.drawable ids, replacing four DarkCalendarTheme lookups.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class OrangeDarkCalendarTheme extends DarkCalendarTheme {
    @Override
    public int getMiniTopBackgroundColorId() {
        return R.color.miniTopOrange;
    }

    @Override
    public int getMiniTodayBackgroundResId() {
        return R.drawable.mini_today_orange;
    }

    @Override
    public int getEnableItemColorId() {
        return R.color.clock_orange;
    }

    @Override
    public int getMiniTodayHLBackgroundResId() {
        return R.drawable.mini_today_hl_dark_orange;
    }
}
