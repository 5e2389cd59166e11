/*
 * Maps each circle timer and slide bar resource lookup in DarkCircleTimerTheme to a green variant.
 * Every getter returns a resource id, not a loaded drawable or color, so callers still resolve
 * them through Android resources.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class GreenDarkCircleTimerTheme extends DarkCircleTimerTheme {
    @Override
    public int getShapeButtonBackgroundResId() {
        return R.drawable.shape_button_oval_green;
    }

    @Override
    public int getSlideBarStopButtonResId() {
        return R.drawable.ic_stop_button_green;
    }

    /**
     * Paired with getSlideBarStopButtonResId above; both point at green drawables, so the stop
     * button keeps the same accent when pressed.
     */
    @Override
    public int getSlideBarStopButtonPressedResId() {
        return R.drawable.ic_stop_button_green_pressed;
    }

    @Override
    public int getSlideBarBackspaceResId() {
        return R.drawable.slide_bar_bg_green_dark;
    }

    @Override
    public int getLapDrawableResId() {
        return R.drawable.ib_lap_green_dark;
    }

    @Override
    public int getDeleteDrawableResId() {
        return R.drawable.ib_delete_green_dark;
    }

    @Override
    public int getLabelDrawableResId() {
        return R.drawable.ib_label_green_dark;
    }

    @Override
    public int getBackspaceDrawableResId() {
        return R.drawable.ib_backspace_green_dark;
    }

    @Override
    public int getPlusoneDrawableResId() {
        return R.drawable.ib_plusone_green_dark;
    }

    @Override
    public int getRefreshDrawableResId() {
        return R.drawable.ib_refresh_green_dark;
    }

    @Override
    public int getResetDrawableResId() {
        return R.drawable.ib_reset_green_dark;
    }

    /**
     * Returns a color resource id, not a packed ARGB value. The same clock_green id is also
     * returned by getTextNormalColor below and by the green calendar theme's getEnableItemColorId.
     */
    @Override
    public int getCircleTimerColor() {
        return R.color.clock_green;
    }

    @Override
    public int getCircleTimerThinColor() {
        return R.color.clock_thin_green;
    }

    @Override
    public int getTextNormalColor() {
        return R.color.clock_green;
    }
}
