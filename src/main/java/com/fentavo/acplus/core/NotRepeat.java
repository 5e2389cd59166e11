/*
 * One-shot alarm: no repeat value, no duration support, and the next time is the next moment the
 * clock shows hour:minute.
 */
package com.fentavo.acplus.core;

import android.content.Context;

import com.fentavo.acplus.R;

import java.util.Calendar;

public class NotRepeat implements RepeatCategory {

    @Override
    public int getRepeatType() {
        return 0;
    }

    @Override
    public int getRepeatValue() {
        return 0;
    }

    @Override
    public boolean isRepeat() {
        return false;
    }

    @Override
    public boolean supportDuration() {
        return false;
    }

    @Override
    public String getSummary(Context context) {
        return context.getString(R.string.not_repeat);
    }

    /**
     * Ignores current and reads the system clock. Example at 08:30: a setting of 08:30 goes to
     * tomorrow, because an equal minute counts as passed, while 08:31 stays today.
     */
    @Override
    public Calendar caculateNextItem(Context context, Calendar current, int hour, int minute) {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(System.currentTimeMillis());
        int currentHour = next.get(Calendar.HOUR_OF_DAY);
        int currentMinute = next.get(Calendar.MINUTE);

        if ( hour < currentHour || (hour == currentHour && minute <= currentMinute )) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }

        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so the result falls exactly on the minute.
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        return next;
    }
}
