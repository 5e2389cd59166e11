/*
 * Supplies purple resource IDs to the light calendar theme for the mini calendar's top bar color,
 * the two today-marker backgrounds and the enabled-item color, each as a fixed constant.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;

public class PurpleLightCalendarTheme extends LightCalendarTheme {

	@Override
	public int getMiniTopBackgroundColorId() {
		return R.color.miniTopPurple;
	}

	@Override
	public int getMiniTodayHLBackgroundResId() {
		return R.drawable.mini_today_hl_purple;
	}

	@Override
	public int getMiniTodayBackgroundResId() {
		return R.drawable.mini_today_purple;
	}

	@Override
	public int getEnableItemColorId() {
		return R.color.clock_purple;
	}
}
