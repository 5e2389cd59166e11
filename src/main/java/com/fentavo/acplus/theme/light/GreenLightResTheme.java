/*
 * Replaces LightResTheme's accent-dependent widget backgrounds with green light drawables:
 * spinner, group clock, number picker divider, rectangular buttons and list selector. Action icons
 * and text colors are inherited unchanged.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;

public class GreenLightResTheme extends LightResTheme {

    @Override
    public int getSpinnerBackgroundResId() {
        return R.drawable.spinner_background_light_green;
    }

    @Override
    public int getGroupClockBackgroundResId() {
        return R.drawable.group_colck_bg_green;
    }

    @Override
    public int getNumberPickerDividerResId() {
        return R.drawable.numberpicker_selection_divider_green;
    }

    @Override
    public int getRectButtonBackgroundResId() {
        return R.drawable.shape_button_rect_green;
    }

    /**
     * Solid-filled variant paired with getRectButtonBackgroundResId.
     */
    @Override
    public int getRectSolidButtonBackgroundResId() {
        return R.drawable.shape_button_rect_solid_green;
    }

    @Override
    public int getSelectableItemBackgroundResId() {
        return R.drawable.list_selector_light_green;
    }
}
