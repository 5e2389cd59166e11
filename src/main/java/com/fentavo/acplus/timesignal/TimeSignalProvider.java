/*
 * Serves the two tables of timesignal.db through four URI patterns. URL_MATCHER turns a URI into a
 * code and getTable picks the table from it. getWhere and getWhereArgs narrow id URIs to one row,
 * so update, delete and query share one path, while insert accepts only collection URIs. The write
 * methods use mDb from SQLiteContentProvider. query instead opens the helper's readable database
 * and registers the cursor for change notices on the requested URI.
 */
package com.fentavo.acplus.timesignal;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavo.acplus.SQLiteContentProvider;

/**
 * Content provider for authority com.fentavo.acplus.timesignal, backed by timesignal.db: the time
 * signals (type 0 default settings, 10 group, 11 item) and their instances. Each path is a table
 * as a collection or as one row by numeric id.
 */
public class TimeSignalProvider extends SQLiteContentProvider {
    /**
     * The authority under which the four URI patterns are registered.
     */
    public static final String AUTHORITY = "com.fentavo.acplus.timesignal";

    private static final String TABLE_TIMESIGNALS = "TimeSignals";
    private static final String TABLE_INSTANCES = "TimeSignalInstances";

    private static final int TIMESIGNALS = 1;
    private static final int TIMESIGNALS_ID = 2;
    private static final int INSTANCES = 3;
    private static final int INSTANCES_ID = 4;

    private static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // # matches only a numeric segment, so a URI like timesignals/abc matches nothing and
        // getTable throws for it.
        URL_MATCHER.addURI(AUTHORITY, "timesignals", TIMESIGNALS);
        URL_MATCHER.addURI(AUTHORITY, "timesignals/#", TIMESIGNALS_ID);
        URL_MATCHER.addURI(AUTHORITY, "instances", INSTANCES);
        URL_MATCHER.addURI(AUTHORITY, "instances/#", INSTANCES_ID);
    }

    /**
     * AUTOINCREMENT never hands out an id again, so undo can put rows back under their old ids.
     */
    private static final String ID_COLUMN = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    /**
     * Shared by both tables, so a signal and its instances carry the same time and settings
     * columns.
     */
    private static final String TIME_COLUMNS = "hour INTEGER NOT NULL, "
            + "minutes INTEGER NOT NULL, label TEXT, enabled INTEGER NOT NULL, ";
    private static final String SETTINGS_COLUMNS = "volume INTEGER NOT NULL, "
            + "replay INTEGER NOT NULL, interval INTEGER NOT NULL, manner INTEGER NOT NULL, "
            + "vibrate_strength INTEGER NOT NULL, ext_value INTEGER NOT NULL, "
            + "ringtone INTEGER NOT NULL, ringtone_value TEXT, notification_time INTEGER NOT NULL, ";

    /**
     * Creates timesignal.db at version 1 and seeds the type 0 row that holds the default settings
     * of new time signals.
     */
    private static class TimeSignalDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "timesignal.db";
        private static final int DATABASE_VERSION = 1;

        public TimeSignalDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // TimeSignals adds type, daysofweek and the spd columns; instances instead add ts_id,
            // use_ts_setting, state and time.
            db.execSQL("CREATE TABLE " + TABLE_TIMESIGNALS + " (" + ID_COLUMN
                    + "type INTEGER NOT NULL, " + TIME_COLUMNS + SETTINGS_COLUMNS
                    + "daysofweek INTEGER NOT NULL, spd_type INTEGER NOT NULL, spd_value TEXT);");
            db.execSQL("CREATE TABLE " + TABLE_INSTANCES + " (" + ID_COLUMN
                    + "ts_id INTEGER NOT NULL, " + TIME_COLUMNS + SETTINGS_COLUMNS
                    + "use_ts_setting INTEGER NOT NULL, state INTEGER NOT NULL, "
                    + "time INTEGER NOT NULL);");

            // Default settings: every day at 12:00, the first built-in ringtone three times with
            // correction, 80% volume, quiet when the ringer is not normal, no notification.
            ContentValues values = new ContentValues();
            // label, ringtone_value and spd_value are left out; they are the only nullable
            // columns, so the insert satisfies every NOT NULL constraint.
            values.put("type", 0);
            values.put("hour", 12);
            values.put("minutes", 0);
            values.put("enabled", 0);
            values.put("volume", 80);
            values.put("replay", 3);
            values.put("interval", 0);
            values.put("manner", 0);
            values.put("vibrate_strength", 0);
            // ext_value is a bit set; only the correction bit is on.
            values.put("ext_value", 1 << TimeSignalBase.EXT_CORRECTION_INDEX);
            values.put("ringtone", 0);
            values.put("notification_time", 0);
            // 0x7F sets the low seven bits, one for each day of the week.
            values.put("daysofweek", 0x7F);
            values.put("spd_type", 0);
            // Runs once inside onCreate on an empty table, so this default row gets _id 1.
            db.insert(TABLE_TIMESIGNALS, null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        return new TimeSignalDatabaseHelper(context);
    }

    private static String getTable(int match, Uri uri) {
        switch (match) {
        case TIMESIGNALS:
        case TIMESIGNALS_ID:
            return TABLE_TIMESIGNALS;
        case INSTANCES:
        case INSTANCES_ID:
            return TABLE_INSTANCES;
        default:
            // Any URI the matcher rejects ends here, including an id that is not numeric.
            throw new UnsupportedOperationException("Unknown URL: " + uri);
        }
    }

    /**
     * On an id URI the caller's selection is ANDed in parentheses with the id, so an OR inside it
     * cannot reach other rows.
     */
    private static String getWhere(int match, String selection) {
        if (match != TIMESIGNALS_ID && match != INSTANCES_ID) {
            return selection;
        }
        // Example: timesignals/7 with selection "enabled=1" gives "_id=? AND (enabled=1)", and
        // getWhereArgs gives the args {"7"}.
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /**
     * The id of an id URI, then the caller's arguments, for getWhere's selection.
     */
    private static String[] getWhereArgs(int match, Uri uri, String[] selectionArgs) {
        if (match != TIMESIGNALS_ID && match != INSTANCES_ID) {
            return selectionArgs;
        }
        String[] id = new String[] { uri.getLastPathSegment() };
        // The id goes first because its ? comes first in the where clause; the caller's args
        // follow in their own order.
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        // Only collection URIs accept inserts.
        int match = URL_MATCHER.match(uri);
        // An id URI would name a row that does not exist yet, so only TIMESIGNALS and INSTANCES
        // get through.
        if (match != TIMESIGNALS && match != INSTANCES) {
            throw new UnsupportedOperationException("Cannot insert into URL: " + uri);
        }
        long id = mDb.insert(getTable(match, uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, for example when a NOT NULL column is
        // missing, and that becomes an SQLException.
        if (id < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        // Example: inserting into instances as row 42 returns instances/42, which the INSTANCES_ID
        // pattern matches.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // An unknown URI makes getTable throw before anything is written.
        int match = URL_MATCHER.match(uri);
        return mDb.update(getTable(match, uri), values, getWhere(match, selection),
                getWhereArgs(match, uri, selectionArgs));
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        int match = URL_MATCHER.match(uri);
        // On a collection URI with an empty selection the where clause is empty, so every row of
        // that table is deleted.
        return mDb.delete(getTable(match, uri), getWhere(match, selection),
                getWhereArgs(match, uri, selectionArgs));
    }

    /**
     * Lists of signals observe TimeSignal.CONTENT_URI and lists of instances their own URI, so a
     * write to either table tells both.
     */
    @Override
    protected void notifyChange() {
        getContext().getContentResolver().notifyChange(TimeSignal.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(TimeSignalInstance.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = URL_MATCHER.match(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTable(match, uri));
        // No GROUP BY or HAVING; sortOrder is passed through, such as the strings built by
        // TimeSignalPreferences.
        Cursor ret = qb.query(getDatabaseHelper().getReadableDatabase(), projection,
                getWhere(match, selection), getWhereArgs(match, uri, selectionArgs), null, null,
                sortOrder);
        if (ret != null) {
            // The cursor watches the URI it was queried with, so notifyChange on the content URIs
            // can refresh it.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        switch (URL_MATCHER.match(uri)) {
        case TIMESIGNALS:
            return "vnd.android.cursor.dir/timesignals";
        case TIMESIGNALS_ID:
            return "vnd.android.cursor.item/timesignals";
        case INSTANCES:
            return "vnd.android.cursor.dir/timesignalinstances";
        case INSTANCES_ID:
            return "vnd.android.cursor.item/timesignalinstances";
        default:
            // Unknown URIs throw here instead of returning null.
            throw new IllegalArgumentException("Unknown URL");
        }
    }
}
