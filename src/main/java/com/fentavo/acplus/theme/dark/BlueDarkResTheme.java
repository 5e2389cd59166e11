/*
 * Supplies the six color-specific ResTheme resources that DarkResTheme leaves abstract, all as
 * blue variants; the action icons and spinner text color are inherited from DarkResTheme.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class BlueDarkResTheme extends DarkResTheme {

    @Override
    public int getGroupClockBackgroundResId() {
        return R.drawable.group_colck_bg_blue;
    }

    @Override
    public int getNumberPickerDividerResId() {
        return R.drawable.numberpicker_selection_divider_blue;
    }

    @Override
    public int getRectButtonBackgroundResId() {
        return R.drawable.shape_button_rect_blue;
    }

    @Override
    public int getRectSolidButtonBackgroundResId() {
        return R.drawable.shape_button_rect_solid_blue;
    }

    /**
     * Dark blue spinner background; the spinner text color drawn on it comes from DarkResTheme.
     */
    @Override
    public int getSpinnerBackgroundResId() {
        return R.drawable.spinner_background_dark_blue;
    }

    @Override
    public int getSelectableItemBackgroundResId() {
        return R.drawable.list_selector_dark_blue;
    }
}
