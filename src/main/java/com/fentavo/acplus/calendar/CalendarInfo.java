/*
 * Holds one row of the calendar provider's Calendars table, along with the query pieces used to
 * fetch such rows. CalendarMgr queries with PROJECTION, DEFAULT_SORT_ORDER and one of the two
 * WHERE strings, then builds one CalendarInfo from each cursor row. The constructor reads columns
 * by fixed index, so the cursor must come from a query that used PROJECTION.
 */
package com.fentavo.acplus.calendar;

import android.database.Cursor;
import android.provider.CalendarContract;

public class CalendarInfo {

    private long mId;
    private String mAccountName;
    private String mOwnerAccount;
    private String mDisplayName;
    private int mColor;
    private boolean mVisible;
    private boolean mSyncEvents;

    /**
     * Projection array. The index constants below follow this order.
     */
    public static final String[] PROJECTION = new String[] {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.SYNC_EVENTS,
    };

    /**
     * Each index is the position of its column in PROJECTION; reordering or inserting a column
     * there means renumbering these, or the constructor silently reads the wrong column.
     */
    private static final int ID_INDEX = 0;
    private static final int ACCOUNT_NAME_INDEX = 1;
    private static final int OWNER_ACCOUNT_INDEX = 2;
    private static final int CALENDAR_DISPLAY_NAME_INDEX = 3;
    private static final int CALENDAR_COLOR_INDEX = 4;
    private static final int VISIBLE_INDEX = 5;
    private static final int SYNC_EVENTS_INDEX = 6;

    public static final String DEFAULT_SORT_ORDER = CalendarContract.Calendars._ID + " ASC";

    /**
     * Selects visible calendars whose owner account does not contain the holiday group address,
     * while WHERE_HOLIDAY selects the visible ones whose owner does contain it.
     */
    public static final String WHERE_EVENT = CalendarContract.Calendars.OWNER_ACCOUNT +
            " NOT LIKE '%holiday@group.v.calendar.google.com%' AND "+
            CalendarContract.Calendars.VISIBLE + "=1";

    public static final String WHERE_HOLIDAY = CalendarContract.Calendars.OWNER_ACCOUNT +
            " LIKE '%holiday@group.v.calendar.google.com%' AND "+
            CalendarContract.Calendars.VISIBLE + "=1";

    /**
     * The cursor must already be positioned on a row; nothing here moves it.
     */
    public CalendarInfo(Cursor cursor) {
        mId = cursor.getLong(ID_INDEX);
        mAccountName = cursor.getString(ACCOUNT_NAME_INDEX);
        mOwnerAccount = cursor.getString(OWNER_ACCOUNT_INDEX);
        mDisplayName = cursor.getString(CALENDAR_DISPLAY_NAME_INDEX);
        mColor = cursor.getInt(CALENDAR_COLOR_INDEX);
        // The provider stores these flags as integers, and any nonzero value counts as true.
        mVisible = cursor.getInt(VISIBLE_INDEX) != 0;
        mSyncEvents = cursor.getInt(SYNC_EVENTS_INDEX) != 0;
    }

    public long getId() {
        return mId;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getOwnerAccount() {
        return mOwnerAccount;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getColor() {
        return mColor;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public boolean isSyncEvents() {
        return mSyncEvents;
    }
}
