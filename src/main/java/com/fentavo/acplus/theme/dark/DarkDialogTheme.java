/*
 * Dark dialog colors: a blackish outer background and a translucent blackish content layer, with
 * no color-specific variant.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.DialogTheme;

class DarkDialogTheme implements DialogTheme {

    @Override
    public int getBackgroundColorId() {
        return R.color.blackish;
    }

    @Override
    public int getContentBackgroundColorId() {
        return R.color.blackish_trans;
    }
}
