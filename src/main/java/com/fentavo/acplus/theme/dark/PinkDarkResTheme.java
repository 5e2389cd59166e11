/*
 * Overrides six DarkResTheme getters with pink drawable ids. They cover rect buttons, the number
 * picker divider, the spinner, list selectors and the group clock background.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class PinkDarkResTheme extends DarkResTheme {
    @Override
    public int getRectButtonBackgroundResId() {
        return R.drawable.shape_button_rect_pink;
    }

    @Override
    public int getNumberPickerDividerResId() {
        return R.drawable.numberpicker_selection_divider_pink;
    }

    @Override
    public int getSpinnerBackgroundResId() {
        return R.drawable.spinner_background_dark_pink;
    }

    /**
     * Solid rect button background; it shares the pink set with the plain rect button id above.
     */
    @Override
    public int getRectSolidButtonBackgroundResId() {
        return R.drawable.shape_button_rect_solid_pink;
    }

    @Override
    public int getSelectableItemBackgroundResId() {
        return R.drawable.list_selector_dark_pink;
    }

    @Override
    public int getGroupClockBackgroundResId() {
        return R.drawable.group_colck_bg_pink;
    }
}
