package com.fentavo.acplus.widget;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;

import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.utils.WidgetUtils;

/**
 * A DatePickerDialog in spinner mode, branded with the current theme colour when shown.
 */
public class ThemeDatePickerDialog extends DatePickerDialog {

    public ThemeDatePickerDialog(Context context, OnDateSetListener listener, int year,
            int monthOfYear, int dayOfMonth) {
        super(context, getPickerTheme(context), listener, year, monthOfYear, dayOfMonth);
    }

    /**
     * The Holo dialog themes give spinner pickers, whose number pickers WidgetUtils can brand.
     */
    static int getPickerTheme(Context context) {
        return GeneralPreferences.isBlackApp(context) ? AlertDialog.THEME_HOLO_DARK
                : AlertDialog.THEME_HOLO_LIGHT;
    }

    @Override
    public void show() {
        // The title and buttons exist only once the dialog is shown.
        super.show();
        WidgetUtils.brandAlertDialog(this);
        WidgetUtils.brandDatePicker(getDatePicker());
    }
}
