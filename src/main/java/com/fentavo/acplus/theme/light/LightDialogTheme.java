/*
 * Supplies the light dialog colors that the light factories use unchanged: a dialog_view outer
 * background and a white content area. The class is concrete, so the factories create it directly.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.DialogTheme;

class LightDialogTheme implements DialogTheme {

    @Override
    public int getBackgroundColorId() {
        return R.color.dialog_view;
    }

    @Override
    public int getContentBackgroundColorId() {
        return R.color.white;
    }
}
