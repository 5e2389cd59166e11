/*
 * Points each DarkCircleTimerTheme resource getter at a purple id. The getters cover the oval
 * button, the slide bar stop button and its pressed state, the slide bar background, seven action
 * button drawables and three color resource ids.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class PurpleDarkCircleTimerTheme extends DarkCircleTimerTheme {
    @Override
    public int getShapeButtonBackgroundResId() {
        return R.drawable.shape_button_oval_purple;
    }

    @Override
    public int getSlideBarStopButtonResId() {
        return R.drawable.ic_stop_button_purple;
    }

    /**
     * Pressed-state drawable matching getSlideBarStopButtonResId, so the stop button stays purple
     * while held.
     */
    @Override
    public int getSlideBarStopButtonPressedResId() {
        return R.drawable.ic_stop_button_purple_pressed;
    }

    @Override
    public int getSlideBarBackspaceResId() {
        return R.drawable.slide_bar_bg_purple_dark;
    }

    @Override
    public int getLapDrawableResId() {
        return R.drawable.ib_lap_purple_dark;
    }

    @Override
    public int getDeleteDrawableResId() {
        return R.drawable.ib_delete_purple_dark;
    }

    @Override
    public int getLabelDrawableResId() {
        return R.drawable.ib_label_purple_dark;
    }

    @Override
    public int getBackspaceDrawableResId() {
        return R.drawable.ib_backspace_purple_dark;
    }

    @Override
    public int getPlusoneDrawableResId() {
        return R.drawable.ib_plusone_purple_dark;
    }

    @Override
    public int getRefreshDrawableResId() {
        return R.drawable.ib_refresh_purple_dark;
    }

    @Override
    public int getResetDrawableResId() {
        return R.drawable.ib_reset_purple_dark;
    }

    /**
     * Gives a color resource id, not a resolved color. clock_purple is also returned for normal
     * text below and by the purple calendar theme's getEnableItemColorId.
     */
    @Override
    public int getCircleTimerColor() {
        return R.color.clock_purple;
    }

    @Override
    public int getCircleTimerThinColor() {
        return R.color.clock_thin_purple;
    }

    @Override
    public int getTextNormalColor() {
        return R.color.clock_purple;
    }
}
