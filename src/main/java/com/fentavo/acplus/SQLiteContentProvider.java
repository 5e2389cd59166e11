package com.fentavo.acplus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Base of the app's SQLite providers. Each insert, update and delete runs in its own transaction
 * on mDb, and notifyChange is called after a write that changed something.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    private static final int INSERT = 0;
    private static final int UPDATE = 1;
    private static final int DELETE = 2;

    private SQLiteOpenHelper mOpenHelper;

    /**
     * The writable database, set before every *InTransaction call.
     */
    protected SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    /**
     * Creates the helper; called once, from onCreate.
     */
    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    protected abstract void notifyChange();

    /**
     * The helper created in onCreate.
     */
    public SQLiteOpenHelper getDatabaseHelper() {
        return mOpenHelper;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return (Uri) write(INSERT, uri, values, null, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return (Integer) write(UPDATE, uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return (Integer) write(DELETE, uri, null, selection, selectionArgs);
    }

    /**
     * Runs one write in a transaction of its own; notifyChange follows when it changed a row.
     */
    private Object write(int operation, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Object result;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            if (operation == INSERT) {
                result = insertInTransaction(uri, values);
            } else if (operation == UPDATE) {
                result = updateInTransaction(uri, values, selection, selectionArgs);
            } else {
                result = deleteInTransaction(uri, selection, selectionArgs);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (result != null && !Integer.valueOf(0).equals(result)) {
            notifyChange();
        }
        return result;
    }
}
