package com.lorlador.android.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lorlador.android.data.NewInfraLorladorDatabase.FileSystemColumns;

/**
 * Suggests the listed files (file_system) whose name holds the text typed in the search view
 * (res/xml/searchable.xml passes it as the one selection argument). A suggestion's intent data is
 * the file's Uri here, which LorladorSearchTask queries for its name, id, path, mime, size and
 * album; path and album are not kept, so they are null.
 */
public class SearchSuggestionsProvider extends ContentProvider {

    private static final String AUTHORITY = "com.lorlador.android.suggestions";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A file listed both as a regular and as a meta row is answered once.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        NewInfraLorladorDatabase.getInstance(getContext());
        SQLiteDatabase db = NewInfraLorladorDatabase.getDatabase();
        if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(uri.getLastPathSegment())) {
            return db.rawQuery("SELECT " + FileSystemColumns._ID + ", "
                    + FileSystemColumns.NAME + " as " + SearchManager.SUGGEST_COLUMN_TEXT_1 + ", "
                    + "'content://" + AUTHORITY + "/' || " + FileSystemColumns.ITEM_ID
                    + " as " + SearchManager.SUGGEST_COLUMN_INTENT_DATA
                    + " FROM " + NewInfraLorladorDatabase.TABLE_FILE_SYSTEM
                    + " WHERE " + FileSystemColumns.ITEM_TYPE + " = 'file'"
                    + " AND " + FileSystemColumns.NAME + " LIKE '%' || ? || '%'"
                    + " GROUP BY " + FileSystemColumns.ITEM_ID, selectionArgs);
        }
        return db.rawQuery("SELECT " + FileSystemColumns.NAME + ", " + FileSystemColumns.ITEM_ID
                + ", null as path, " + FileSystemColumns.MIME + ", " + FileSystemColumns.SIZE
                + ", null as album FROM " + NewInfraLorladorDatabase.TABLE_FILE_SYSTEM
                + " WHERE " + FileSystemColumns.ITEM_ID + " = ? LIMIT 1",
                new String[] {uri.getLastPathSegment()});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
