/*
 * Base for dark resource themes: returns the dark action-bar icons, the shake icon, the spinner
 * text color and the action-bar text color that every color subclass inherits. It leaves the group
 * clock, number picker, button, spinner and list backgrounds to the color subclasses. Every getter
 * returns an R resource id except getActionBarTextColor.
 */
package com.fentavo.acplus.theme.dark;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ResTheme;

abstract class DarkResTheme implements ResTheme {

    @Override
    public int getActionSettingsDrawableId() {
        return R.drawable.ic_action_settings_dark;
    }

    @Override
    public int getActionPreviewDrawableId() {
        return R.drawable.ic_action_play_over_video_dark;
    }

    /**
     * Returns a literal packed color constant rather than a resource id, so callers must apply it
     * as a color directly and must not pass it to a resource lookup.
     */
    @Override
    public int getActionBarTextColor() {
        return 0xCCFFFFFF;
    }

    /**
     * Same drawable that DarkCircleTimerTheme returns for its new-item button, so the two icons
     * stay alike.
     */
    @Override
    public int getActionNewDrawableId() {
        return R.drawable.ic_action_new_dark;
    }

    @Override
    public int getActionAddAlarmDrawableId() {
        return R.drawable.ic_action_add_alarm_dark;
    }

    @Override
    public int getActionAddTimeSignalDrawableId() {
        return R.drawable.ic_action_add_timesignal_dark;
    }

    @Override
    public int getActionTodayDrawableId() {
        return R.drawable.today_icon_dark;
    }

    @Override
    public int getActionDiscardDrawableId() {
        return R.drawable.ic_action_discard_dark;
    }

    @Override
    public int getActionRefreshDrawableId() {
        return R.drawable.ic_action_refresh_dark;
    }

    @Override
    public int getActionLabelDrawableId() {
        return R.drawable.ic_action_labels_dark;
    }

    @Override
    public int getActionViewAsListDrawableId() {
        return R.drawable.ic_action_view_as_list_dark;
    }

    @Override
    public int getActionViewAsCalendarDrawableId() {
        return R.drawable.ic_action_view_as_calendar_dark;
    }

    @Override
    public int getActionHistoryDrawableId() {
        return R.drawable.ic_action_history_dark;
    }

    @Override
    public int getActionAddEventDrawableId() {
        return R.drawable.ic_action_new_event_dark;
    }

    @Override
    public int getActionAlarmGroupDrawableId() {
        return R.drawable.ic_action_alarm_group_dark;
    }

    @Override
    public int getActionTimeSignalGroupDrawableId() {
        return R.drawable.ic_action_timesignal_group_dark;
    }

    /**
     * The calendar group action reuses the calendar alarm icon.
     */
    @Override
    public int getActionCalendarGroupDrawableId() {
        return R.drawable.ic_action_calendar_alarm_dark;
    }

    @Override
    public int getActionAlarmDrawableId() {
        return R.drawable.ic_action_alarms_dark;
    }

    @Override
    public int getActionTimeSignalDrawableId() {
        return R.drawable.ic_action_timesignals_dark;
    }

    @Override
    public int getShakeDrawableId() {
        return R.drawable.ic_shake_dark;
    }

    /**
     * Color resource for spinner text, drawn over the spinner background that each subclass
     * supplies.
     */
    @Override
    public int getSpinnerTextColorResId() {
        return R.color.recurrence_spinner_text_color_dark;
    }

}
