/*
 * Configures a time picker preference for hours and minutes, leaving the hour limit at the
 * superclass setting, and formats non-zero times through the notification_time string.
 */
package com.fentavo.acplus.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.fentavo.acplus.R;

public class NotificationTimePreference extends TimeSelectedPreference {

	public NotificationTimePreference(Context context) {
		this(context, null);
	}

	public NotificationTimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        setShowSecond(false);
        setShowMinute(true);
        setMaxMinute(59);
        setShowHour(true);
        setZeroStringRes(R.string.summary_not_notification);
        setDescriptionStringRes(R.string.msg_notification_time);
	}
	
	@Override
	protected String getTimeSummary(long milliSeconds) {
		// A zero time is returned exactly as the superclass formats it.
		if (milliSeconds == 0) return super.getTimeSummary(milliSeconds);
		return getContext().getString(R.string.notification_time, super.getTimeSummary(milliSeconds));
	}
}
