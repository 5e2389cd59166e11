/*
 * Supplies purple resources for four DarkCalendarTheme lookups. The mini top background and the
 * enabled item getters give R.color ids, and the today and highlighted today backgrounds give
 * R.drawable ids.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class PurpleDarkCalendarTheme extends DarkCalendarTheme {
    @Override
    public int getMiniTopBackgroundColorId() {
        return R.color.miniTopPurple;
    }

    @Override
    public int getMiniTodayBackgroundResId() {
        return R.drawable.mini_today_purple;
    }

    @Override
    public int getEnableItemColorId() {
        return R.color.clock_purple;
    }

    @Override
    public int getMiniTodayHLBackgroundResId() {
        return R.drawable.mini_today_hl_dark_purple;
    }
}
