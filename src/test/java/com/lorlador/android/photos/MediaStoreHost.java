package com.lorlador.android.photos;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

/**
 * The host's media store (authority "media") for the tests: image and video rows with the columns
 * the app reads (_data, _display_name, title, date_added), kept in memory. Inserts notify the
 * table's observers, and "scan_file" (used by the platform when a camera intent carries a file
 * Uri) adds the file as an image row.
 */
public class MediaStoreHost extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String t : new String[] {"images", "video"}) {
            mDb.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " title TEXT, date_added INTEGER, mime_type TEXT)");
        }
        return true;
    }

    private static String table(Uri uri) {
        // content://media/external/{images|video}/media[/id]
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.getPathSegments().size() > 3) {
            selection = "_id = " + ContentUris.parseId(uri);
        }
        return mDb.query(table(uri), projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return null;
        ContentValues v = new ContentValues();
        v.put("_data", arg);
        v.put("_display_name", arg.substring(arg.lastIndexOf('/') + 1));
        v.put("date_added", System.currentTimeMillis() / 1000);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, insert(Uri.parse("content://media/external/images/media"), v));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update(table(uri), values, selection, args);
    }
}
