/*
 * Weekly repeat that can instead follow specific-day groups. When the day code and specific-day
 * type are both zero and mSPDGroups holds at least one id, the summary lists the group labels and
 * the next time comes from SpecificDayUtils.getNextSpecificDay. In every other case it behaves
 * exactly like DayOfWeek.
 */
package com.fentavo.acplus.core;

import android.content.Context;

import com.fentavo.acplus.R;
import com.fentavo.acplus.specifiyday.SpecificDayGroup;
import com.fentavo.acplus.specifiyday.SpecificDayMgr;
import com.fentavo.acplus.specifiyday.SpecificDayUtils;

import java.util.Calendar;

public class DayOfWeekExt extends DayOfWeek {

    public DayOfWeekExt(int code, int specificDayType, String spdValue) {
        super(code, specificDayType, spdValue);
    }

    public DayOfWeekExt(DayOfWeek dayOfWeek) {
        super(dayOfWeek.getCode(), dayOfWeek.getSPDType(), dayOfWeek.getSPDValue());
    }

    @Override
    public String getSummary(Context context) {
        // Labels are joined with the day separator and group ids with no stored group are skipped;
        // if none resolve, the weekly summary is used.
        if(isSPDGroup()){
            String daySeperator = context.getString(R.string.day_concat) ;
            StringBuilder spdgs=new StringBuilder();
            final SpecificDayMgr spdMgr = new SpecificDayMgr(context);
            boolean first = true;
            for(Long id :mSPDGroups){
                SpecificDayGroup group = spdMgr.getSpecificDayGroup(id);
                if(group == null){
                    continue;
                }
                if (!first) {
                    spdgs.append(daySeperator);
                }
                spdgs.append(group.getLabel());
                first = false;
            }

            if(spdgs.length() == 0){
                return super.getSummary(context);
            }

            return spdgs.toString();
        }
        return super.getSummary(context);
    }

    @Override
    public Calendar caculateNextItem(Context context, Calendar current, int hour, int minute) {
        if(isSPDGroup()){
            // The base time sets the hour and minute; the group lookup then chooses the day.
            Calendar nextAlarm = getBaseTimeForRepeatAlarm(current, hour, minute);
            SpecificDayUtils sdUtils = new SpecificDayUtils(context);
            return sdUtils.getNextSpecificDay(nextAlarm, mSPDGroups);
        }

        return super.caculateNextItem(context, current, hour, minute);
    }

    /**
     * mSPDGroups is inherited, so a null or empty list falls back to plain weekly behaviour.
     */
    public boolean isSPDGroup(){
        return getCode() == 0 && getSPDType() == 0 && mSPDGroups != null
                && mSPDGroups.size() > 0;
    }

}
