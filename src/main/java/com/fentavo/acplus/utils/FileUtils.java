/*
 * Maps a document Uri from one of three document providers to a filesystem path. External storage
 * ids become a path under the external storage directory, while download and audio ids are looked
 * up in a provider's DATA column through getDataColumn.
 */
package com.fentavo.acplus.utils;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a document Uri (KitKat and later) into a file path that MediaPlayer can open directly.
 */
public class FileUtils {

    /**
     * Handles the external storage, downloads and media (audio) document providers. Returns null
     * for any other Uri or when the path cannot be found.
     */
    @TargetApi(19)
    public static String getPath(Context context, Uri uri) {
        // Any exception, such as a non-numeric download id or a Uri that is not a document Uri, is
        // logged and the result is null.
        try {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // e.g. "primary:Music/a.mp3"
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    // Only the primary volume is handled; ids naming any other volume fall through
                    // to null.
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // The whole download document id is parsed as a numeric row id.
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return getDataColumn(context, contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // e.g. "audio:42"
                if ("audio".equals(split[0]) && split.length > 1) {
                    // split[1], for example "42", is bound as the _ID argument of the external
                    // audio table.
                    return getDataColumn(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns._ID + "=?", new String[] {split[1]});
                }
            }
        } catch (Exception e) {
            Log.e("Cannot get the path of " + uri, e);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Only the DATA column is requested, so it is column 0 below.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // The first row is used and no row gives null; finally closes the cursor on every
            // path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
