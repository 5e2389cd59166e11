package com.fentavo.acplus.core;

import android.content.Context;

import com.fentavo.acplus.R;

import java.util.Calendar;

/**
 * class holds the setting of that on which day of a month, the alarm will be fired.
 *
 * When the code of this class is <code>0</code> ( which means not repeat), that means this alarm
 * will be fired only once.
 *
 * When the code of this class is <code>0x7FFFFFFF</code> or <code>-1</code>, that means this alarm
 * will be fired every day of a month.
 *
 * When the code of this class is not <code>0</code> and not <code>0x7FFFFFFF</code> or <code>-1</code>,
 * the alarm will be fired on the settled day of a month. Each bit of the code represents one day in
 * a month, bit <code>31</code> means the last day of a month.
 *
 */
public class DayOfMonth extends SpecificDayBaseCategory {

    /**
     * Bits 0 to 30 (days 1 to 31) set, without the month-end bit; -1 also sets bit 31.
     */
    private static final int EVERY_DAY_CODE = 0x7FFFFFFF;
    private static final int EVERY_DAY_MONTHEND_CODE = -1;

    public DayOfMonth(int code, int specificDayType, String spdValue) {
        super(code, specificDayType, spdValue);
    }

    @Override
    public String getSummary(Context context) {
        if (getCode() == 0) {
            return context.getString(R.string.not_repeat);
        }
        final StringBuilder builder = new StringBuilder();
        if (getCode() == EVERY_DAY_CODE || getCode() == EVERY_DAY_MONTHEND_CODE ) {
            builder.append(context.getText(R.string.every_day));
        } else {
            boolean first = true;
            builder.append(context.getText(R.string.every_month_prefix));
            // Bit i stands for day i + 1; bit 31 is shown as month end rather than a number.
            for (int i = 0; i <= 31; i++) {
                if (isSet(i)) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(context.getText(R.string.day_concat));
                    }
                    if ( i == 31 ) {
                        builder.append(context.getText(R.string.month_end));
                    } else {
                        builder.append(i + 1);
                    }
                }
            }
        }

        builder.append(getSpecificDaySummary(context));
        return builder.toString();
    }

    @Override
    public Calendar caculateNextItem(Context context, Calendar current, int hour, int minute) {
        Calendar nextAlarm = getBaseTimeForRepeatAlarm(current, hour, minute);
        int addDays = getNextAlarm(context, nextAlarm);
        // getNextAlarm returns -1 for a non-repeating code, so the base time is kept.
        if (addDays > 0) {
            nextAlarm.add(Calendar.DAY_OF_MONTH, addDays);
        }

        return nextAlarm;
    }

    @Override
    public int getRepeatType() {
        return 4;
    }

    /**
     * Counts days from curAlarm to the next matching day. With a nonzero code it keeps scanning
     * into later months; for example, if only day 31 is set, it skips 30-day months.
     */
    protected int getNextAlarm(Context context, Calendar curAlarm) {
        if (getCode() == 0) {
            return -1;
        }
        int daysCount = 0;
        Calendar nextAlarm = (Calendar) curAlarm.clone();
        boolean isMonthEnd = isSet(31);
        while (true) {
            int day = nextAlarm.get(Calendar.DAY_OF_MONTH);
            int day0 = day - 1;
            boolean found;
            // The month-end bit matches only the actual last day, for example 28 February in a
            // non-leap year; day0 >= 27 limits the check to days 28 and later.
            if (isSet(day0) || (isMonthEnd && day0>=27 && isMonthEnd(nextAlarm))) {
                found = !isExcSpecificDay() || !isEnableSpecificDay(context, nextAlarm);
            } else {
                found = isIncSpecificDay() && isEnableSpecificDay(context, nextAlarm);
            }
            if (found) {
                break;
            }
            nextAlarm.add(Calendar.DAY_OF_MONTH, 1);
            daysCount++;
        }

        return daysCount;
    }

    public boolean isSet(int day) {
        // Uses != 0 because bit 31 is the sign bit.
        return (getCode() & (1 << day)) != 0;
    }

    public void setDayEnabled(int day, boolean enable) {
        if (enable) {
            setCode(getCode() | (1 << day));
        } else {
            setCode(getCode() & ~(1 << day));
        }
    }

    private boolean isMonthEnd(Calendar cal) {
        return (cal.getActualMaximum( Calendar.DAY_OF_MONTH ) == cal.get(Calendar.DAY_OF_MONTH));
    }
}
