package com.fentavo.acplus.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.fentavo.acplus.utils.WidgetUtils;

/**
 * A ListPreference whose list follows the current theme. A tap on an entry commits it at once,
 * through the change listener as ListPreference does.
 */
public class ThemeListPreference extends ListPreference {

    /**
     * ListPreference keeps its clicked index private, so the tapped entry is kept here.
     */
    private int mClickedIndex = -1;

    public ThemeListPreference(Context context) {
        this(context, null);
    }

    public ThemeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        mClickedIndex = -1;
        builder.setSingleChoiceItems(new SingleChoiceAdapter(getContext(), getEntries()),
                findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the list as its positive button would, so onDialogClosed
                        // commits the entry.
                        mClickedIndex = which;
                        ThemeListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                }).setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && mClickedIndex >= 0) {
            String value = getEntryValues()[mClickedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        WidgetUtils.brandDialog(getDialog());
    }
}
