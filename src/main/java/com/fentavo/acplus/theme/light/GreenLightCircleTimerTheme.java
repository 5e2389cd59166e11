/*
 * Points the light circle timer's buttons, slide bar and keys at green drawables, and its ring and
 * normal text at green color ids. The new-item icon comes unchanged from LightCircleTimerTheme.
 * Every getter returns a fixed R constant.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;

public class GreenLightCircleTimerTheme extends LightCircleTimerTheme {

    @Override
    public int getPlusoneDrawableResId() {
        return R.drawable.ib_plusone_green;
    }

    @Override
    public int getLapDrawableResId() {
        return R.drawable.ib_lap_green;
    }

    @Override
    public int getRefreshDrawableResId() {
        return R.drawable.ib_refresh_green;
    }

    @Override
    public int getDeleteDrawableResId() {
        return R.drawable.ib_delete_green;
    }

    @Override
    public int getLabelDrawableResId() {
        return R.drawable.ib_label_green;
    }

    /**
     * Returns a color resource id. It is the same id as getTextNormalColor, so the ring and normal
     * text share one green.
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
    public int getShapeButtonBackgroundResId() {
        return R.drawable.shape_button_oval_green;
    }

    @Override
    public int getSlideBarStopButtonResId() {
        return R.drawable.ic_stop_button_green;
    }

    /**
     * Returns the slide bar's background drawable rather than a button icon like its neighbours.
     */
    @Override
    public int getSlideBarBackspaceResId() {
        return R.drawable.slide_bar_bg_green;
    }

    @Override
    public int getBackspaceDrawableResId() {
        return R.drawable.ib_backspace_green;
    }

    @Override
    public int getResetDrawableResId() {
        return R.drawable.ib_reset_green;
    }

    @Override
    public int getTextNormalColor() {
        return R.color.clock_green;
    }

    /**
     * Pressed-state counterpart of getSlideBarStopButtonResId; the two drawables form a pair.
     */
    @Override
    public int getSlideBarStopButtonPressedResId() {
        return R.drawable.ic_stop_button_green_pressed;
    }
}
