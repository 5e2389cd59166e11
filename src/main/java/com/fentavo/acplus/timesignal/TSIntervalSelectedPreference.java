package com.fentavo.acplus.timesignal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentavo.acplus.R;
import com.fentavo.acplus.widget.ThemeDialogPreference;

import java.text.DecimalFormat;

/**
 * Edits the time signal interval in milliseconds with a seek bar over 0..10 seconds in steps of
 * 0.1 second. 0 means the sound's own default spacing. mValue is the committed value and mNewValue
 * the one currently on the bar.
 */
public class TSIntervalSelectedPreference extends ThemeDialogPreference
        implements SeekBar.OnSeekBarChangeListener {

    private static final int STEP = 100;
    private static final int MAX_STEPS = 100;

    private int mValue;
    private int mNewValue;
    private TextView mValueText;

    public TSIntervalSelectedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_seekbar);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mValueText = (TextView) view.findViewById(R.id.seekbar_value);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        seekBar.setMax(MAX_STEPS);
        seekBar.setProgress(mValue / STEP);
        // Attached after setProgress, so a stored value between steps is kept until the bar moves.
        seekBar.setOnSeekBarChangeListener(this);
        mNewValue = mValue;
        mValueText.setText(getTimeSummary(mValue));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            mValue = mNewValue;
            setSummary(getTimeSummary(mValue));
        }
    }

    public void setTimeValue(int value) {
        mNewValue = mValue = value;
        setSummary(getTimeSummary(mValue));
    }

    public int getValue() {
        return mValue;
    }

    private String getTimeSummary(int value) {
        if (value <= 0) {
            return getContext().getString(R.string.ts_interval_default);
        }
        return getContext().getString(R.string.summary_second_value,
                new DecimalFormat("0.#").format(value / 1000.0));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mNewValue = progress * STEP;
        mValueText.setText(getTimeSummary(mNewValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
