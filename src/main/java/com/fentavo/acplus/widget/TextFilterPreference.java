/*
 * Edits a text filter made of a type index and a text value, shown in a dialog with a spinner and
 * a text field. setFilterValue seeds both values, the views are filled when the dialog is bound,
 * and a positive close reads them back, refreshes the summary and runs the callback. Subclasses
 * that replace the views override the bind and read hooks together.
 */
package com.fentavo.acplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fentavo.acplus.R;

public class TextFilterPreference extends ThemeDialogPreference {
	
    private EditText mEditText;
    private Spinner mTypeSpinner;
    
    /**
     * Spinner position of the filter type; the summary treats 0 as include and 1 as exclude.
     */
    protected int mIntValue;
    protected String mTextValue;
    
    private Runnable mPositiveCallBack;

    public TextFilterPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_text_filter);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }
    
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        bindFilterViews(v);
    }

    /**
     * Shows the filter in the dialog's views; TimeFilterPreference binds its own layout.
     */
    protected void bindFilterViews(View v) {
        mEditText = (EditText) v.findViewById(R.id.textValue);
        mTypeSpinner = (Spinner) v.findViewById(R.id.typeSpinner);
        // A null or empty value leaves the text field showing its layout default.
        if (mTextValue != null && mTextValue.length() > 0) {
            mEditText.setText(mTextValue);
        }
        mTypeSpinner.setSelection(mIntValue);
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Reading needs the views found in bindFilterViews, so this relies on the dialog
            // having been bound before it closes.
            readFilterViews();
            refreshSummary();
            if (mPositiveCallBack != null) {
                mPositiveCallBack.run();
            }
        }
    }

    protected void readFilterViews() {
        mIntValue = mTypeSpinner.getSelectedItemPosition();
        mTextValue = mEditText.getText().toString();
    }
    
    public void setFilterValue(int intValue, String textValue) {
        mIntValue = intValue;
        mTextValue = textValue;
        // Setting values from code refreshes the summary but does not run the callback.
        refreshSummary();
    }
    
    public void setPositiveCallBack(Runnable positiveCallBack) {
        mPositiveCallBack = positiveCallBack;
    }
    
    public int getIntValue() {
        return mIntValue;
    }
    
    public String getTextValue() {
        return mTextValue;
    }
    
    public boolean isNotSet() {
        return mTextValue == null || mTextValue.length() == 0;
    }
    
    protected void refreshSummary() {
        if (isNotSet()) {
            setSummary(getContext().getString(R.string.not_set));
        } else if (mIntValue == 0) {
            setSummary(getContext().getString(R.string.include_text, mTextValue));
        } else if (mIntValue == 1) {
            setSummary(getContext().getString(R.string.exclude_text, mTextValue));
        }
    }
}
