/*
 * Red variant of the light activity theme: returns the red app style, the tab indicator, the
 * selected-tab icons for alarm, timer, stopwatch and time signal, and the selected-item
 * background, and links to the red resource theme.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ResTheme;

class RedLightActivityTheme extends LightActivityTheme {

	/**
	 * Created once and shared by every instance, so getResTheme always returns the same object.
	 */
	private static final ResTheme RES_THEME = new RedLightResTheme();

	@Override
	public ResTheme getResTheme() {
		return RES_THEME;
	}

	/**
	 * Returns a style resource ID, unlike the drawable IDs below.
	 */
	@Override
	public int getThemeResId() {
		return R.style.AppTheme_Light_Red;
	}

	@Override
	public int getTabIndicatorResId() {
		return R.drawable.tab_indicator_ab_red;
	}

	@Override
	public int getAlarmTabOnResId() {
		return R.drawable.ic_tab_alarm_on_red;
	}

	@Override
	public int getTimerTabOnResId() {
		return R.drawable.ic_tab_timer_on_red;
	}

	@Override
	public int getStopWatchTabOnResId() {
		return R.drawable.ic_tab_stopwatch_on_red;
	}

	@Override
	public int getTimeSignalTabOnResId() {
		return R.drawable.ic_tab_timesignal_on_red;
	}

	@Override
	public int getItemSelectedBackgroundResId() {
		return R.drawable.swipeable_item_background_red_selected;
	}

}
