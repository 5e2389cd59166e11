// Stand-in for the system calendar provider (authority com.android.calendar, CalendarContract),
// which is not available here. It keeps the calendars, events, reminders and calendar_alerts
// tables that calendar/ and specifiyday/ read and write in an in-memory SQLite database and
// answers their queries with real SQL. Instances has one row per event (recurrences are not
// expanded); calendar_alerts reads title and location from its event. The start and the tests
// register it with Robolectric.setupContentProvider(CalendarProviderStub.class,
// "com.android.calendar").
package com.fentavo.acplus.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarProviderStub extends ContentProvider {
    /**
     * Uri path to the table that is written; READ_TABLES names the views that queries read instead.
     */
    private static final Map<String, String> TABLES = new HashMap<String, String>();
    private static final Map<String, String> READ_TABLES = new HashMap<String, String>();

    static {
        TABLES.put("calendars", "Calendars");
        TABLES.put("events", "Events");
        TABLES.put("reminders", "Reminders");
        TABLES.put("calendar_alerts", "CalendarAlerts");
        READ_TABLES.put("instances", "Instances");
        READ_TABLES.put("calendar_alerts", "CalendarAlertsView");
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, ownerAccount TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                + " visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1)");
        mDb.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                + " title TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT,"
                + " allDay INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, rrule TEXT, rdate TEXT)");
        mDb.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " minutes INTEGER, method INTEGER DEFAULT 1)");
        mDb.execSQL("CREATE TABLE CalendarAlerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " begin INTEGER, end INTEGER, alarmTime INTEGER, state INTEGER DEFAULT 0, minutes INTEGER)");
        mDb.execSQL("CREATE VIEW Instances AS SELECT Events._id AS _id, Events._id AS event_id, calendar_id,"
                + " title, eventLocation, dtstart AS begin, dtend AS end, eventTimezone, allDay, hasAlarm,"
                + " rrule, rdate, visible FROM Events JOIN Calendars ON calendar_id = Calendars._id");
        mDb.execSQL("CREATE VIEW CalendarAlertsView AS SELECT CalendarAlerts.*, title, eventLocation"
                + " FROM CalendarAlerts JOIN Events ON event_id = Events._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        String table = uri.getPathSegments().get(0);
        String source = READ_TABLES.containsKey(table) ? READ_TABLES.get(table) : TABLES.get(table);
        return mDb.query(source, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows go in as given. The system calendar provider rejects an event without dtstart,
        // eventTimezone or calendar_id and sets the event's hasAlarm when a reminder is added.
        // This stub checks none of that and changes no other row.
        long id = mDb.insertOrThrow(TABLES.get(uri.getPathSegments().get(0)), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        int count = mDb.update(TABLES.get(uri.getPathSegments().get(0)), values, where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        int count = mDb.delete(TABLES.get(uri.getPathSegments().get(0)), where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The row of a ".../#" uri, or for instances/when/begin/end the instances overlapping that
     * range, AND the caller's selection; args gets the values in order.
     */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = uri.getPathSegments();
        StringBuilder where = new StringBuilder();
        if ("instances".equals(segments.get(0))) {
            where.append("begin<=? AND end>=?");
            args.add(segments.get(3));
            args.add(segments.get(2));
        } else if (segments.size() > 1) {
            where.append("_id=?");
            args.add(segments.get(1));
        }
        if (selection != null && selection.length() > 0) {
            where.append(where.length() > 0 ? " AND (" + selection + ")" : selection);
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return where.length() > 0 ? where.toString() : null;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri. The system calendar provider returns MIME types for its
        // events, reminders and instances uris.
        return null;
    }
}
