package com.fentavo.acplus.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import com.fentavo.acplus.utils.WidgetUtils;

/**
 * A TimePickerDialog in spinner mode, branded with the current theme colour when shown.
 */
public class ThemeTimePickerDialog extends TimePickerDialog {

    public ThemeTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay,
            int minute, boolean is24HourView) {
        super(context, ThemeDatePickerDialog.getPickerTheme(context), listener, hourOfDay, minute,
                is24HourView);
    }

    @Override
    public void show() {
        super.show();
        WidgetUtils.brandAlertDialog(this);
        // TimePickerDialog has no getter for its picker, so it is looked up by its framework id.
        int id = getContext().getResources().getIdentifier("timePicker", "id", "android");
        WidgetUtils.brandTimePicker((TimePicker) findViewById(id));
    }
}
