/*
 * Maps every circle timer and slide bar lookup in DarkCircleTimerTheme to an orange resource id.
 * The drawables cover the oval button, the stop button states, the slide bar background and the
 * lap, delete, label, backspace, plus-one, refresh and reset buttons.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;

public class OrangeDarkCircleTimerTheme extends DarkCircleTimerTheme {
    @Override
    public int getShapeButtonBackgroundResId() {
        return R.drawable.shape_button_oval_orange;
    }

    @Override
    public int getSlideBarStopButtonResId() {
        return R.drawable.ic_stop_button_orange;
    }

    /**
     * Pressed-state partner of getSlideBarStopButtonResId; both stay orange so tapping the stop
     * button does not change the accent.
     */
    @Override
    public int getSlideBarStopButtonPressedResId() {
        return R.drawable.ic_stop_button_orange_pressed;
    }

    @Override
    public int getSlideBarBackspaceResId() {
        return R.drawable.slide_bar_bg_orange_dark;
    }

    @Override
    public int getLapDrawableResId() {
        return R.drawable.ib_lap_orange_dark;
    }

    @Override
    public int getDeleteDrawableResId() {
        return R.drawable.ib_delete_orange_dark;
    }

    @Override
    public int getLabelDrawableResId() {
        return R.drawable.ib_label_orange_dark;
    }

    @Override
    public int getBackspaceDrawableResId() {
        return R.drawable.ib_backspace_orange_dark;
    }

    @Override
    public int getPlusoneDrawableResId() {
        return R.drawable.ib_plusone_orange_dark;
    }

    @Override
    public int getRefreshDrawableResId() {
        return R.drawable.ib_refresh_orange_dark;
    }

    @Override
    public int getResetDrawableResId() {
        return R.drawable.ib_reset_orange_dark;
    }

    /**
     * Returns a color resource id rather than an ARGB value. clock_orange is shared with
     * getTextNormalColor below and with the orange calendar theme's enabled item color.
     */
    @Override
    public int getCircleTimerColor() {
        return R.color.clock_orange;
    }

    @Override
    public int getCircleTimerThinColor() {
        return R.color.clock_thin_orange;
    }

    @Override
    public int getTextNormalColor() {
        return R.color.clock_orange;
    }
}
