/*
 * Blue dark circle timer theme: supplies every CircleTimerTheme resource except the new-item icon,
 * which comes from DarkCircleTimerTheme.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class BlueDarkCircleTimerTheme extends DarkCircleTimerTheme {
    /**
     * Returns a color resource id, not a packed color. The same clock_blue resource also serves as
     * the normal text color here and as the enabled item color in BlueDarkCalendarTheme, so
     * changing it affects all three.
     */
    @Override
    public int getCircleTimerColor() {
        return R.color.clock_blue;
    }

    @Override
    public int getCircleTimerThinColor() {
        return R.color.clock_thin_blue;
    }

    @Override
    public int getTextNormalColor() {
        return R.color.clock_blue;
    }

    @Override
    public int getShapeButtonBackgroundResId() {
        return R.drawable.shape_button_oval_blue;
    }

    @Override
    public int getPlusoneDrawableResId() {
        return R.drawable.ib_plusone_blue_dark;
    }

    @Override
    public int getDeleteDrawableResId() {
        return R.drawable.ib_delete_blue_dark;
    }

    @Override
    public int getBackspaceDrawableResId() {
        return R.drawable.ib_backspace_blue_dark;
    }

    @Override
    public int getResetDrawableResId() {
        return R.drawable.ib_reset_blue_dark;
    }

    @Override
    public int getRefreshDrawableResId() {
        return R.drawable.ib_refresh_blue_dark;
    }

    @Override
    public int getLapDrawableResId() {
        return R.drawable.ib_lap_blue_dark;
    }

    @Override
    public int getLabelDrawableResId() {
        return R.drawable.ib_label_blue_dark;
    }

    /**
     * The stop button's normal and pressed images form a pair; replace both together so the
     * pressed state keeps matching.
     */
    @Override
    public int getSlideBarStopButtonResId() {
        return R.drawable.ic_stop_button_blue;
    }

    @Override
    public int getSlideBarStopButtonPressedResId() {
        return R.drawable.ic_stop_button_blue_pressed;
    }

    @Override
    public int getSlideBarBackspaceResId() {
        return R.drawable.slide_bar_bg_blue_dark;
    }
}
