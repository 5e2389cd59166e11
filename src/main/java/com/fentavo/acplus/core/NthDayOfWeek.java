/*
 * Represents a repeat rule of the form "nth weekday of the month" as a bit mask held in the
 * inherited code. Bits 0 to 6 pick weekdays, with Monday at bit 0 through Sunday at bit 6, and
 * bits 7 to 12 pick the first to fifth occurrence plus the final week. setDaysOfWeek and setCount
 * edit the mask, and getSummary turns it into display text. caculateNextItem starts from the base
 * time and steps forward one day at a time until a day matches both bit groups, and the base
 * class's include or exclude specific-day setting can add or drop days. A code with no day bit or
 * no count bit counts as not repeating.
 */
package com.fentavo.acplus.core;

import android.content.Context;

import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class NthDayOfWeek extends SpecificDayBaseCategory {

    /**
     * Mask of the seven weekday bits, 0 to 6.
     */
    private static final int ALL_DAY_CODE = 0x7F;
    /**
     * 0x7E shifted left by 6 covers bits 7 to 12, which are counts 1 to 6, with 6 meaning the
     * final week.
     */
    private static final int ALL_COUNT_CODE = 0x7E << 6;
    /**
     * Bits 7 to 11, which are counts 1 to 5 without the final week.
     */
    private static final int ALL_COUNT_CODE_FIVE = 0x3E << 6;
    /**
     * Bits 7 to 10 and 12, which are counts 1 to 4 plus the final week; each of these three masks
     * is summarised as every week.
     */
    private static final int ALL_COUNT_CODE_FINAL = 0x5E << 6;
    private static final int DAYS_IN_A_WEEK = 7;

    public NthDayOfWeek(int code, int spdType, String spdValue) {
        super(code, spdType, spdValue);
    }

    /**
     * Copies code, type and value; the base constructor reparses the group set from the value
     * string.
     */
    public NthDayOfWeek(NthDayOfWeek nthDayOfWeek) {
        super(nthDayOfWeek.getCode(), nthDayOfWeek.getSPDType(), nthDayOfWeek.getSPDValue());
    }

    @Override
    public String getSummary(Context context) {
        // Same validity test as getNextAlarm, so a rule that shows as not repeating is also never
        // scheduled by this class.
        if (getCode() == 0 || isInvalidValue(getCode())) {
            return context.getString(R.string.not_repeat);
        }

        StringBuilder summary = new StringBuilder();
        // Picks one of four phrasings: every day; every day of the chosen weeks; chosen days in
        // every week; or chosen weeks and chosen days.
        if (isAllDay() && isAllCount()) {
            summary.append(context.getText(R.string.every_day));
        } else if (isAllDay()) {
            summary.append(context.getString(R.string.every_nth_day,
                    getCountSummary(context)));
        } else if (isAllCount()) {
            summary.append(getDaySummary(context));
        } else {
            summary.append(context.getString(R.string.every_nth_count_day,
                    getCountSummary(context), getDaySummary(context)));
        }
        // Empty for the normal type; otherwise a parenthesised include or exclude list of group
        // labels.
        summary.append(getSpecificDaySummary(context));
        return summary.toString();
    }

    /**
     * Builds ordinals in ascending count order, threading the first flag so a separator goes only
     * before the second and later items; for example, counts 2 and 6 give "second", then
     * nth_concat, then the final-week text.
     */
    private String getCountSummary(Context context) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        first = appendCountSummary(context, sb, first, 1);
        first = appendCountSummary(context, sb, first, 2);
        first = appendCountSummary(context, sb, first, 3);
        first = appendCountSummary(context, sb, first, 4);
        first = appendCountSummary(context, sb, first, 5);
        appendCountSummary(context, sb, first, 6);

        return sb.toString();
    }

    /**
     * Returns the updated flag, which becomes false once this count has appended an ordinal, so
     * later calls add a separator.
     */
    private boolean appendCountSummary(Context context, StringBuilder sb, boolean first, int count) {
        boolean result = first;
        if (isCountSet(count)) {
            if (!first) {
                sb.append(context.getText(R.string.nth_concat));
            }
            switch(count) {
            case 1:
                sb.append(context.getText(R.string.first));
                break;
            case 2:
                sb.append(context.getText(R.string.second));
                break;
            case 3:
                sb.append(context.getText(R.string.third));
                break;
            case 4:
                sb.append(context.getText(R.string.fourth));
                break;
            case 5:
                sb.append(context.getText(R.string.fifth));
                break;
            case 6:
                sb.append(context.getText(R.string.final_week));
                break;
            }
            result = false;
        }
        return result;
    }

    /**
     * Counts the set day bits first: one day uses full weekday names and several use short names.
     * daysLeft is then decremented per appended day so that the separator follows every day but
     * the last; for example, with Monday and Friday set, daysLeft starts at 2, and only the first
     * name gets a separator.
     */
    private String getDaySummary(Context context) {
        StringBuilder summary = new StringBuilder();
        int mask = getCode() & ALL_DAY_CODE;
        int daysLeft = 0;
        while (mask > 0) {
            if ((mask & 0x1) == 1) {
                ++daysLeft;
            }
            mask >>= 1;
        }
        DateFormatSymbols dfs =  new DateFormatSymbols();
        String weeks[];
        if (daysLeft <= 1) {
            weeks = dfs.getWeekdays();
        } else {
            weeks = dfs.getShortWeekdays();
        }
        int[] weekDays = Utils.getDayOrderOfCalendar(context);
        for (int day : weekDays) {
            if (isDaySet(day)) {
                // The weekday arrays are indexed by Calendar day constants 1 to 7, so each value
                // from getDayOrderOfCalendar is used as such a constant.
                summary.append(weeks[day]);
                --daysLeft;
                if (daysLeft > 0) {
                    summary.append(context.getText(R.string.day_concat));
                }
            }
        }
        return summary.toString();
    }

    @Override
    public Calendar caculateNextItem(Context context, Calendar base,
            int hour, int minute) {
        // The base time is the first candidate; the offset found below is added to it in days.
        Calendar itemDate = getBaseTimeForRepeatAlarm(base, hour, minute);
        int nextIndex = getNextAlarm(context, itemDate);
        // -1 means the code is zero or invalid and 0 means the base day itself matches; in both
        // cases the base time is returned as is.
        if (nextIndex > 0) {
            itemDate.add(Calendar.DAY_OF_WEEK, nextIndex);
        }
        return itemDate;
    }

    private int getNextAlarm(Context context, Calendar calendar) {
        if (getCode() == 0 || isInvalidValue(getCode())) {
            return -1;
        }

        // Bit index of the base day; adding the offset and taking it mod 7 gives each candidate's
        // weekday bit without reading the cloned calendar's day of week.
        int todayIndex = convertDayToBitIndex(calendar.get(Calendar.DAY_OF_WEEK));
        int index = 0;

        boolean checkFinalWeek = isBitEnabled(convertCountToBitIndex(6));

        while (true) {
            // Works on a clone so the base calendar handed in is not moved.
            Calendar itemDate = (Calendar)calendar.clone();
            itemDate.add(Calendar.DAY_OF_MONTH, index);

            // Zero-based week by day number: days 1 to 7 give 0, days 8 to 14 give 1, and days 29
            // to 31 give 4; adding one maps this to counts 1 to 5.
            int weekInMonth = (itemDate.get(Calendar.DAY_OF_MONTH) - 1) / 7;

            // The final week is tested only when count 6 is set and the day is the 22nd or later;
            // for example, in a 30-day month the 24th qualifies with 6 days left, but the 23rd
            // does not.
            boolean isFinalWeek = checkFinalWeek && weekInMonth >= 3 && isFinalWeek(itemDate);
            if (isBitEnabled((todayIndex + index) % DAYS_IN_A_WEEK) &&
                    (isBitEnabled(convertCountToBitIndex(weekInMonth + 1)) || isFinalWeek)) {
                // a matching day is skipped only when it is an excluded specific day
                if (!isExcSpecificDay() || !isEnableSpecificDay(context, itemDate)) {
                    return index;
                }
            } else if (isIncSpecificDay() && isEnableSpecificDay(context, itemDate)) {
                // included specific days fire even when they don't match the rule
                return index;
            }

            ++index;
        }
    }

    /**
     * True when fewer than seven days remain in the month, so the date lies in its last seven
     * days; for example, in a 31-day month, the 25th gives 31 − 25 = 6 and returns true.
     */
    private boolean isFinalWeek(Calendar today) {
        int nDaysLeft = today.getActualMaximum(Calendar.DAY_OF_MONTH) - today.get(Calendar.DAY_OF_MONTH);
        return (nDaysLeft < DAYS_IN_A_WEEK);
    }

    /**
     * Counts 1 to 6 map to bits 7 to 12; enable sets each bit and false clears it.
     */
    public void setCount(boolean enable, int... counts) {
        for (int count : counts) {
            setBit(convertCountToBitIndex(count), enable);
        }
    }

    /**
     * Takes Calendar day-of-week constants and sets or clears their bits.
     */
    public void setDaysOfWeek(boolean enable, int... daysOfWeek) {
        for (int day : daysOfWeek) {
            setBit(convertDayToBitIndex(day), enable);
        }
    }

    public boolean isDaySet(int day) {
        return isBitEnabled(convertDayToBitIndex(day));
    }

    public boolean isCountSet(int count) {
        return isBitEnabled(convertCountToBitIndex(count));
    }

    private void setBit(int bitIndex, boolean enable) {
        if (enable) {
            setCode(getCode() | (1 << bitIndex));
        } else {
            setCode(getCode() & (~(1 << bitIndex)));
        }
    }

    private boolean isBitEnabled(int index) {
        return (((1 << index) & getCode()) > 0);
    }

    private boolean isAllDay() {
        return (getCode() & ALL_DAY_CODE) == ALL_DAY_CODE;
    }

    /**
     * Any of the three whole-month patterns counts as every week; other mixes are listed as
     * ordinals.
     */
    private boolean isAllCount() {
        int count = getCode() & ALL_COUNT_CODE;
        return count == ALL_COUNT_CODE || count == ALL_COUNT_CODE_FIVE ||
                count == ALL_COUNT_CODE_FINAL;
    }

    /**
     * Shifts Calendar's Sunday-first numbering to a Monday-first bit index: MONDAY (2) gives 0 and
     * SUNDAY (1) gives 6.
     */
    private static int convertDayToBitIndex(int day) {
        return (day + 5) % DAYS_IN_A_WEEK;
    }

    /**
     * Count 1 maps to bit 7, and count 6 (final week) maps to bit 12.
     */
    private static int convertCountToBitIndex(int nthCount) {
        return nthCount + 6;
    }

    /**
     * Static so raw codes can be checked before building an instance; a code with no day bit or no
     * count bit is invalid.
     */
    public static boolean isInvalidValue(int code) {
        return ((code & ALL_DAY_CODE) == 0 || (code & ALL_COUNT_CODE) == 0);
    }

    @Override
    public int getRepeatType() {
        return TYPE_NTH_DAY_OF_WEEK;
    }
}
