/*
 * Supplies orange resource IDs to the light calendar theme for the mini calendar's top bar color,
 * the two today-marker backgrounds and the enabled-item color, each as a fixed constant.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;

public class OrangeLightCalendarTheme extends LightCalendarTheme {

	@Override
	public int getMiniTopBackgroundColorId() {
		return R.color.miniTopOrange;
	}

	@Override
	public int getMiniTodayHLBackgroundResId() {
		return R.drawable.mini_today_hl_orange;
	}

	@Override
	public int getMiniTodayBackgroundResId() {
		return R.drawable.mini_today_orange;
	}

	@Override
	public int getEnableItemColorId() {
		return R.color.clock_orange;
	}

}
