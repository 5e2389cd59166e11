/*
 * Calendar view that shows three days at a time; it gives the ids of its day views and moves any
 * date back to the first day of its three-day block.
 */
package com.fentavo.acplus.alarm;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;

import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;

public class CalendarThreeDaysView extends CalendarView {
    private static final int[] WEEK_DAY_IDS = new int[] {
            R.id.wd0, R.id.wd1, R.id.wd2
    };

    public CalendarThreeDaysView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] getDayIDs() {
        return WEEK_DAY_IDS;
    }

    @Override
    protected int getNumDays() {
        return 3;
    }

    @Override
    protected void adjustToBeginning(Time time) {
        // align the first displayed day to a three-day block counted from today
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time.normalize(false));
        Utils.truncDate(c);

        // Rounding the millisecond gap to whole days keeps a 23 or 25 hour day from shifting the
        // count. Blocks start at multiples of three days from today, so a date four days ahead
        // moves back one day to today+3, and a date four days back moves back two days to today-6.
        int daysDiff = (int) Math.round((c.getTimeInMillis() - Utils.getToday().getTimeInMillis()) / 86400000.0);
        if (daysDiff != 0) {
            int d = Math.abs(daysDiff) % 3;
            if (d != 0) {
                int dayOffset = d;
                if (daysDiff > 0) {
                    dayOffset = -dayOffset;
                } else {
                    dayOffset = d - 3;
                }
                c.add(Calendar.DATE, dayOffset);
                time.set(c.getTimeInMillis());
            }
        }
    }
}
