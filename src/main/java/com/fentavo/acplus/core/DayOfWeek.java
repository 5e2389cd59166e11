package com.fentavo.acplus.core;

import android.content.Context;

import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashSet;

/**
 * class holds the setting of that one which day of a week, the alarm will be fired.
 *
 * When the code of this class is <code>0</code> ( which means not repeat), that means this alarm
 * will be fired only once.
 *
 * When the code of this class is <code>127</code>, that means this alarm
 * will be fired every day of a week.
 *
 * When the code of this class is not <code>0</code> and not <code>127</code>,
 * the alarm will be fired on the settled day of a week.
 * each bit of the code represents one day in a week. That means we have 7
 * bits in the code.
 *
 */
public class DayOfWeek extends SpecificDayBaseCategory {
    /**
     * All seven bits set.
     */
    private static final int EVERY_DAY_CODE = 0x7F;

    private static final int DAYS_IN_A_WEEK = 7;

    /**
     * Maps Calendar.MONDAY (2) to bit 0 and Calendar.SUNDAY (1) to bit 6.
     */
    private static int convertDayToBitIndex(int day) {
        return (day + 5) % DAYS_IN_A_WEEK;
    }

    /**
     * Inverse of convertDayToBitIndex: bit 0 gives 2 (Monday) and bit 6 gives 1 (Sunday).
     */
    private static int convertBitIndexToDay(int bitIndex) {
        return (bitIndex + 1 ) % 7 + 1;
    }
    public DayOfWeek(int code, int specificDayType, String spdValue) {
        super(code, specificDayType, spdValue);
    }

    public DayOfWeek(DayOfWeek dayOfWeek) {
        super(dayOfWeek.getCode(), dayOfWeek.getSPDType(), dayOfWeek.getSPDValue());
    }

    @Override
    public int getRepeatType() {
        return 3;
    }

    @Override
    public String getSummary(Context context) {
        if (getCode() == 0) {
            return context.getString(R.string.not_repeat);
        }
        final StringBuilder builder = new StringBuilder();
        if (getCode() == EVERY_DAY_CODE) {
            builder.append(context.getText(R.string.every_day));
        } else {
            int code = getCode();
            int count = 0;
            // Counts the set days, so full weekday names are used for one day and short names for
            // several.
            while (code > 0) {
                if ((code & 1) == 1) {
                    count++;
                }
                code >>= 1;
            }

            DateFormatSymbols dfs = new DateFormatSymbols();
            String[] weekDays = (count <= 1) ? dfs.getWeekdays() : dfs.getShortWeekdays();
            int [] firstDay = Utils.getDayOrderOfCalendar(context);

            for (int dayIndex : firstDay ) {
                if (isDaySet(dayIndex)) {
                    // DateFormatSymbols weekday arrays are indexed by the Calendar day constant.
                    builder.append(weekDays[dayIndex]);
                    count--;
                    // The separator goes after every set day except the last.
                    if (count > 0) {
                        builder.append(context.getText(R.string.day_concat));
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
        if (addDays > 0) {
            // Adds whole days to the base time; zero means the base day itself.
            nextAlarm.add(Calendar.DAY_OF_WEEK, addDays);
        }

        return nextAlarm;
    }

    private int getNextAlarm(Context context, Calendar current) {
        if (getCode() == 0) {
            // not repeat alarm.
            return -1;
        }

        int addDays;
        // Scans forward day by day from the base day with no upper bound. A set day is skipped
        // only when it is an excluded specific day; an unset day is taken only when it is an
        // included specific day.
        int repeatDay = convertDayToBitIndex(current.get(Calendar.DAY_OF_WEEK));
        for (addDays = 0; true; addDays++) {
            if (isBitEnabled((repeatDay + addDays) % DAYS_IN_A_WEEK)) {
                if (!isExcSpecificDay()) {
                    return addDays;
                } else {
                    Calendar nextAlarm = (Calendar) current.clone();
                    nextAlarm.add(Calendar.DATE, addDays);
                    if (!isEnableSpecificDay(context, nextAlarm)) {
                        return addDays;
                    }
                }
            } else if (isIncSpecificDay()) {
                Calendar nextAlarm = (Calendar) current.clone();
                nextAlarm.add(Calendar.DATE, addDays);
                if (isEnableSpecificDay(context, nextAlarm)) {
                    return addDays;
                }
            }
        }
    }

    public void setDaysOfWeek(boolean value, int... days) {
        for (int day : days) {
            setBit(convertDayToBitIndex(day), value);
        }
    }

    public boolean isDaySet(int day) {
        return isBitEnabled(convertDayToBitIndex(day));
    }

    private void setBit(int bit, boolean set) {
        if (set) {
            setCode(getCode() | (1 << bit));
        } else {
            setCode(getCode() & ~(1 << bit));
        }
    }

    private boolean isBitEnabled(int bit) {
        return (getCode() & (1 << bit)) > 0;
    }

    public HashSet<Integer> getSetDays() {

        HashSet<Integer> days = new HashSet<Integer>();
        for (int i = 0; i < DAYS_IN_A_WEEK; i++) {
            if (isBitEnabled(i)) {
                days.add(convertBitIndexToDay(i));
            }
        }

        return days;
    }
}
