/*
 * Fixes only the new-item icon, which every light accent shares, and leaves the rest of
 * CircleTimerTheme to the colored subclasses.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.CircleTimerTheme;

public abstract class LightCircleTimerTheme implements CircleTimerTheme {

    @Override
    public int getNewDrawableResId() {
        return R.drawable.ic_action_new;
    }
}
