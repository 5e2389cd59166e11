/*
 * Holds one row of the calendar provider's Events table as returned by
 * CalendarMgr.queryHolidayEvents. That method queries with PROJECTION and DEFAULT_SORT_ORDER,
 * builds one object per cursor row and keys it by getID. The constructor reads columns by fixed
 * index, so it needs a cursor from a query that used PROJECTION.
 */
package com.fentavo.acplus.calendar;

import android.database.Cursor;
import android.provider.CalendarContract;

public class HolidayEvent {

    private long mID;
    /**
     * This is DTSTART exactly as stored. For an all-day event, queryHolidayEvents treats it as the
     * UTC midnight of the event's date.
     */
    private long mStartUTC;
    private String mTitle;
    private String mTimezone;
    private boolean mAllDay;

    /**
     * Projection array. The index constants below follow this order.
     */
    public static final String[] PROJECTION = new String[] {
            CalendarContract.Events._ID,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.ALL_DAY,
    };

    /**
     * These are positions in PROJECTION and must be kept in step with it, or the constructor reads
     * the wrong column.
     */
    private static final int ID_INDEX = 0;
    private static final int START_TIME_INDEX = 1;
    private static final int TITLE_INDEX = 2;
    private static final int TIME_ZONE_INDEX = 3;
    private static final int ALL_DAY_INDEX = 4;

    public static final String DEFAULT_SORT_ORDER  = CalendarContract.Events.DTSTART + " ASC";

    public HolidayEvent(Cursor cursor) {
        mID = cursor.getLong(ID_INDEX);
        mStartUTC = cursor.getLong(START_TIME_INDEX);
        mTitle = cursor.getString(TITLE_INDEX);
        mTimezone = cursor.getString(TIME_ZONE_INDEX);
        // Any nonzero flag counts as all-day.
        mAllDay = cursor.getInt(ALL_DAY_INDEX) != 0;
    }

    @Override
    public String toString() {
        return "HolidayEvent [mID=" + mID + ", mStartUTC=" + mStartUTC + ", mTitle=" + mTitle
                + ", mTimezone=" + mTimezone + ", mAllDay=" + mAllDay + "]";
    }

    public long getID() {
        return mID;
    }

    public long getStartUTC() {
        return mStartUTC;
    }

    public String getTitle() {
        return mTitle;
    }
}
