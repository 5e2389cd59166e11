/*
 * Contract for the resources a circle timer screen draws: ring colors, text color, button
 * backgrounds and action icons. In the dark implementations the color getters return color
 * resource ids, not color values.
 */
package com.fentavo.acplus.theme;

public interface CircleTimerTheme {

    int getCircleTimerColor();

    int getCircleTimerThinColor();

    int getTextNormalColor();

    int getShapeButtonBackgroundResId();

    int getPlusoneDrawableResId();

    int getDeleteDrawableResId();

    int getBackspaceDrawableResId();

    int getResetDrawableResId();

    int getRefreshDrawableResId();

    int getNewDrawableResId();

    int getLapDrawableResId();

    int getLabelDrawableResId();

    int getSlideBarStopButtonResId();

    int getSlideBarStopButtonPressedResId();

    int getSlideBarBackspaceResId();
}
