/*
 * Pink variant of the light circle-timer theme: each override returns a fixed R.color or
 * R.drawable ID for the oval button, the timer ring colors, the text, the action icons and the
 * slide bar, and the caller resolves the actual resource.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;

public class PinkLightCircleTimerTheme extends LightCircleTimerTheme {

	@Override
	public int getShapeButtonBackgroundResId() {
		return R.drawable.shape_button_oval_pink;
	}

	/**
	 * Returns a color resource ID, not a resolved color value, and it is the same ID that
	 * getTextNormalColor returns.
	 */
	@Override
	public int getCircleTimerColor() {
		return R.color.clock_pink;
	}

	@Override
	public int getCircleTimerThinColor() {
		return R.color.clock_thin_pink;
	}

	@Override
	public int getTextNormalColor() {
		return R.color.clock_pink;
	}

	@Override
	public int getResetDrawableResId() {
		return R.drawable.ib_reset_pink;
	}

	@Override
	public int getRefreshDrawableResId() {
		return R.drawable.ib_refresh_pink;
	}

	@Override
	public int getLapDrawableResId() {
		return R.drawable.ib_lap_pink;
	}

	@Override
	public int getLabelDrawableResId() {
		return R.drawable.ib_label_pink;
	}

	@Override
	public int getDeleteDrawableResId() {
		return R.drawable.ib_delete_pink;
	}

	@Override
	public int getBackspaceDrawableResId() {
		return R.drawable.ib_backspace_pink;
	}

	@Override
	public int getPlusoneDrawableResId() {
		return R.drawable.ib_plusone_pink;
	}

	/**
	 * Returns the ID of the pink slide-bar background drawable.
	 */
	@Override
	public int getSlideBarBackspaceResId() {
		return R.drawable.slide_bar_bg_pink;
	}

	/**
	 * The pressed stop-button image has its own ID, separate from the normal one below.
	 */
	@Override
	public int getSlideBarStopButtonPressedResId() {
		return R.drawable.ic_stop_button_pink_pressed;
	}

	@Override
	public int getSlideBarStopButtonResId() {
		return R.drawable.ic_stop_button_pink;
	}

}
