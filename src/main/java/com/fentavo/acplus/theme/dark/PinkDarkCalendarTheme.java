/*
 * Overrides four DarkCalendarTheme lookups with pink resources. The mini top background and the
 * enabled item getters return R.color ids, and the two today backgrounds return R.drawable ids.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class PinkDarkCalendarTheme extends DarkCalendarTheme {
    @Override
    public int getMiniTopBackgroundColorId() {
        return R.color.miniTopPink;
    }

    @Override
    public int getMiniTodayBackgroundResId() {
        return R.drawable.mini_today_pink;
    }

    @Override
    public int getEnableItemColorId() {
        return R.color.clock_pink;
    }

    @Override
    public int getMiniTodayHLBackgroundResId() {
        return R.drawable.mini_today_hl_dark_pink;
    }
}
