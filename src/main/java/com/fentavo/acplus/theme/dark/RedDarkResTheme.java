/*
 * Replaces the accent-colored widget backgrounds of the dark resource theme with red dark
 * drawables: spinner, group clock, number picker divider, rectangular buttons and list selector.
 * All other resource ids are inherited from DarkResTheme unchanged.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class RedDarkResTheme extends DarkResTheme {

    @Override
    public int getSpinnerBackgroundResId() {
        return R.drawable.spinner_background_dark_red;
    }

    @Override
    public int getGroupClockBackgroundResId() {
        return R.drawable.group_colck_bg_red;
    }

    @Override
    public int getNumberPickerDividerResId() {
        return R.drawable.numberpicker_selection_divider_red;
    }

    @Override
    public int getRectButtonBackgroundResId() {
        return R.drawable.shape_button_rect_red;
    }

    /**
     * Solid-filled variant of getRectButtonBackgroundResId, for buttons drawn with a filled red
     * shape.
     */
    @Override
    public int getRectSolidButtonBackgroundResId() {
        return R.drawable.shape_button_rect_solid_red;
    }

    @Override
    public int getSelectableItemBackgroundResId() {
        return R.drawable.list_selector_dark_red;
    }
}
