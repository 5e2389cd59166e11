package com.fentavo.acplus.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.WidgetUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Filters calendar events by the time of day they start or end. The text value is that time as
 * "HH:mm" (24-hour). The type is 0 for events at or after the time and 1 for events before it.
 * The values, their getters and the OK handling are those of TextFilterPreference.
 */
public class TimeFilterPreference extends TextFilterPreference {

    private static final String TIME_FORMAT = "HH:mm";

    private final static String M12 = "h:mm aa";
    private final static String M24 = "kk:mm";

    private Spinner mTypeSpinner;
    private TimePicker mTimePicker;

    public TimeFilterPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_time_filter);
    }

    @Override
    protected void bindFilterViews(View v) {
        mTypeSpinner = (Spinner) v.findViewById(R.id.time_filter_type);
        mTimePicker = (TimePicker) v.findViewById(R.id.time_filter_time);
        // Spinner position 0 is "not set"; the types follow it.
        mTypeSpinner.setSelection(isNotSet() ? 0 : mIntValue + 1);

        // An unset filter offers the current time.
        Calendar c = getTime();
        mTimePicker.setIs24HourView(GeneralPreferences.is24HourFormat(getContext()));
        mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        WidgetUtils.brandTimePicker(mTimePicker);
    }

    @Override
    protected void readFilterViews() {
        int position = mTypeSpinner.getSelectedItemPosition();
        if (position <= 0) {
            mIntValue = 0;
            mTextValue = null;
        } else {
            mIntValue = position - 1;
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
            c.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
            mTextValue = new SimpleDateFormat(TIME_FORMAT, Locale.US).format(c.getTime());
        }
    }

    private Calendar getTime() {
        Calendar c = Calendar.getInstance();
        if (!isNotSet()) {
            try {
                c.setTime(new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(mTextValue));
            } catch (ParseException e) {
            }
        }
        return c;
    }

    @Override
    protected void refreshSummary() {
        if (isNotSet()) {
            setSummary(getContext().getString(R.string.not_set));
            return;
        }
        CharSequence time = DateFormat.format(
                GeneralPreferences.is24HourFormat(getContext()) ? M24 : M12, getTime());
        setSummary(getContext().getString(
                mIntValue == 0 ? R.string.time_filter_after : R.string.time_filter_before, time));
    }
}
