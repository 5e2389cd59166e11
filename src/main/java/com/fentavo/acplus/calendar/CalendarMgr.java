/*
 * Reads and deletes calendar provider data through the context's ContentResolver. Calendar lists
 * come from CalendarInfo queries, and holiday events come from the Events table. Event occurrences
 * come from the Instances table: each query asks the provider to expand occurrences over a range
 * widened by a day on each side, then narrows the rows with CalendarInstance's begin or end
 * selection. queryCalendarEvents keeps the first accepted occurrence of each event over a
 * lookahead window, and getCalendarStatus turns that count into display text. Some queries catch
 * SecurityException and return an empty or null result.
 */
package com.fentavo.acplus.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.fentavo.acplus.R;
import com.fentavo.acplus.alarm.FilterSettings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CalendarMgr {
    private Context mContext;

    /**
     * This is 364 days in milliseconds. The final multiplication by 1000L is done in long
     * arithmetic, because 31449600000 exceeds int range.
     */
    private final static long EVENT_LOOKAHEAD_WINDOW_MS = 364 * 24 * 3600 * 1000L;

    public static class CalendarStatus {
        private String status;
        private int statusColor;

        public String getStatus() {
            return status;
        }

        public int getStatusColor() {
            return statusColor;
        }
    }

    public CalendarMgr(Context context) {
        mContext = context;
    }

    public List<CalendarInfo> queryHolidayCalendars(int max) {
        return queryCalendars(CalendarInfo.WHERE_HOLIDAY, max);
    }

    public List<CalendarInfo> queryEventCalendars() {
        return queryCalendars(CalendarInfo.WHERE_EVENT, 0);
    }

    /**
     * A max of 0 or less returns every matching row; otherwise reading stops after max rows. For
     * example, max 1 returns only the lowest-id match, because rows are sorted by _ID ascending. A
     * null cursor yields an empty list.
     */
    private List<CalendarInfo> queryCalendars(String selection, int max) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, CalendarInfo.PROJECTION,
                selection, null, CalendarInfo.DEFAULT_SORT_ORDER);

        List<CalendarInfo> calendars = new ArrayList<CalendarInfo>();
        if (cursor != null) {
            try {
                int count = 0;
                while (cursor.moveToNext()) {
                    CalendarInfo info = new CalendarInfo(cursor);
                    calendars.add(info);
                    count ++;
                    if (max > 0 && count >= max) {
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return calendars;
    }

    /**
     * First looks up the id with the account name and owner also required to match. If that finds
     * nothing, it drops the id and returns the first calendar with the same account name and
     * owner. Returns null when neither lookup finds a row or when a SecurityException is thrown.
     */
    public CalendarInfo queryCalendar(long id, String accountName, String ownerAccount) {
        ContentResolver cr = mContext.getContentResolver();
        StringBuilder where = new StringBuilder();
        where.append(CalendarContract.Calendars.ACCOUNT_NAME).append(" = ? AND ")
                .append(CalendarContract.Calendars.OWNER_ACCOUNT).append(" = ?");
        // String.valueOf turns a null name into the text "null", so a null argument is bound as
        // that literal text instead of throwing.
        String[] whereArgs = new String[] {
                String.valueOf(accountName), String.valueOf(ownerAccount)
        };

        try {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id);
            Cursor cursor = cr.query(uri, CalendarInfo.PROJECTION, where.toString(), whereArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return new CalendarInfo(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }

            cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, CalendarInfo.PROJECTION,
                    where.toString(), whereArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return new CalendarInfo(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {

        }

        return null;
    }

    /**
     * Returns one calendar's events keyed by event id. It is null when the provider returns no
     * cursor and empty when there are no rows. A bound of 0 or less, or Long.MAX_VALUE, leaves
     * that side open. beginTime is a local time; holidays are all-day events, stored at the UTC
     * midnight of their date, so it is moved to the UTC time of the same wall clock.
     */
    public Map<Long, HolidayEvent> queryHolidayEvents(long calendarId,
            long beginTime, long endTime) {
        ContentResolver cr = mContext.getContentResolver();
        StringBuilder Selection = new StringBuilder();
        Selection.append(CalendarContract.Events.CALENDAR_ID).append("=").append(calendarId);
        // Worked example: for a begin at local midnight in a UTC+2 zone, getOffset returns
        // 7200000, so the bound moves two hours later, onto the UTC midnight of that date.
        if (beginTime > 0) {
            Selection.append(" and ")
                    .append(CalendarContract.Events.DTSTART).append(">=")
                    .append(beginTime + TimeZone.getDefault().getOffset(beginTime));
        }
        // The end bound is used as given, with no zone shift.
        if (endTime < Long.MAX_VALUE) {
            Selection.append(" and ")
                    .append(CalendarContract.Events.DTEND).append("<=").append(endTime);
        }

        Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, HolidayEvent.PROJECTION,
                Selection.toString(), null, HolidayEvent.DEFAULT_SORT_ORDER);

        HashMap<Long, HolidayEvent> map = null;
        if (cursor != null) {
            try {
                // The map is created only once a cursor exists, so rows with a repeated id would
                // keep only the last one read.
                map = new HashMap<Long, HolidayEvent>();
                while (cursor.moveToNext()) {
                    HolidayEvent event = new HolidayEvent(cursor);
                    map.put(event.getID(), event);
                }
            } finally {
                cursor.close();
            }
        }

        return map;
    }

    /**
     * Finds the earliest visible, timed occurrence of one event whose begin lies between the
     * reference time plus offset and now plus the lookahead window; when end is true, its end is
     * tested instead. The reference is calendar's time, or now when calendar is null. For example,
     * calendar null with offset 600000 searches from ten minutes from now.
     */
    public CalendarInstance queryNextInstance(long eventId, boolean end, long offset, Calendar calendar) {
        ContentResolver cr = mContext.getContentResolver();
        Time mTime = new Time();
        mTime.normalize(false);

        long beginTime = calendar == null ?
                System.currentTimeMillis() : calendar.getTimeInMillis();
        beginTime += offset;

        long endTime = System.currentTimeMillis() + EVENT_LOOKAHEAD_WINDOW_MS;
        // The expansion range is a day wider on both sides than the range in the selection; the
        // selection then trims the rows to the exact bounds.
        long queryBegin = beginTime - DateUtils.DAY_IN_MILLIS;
        long queryEnd = endTime + DateUtils.DAY_IN_MILLIS;

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the range as two appended path segments, begin then end, in
        // milliseconds.
        ContentUris.appendId(builder, queryBegin);
        ContentUris.appendId(builder, queryEnd);

        StringBuilder selection = new StringBuilder();
        selection.append(CalendarContract.Instances.EVENT_ID).append("=").append(eventId)
                .append(" and (")
                .append(end ? CalendarInstance.INSTANCES_END_WHERE :
                    CalendarInstance.INSTANCES_BEGIN_WHERE)
                .append(")");
        String[] selectionArgs = new String[] {
                "1", String.valueOf(beginTime), String.valueOf(endTime), "0"
        };
        // Appending LIMIT 1 to the sort order keeps at most one row, the earliest by begin.
        Cursor cursor = cr.query(builder.build(), CalendarInstance.PROJECTION, selection.toString(),
                selectionArgs, CalendarContract.Instances.BEGIN + " ASC LIMIT 1");

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return new CalendarInstance(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns every visible, timed occurrence of the given events whose begin, or end when end is
     * true, lies within start..end1 with both bounds shifted by offset, sorted by begin. A null or
     * empty id array returns an empty list without querying. Otherwise start and end1 must be
     * non-null.
     */
    public List<CalendarInstance> queryEventInstance(long[] eventIds, boolean end, long offset,
            Calendar start, Calendar end1) {
        List<CalendarInstance> result = new ArrayList<CalendarInstance>();
        if (eventIds == null || eventIds.length == 0) {
            return result;
        }

        ContentResolver cr = mContext.getContentResolver();
        Time mTime = new Time();
        mTime.normalize(false);

        long beginTime = start.getTimeInMillis();
        long endTime = end1.getTimeInMillis();
        beginTime += offset;
        endTime += offset;

        long queryBegin = beginTime - DateUtils.DAY_IN_MILLIS;
        long queryEnd = endTime + DateUtils.DAY_IN_MILLIS;

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, queryBegin);
        ContentUris.appendId(builder, queryEnd);

        StringBuilder selection = new StringBuilder();
        // The ids are written straight into an IN list, so {4, 9} gives "event_id IN (4, 9)". The
        // first flag keeps the separator off the front.
        selection.append(CalendarContract.Instances.EVENT_ID).append(" IN (");
        boolean first = true;
        for (long eventId : eventIds) {
            if(first) {
                first = false;
            } else {
                selection.append(", ");
            }
            selection.append(eventId);
        }

        selection.append(")")
                .append(" AND (")
                .append(end ? CalendarInstance.INSTANCES_END_WHERE :
                    CalendarInstance.INSTANCES_BEGIN_WHERE)
                .append(")");
        String[] selectionArgs = new String[] {
                "1", String.valueOf(beginTime), String.valueOf(endTime), "0"
        };
        Cursor cursor = cr.query(builder.build(), CalendarInstance.PROJECTION, selection.toString(),
                selectionArgs, CalendarContract.Instances.BEGIN + " ASC");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(new CalendarInstance(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the all-day occurrences in one calendar that begin within start..end, sorted by
     * begin. The last selection argument is "1", so only all-day rows match, and a
     * SecurityException yields an empty list.
     */
    public List<CalendarInstance> queryAlldayInstance(long calendarId, Calendar start,
            Calendar end) {
        List<CalendarInstance> result = new ArrayList<CalendarInstance>();

        try {
            ContentResolver cr = mContext.getContentResolver();
            Time mTime = new Time();
            // normalize fills gmtoff, the zone's offset from GMT in seconds, which is used below.
            // At UTC+9 it is 32400, which moves a local midnight nine hours later, onto the UTC
            // midnight of that date.
            mTime.normalize(false);

            long beginTime = start.getTimeInMillis();
            long endTime = end.getTimeInMillis();
            // All-day instances are stored in UTC, so shift the range by the local GMT offset to
            // the UTC midnights of the same dates
            beginTime += mTime.gmtoff * 1000L;
            endTime += mTime.gmtoff * 1000L;

            long queryBegin = beginTime - DateUtils.DAY_IN_MILLIS;
            long queryEnd = endTime + DateUtils.DAY_IN_MILLIS;

            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, queryBegin);
            ContentUris.appendId(builder, queryEnd);

            StringBuilder selection = new StringBuilder();
            selection.append(CalendarContract.Instances.CALENDAR_ID).append("=").append(calendarId)
                    .append(" AND (")
                    .append(CalendarInstance.INSTANCES_BEGIN_WHERE)
                    .append(")");

            String[] selectionArgs = new String[] {
                    "1", String.valueOf(beginTime), String.valueOf(endTime), "1"
            };
            Cursor cursor = cr.query(builder.build(), CalendarInstance.PROJECTION,
                    selection.toString(), selectionArgs, CalendarContract.Instances.BEGIN + " ASC");

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        result.add(new CalendarInstance(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
        }
        return result;
    }

    /**
     * Builds one selection from the calendar id, an optional HAS_ALARM test, every non-null filter
     * expression joined with "and", and the begin or end range. It then keeps, for each event,
     * only its first occurrence in begin order that every filter accepts. The declared
     * ParseException is not caught here, while a SecurityException gives an empty map.
     */
    public Map<Long, CalendarInstance> queryCalendarEvents(long calendarId, boolean end,
            long offset, boolean hasAlarm, Collection<FilterSettings> filters) throws ParseException {
        ContentResolver cr = mContext.getContentResolver();
        Map<Long, CalendarInstance> result = new HashMap<Long, CalendarInstance>();

        try {
            Time mTime = new Time();
            mTime.normalize(false);

            long beginTime = System.currentTimeMillis();
            beginTime += offset;
            // The window end is measured from the offset start. For example, an offset of -3600000
            // covers from an hour ago to 364 days after that.
            long endTime = beginTime + EVENT_LOOKAHEAD_WINDOW_MS;

            long queryBegin = beginTime - DateUtils.DAY_IN_MILLIS;
            long queryEnd = endTime + DateUtils.DAY_IN_MILLIS;

            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, queryBegin);
            ContentUris.appendId(builder, queryEnd);

            StringBuilder selection = new StringBuilder();
            selection.append(CalendarContract.Instances.CALENDAR_ID).append("=").append(calendarId);

            if (hasAlarm) {
                selection.append(" and ")
                        .append(CalendarContract.Instances.HAS_ALARM)
                        .append(" <> 0 ");
            }

            // Filters with a null expression add nothing to the SQL and are checked only through
            // isAvailable below. If no filter yields an expression, no empty parentheses are
            // appended.
            if (filters != null) {
                StringBuilder builder1 = new StringBuilder();

                boolean first = true;
                for (FilterSettings item : filters) {
                    String expression = item.getSelection();
                    if (expression != null) {
                        if (first) {
                            first = false;
                        } else {
                            builder1.append(" and ");
                        }
                        builder1.append(expression);
                    }
                }
                if (builder1.length() > 0) {
                    selection.append(" and (").append(builder1).append(")");
                }
            }

            selection.append(" and (")
                    .append(end ? CalendarInstance.INSTANCES_END_WHERE :
                        CalendarInstance.INSTANCES_BEGIN_WHERE)
                    .append(")");

            String[] selectionArgs = new String[] {
                    "1", String.valueOf(beginTime), String.valueOf(endTime), "0"
            };
            Cursor cursor = cr.query(builder.build(), CalendarInstance.PROJECTION,
                    selection.toString(), selectionArgs, CalendarContract.Instances.BEGIN + " ASC");

            Set<Long> filteredEventIds = new HashSet<Long>();

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        CalendarInstance event = new CalendarInstance(cursor);
                        // Rows arrive in begin order, so the first row seen for an event is its
                        // earliest occurrence in range. Together, the two collections make sure
                        // each event id is decided only once; a rejected first occurrence also
                        // skips that event's later ones.
                        if (result.containsKey(event.getEventID())
                                || filteredEventIds.contains(event.getEventID())) {
                            continue;
                        }

                        boolean isAvailable = true;
                        if (filters != null) {
                            for (FilterSettings filter : filters) {
                                // A single rejecting filter is enough to drop the occurrence.
                                if (!filter.isAvailable(event)) {
                                    isAvailable = false;
                                    break;
                                }
                            }
                        }
                        if (isAvailable) {
                            result.put(event.getEventID(), event);
                        } else {
                            filteredEventIds.add(event.getEventID());
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
        }

        return result;
    }

    /**
     * Chooses among three strings by count: 0 gives the no-events text, 1 the single-event text,
     * and any larger count the plural text formatted with that count, for example 5.
     */
    public String getCalendarStatus(long calendarId, boolean end,
            long offset, boolean hasAlarm,
            Collection<FilterSettings> filters) throws java.text.ParseException {
        Map<Long, CalendarInstance> events =
                queryCalendarEvents(calendarId, end, offset, hasAlarm, filters);
        if (events.size() == 0) {
            return mContext.getString(R.string.no_available_events);
        } else if (events.size() == 1) {
            return mContext.getString(R.string.one_event);
        } else {
            return mContext.getString(R.string.mutli_events, events.size());
        }
    }

    /**
     * A single id deletes through its item URI with no selection. Several ids build an _ID IN list
     * on the Events URI, so (3, 7, 8) gives "_id IN (3, 7, 8)". Returns the row count reported by
     * the resolver, or 0 without any call for null or no ids.
     */
    public int deleteEvent(long... id) {
        if (id == null || id.length == 0) {
            return 0;
        }

        String selection = null;
        Uri uri = null;
        if (id.length == 1) {
            uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id[0]);
        } else {

            StringBuilder builder = new StringBuilder();
            builder.append(CalendarContract.Events._ID).append(" IN (");

            boolean first = true;
            for (long item : id) {
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                builder.append(item);
            }
            builder.append(")");

            selection = builder.toString();
            uri = CalendarContract.Events.CONTENT_URI;
        }
        return mContext.getContentResolver().delete(uri, selection, null);
    }
}
