/*
 * Points the dark circle timer's action buttons, slide bar and reset and backspace keys at red
 * dark-variant drawables, and its ring and normal text at red color ids. Every getter returns a
 * fixed R constant, so results never change between calls. Anything not overridden comes from
 * DarkCircleTimerTheme.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class RedDarkCircleTimerTheme extends DarkCircleTimerTheme {

    @Override
    public int getPlusoneDrawableResId() {
        return R.drawable.ib_plusone_red_dark;
    }

    @Override
    public int getLapDrawableResId() {
        return R.drawable.ib_lap_red_dark;
    }

    @Override
    public int getRefreshDrawableResId() {
        return R.drawable.ib_refresh_red_dark;
    }

    @Override
    public int getDeleteDrawableResId() {
        return R.drawable.ib_delete_red_dark;
    }

    @Override
    public int getLabelDrawableResId() {
        return R.drawable.ib_label_red_dark;
    }

    /**
     * Returns a color resource id, not a resolved color value. It is the same id as
     * getTextNormalColor, so the ring and normal text share one red.
     */
    @Override
    public int getCircleTimerColor() {
        return R.color.clock_red;
    }

    /**
     * Thinner companion of the ring color above, kept in the same red family.
     */
    @Override
    public int getCircleTimerThinColor() {
        return R.color.clock_thin_red;
    }

    @Override
    public int getShapeButtonBackgroundResId() {
        return R.drawable.shape_button_oval_red;
    }

    @Override
    public int getSlideBarStopButtonResId() {
        return R.drawable.ic_stop_button_red;
    }

    /**
     * Returns the slide bar's background drawable, slide_bar_bg_red_dark, rather than an ib_
     * button icon like its neighbours.
     */
    @Override
    public int getSlideBarBackspaceResId() {
        return R.drawable.slide_bar_bg_red_dark;
    }

    @Override
    public int getBackspaceDrawableResId() {
        return R.drawable.ib_backspace_red_dark;
    }

    @Override
    public int getResetDrawableResId() {
        return R.drawable.ib_reset_red_dark;
    }

    @Override
    public int getTextNormalColor() {
        return R.color.clock_red;
    }

    /**
     * Pressed-state counterpart of getSlideBarStopButtonResId; the two drawables form a pair for
     * the stop button.
     */
    @Override
    public int getSlideBarStopButtonPressedResId() {
        return R.drawable.ic_stop_button_red_pressed;
    }
}
