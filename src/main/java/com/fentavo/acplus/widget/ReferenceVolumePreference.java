/*
 * Lets the user choose an alarm-stream volume index with a seek bar in a dialog. setVolumeIndex
 * seeds the committed value and the callback, and while the dialog is open the seek bar edits a
 * pending copy. A positive close commits the copy, refreshes the summary and runs the callback,
 * while cancelling discards the pending value.
 */
package com.fentavo.acplus.widget;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentavo.acplus.R;

public class ReferenceVolumePreference extends ThemeDialogPreference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar mSeekBar;
    private TextView mValueText;

    /**
     * Committed value shown in the summary; mNewVolumeIndex holds the pending seek bar value until
     * the dialog is confirmed.
     */
    private int mVolumeIndex;
    private int mMaxVolumeIndex;
    private int mNewVolumeIndex;
    private AudioManager mAudioManager;

    private Runnable mPositiveCallBack;

    public ReferenceVolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_seekbar);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogTitle(R.string.label_volume);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The upper bound comes from the alarm stream and is read once, at construction.
        mMaxVolumeIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    private void refreshSummary() {
        setSummary(mVolumeIndex + " / " + mMaxVolumeIndex + getContext().getString(R.string.summary_reference_volume));
    }
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        mNewVolumeIndex = mVolumeIndex;
        mSeekBar = (SeekBar) v.findViewById(R.id.seekbar);
        // The maximum is set before the progress because the seek bar clamps progress to its
        // current maximum.
        mSeekBar.setMax(mMaxVolumeIndex);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setProgress(mVolumeIndex);
        mValueText = (TextView) v.findViewById(R.id.seekbar_value);
        setValueText(mVolumeIndex);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            mVolumeIndex = mNewVolumeIndex;
            refreshSummary();
            if (mPositiveCallBack != null) {
                mPositiveCallBack.run();
            }
        }
    }

    // SeekBar.OnSeekBarChangeListener
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mNewVolumeIndex = progress;
        setValueText(mNewVolumeIndex);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setVolumeIndex(int volumeIndex, Runnable positiveCallBack) {
        // Out-of-range input falls back to the maximum, not to the nearest bound: with a maximum
        // of 7, both -1 and 9 become 7.
        if (volumeIndex < 0 || volumeIndex > mMaxVolumeIndex) volumeIndex = mMaxVolumeIndex;
        mVolumeIndex = volumeIndex;
        mNewVolumeIndex = mVolumeIndex;
        mPositiveCallBack = positiveCallBack;
        refreshSummary();
    }

    public int getVolumeIndex() {
        return mVolumeIndex;
    }
    
    private void setValueText(int progress) {
    	// The text view exists only after the dialog view has been bound, so earlier calls change
    	// nothing.
    	if (mValueText != null) {
    		mValueText.setText(progress + " / " + mMaxVolumeIndex);
    	}
    }

}
