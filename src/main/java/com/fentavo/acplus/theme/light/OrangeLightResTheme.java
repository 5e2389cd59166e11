/*
 * Orange variant of the light resource theme, returning fixed drawable IDs for list selectors, the
 * group clock background, spinners, number-picker dividers and both rectangular button styles.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;

public class OrangeLightResTheme extends LightResTheme {

	@Override
	public int getSelectableItemBackgroundResId() {
		return R.drawable.list_selector_light_orange;
	}

	@Override
	public int getGroupClockBackgroundResId() {
		return R.drawable.group_colck_bg_orange;
	}

	@Override
	public int getSpinnerBackgroundResId() {
		return R.drawable.spinner_background_light_orange;
	}

	@Override
	public int getNumberPickerDividerResId() {
		return R.drawable.numberpicker_selection_divider_orange;
	}

	@Override
	public int getRectButtonBackgroundResId() {
		return R.drawable.shape_button_rect_orange;
	}

	/**
	 * Unlike getRectButtonBackgroundResId, this returns the shape_button_rect_solid drawable.
	 */
	@Override
	public int getRectSolidButtonBackgroundResId() {
		return R.drawable.shape_button_rect_solid_orange;
	}

}
