package com.fentavo.acplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.WidgetUtils;

/**
 * Edits a count between a min and a max with a number picker. The count is committed only on
 * OK.
 */
public class CountPreference extends ThemeDialogPreference {

    private int mMinValue = 1;
    private int mMaxValue = 100;
    private int mValue;
    private NumberPicker mPicker;

    public CountPreference(Context context) {
        this(context, null);
    }

    public CountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_count);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mPicker = (NumberPicker) view.findViewById(R.id.count_picker);
        if (mPicker != null) {
            mPicker.setMinValue(mMinValue);
            mPicker.setMaxValue(mMaxValue);
            mPicker.setWrapSelectorWheel(false);
            mPicker.setValue(mValue);
            WidgetUtils.brandTimePicker(mPicker);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && mPicker != null) {
            // Takes a number still being typed into the picker.
            mPicker.clearFocus();
            setCountValue(mPicker.getValue());
        }
    }

    /**
     * A count outside min..max is moved to the nearer end.
     */
    public void setCountValue(int value) {
        mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
        setSummary(getContext().getString(R.string.summary_count_value, Integer.toString(mValue)));
    }

    public int getCountValue() {
        return mValue;
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }
}
