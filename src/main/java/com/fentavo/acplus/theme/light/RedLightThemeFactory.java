/*
 * Builds the red light theme from one shared instance each of the red activity, circle-timer and
 * calendar themes, plus the plain light dialog theme. The fields are static, so they are created
 * once when the class is initialized. Every factory object and every call then return the same
 * objects.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ActivityTheme;
import com.fentavo.acplus.theme.CalendarTheme;
import com.fentavo.acplus.theme.CircleTimerTheme;
import com.fentavo.acplus.theme.DialogTheme;
import com.fentavo.acplus.theme.ThemeFactory;

public class RedLightThemeFactory implements ThemeFactory {

	private static final ActivityTheme ACTIVITY_THEME = new RedLightActivityTheme();
	/**
	 * The dialog theme is the generic light one, with no red variant.
	 */
	private static final DialogTheme DIALOG_THEME = new LightDialogTheme();
	private static final CircleTimerTheme CIRCLE_TIMER_THEME = new RedLightCircleTimerTheme();
	private static final CalendarTheme CALENDAR_THEME = new RedLightCalendarTheme();

	@Override
	public ActivityTheme getActivityTheme() {
		return ACTIVITY_THEME;
	}

	@Override
	public DialogTheme getDialogTheme() {
		return DIALOG_THEME;
	}

	@Override
	public CircleTimerTheme getCircleTimerTheme() {
		return CIRCLE_TIMER_THEME;
	}

	@Override
	public CalendarTheme getCalendarTheme() {
		return CALENDAR_THEME;
	}

	/**
	 * Returns a color resource ID, not a resolved color value.
	 */
	@Override
	public int getThemeColor() {
		return R.color.theme_color_red;
	}

}
