/*
 * Contract for general widget and action-bar resources: button, spinner, picker and list
 * backgrounds plus action icons. Each getter gives a resource id, except getActionBarTextColor,
 * which in the dark implementation returns a literal color constant.
 */
package com.fentavo.acplus.theme;

public interface ResTheme {

    int getGroupClockBackgroundResId();

    int getNumberPickerDividerResId();

    int getRectButtonBackgroundResId();

    int getRectSolidButtonBackgroundResId();

    int getSpinnerBackgroundResId();

    /**
     * Gives a color resource, not a drawable, even though it sits among the background getters.
     */
    int getSpinnerTextColorResId();

    int getSelectableItemBackgroundResId();

    int getActionSettingsDrawableId();

    int getActionPreviewDrawableId();

    int getActionBarTextColor();

    int getActionNewDrawableId();

    int getActionAddAlarmDrawableId();

    int getActionAddTimeSignalDrawableId();

    int getActionTodayDrawableId();

    int getActionDiscardDrawableId();

    int getActionRefreshDrawableId();

    int getActionLabelDrawableId();

    int getActionViewAsListDrawableId();

    int getActionViewAsCalendarDrawableId();

    int getActionHistoryDrawableId();

    int getActionAddEventDrawableId();

    int getActionAlarmGroupDrawableId();

    int getActionTimeSignalGroupDrawableId();

    int getActionCalendarGroupDrawableId();

    int getActionAlarmDrawableId();

    int getActionTimeSignalDrawableId();

    int getShakeDrawableId();
}
