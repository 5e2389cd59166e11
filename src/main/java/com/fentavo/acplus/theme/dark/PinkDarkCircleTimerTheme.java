/*
 * Replaces each DarkCircleTimerTheme resource lookup with a pink id. The lookups cover the oval
 * button, the stop button and its pressed state, the slide bar background, seven action button
 * drawables and three color ids.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class PinkDarkCircleTimerTheme extends DarkCircleTimerTheme {
    @Override
    public int getShapeButtonBackgroundResId() {
        return R.drawable.shape_button_oval_pink;
    }

    @Override
    public int getSlideBarStopButtonResId() {
        return R.drawable.ic_stop_button_pink;
    }

    /**
     * Kept in step with getSlideBarStopButtonResId so both states of the stop button use the pink
     * set.
     */
    @Override
    public int getSlideBarStopButtonPressedResId() {
        return R.drawable.ic_stop_button_pink_pressed;
    }

    @Override
    public int getSlideBarBackspaceResId() {
        return R.drawable.slide_bar_bg_pink_dark;
    }

    @Override
    public int getLapDrawableResId() {
        return R.drawable.ib_lap_pink_dark;
    }

    @Override
    public int getDeleteDrawableResId() {
        return R.drawable.ib_delete_pink_dark;
    }

    @Override
    public int getLabelDrawableResId() {
        return R.drawable.ib_label_pink_dark;
    }

    @Override
    public int getBackspaceDrawableResId() {
        return R.drawable.ib_backspace_pink_dark;
    }

    @Override
    public int getPlusoneDrawableResId() {
        return R.drawable.ib_plusone_pink_dark;
    }

    @Override
    public int getRefreshDrawableResId() {
        return R.drawable.ib_refresh_pink_dark;
    }

    @Override
    public int getResetDrawableResId() {
        return R.drawable.ib_reset_pink_dark;
    }

    /**
     * Yields a color resource id that must still be resolved, not an ARGB value. clock_pink is
     * also used for normal text below and for the pink calendar theme's enabled items.
     */
    @Override
    public int getCircleTimerColor() {
        return R.color.clock_pink;
    }

    @Override
    public int getCircleTimerThinColor() {
        return R.color.clock_thin_pink;
    }

    @Override
    public int getTextNormalColor() {
        return R.color.clock_pink;
    }
}
