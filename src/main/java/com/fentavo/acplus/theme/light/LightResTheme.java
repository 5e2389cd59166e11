/*
 * Base resource theme for the light variants. It fixes the shake icon, all action bar icons, the
 * spinner text color and the action bar text color, so that none of them changes with the accent.
 * Accent subclasses such as BlueLightResTheme add only the colored widget backgrounds. The class
 * is abstract and package-private, so it is reached only through those subclasses.
 */
package com.fentavo.acplus.theme.light;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ResTheme;

abstract class LightResTheme implements ResTheme {

    @Override
    public int getShakeDrawableId() {
        return R.drawable.ic_shake;
    }

    @Override
    public int getActionAlarmDrawableId() {
        return R.drawable.ic_action_alarms;
    }

    @Override
    public int getActionTimeSignalDrawableId() {
        return R.drawable.ic_action_timesignals;
    }

    /**
     * Uses the same drawable as LightCircleTimerTheme's new icon, so both places show one icon.
     */
    @Override
    public int getActionNewDrawableId() {
        return R.drawable.ic_action_new;
    }

    @Override
    public int getActionDiscardDrawableId() {
        return R.drawable.ic_action_discard;
    }

    @Override
    public int getActionHistoryDrawableId() {
        return R.drawable.ic_action_history;
    }

    @Override
    public int getActionRefreshDrawableId() {
        return R.drawable.ic_action_refresh;
    }

    @Override
    public int getActionAddAlarmDrawableId() {
        return R.drawable.ic_action_add_alarm;
    }

    @Override
    public int getActionAddTimeSignalDrawableId() {
        return R.drawable.ic_action_add_timesignal;
    }

    /**
     * Maps to ic_action_new_event, not to an add-prefixed drawable like the two getters above.
     */
    @Override
    public int getActionAddEventDrawableId() {
        return R.drawable.ic_action_new_event;
    }

    @Override
    public int getActionLabelDrawableId() {
        return R.drawable.ic_action_labels;
    }

    @Override
    public int getActionSettingsDrawableId() {
        return R.drawable.ic_action_settings;
    }

    @Override
    public int getActionViewAsCalendarDrawableId() {
        return R.drawable.ic_action_view_as_calendar;
    }

    @Override
    public int getActionViewAsListDrawableId() {
        return R.drawable.ic_action_view_as_list;
    }

    /**
     * Returns today_icon rather than an ic_action_ drawable like the other action getters.
     */
    @Override
    public int getActionTodayDrawableId() {
        return R.drawable.today_icon;
    }

    @Override
    public int getActionAlarmGroupDrawableId() {
        return R.drawable.ic_action_alarm_group;
    }

    @Override
    public int getActionTimeSignalGroupDrawableId() {
        return R.drawable.ic_action_timesignal_group;
    }

    /**
     * The calendar group getter maps to ic_action_calendar_alarm.
     */
    @Override
    public int getActionCalendarGroupDrawableId() {
        return R.drawable.ic_action_calendar_alarm;
    }

    /**
     * Preview maps to ic_action_play_over_video.
     */
    @Override
    public int getActionPreviewDrawableId() {
        return R.drawable.ic_action_play_over_video;
    }

    /**
     * Returns a color resource id for spinner text, not a drawable id.
     */
    @Override
    public int getSpinnerTextColorResId() {
        return R.color.recurrence_spinner_text_color;
    }

    /**
     * Unlike every other getter here, this returns an int literal rather than an R constant.
     * Callers therefore get the value itself, not a resource id to look up.
     */
    @Override
    public int getActionBarTextColor() {
        return 0xff777777;
    }

}
