/*
 * Holds the state shared by repeat rules that can also include or exclude specific-day groups. It
 * keeps an integer code, a type (normal, include or exclude) and a group value string such as
 * "#3#,#5#". Each change to the value or type reparses the string into mSPDGroups, which
 * subclasses read when building summaries and matching dates. getBaseTimeForRepeatAlarm gives
 * subclasses the first time at or after which to look for the next alarm.
 */
package com.fentavo.acplus.core;

import android.content.Context;

import com.fentavo.acplus.R;
import com.fentavo.acplus.specifiyday.SpecificDayGroup;
import com.fentavo.acplus.specifiyday.SpecificDayMgr;
import com.fentavo.acplus.specifiyday.SpecificDayUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public abstract class SpecificDayBaseCategory implements RepeatCategory {

    /**
     * Rule bit mask interpreted by subclasses; zero means not repeating.
     */
    private int mCode;

    private static final String SPLIT = ",";
    private static final String DELIMITER = "#";

    public static final int NORMAL_TYPE = 0;
    public static final int INCLUDE_TYPE = 1;
    public static final int EXCLUDE_TYPE = 2;

    private int mSPDType;
    private String mSPDValue;
    /**
     * Parsed form of mSPDValue; it is replaced whole by setGroups and never changed in place.
     */
    protected volatile Set<Long> mSPDGroups;

    public SpecificDayBaseCategory(int code, int spdType, String spdValue) {
        mCode = code;
        mSPDType = spdType;
        mSPDValue = spdValue;
        setGroups(mSPDValue);
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public int getSPDType() {
        return mSPDType;
    }

    public void setSPDType(int spdType) {
        mSPDType = spdType;
        // Reparses the current value so the group set is rebuilt after a type change.
        setGroups(mSPDValue);
    }

    public String getSPDValue() {
        return mSPDValue;
    }

    /**
     * Splits on commas and strips every '#'; for example, "#3#,#1#" gives {1, 3}. TreeSet sorts
     * the ids and drops duplicates, and a piece that is not a number makes Long.valueOf throw.
     */
    public static Set<Long> getSPDValueSet(String value) {
        Set<Long> set = new TreeSet<Long>();
        if (null != value && 0 < value.length()) {
            String[] ids = value.split(SPLIT);
            for (String s : ids) {
                set.add(Long.valueOf(s.replaceAll(DELIMITER, "")));
            }
        }
        return set;
    }

    /**
     * Inverse of getSPDValueSet, in the set's iteration order; for example, {1, 3} gives
     * "#1#,#3#", and a null or empty set gives "".
     */
    public static String getSPDValueFromSet(Set<Long>values) {
        if (null == values || 0 >= values.size()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (Long value : values) {
            if (!isFirst) {
                sb.append(SPLIT);
            }
            sb.append(makeDBValue(value));

            isFirst = false;
        }
        return sb.toString();
    }

    /**
     * Wraps an id in the delimiter; for example, 7 gives "#7#".
     */
    public static String makeDBValue(long groupId) {
        StringBuilder sb = new StringBuilder();
        sb.append(DELIMITER);
        sb.append(groupId);
        sb.append(DELIMITER);
        return sb.toString();
    }

    /**
     * Stores the string form and reparses it, so that the string and the set stay in step.
     */
    public void setSPDValue(Set<Long> values) {
        mSPDValue = getSPDValueFromSet(values);
        setGroups(mSPDValue);
    }

    public boolean isRepeat() {
        return mCode != 0;
    }

    /**
     * Returns "" for the normal type, an empty value, or when no group resolves to a label.
     * Otherwise it returns " (" plus the include or exclude message plus ")"; any other type value
     * gets only the bare labels.
     */
    protected String getSpecificDaySummary(Context context) {
        if (SpecificDayBaseCategory.NORMAL_TYPE == mSPDType ||
                null == mSPDValue || 0 == mSPDValue.length()) {
            return "";
        }

        String splitStr = context.getString(R.string.day_concat);
        StringBuilder summary = new StringBuilder();
        SpecificDayMgr mgr = new SpecificDayMgr(context);
        boolean isFirst = true;
        for (Long id : mSPDGroups) {
            SpecificDayGroup group = mgr.getSpecificDayGroup(id);
            if (null == group) {
                continue;
            }

            if (!isFirst) {
                summary.append(splitStr);
            }
            summary.append(group.getLabel());

            isFirst = false;
        }

        if (0 == summary.length()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" (");
        if (SpecificDayBaseCategory.INCLUDE_TYPE == mSPDType) {
            sb.append(context.getString(R.string.msg_include_spcificday, summary.toString()));
        } else if (SpecificDayBaseCategory.EXCLUDE_TYPE == mSPDType) {
            sb.append(context.getString(R.string.msg_exclude_spcificday, summary.toString()));
        } else {
            return summary.toString();
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Get the next alarm calendar system time by base calendar system time
     */
    protected Calendar getBaseTimeForRepeatAlarm(Calendar base, int hour, int minute) {
        // Clones base so the caller's calendar is not changed, then pins it to hour:minute:00.000.
        Calendar currCalendar = Calendar.getInstance();
        base = (null == base) ? null : (Calendar)base.clone();
        if (base != null) {
            base.set(Calendar.HOUR_OF_DAY, hour);
            base.set(Calendar.MINUTE, minute);
            base.set(Calendar.SECOND, 0);
            base.set(Calendar.MILLISECOND, 0);
        }

        // A missing or non-future base falls back to today's hour and minute. It moves to tomorrow
        // when that time is at or before the current minute; for example, at 10:30, 10:30 gives
        // tomorrow and 11:00 gives today.
        if (base == null || base.getTimeInMillis() <= System.currentTimeMillis()) {
            // calculate base
            currCalendar.setTimeInMillis(System.currentTimeMillis());
            int currHour = currCalendar.get(Calendar.HOUR_OF_DAY);
            int currMin = currCalendar.get(Calendar.MINUTE);
            if (hour < currHour || (hour == currHour && minute <= currMin)) {
                currCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            currCalendar.set(Calendar.HOUR_OF_DAY, hour);
            currCalendar.set(Calendar.MINUTE, minute);
            currCalendar.set(Calendar.SECOND, 0);
            currCalendar.set(Calendar.MILLISECOND, 0);
            return currCalendar;
        }
        // A future base keeps its own date, set to the given time.
        return base;
    }

    public boolean isSpecificDay() {
        return isExcSpecificDay() || isIncSpecificDay();
    }

    /**
     * True if any group enables the date; an empty group set always gives false.
     */
    protected boolean isEnableSpecificDay(Context context, Calendar cal) {
        SpecificDayUtils utils = new SpecificDayUtils(context);
        for (Long id : mSPDGroups) {
            if (utils.isEnableSpecificDay(id, cal)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isExcSpecificDay() {
        return (EXCLUDE_TYPE == mSPDType);
    }

    protected boolean isIncSpecificDay() {
        return (INCLUDE_TYPE == mSPDType);
    }

    /**
     * An empty or null value yields an empty set, so loops over mSPDGroups never see null.
     */
    private void setGroups(String value) {
        if (null == value || 0 == value.length()) {
            mSPDGroups = new HashSet<Long>();
        } else {
            mSPDGroups = getSPDValueSet(value);
        }
    }

    @Override
    public int getRepeatValue() {
        return mCode;
    }

    /**
     * Duration applies only when the code marks a repeat.
     */
    public boolean supportDuration() {
        return isRepeat();
    }
}
