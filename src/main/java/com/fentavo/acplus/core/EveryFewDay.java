package com.fentavo.acplus.core;

import android.content.Context;
import android.text.format.DateUtils;

import com.fentavo.acplus.R;

import java.util.Calendar;

/**
 * class holds the setting for once a few day which means repeat every sometime.
 *
 * This class has a code which is defined by end user. It means this alarm will fire every
 * <code>code</code> days at the settled alarm time.
 */
public class EveryFewDay extends SpecificDayBaseCategory {
    // start day of the repeat cycle, at midnight.
    private Calendar beginDate;

    /**
     * Requires a period of at least one day and a positive begin time; the begin time is truncated
     * to midnight.
     */
    public EveryFewDay(int code, long beginDate, int specificDayType, String spdValue) {
        super(code, specificDayType, spdValue);
        if (code <= 0) {
            throw new IllegalArgumentException("Duration must greater than 0 for every few day alarm.");
        }
        this.beginDate = Calendar.getInstance();
        if (beginDate > 0) {
            this.beginDate.setTimeInMillis(beginDate);
        } else {
            throw new IllegalArgumentException("Begin must greater than 0 for every few day alarm.");
        }
        this.beginDate.set(Calendar.HOUR_OF_DAY, 0);
        this.beginDate.set(Calendar.MINUTE, 0);
        this.beginDate.set(Calendar.SECOND, 0);
        this.beginDate.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public int getRepeatType() {
        return 5;
    }

    @Override
    public String getSummary(Context context) {
        String string = Integer.toString(getCode());
        return String.format(getCode() <= 1 ? context.getString(R.string.every_1_days)
                : context.getString(R.string.every_few_days), string)
                + getSpecificDaySummary(context);
    }

    @Override
    public Calendar caculateNextItem(Context context, Calendar current, int hour, int minute) {
        Calendar nextAlarm = (Calendar) beginDate.clone();
        nextAlarm.set(Calendar.HOUR_OF_DAY, hour);
        nextAlarm.set(Calendar.MINUTE, minute);

        if (current == null) {
            current = Calendar.getInstance();
        }

        // skip whole repeat periods up to the current time
        if (nextAlarm.getTimeInMillis() < current.getTimeInMillis()) {
            // Example: period 3, cycle starting 1st at 07:00, now the 8th at 09:00: days = 7,
            // moved 6 days to the 7th at 07:00, and the loop below adds 3 to reach the 10th.
            int days = (int) ((current.getTimeInMillis() - nextAlarm.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
            nextAlarm.add(Calendar.DAY_OF_MONTH, days - (days % getCode()));
        }

        if (isIncSpecificDay()) {
            // && binds tighter than ||: days before now are always skipped; otherwise the first
            // day that is either a cycle day or an included specific day is taken.
            while (current.getTimeInMillis() > nextAlarm.getTimeInMillis()
                    || (!isEnableSpecificDay(context, nextAlarm))
                    && (int)((nextAlarm.getTimeInMillis() - beginDate.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS) % getCode() != 0) {
                nextAlarm.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            // Steps by whole periods, so the result stays on the cycle; excluded specific days
            // skip a full period.
            while (current.getTimeInMillis() > nextAlarm.getTimeInMillis()
                    || (isExcSpecificDay()) && (isEnableSpecificDay(context, nextAlarm)) ) {
                nextAlarm.add(Calendar.DAY_OF_MONTH, getCode());
            }
        }

        return nextAlarm;
    }
}
