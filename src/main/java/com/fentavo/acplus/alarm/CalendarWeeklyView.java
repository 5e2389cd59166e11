package com.fentavo.acplus.alarm;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;

import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;

public class CalendarWeeklyView extends CalendarView {
    private static final int[] WEEK_DAY_IDS = new int[] {
            R.id.wd0, R.id.wd1, R.id.wd2, R.id.wd3, R.id.wd4, R.id.wd5, R.id.wd6
    };

    public CalendarWeeklyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] getDayIDs() {
        return WEEK_DAY_IDS;
    }

    @Override
    protected int getNumDays() {
        return 7;
    }

    @Override
    protected void adjustToBeginning(Time time) {
        // align the first displayed day to the week start of the general settings
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time.normalize(false));
        Utils.truncDate(c);

        // Example: with a Monday start (2), a Thursday (5) moves back 3 days and a Sunday (1)
        // moves back 6.
        int dayOffset = c.get(Calendar.DAY_OF_WEEK) - Utils.getFirstDayOfWeekOfCalendar(getContext());
        if (dayOffset < 0) {
            dayOffset += 7;
        }
        if (dayOffset != 0) {
            c.add(Calendar.DATE, -dayOffset);
            time.set(c.getTimeInMillis());
        }
    }
}
