/*
 * Configures a time picker preference for an hour-and-minute offset, with hours capped at 12 and
 * minutes at 59, and runs an optional callback when its dialog is confirmed.
 */
package com.fentavo.acplus.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.fentavo.acplus.R;

public class EventOffsetTimePreference extends TimeSelectedPreference {

    private Runnable mPositiveCallBack;

	public EventOffsetTimePreference(Context context) {
		this(context, null);
        mPositiveCallBack = null;
	}

	public EventOffsetTimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        setShowSecond(false);
        setShowMinute(true);
        setMaxMinute(59);
        setShowHour(true);
        setMaxHour(12);
        setZeroStringRes(R.string.summary_not_adjust_time);
        setDescriptionStringRes(R.string.msg_offset_time);
	}
	
	@Override
	protected String getTimeSummary(long milliSeconds) {
		// Zero is returned exactly as the superclass formats it; any other value has the
		// superclass text wrapped in the notification_time format string.
		if (milliSeconds == 0) return super.getTimeSummary(milliSeconds);
		return getContext().getString(R.string.notification_time, super.getTimeSummary(milliSeconds));
	}

    public void setPositiveCallBack(Runnable runnable) {
        mPositiveCallBack = runnable;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The callback runs only after the superclass has handled the close, and only for a
        // positive result.
        super.onDialogClosed(positiveResult);
        if (positiveResult && mPositiveCallBack != null) {
            mPositiveCallBack.run();
        }
    }
}
