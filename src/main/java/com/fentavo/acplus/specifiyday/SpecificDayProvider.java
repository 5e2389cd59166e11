/*
 * Serves stored specific days and their groups through a content provider backed by one SQLite
 * database with two tables. A UriMatcher maps four paths: the groups and specificdays collections,
 * and a single row of each addressed by a numeric id. Inserts go only to the collection paths.
 * Updates and deletes accept either form, and the id form combines the id with any caller
 * selection. The write methods are hooks of SQLiteContentProvider that use its mDb, while query
 * opens a readable database from the helper and attaches the request URI to the returned cursor.
 */
package com.fentavo.acplus.specifiyday;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.fentavo.acplus.SQLiteContentProvider;

public class SpecificDayProvider extends SQLiteContentProvider {
    public static final String AUTHORITY = "com.fentavo.acplus.SpecificDayProvider";

    private static final String TABLE_SPECIFIC_DAYS = "SpecificDays";
    private static final String TABLE_SPECIFIC_DAY_GROUPS = "SpecificDayGroups";

    /**
     * Codes returned by the matcher; every switch below dispatches on them.
     */
    private static final int GROUPS = 1;
    private static final int GROUP_ID = 2;
    private static final int SPECIFICDAYS = 3;
    private static final int SPECIFICDAY_ID = 4;

    /**
     * The context argument is not used, and a new matcher is built on every call. The # wildcard
     * matches only digits, so a path like groups/abc gives NO_MATCH and falls to the default
     * branch.
     */
    private static class SpecificDayUriMatcher extends UriMatcher {
        public SpecificDayUriMatcher(final Context context) {
            super(UriMatcher.NO_MATCH);
            addURI(AUTHORITY, "groups", GROUPS);
            addURI(AUTHORITY, "groups/#", GROUP_ID);
            addURI(AUTHORITY, "specificdays", SPECIFICDAYS);
            addURI(AUTHORITY, "specificdays/#", SPECIFICDAY_ID);
        }
    }

    /**
     * Creates the schema the first time specificday.db is opened.
     */
    private static class SpecigicDayDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "specificday.db";
        private static final int DATABASE_VERSION = 1;

        public SpecigicDayDatabaseHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Groups get AUTOINCREMENT ids, so SQLite never reuses a deleted group's id.
            db.execSQL("CREATE TABLE " + TABLE_SPECIFIC_DAY_GROUPS + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "type INTEGER, " +
                    "ordernum INTEGER, " +
                    "label TEXT, " +
                    "key1 TEXT, " +
                    "key2 TEXT, " +
                    "enabled INTEGER, " +
                    "show INTEGER, " +
                    "updatedate INTEGER, " +
                    "externalid INTEGER);");

            // Here _id is a plain INTEGER PRIMARY KEY, an alias of the rowid, so an id freed by
            // deleting the highest row can be handed out again. The column groupid has no foreign
            // key constraint, and externalid is text here but an integer in groups.
            db.execSQL("CREATE TABLE " + TABLE_SPECIFIC_DAYS + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                    "enabled INTEGER, " +
                    "date TEXT, " +
                    "repeat INTEGER, " +
                    "name TEXT, " +
                    "groupid INTEGER, " +
                    "externalid TEXT);");
        }

        /**
         * Empty body, so raising DATABASE_VERSION alone runs no schema change on an existing
         * database.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(final Context context) {
        return new SpecigicDayDatabaseHelper(context);
    }

    /**
     * Empty, so calls to it send no notification to observers.
     */
    @Override
    protected void notifyChange() {
    }

    /**
     * Only collection URIs are accepted, because SQLite assigns the row id.
     */
    @Override
    protected Uri insertInTransaction(final Uri uri, final ContentValues values) {
        final SpecificDayUriMatcher uriMatcher = new SpecificDayUriMatcher(getContext());

        long rowId = 0;
        Uri retUri = null;
        int pathType = uriMatcher.match(uri);
        switch (pathType) {
        case GROUPS:
            rowId = mDb.insert(TABLE_SPECIFIC_DAY_GROUPS, null, values);
            break;

        case SPECIFICDAYS:
            rowId = mDb.insert(TABLE_SPECIFIC_DAYS, null, values);
            break;

        default:
            throw new UnsupportedOperationException("Cannot insert into URL: " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException instead of a
        // URI with a bad id.
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        // Example: inserting into .../specificdays and getting row 7 returns .../specificdays/7.
        retUri = ContentUris.withAppendedId(uri, rowId);
        return retUri;
    }

    @Override
    protected int updateInTransaction(final Uri uri, final ContentValues values,
            final String selection, final String[] selectionArgs) {
        int count = 0;
        String finalWhere = null;
        final SpecificDayUriMatcher uriMatcher = new SpecificDayUriMatcher(getContext());

        final int pathType = uriMatcher.match(uri);
        String segment = null;
        switch (pathType) {
        case GROUP_ID:
            segment = uri.getPathSegments().get(1);
            // Ensures the id segment is numeric
            Long.parseLong(segment);
            // The caller's selection is put in parentheses so an OR inside it cannot widen the
            // match past this id. For example, id 5 with selection enabled=1 gives _id=5 AND
            // (enabled=1).
            finalWhere = TextUtils.isEmpty(selection) ? BaseColumns._ID + "=" + segment :
                    BaseColumns._ID + "=" + segment + " AND (" +
                    selection + ")";
            count = mDb.update(TABLE_SPECIFIC_DAY_GROUPS, values, finalWhere, selectionArgs);
            break;

        case SPECIFICDAYS:
            // A collection update applies the caller's selection as is, so a null selection
            // updates every row.
            count = mDb.update(TABLE_SPECIFIC_DAYS, values, selection, selectionArgs);
            break;

        case SPECIFICDAY_ID:
            segment = uri.getPathSegments().get(1);
            // Digits too large for a long make this throw NumberFormatException, so such an id
            // never reaches the SQL.
            Long.parseLong(segment);
            finalWhere = TextUtils.isEmpty(selection) ? BaseColumns._ID + "=" + segment :
                    BaseColumns._ID + "=" + segment + " AND (" +
                    selection + ")";
            count = mDb.update(TABLE_SPECIFIC_DAYS, values, finalWhere, selectionArgs);
            break;

        case GROUPS:
            count = mDb.update(TABLE_SPECIFIC_DAY_GROUPS, values, selection, selectionArgs);
            break;

        default:
            throw new UnsupportedOperationException("Cannot update URL: " + uri);
        }

        return count;
    }

    @Override
    protected int deleteInTransaction(final Uri uri, final String selection,
            final String[] selectionArgs) {
        String finalWhere = null;
        int count = 0;
        final SpecificDayUriMatcher uriMatcher = new SpecificDayUriMatcher(getContext());
        int pathType = uriMatcher.match(uri);
        String segment = null;
        switch (pathType) {
        case GROUPS:
            // With a null selection this deletes every group; rows in SpecificDays that name a
            // deleted group are left in place.
            count = mDb.delete(TABLE_SPECIFIC_DAY_GROUPS, selection, selectionArgs);
            break;

        case GROUP_ID:
            segment = uri.getPathSegments().get(1);
            Long.parseLong(segment);
            finalWhere = TextUtils.isEmpty(selection) ? BaseColumns._ID + "=" + segment :
                    BaseColumns._ID + "=" + segment + " AND (" +
                    selection + ")";
            count = mDb.delete(TABLE_SPECIFIC_DAY_GROUPS, finalWhere, selectionArgs);
            break;

        case SPECIFICDAYS:
            count = mDb.delete(TABLE_SPECIFIC_DAYS, selection, selectionArgs);
            break;

        case SPECIFICDAY_ID:
            segment = uri.getPathSegments().get(1);
            Long.parseLong(segment);
            finalWhere = TextUtils.isEmpty(selection) ? BaseColumns._ID + "=" + segment :
                    BaseColumns._ID + "=" + segment + " AND (" +
                    selection + ")";
            count = mDb.delete(TABLE_SPECIFIC_DAYS, finalWhere, selectionArgs);
            break;

        default:
            throw new UnsupportedOperationException("Cannot delete from URL: " + uri);
        }

        return count;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        final SpecificDayUriMatcher uriMatcher = new SpecificDayUriMatcher(getContext());

        final int pathType = uriMatcher.match(uri);
        switch (pathType) {
        case GROUP_ID:
            qb.setTables(TABLE_SPECIFIC_DAY_GROUPS);
            // The id is appended as raw text after the # pattern has limited it to digits. The
            // query builder ANDs this clause with the caller's selection.
            qb.appendWhere(BaseColumns._ID + "=");
            qb.appendWhere(uri.getPathSegments().get(1));
            break;

        case GROUPS:
            qb.setTables(TABLE_SPECIFIC_DAY_GROUPS);
            break;

        case SPECIFICDAY_ID:
            qb.setTables(TABLE_SPECIFIC_DAYS);
            qb.appendWhere(BaseColumns._ID + "=");
            qb.appendWhere(uri.getPathSegments().get(1));
            break;

        case SPECIFICDAYS:
            qb.setTables(TABLE_SPECIFIC_DAYS);
            break;

        default:
            throw new UnsupportedOperationException("Cannot query URL: " + uri);
        }

        // Reads open a readable database from the helper instead of using mDb.
        final SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        final Cursor c = qb.query(db, projection, selection, selectionArgs, null, null,
                sortOrder);
        if (c != null) {
            // Registers the request URI so that observers of it can be told to requery.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public String getType(final Uri uri) {
        // Collection paths map to the cursor dir MIME type and id paths to the item type; any
        // other URI throws.
        final SpecificDayUriMatcher uriMatcher = new SpecificDayUriMatcher(getContext());
        switch (uriMatcher.match(uri)) {
        case GROUPS:
            return "vnd.android.cursor.dir/groups";
        case GROUP_ID:
            return "vnd.android.cursor.item/groups";
        case SPECIFICDAYS:
            return "vnd.android.cursor.dir/specificdays";
        case SPECIFICDAY_ID:
            return "vnd.android.cursor.item/specificdays";
        default:
            throw new IllegalArgumentException("Unknown URL");
        }
    }
}
