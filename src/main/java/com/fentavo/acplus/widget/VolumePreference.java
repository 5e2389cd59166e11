/*
 * Edits a volume level from 0 to mMaxValue (100) in a dialog with a seekbar. Slider moves only
 * change a pending value; the committed value takes it when the dialog closes with the positive
 * button, and then the summary is refreshed and the optional callback runs.
 */
package com.fentavo.acplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentavo.acplus.R;

/**
 * A dialog preference with a seekbar representing volume
 */
public class VolumePreference extends ThemeDialogPreference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar mSeekBar;
    private TextView mValueText;
    /**
     * Committed volume, returned by getVolumeValue and shown in the summary.
     */
    private int mValue;
    /**
     * Pending volume tracked while the dialog is open; discarded unless the dialog is confirmed.
     */
    private int mNewValue;
    private int mMaxValue = 100;

    private Runnable mPositiveCallBack;

    public VolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.preference_seekbar);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogTitle(R.string.label_volume);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Each opening starts from the committed value, so edits from a cancelled dialog do not
        // carry over.
        int value = mNewValue = mValue;

        mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
        mSeekBar.setMax(mMaxValue);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setProgress(value);

        mValueText = (TextView) view.findViewById(R.id.seekbar_value);
        setValueText(value);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Only a positive close commits; cancelling leaves mValue and the summary unchanged.
            mValue = mNewValue;
            refreshSummary();
            if (mPositiveCallBack != null) {
                mPositiveCallBack.run();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        mNewValue = value;
        setValueText(value);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    public void setVolumeValue(int value) {
        // Sets both values so the pending value matches the committed one until the dialog is
        // bound again.
        mNewValue = mValue = value;
        refreshSummary();
    }

    public int getVolumeValue() {
        return mValue;
    }

    public void setPositiveCallBack(Runnable r) {
        mPositiveCallBack = r;
    }

    /**
     * Sets the text label showing the seekbar value
     *
     * @param value The value of the label
     */
    private void setValueText(int value) {
        // setProgress in onBindDialogView can report a change before mValueText is assigned, so
        // the label is skipped until it exists.
        if (mValueText != null) {
            mValueText.setText(value + "%");
        }
    }

    /**
     * Refreshes the preference summary with the current volume
     */
    private void refreshSummary() {
        // For mValue 40, the summary is "40%" followed directly by the summary_volume string.
        setSummary(Integer.toString(mValue) + "%" + getContext().getString(R.string.summary_volume));
    }
}
