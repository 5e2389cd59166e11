/*
 * Shows a dialog with a seek bar for choosing how many times an alarm may be snoozed, 0 to 10,
 * with 11 meaning unlimited, and shows the choice as the preference summary. The seek bar only
 * edits a pending value, and pressing OK commits it. Callers load the value through a
 * setMaxSnoozeCount overload and read it back with getMaxSnoozeCount, which reports unlimited as
 * -1. A registered listener can be told whether snoozing is on.
 */
package com.fentavo.acplus.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentavo.acplus.R;
import com.fentavo.acplus.widget.ThemeDialogPreference;

public class MaxSnoozeCountPreference extends ThemeDialogPreference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Committed count: 0 to 10, or 11 for unlimited.
	 */
	private int mValue;
	/**
	 * Seek bar position not yet committed; copied into mValue only when the dialog closes with OK.
	 */
	private int mNewValue;
	private TextView mValueText;
	private SeekBar mSeekBar;
	private OnSnoozeEnableListener mEnableListener;

    public MaxSnoozeCountPreference(Context context) {
        this(context, null);
    }

    public MaxSnoozeCountPreference(Context context, AttributeSet attrs) {
    	super(context, attrs);
        setDialogLayoutResource(R.layout.preference_seekbar_with_description);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View view) {
    	super.onBindDialogView(view);

        mValueText = (TextView) view.findViewById(R.id.value);
        mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
        ((TextView) view.findViewById(R.id.value)).setText(R.string.msg_max_snooze_count);
        // Positions 0 to 10 are counts and 11 is unlimited, matching the range the setters clamp
        // to.
        mSeekBar.setMax(11);
        // Attached before setProgress, so moving the bar to the stored position fires
        // onProgressChanged just as a drag would.
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setProgress(mValue);
        setValueText(mValue);
    }

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			mValue = mNewValue;
			refreshSummary(true);
		}
	}

    public void setMaxSnoozeCount(int value, OnSnoozeEnableListener listener) {
    	mValue = value;
    	// Anything outside 0 to 10 becomes 11 (unlimited); e.g. -1 or 15 both store 11, which
    	// getMaxSnoozeCount later reports as -1.
    	if (mValue > 10 || mValue < 0) {
    		mValue = 11;
    	}
    	mNewValue = mValue;
        mEnableListener = listener;
        refreshSummary(true);
    }

    /**
     * Same clamping as the listener overload, but keeps the current listener and lets the caller
     * choose whether it is notified.
     */
    public void setMaxSnoozeCount(int value, boolean refresh) {
    	mValue = value;
    	if (mValue > 10 || mValue < 0) {
    		mValue = 11;
    	}
    	mNewValue = mValue;
    	refreshSummary(refresh);
    }

    public int getMaxSnoozeCount() {
        if (mValue > 10 || mValue < 0) {
            return -1;
        } else {
            return mValue;
        }
    }

	public void refreshSummary(boolean notifyChange) {
		setSummary(getTimeSummary(mValue));
		if (notifyChange && mEnableListener != null) {
			// Snoozing counts as enabled for every value except 0, including 11 (unlimited).
			mEnableListener.onSnoozeEnabled(mValue == 0 ? false : true);
		}
	}

    private String getTimeSummary(int value) {
    	String text;
    	if (value == 0) {
    		text = getContext().getString(R.string.summary_not_snooze);
    	} else if (value <= 10) {
			text = getContext().getString(R.string.summary_count_value, Integer.toString((int)value));
    	} else {
			text = getContext().getString(R.string.summary_unlimited);
    	}

    	return text;
    }

	private void setValueText(int value) {
		mValueText.setText(getTimeSummary(value));
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The seek bar field is set only once the dialog view is bound; before that there is
		// nothing to read.
		if(mSeekBar == null) {
			return;
		}

		mNewValue = mSeekBar.getProgress();
		setValueText(mNewValue);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public interface OnSnoozeEnableListener {
		public void onSnoozeEnabled(boolean enabled);
	}
}
