/*
 * Repeats only on the days of the chosen specific-day groups, using the inherited group set with
 * the code fixed at 0. The summary lists group labels, and the next alarm is found by
 * SpecificDayUtils from the base time.
 */
package com.fentavo.acplus.core;

import android.content.Context;

import com.fentavo.acplus.R;
import com.fentavo.acplus.specifiyday.SpecificDayGroup;
import com.fentavo.acplus.specifiyday.SpecificDayMgr;
import com.fentavo.acplus.specifiyday.SpecificDayUtils;

import java.util.Calendar;

public class SPDGroup extends SpecificDayBaseCategory {

    public SPDGroup(int postType, String value) {
        // Code 0 leaves no weekday rule, so isRepeat and getRepeatValue are overridden below
        // instead of being derived from the code.
        super(0, postType, value);
    }

    @Override
    public String getSummary(Context context) {
        String splitStr = context.getString(R.string.day_concat);
        StringBuilder summary = new StringBuilder();
        SpecificDayMgr mgr = new SpecificDayMgr(context);
        boolean isFirst = true;
        // Ids that SpecificDayMgr cannot resolve are skipped, and the separator is added only
        // between labels that are found.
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
        // Shows a fixed message when no group in the set could be resolved.
        if (0 == summary.length()) {
            return context.getString(R.string.summary_no_specificday_group);
        }
        return summary.toString();
    }

    @Override
    public Calendar caculateNextItem(Context context, Calendar base, int hour, int minute) {
        Calendar currCalendar = getBaseTimeForRepeatAlarm(base, hour, minute);
        // The base time is adjusted to hour and minute first, then the group lookup picks the next
        // enabled day.
        return new SpecificDayUtils(context).getNextSpecificDay(currCalendar, mSPDGroups);
    }

    @Override
    public int getRepeatType() {
        return RepeatCategory.TYPE_SPECIFIC_DAY_GROUP;
    }

    @Override
    public boolean isRepeat() {
        return true;
    }

    @Override
    public int getRepeatValue() {
        return 0;
    }

    @Override
    public boolean supportDuration() {
        return false ;
    }
}
