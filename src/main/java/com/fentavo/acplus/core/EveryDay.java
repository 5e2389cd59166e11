/*
 * Daily repeat with the code fixed at -1 and repeat type 2; it can skip specific days.
 */
package com.fentavo.acplus.core;

import android.content.Context;

import com.fentavo.acplus.R;

import java.util.Calendar;

/**
 * class holds the setting for once a day which means repeat every day.
 *
 * All of the code should be '-1'.
 */
public class EveryDay extends SpecificDayBaseCategory {

    private static final int EVERY_DAY_CODE = -1;
    public EveryDay(int specificDayType, String spdValue) {
        super(EVERY_DAY_CODE, specificDayType, spdValue);
    }

    @Override
    public int getRepeatType() {
        return 2;
    }

    @Override
    public String getSummary(Context context) {
        return context.getText(R.string.every_day) + getSpecificDaySummary(context);
    }

    @Override
    public Calendar caculateNextItem(Context context, Calendar current, int hour, int minute) {
        Calendar nextAlarm = getBaseTimeForRepeatAlarm(current,hour, minute);
        // Only exclude mode changes the date, moving one day at a time while isEnableSpecificDay
        // flags it; the base time is returned unchanged in include mode.
        if (isExcSpecificDay()) {
            while(isEnableSpecificDay(context, nextAlarm)) {
                nextAlarm.add(Calendar.DAY_OF_YEAR,1);
            }
        }
        return nextAlarm;
    }
}
