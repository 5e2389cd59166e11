/*
 * Points the light circle timer's buttons, slide bar and keys at blue drawables, and its ring and
 * normal text at blue color ids. The new-item icon is not overridden and comes from
 * LightCircleTimerTheme. Every getter returns a fixed R constant.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;

public class BlueLightCircleTimerTheme extends LightCircleTimerTheme {

    @Override
    public int getPlusoneDrawableResId() {
        return R.drawable.ib_plusone_blue;
    }

    @Override
    public int getLapDrawableResId() {
        return R.drawable.ib_lap_blue;
    }

    @Override
    public int getRefreshDrawableResId() {
        return R.drawable.ib_refresh_blue;
    }

    @Override
    public int getDeleteDrawableResId() {
        return R.drawable.ib_delete_blue;
    }

    @Override
    public int getLabelDrawableResId() {
        return R.drawable.ib_label_blue;
    }

    /**
     * Returns a color resource id. It is the same id as getTextNormalColor, so the ring and normal
     * text share one blue.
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
    public int getShapeButtonBackgroundResId() {
        return R.drawable.shape_button_oval_blue;
    }

    @Override
    public int getSlideBarStopButtonResId() {
        return R.drawable.ic_stop_button_blue;
    }

    /**
     * Returns the slide bar's background drawable rather than a button icon like its neighbours.
     */
    @Override
    public int getSlideBarBackspaceResId() {
        return R.drawable.slide_bar_bg_blue;
    }

    @Override
    public int getBackspaceDrawableResId() {
        return R.drawable.ib_backspace_blue;
    }

    @Override
    public int getResetDrawableResId() {
        return R.drawable.ib_reset_blue;
    }

    @Override
    public int getTextNormalColor() {
        return R.color.clock_blue;
    }

    /**
     * Pressed-state counterpart of getSlideBarStopButtonResId; the two drawables form a pair.
     */
    @Override
    public int getSlideBarStopButtonPressedResId() {
        return R.drawable.ic_stop_button_blue_pressed;
    }
}
