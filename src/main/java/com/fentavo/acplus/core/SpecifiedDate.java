/*
 * Fires once on a fixed calendar date. The time is cut to midnight when the object is built, and
 * the alarm hour and minute are applied when the next item is computed.
 */
package com.fentavo.acplus.core;

import android.content.Context;
import android.text.format.DateUtils;

import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;

public class SpecifiedDate extends NotRepeat {

    /**
     * Created in the default time zone, so the date and midnight truncation follow the device
     * zone.
     */
    private Calendar date = Calendar.getInstance();

    public SpecifiedDate(long time) {
        date.setTimeInMillis(time);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public String getSummary(Context context) {
        String summary = DateUtils.formatDateTime(context, date.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_DATE);
        // Dates before Utils.getToday() are wrapped in a past-date message, but the date text is
        // still shown.
        if (date.before(Utils.getToday())) {
            return context.getString(R.string.summary_past_date, summary);
        }
        return summary;
    }

    @Override
    public Calendar caculateNextItem(Context context, Calendar calendar, int hour, int minute) {
        // Ignores the passed calendar and clones the stored date, so seconds and milliseconds stay
        // 0 from the constructor. The result can be in the past.
        Calendar calendarPtr = (Calendar) date.clone();
        calendarPtr.set(Calendar.HOUR_OF_DAY, hour);
        calendarPtr.set(Calendar.MINUTE, minute);
        return calendarPtr;
    }

    @Override
    public int getRepeatType() {
        return RepeatCategory.TYPE_SPECIFIED_DATE;
    }
}
