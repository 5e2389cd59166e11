/*
 * Edits a duration kept as milliseconds through a dialog with up to three seek bars, for hours,
 * minutes and seconds, each shown or hidden by its flag. The setters configure flags, ranges, step
 * intervals and optional string resources, and onBindDialogView reads them, so they must be set
 * before the dialog opens. onBindDialogView turns the stored value into bar positions,
 * onProgressChanged rebuilds a pending value from all bars, and onDialogClosed commits that value
 * only on a positive result. The summary and the labels beside the bars come from the same
 * per-unit text helpers.
 */
package com.fentavo.acplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentavo.acplus.R;

public class TimeSelectedPreference extends ThemeDialogPreference
		implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * These flags choose which units get a bar; a hidden larger unit is folded into the next
	 * visible one, so with hours hidden 90 minutes reads as minute 90, not 1 hour 30.
	 */
	private boolean showSecond = true, showMinute = true, showHour = false;
	
	/**
	 * A bar's step p stands for min + p * interval of its unit, and the bar's max is (max - min) /
	 * interval, so maxMinute 30, minMinute 0 and minuteInterval 5 give steps 0 to 6.
	 */
	private int maxMinute = 30, maxSecond = 59, maxHour = 12;
	private int minMinute = 0, minSecond = 0, minHour = 0;
	private int minuteInterval = 1, secondInterval = 1, hourInterval = 1;
	
	/**
	 * -1 means unset; the zero text is used when the id is >= 0, but the description only when it
	 * is > 0.
	 */
	private int zeroStringRes = -1, descriptionStringRes = -1;
	
	/**
	 * When true, bringing every unit to zero pushes one bar to step 1 instead.
	 */
	private boolean alwaysGreaterThanZero = false;
	
	/**
	 * mValue is the committed duration in ms; mNewValue is the pending value edited while the
	 * dialog is open.
	 */
	private long mValue, mNewValue;
	private SeekBar mSecondSeekBar, mMinuteSeekBar, mHourSeekBar;
	private TextView mSecondValueText, mMinuteValueText, mHourValueText;
	
	public TimeSelectedPreference(Context context) {
		this(context, null);
	}

	public TimeSelectedPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.preference_time_selector);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mSecondValueText = (TextView) view.findViewById(R.id.second_value);
		mMinuteValueText = (TextView) view.findViewById(R.id.minute_value);
		mHourValueText = (TextView) view.findViewById(R.id.hour_value);

		mSecondSeekBar = (SeekBar) view.findViewById(R.id.seekbarsecond);
		if (showSecond) {
			mSecondSeekBar.setMax((maxSecond - minSecond) / secondInterval);
			mSecondSeekBar.setOnSeekBarChangeListener(this);
			// A unit value becomes a step as (value - min) / interval, floored at 0; with
			// minMinute 5, interval 5 and 17 minutes this gives step 2, which shows as 15.
			int val = getSecondVal(mValue) - minSecond;
			if(val < 0) val = 0;
			mSecondSeekBar.setProgress(val / secondInterval);
		} else {
			// A hidden bar keeps progress 0 and its min is cleared (also for later openings), so
			// it adds nothing when onProgressChanged sums all three bars.
			minSecond = 0;
			mSecondSeekBar.setProgress(0);
			mSecondSeekBar.setVisibility(View.GONE);
			mSecondValueText.setVisibility(View.GONE);
		}

		mMinuteSeekBar = (SeekBar) view.findViewById(R.id.seekbarminute);
		if (showMinute) {
			mMinuteSeekBar.setMax((maxMinute - minMinute) / minuteInterval);
			mMinuteSeekBar.setOnSeekBarChangeListener(this);
			int val = getMinuteVal(mValue) - minMinute;
			if(val < 0) val = 0;
			mMinuteSeekBar.setProgress(val / minuteInterval);
		} else {
			minMinute = 0;
			mMinuteSeekBar.setProgress(0);
			mMinuteSeekBar.setVisibility(View.GONE);
			mMinuteValueText.setVisibility(View.GONE);
		}
		
		mHourSeekBar = (SeekBar) view.findViewById(R.id.seekbarhour);
		if (showHour) {
			mHourSeekBar.setMax((maxHour - minHour) / hourInterval);
			mHourSeekBar.setOnSeekBarChangeListener(this);
			int val = getHourVal(mValue) - minHour;
			if(val < 0) val = 0;
			mHourSeekBar.setProgress(val / hourInterval);
		} else {
			minHour = 0;
			mHourSeekBar.setProgress(0);
			mHourSeekBar.setVisibility(View.GONE);
			mHourValueText.setVisibility(View.GONE);
		}
		
		TextView descriptionView = (TextView) view.findViewById(R.id.description);
		if(descriptionStringRes > 0) {
			descriptionView.setText(descriptionStringRes);
		} else {
			descriptionView.setVisibility(View.GONE);
		}

		// The labels first show the committed value; they track mNewValue only once a bar moves.
		setValueText(mValue);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Commits only on OK with a real change, then notifies listeners with the value boxed as a
		// Long.
		if (positiveResult && mValue != mNewValue) {
			mValue = mNewValue;
			refreshSummary();
			callChangeListener(Long.valueOf(mValue));
		}
		// Discards any uncommitted edit, so the pending value matches mValue for the next opening.
		mNewValue = mValue;
	}

	/**
	 * Sets both values from code without the dialog, refreshes the summary and notifies listeners.
	 */
	public void setTimeValue(long time) {
		mValue = time;
		mNewValue = time;
		refreshSummary();
		callChangeListener(Long.valueOf(time));
	}
	
	public long getValue() {
		return mValue;
	}

	private void refreshSummary() {
		setSummary(getTimeSummary(mValue));
	}

	/**
	 * Joins the non-zero shown units with spaces, largest first; 90,000 ms with minutes and
	 * seconds shown gives 1 plus the singular minute label, a space, then 30 plus the seconds
	 * label. A zero value with no zero string yields an empty string.
	 */
	protected String getTimeSummary(long value) {
		
		int second = getSecondVal(value);
		int minute = getMinuteVal(value);
		int hour = getHourVal(value);

		if (value == 0 && zeroStringRes >= 0)
			return getContext().getString(zeroStringRes);

		boolean hasPrefix = false;

		StringBuilder sb = new StringBuilder();
		
		if (showHour && hour != 0) {
			sb.append(getHourText(value));
			hasPrefix = true;
		}
		
		if (showMinute && minute != 0) {
			if (hasPrefix)
				sb.append(" ");
			sb.append(getMinuteText(value));
			hasPrefix = true;
		}

		if (showSecond && second != 0) {
			if (hasPrefix)
				sb.append(" ");
			sb.append(getSecondText(value));
		}

		return sb.toString();

	}

	private void setValueText(long value) {
		if (showSecond && mSecondValueText != null) {
			mSecondValueText.setText(getSecondText(value));
		}
		if (showMinute && mMinuteValueText != null) {
			mMinuteValueText.setText(getMinuteText(value));
		}
		if (showHour && mHourValueText != null) {
			mHourValueText.setText(getHourText(value));
		}
	}

	/**
	 * The singular label is used only for exactly 1, and the label is appended straight after the
	 * number.
	 */
	private String getSecondText(long value) {
		int second = getSecondVal(value);
		if (second == 1)
			return second
					+ getContext().getString(R.string.time_second);
		return second + getContext().getString(R.string.time_seconds);
	}

	private String getMinuteText(long value) {
		int minute = getMinuteVal(value);
		if (minute == 1)
			return minute + getContext().getString(R.string.time_minute);
		return minute + getContext().getString(R.string.time_minutes);
	}

	private String getHourText(long value) {
		int hour = getHourVal(value);
		if (hour == 1)
			return hour + getContext().getString(R.string.time_hour);
		return hour + getContext().getString(R.string.time_hours);
	}
	
	/**
	 * Returns whole hours, truncated.
	 */
	private int getHourVal(long value) {
		return (int) (value / (1000 * 3600));
	}
	
	/**
	 * Returns minutes within the hour when hours are shown, otherwise total minutes: 5,430,000 ms
	 * gives 30 with hours shown and 90 without.
	 */
	private int getMinuteVal(long value) {
		return (int) (showHour ? (value % (1000 * 3600)) / (1000 * 60) : value / (1000 * 60));
	}
	
	/**
	 * Returns seconds within the minute when a larger unit is shown, otherwise total seconds.
	 */
	private int getSecondVal(long value) {
		return (int) (showHour || showMinute ? (value % (1000 * 60)) / 1000 : value / 1000);
	}
	
	public void setShowSecond(boolean showSecond) {
		this.showSecond = showSecond;
	}

	public void setShowMinute(boolean showMinute) {
		this.showMinute = showMinute;
	}

	public void setShowHour(boolean showHour) {
		this.showHour = showHour;
	}

	public void setMaxMinute(int maxMinute) {
		this.maxMinute = maxMinute;
	}

	public void setMaxSecond(int maxSecond) {
		this.maxSecond = maxSecond;
	}
	
	public void setMaxHour(int maxHour) {
		this.maxHour = maxHour;
	}

	public void setMinMinute(int minMinute) {
		this.minMinute = minMinute;
	}

	public void setMinSecond(int minSecond) {
		this.minSecond = minSecond;
	}
	
	public void setMinHour(int minHour) {
		this.minHour = minHour;
	}

	/**
	 * These interval setters clamp to at least 1 because onBindDialogView divides by the interval.
	 */
	public void setMinuteInterval(int minuteInterval) {
		this.minuteInterval = minuteInterval > 1 ? minuteInterval : 1;
	}

	public void setSecondInterval(int secondInterval) {
		this.secondInterval = secondInterval > 1 ? secondInterval : 1;
	}

	public void setHourInterval(int hourInterval) {
		this.hourInterval = hourInterval > 1 ? hourInterval : 1;
	}

	public void setZeroStringRes(int zeroStringRes) {
		this.zeroStringRes = zeroStringRes;
	}

	public void setDescriptionStringRes(int descriptionStringRes) {
		this.descriptionStringRes = descriptionStringRes;
	}

	public void setAlwaysGreaterThanZero(boolean alwaysGreaterThanZero) {
		this.alwaysGreaterThanZero = alwaysGreaterThanZero;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		
		// The bars are looked up one at a time during binding, so any progress event fired before
		// all three exist is ignored.
		if(mSecondSeekBar == null || mMinuteSeekBar == null || mHourSeekBar == null) return;

		if (seekBar == mSecondSeekBar) {

			int tmp = progress * secondInterval;

			// If this change would leave this unit and both others at zero, one bar is moved to
			// step 1: a shown minute bar first, then hour, then this bar itself. That setProgress
			// can re-enter this method for the moved bar.
			if (alwaysGreaterThanZero
					&& minSecond + tmp == 0
							&& mMinuteSeekBar.getProgress() + minMinute == 0
							&& mHourSeekBar.getProgress() + minHour == 0) {
				
				if(showMinute) {
					mMinuteSeekBar.setProgress(1);
				} else if (showHour) {
					mHourSeekBar.setProgress(1);
				} else {
					mSecondSeekBar.setProgress(1);
				}

			}

			// Rebuilds the total in seconds from each bar's min + step * interval, using this
			// call's progress for the moved bar, then scales it to ms; hour step 1 and minute step
			// 6 at interval 5 give (3600 + 1800) * 1000 = 5,400,000.
			mNewValue = ((mHourSeekBar.getProgress() * hourInterval
					+ minHour) * 3600
					+ (mMinuteSeekBar.getProgress() * minuteInterval + minMinute)
							* 60 + tmp + minSecond) * 1000L;

		} else if (seekBar == mMinuteSeekBar) {

			int tmp = progress * minuteInterval;

			if (alwaysGreaterThanZero && minMinute + tmp == 0
					&& mSecondSeekBar.getProgress() + minSecond == 0
					&& mHourSeekBar.getProgress() + minHour == 0) {

				if(showSecond) {
					mSecondSeekBar.setProgress(1);
				} else if (showHour) {
					mHourSeekBar.setProgress(1);
				} else {
					mMinuteSeekBar.setProgress(1);
					// Returns here because the nested call for the minute bar has already computed
					// the value and the labels.
					return;
				}
			}

			mNewValue = ((mHourSeekBar.getProgress() * hourInterval
					+ minHour) * 3600 + (tmp + minMinute) * 60
					+ mSecondSeekBar.getProgress() * secondInterval + minSecond) * 1000L;

		} else if(seekBar == mHourSeekBar) {

			int tmp = progress * hourInterval;

			if (alwaysGreaterThanZero && minHour + tmp == 0
					&& mMinuteSeekBar.getProgress() + minMinute == 0
							&& mSecondSeekBar.getProgress() + minSecond == 0) {

				if(showSecond) {
					mSecondSeekBar.setProgress(1);
				} else if (showMinute) {
					mMinuteSeekBar.setProgress(1);
				} else {
					mHourSeekBar.setProgress(1);
				}
			}

			mNewValue = ((tmp + minHour) * 3600
					+ (mMinuteSeekBar.getProgress() * minuteInterval + minMinute)
							* 60 + mSecondSeekBar.getProgress()
							* secondInterval + minSecond) * 1000L;
		}

		// Only the labels follow the bars; nothing is committed until onDialogClosed.
		setValueText(mNewValue);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
