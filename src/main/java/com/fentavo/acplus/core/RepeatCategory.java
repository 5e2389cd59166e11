package com.fentavo.acplus.core;

import android.content.Context;

import java.util.Calendar;

public interface RepeatCategory {

    /**
     * Type codes returned by getRepeatType. TYPE_SPECIFIED_DATE uses 1 even though it is declared
     * later.
     */
    public static final int TYPE_NOT_REPEAT = 0;
    /**
     * daily
     */
    public static final int TYPE_EVERY_DAY = 2;

    /**
     * weekly
     */
    public static final int TYPE_DAY_OF_WEEK = 3;

    /**
     * monthly
     */
    public static final int TYPE_DAY_OF_MONTH = 4;

    /**
     * interval
     */
    public static final int TYPE_EVERY_FEW_DAY = 5;

    /**
     * specific_day_group
     */
    public static final int TYPE_SPECIFIC_DAY_GROUP = 6;

    /**
     * once
     */
    public static final int TYPE_SPECIFIED_DATE = 1;

    /**
     * Nth weekday
     */
    public static final int TYPE_NTH_DAY_OF_WEEK = 7;

    /**
     * Get the summary for display.
     */
    public String getSummary(Context context);

    /**
     * Get next alarm time at current calendar system.
     * @param base base time 
     */
    public Calendar caculateNextItem(Context context, Calendar base, int hour, int minute);

    public boolean isRepeat();
    public int getRepeatType();
    /**
     * For the specific-day categories this is the raw bit code, and SPDGroup returns 0.
     */
    public int getRepeatValue();

    /**
     * Whether a duration option applies to this repeat.
     */
    public boolean supportDuration();
}
