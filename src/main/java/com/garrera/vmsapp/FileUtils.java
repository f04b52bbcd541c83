package com.garrera.vmsapp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Gives the path on disk of a Uri that the file chooser returns.
 */
public class FileUtils {

    /**
     * A file: Uri gives its own path, a content: Uri the resolver's _data column; anything else
     * gives null.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                try {
                    // A cursor with no rows gives null. getColumnIndexOrThrow throws if the
                    // provider has no _data column, and nothing here catches that.
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    }
                } finally {
                    // This close runs on every path, including the return inside the try.
                    cursor.close();
                }
            }
        }
        // This covers any other scheme, a null cursor and an empty cursor.
        return null;
    }
}
