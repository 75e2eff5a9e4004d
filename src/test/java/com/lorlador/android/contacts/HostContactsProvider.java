/*
 * An in-memory ContentProvider that keeps inserted rows in a list, in insertion order, and serves
 * them back in two ways. query returns the rows in a MatrixCursor, where each row's _id is its
 * 1-based position in the list, the same number insert returned for it. openFile finds the row
 * whose lookup key matches the URI's last segment and writes a minimal vCard 3.0 carrying that
 * row's display name. getType, delete and update do nothing.
 */
package com.lorlador.android.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.Contacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: the device's contacts provider, which Robolectric does not have. Rows are added
 * with ContentResolver.insert(Contacts.CONTENT_URI, {display_name, lookup, in_visible_group});
 * it answers the Contacts query and serves each contact's vCard at CONTENT_VCARD_URI/<lookup>.
 */
public class HostContactsProvider extends ContentProvider {
    /**
     * Rows in insertion order. A row's index plus one is the _id that insert returns and query
     * reports for it; nothing is ever removed, so these ids never shift.
     */
    private final List<ContentValues> mRows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mRows.add(values);
        // The new row's 1-based position is appended to the URI, so the third insert returns
        // <uri>/3.
        return Uri.withAppendedPath(uri, String.valueOf(mRows.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        for (int i = 0; i < mRows.size(); i++) {
            ContentValues row = mRows.get(i);
            // Only the exact selection "in_visible_group = 1" filters. Any other selection,
            // including null, returns every row, and the selection args are ignored.
            if (!(Contacts.IN_VISIBLE_GROUP + " = 1").equals(selection) || row.getAsInteger(Contacts.IN_VISIBLE_GROUP) == 1) {
                Object[] values = new Object[projection.length];
                for (int p = 0; p < projection.length; p++) {
                    // _id is not stored with the row; it comes from the row's position. Every
                    // other projected column is copied by name, so a column that was never
                    // inserted reads as null.
                    values[p] = Contacts._ID.equals(projection[p]) ? (Object) (i + 1) : row.get(projection[p]);
                }
                c.addRow(values);
            }
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        for (ContentValues row : mRows) {
            // Compares the stored lookup key with the URI's last path segment; the first matching
            // row answers.
            if (row.getAsString(Contacts.LOOKUP_KEY).equals(uri.getLastPathSegment())) {
                // Lines end with CRLF, as vCard requires. The only property taken from the row is
                // FN, the display name.
                String card = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + row.getAsString(Contacts.DISPLAY_NAME) + "\r\nEND:VCARD\r\n";
                try {
                    // Each call writes a new temporary file and hands back a read-only descriptor
                    // for it.
                    File f = File.createTempFile("vcard", ".vcf");
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        out.write(card.getBytes(StandardCharsets.UTF_8));
                    }
                    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (IOException e) {
                    // openFile may only throw FileNotFoundException, so a write failure is wrapped
                    // in one.
                    throw new FileNotFoundException(e.toString());
                }
            }
        }
        // Reached only when no row has the requested lookup key.
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
