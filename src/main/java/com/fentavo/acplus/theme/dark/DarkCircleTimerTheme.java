/*
 * Shares one new-item icon across the dark circle timer themes; it is the same drawable
 * DarkResTheme returns for its action-bar new icon.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.CircleTimerTheme;

public abstract class DarkCircleTimerTheme implements CircleTimerTheme {

    @Override
    public int getNewDrawableResId() {
        return R.drawable.ic_action_new_dark;
    }
}
