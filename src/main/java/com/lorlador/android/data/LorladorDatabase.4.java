package com.lorlador.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.Favorite;
import com.lorlador.android.api.datamodels.OldFileMetaData;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;
import java.util.ArrayList;

/**
 * Data access for files, favorites, exports and albums, all running on the shared sDb connection.
 */
public class LorladorDatabase {

    /**
     * This connection is static, so every instance shares it. It must be opened before any method
     * runs, since each method dereferences it directly.
     */
    private static volatile SQLiteDatabase sDb;

    private static final String TAG = LorladorDatabase.class.getSimpleName();

    private Context mContext;

    /**
     * Returns only rows whose category is 'documents'. The caller must close the cursor.
     */
    public Cursor getDocuments(int sortBy) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ").append("_id").append(", ").append("name").append(", ")
        .append("artist").append(", ").append("id").append(", ").append("path").append(", ")
        .append("mime").append(", ").append("size").append(",").append("favorite").append(", ")
        .append("mirrored").append(", ").append("category").append(" FROM ").append("file_structure")
        .append(" WHERE ").append("category").append(" = ").append("'").append("documents").append("'");

        switch (sortBy) {
        case 0:
            // sort by name
            query.append(orderByNameWithInteger("name", null));
            break;
        case 1:
            // sort by modification time, newest first
            query.append(" ORDER BY ").append("mtime").append(" DESC");
            break;
        // Any other sortBy adds no ORDER BY, so SQLite returns rows in no defined order.
        default:
            break;
        }

        Cursor c = sDb.rawQuery(query.toString(), null);
        return c;
    }

    public void exportFile(String userid, OldFileMetaData... files) {

        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ");
        query.append("exports");
        query.append(" (");
        query.append("path");
        query.append(", ");
        query.append("local_path");
        query.append(", ");
        query.append("retry_counter");
        query.append(") ");
        query.append("VALUES (?, ?, ?)");

        // The statement is compiled once and reused for every file in the varargs list. An empty
        // list inserts nothing.
        SQLiteStatement insert = sDb.compileStatement(query.toString());
        for (OldFileMetaData file : files) {
            LogUtil.d(TAG, "Export file: " + file.mName);
            // Each file gets its own transaction, so a failure rolls back only that file and the
            // loop carries on with the next. All three parameters are rebound on every pass, so no
            // clearBindings is needed.
            sDb.beginTransaction();
            try {
                insert.bindString(1, file.getPath());
                insert.bindString(2, file.mDownloadToPath);
                insert.bindLong(3, 0);
                insert.execute();

                sDb.setTransactionSuccessful();

            } catch (Exception e) {
                e.getStackTrace();
            } finally {
                sDb.endTransaction();
            }
        }
    }

    /**
     * Queues every audio file of the album for export. A file matches when its album, parent_path
     * and artist equal the album's name, path and artist.
     */
    public void exportMusicAlbum(Album album, String userEmail) {
        LogUtil.d(TAG, "Export album name: " + album.mName + " and artist: " + album.mArtist);
        String[] projection = { "path" };
        StringBuilder selection = new StringBuilder();
        selection.append("album");
        selection.append(" = ? AND ");
        selection.append("parent_path");
        selection.append(" = ? AND ");
        selection.append("artist");
        String[] selectionArgs;
        // A null artist needs IS NULL, because "= NULL" matches no row in SQL. The selectionArgs
        // array carries two or three values so it matches the number of placeholders.
        if (album.mArtist != null) {
            selection.append(" = ?");
            selectionArgs = new String[] { album.mName, album.getPath(), album.mArtist };
        } else {
            selection.append(" IS NULL");
            selectionArgs = new String[] { album.mName, album.getPath() };
        }

        selection.append(" AND ");
        // LIKE '%audio%' accepts any mime containing "audio" anywhere. SQLite LIKE ignores case
        // for ASCII.
        selection.append("mime");
        selection.append(" LIKE '%audio%'");

        Cursor desiredCursor = sDb.query("file_structure", projection, selection.toString(),
                selectionArgs, null, null, null);

        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ");
        query.append("exports");
        query.append(" (");
        query.append("path");
        query.append(", ");
        query.append("local_path");
        query.append(", ");
        query.append("retry_counter");
        query.append(") ");
        query.append("VALUES (?, ?, ?)");

        SQLiteStatement insert = sDb.compileStatement(query.toString());
        // The whole album goes into one transaction. Any failing insert rolls back every row for
        // the album, and the exception is then swallowed.
        sDb.beginTransaction();
        try {
            while (desiredCursor.moveToNext()) {
                // local_path (parameter 2) is never bound, so SQLite inserts NULL there.
                // retry_counter starts at 0.
                insert.bindString(1, desiredCursor.getString(0));
                insert.bindLong(3, 0);
                insert.execute();
                // Clearing the bindings stops one row's values from carrying over to the next
                // execute.
                insert.clearBindings();
            }
            sDb.setTransactionSuccessful();

        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
            if (desiredCursor != null) {
                desiredCursor.close();
            }
        }

    }

    /**
     * Works like exportMusicAlbum, but only files whose mime contains "image" are queued.
     */
    public void exportPhotoAlbum(Album album, String userEmail) {
        String[] projection = { "path" };
        StringBuilder selection = new StringBuilder();
        selection.append("album");
        selection.append(" = ? AND ");
        selection.append("parent_path");
        selection.append(" = ? AND ");
        selection.append("artist");
        String[] selectionArgs;
        if (album.mArtist != null) {
            selection.append(" = ?");
            selectionArgs = new String[] { album.mName, album.getPath(), album.mArtist };
        } else {
            selection.append(" IS NULL");
            selectionArgs = new String[] { album.mName, album.getPath() };
        }

        selection.append(" AND ");
        selection.append("mime");
        selection.append(" LIKE '%image%'");

        LogUtil.d(TAG, " photo selection from content sql: " + selection.toString());
        Cursor desiredCursor = sDb.query("file_structure", projection, selection.toString(),
                selectionArgs, null, null, null);

        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ");
        query.append("exports");
        query.append(" (");
        query.append("path");
        query.append(", ");
        query.append("local_path");
        query.append(", ");
        query.append("retry_counter");
        query.append(") ");
        query.append("VALUES (?, ?, ?)");

        SQLiteStatement insert = sDb.compileStatement(query.toString());

        sDb.beginTransaction();
        try {
            while (desiredCursor.moveToNext()) {
                insert.bindString(1, desiredCursor.getString(0));
                insert.bindLong(3, 0);
                insert.execute();
                insert.clearBindings();
            }
            sDb.setTransactionSuccessful();

        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
            if (desiredCursor != null) {
                desiredCursor.close();
            }
        }
    }

    /**
     * Adds one favorites row for userid with retry_counter 0 and downloaded left to its column
     * default.
     */
    public void favoriteFile(String userid, OldFileMetaData file) {

        StringBuilder query = new StringBuilder();
        // OR IGNORE makes SQLite skip a row that would break a table constraint instead of raising
        // an error, so favoriting twice is harmless.
        query.append("INSERT OR IGNORE INTO ");
        query.append("favorites");
        query.append(" (");
        query.append("path");
        query.append(", ");
        query.append("local_path");
        query.append(", ");
        query.append("account_email");
        query.append(", ");
        query.append("retry_counter");
        query.append(") ");
        query.append("VALUES (?, ?, ?, ?)");

        SQLiteStatement insert = sDb.compileStatement(query.toString());

        sDb.beginTransaction();
        // local_path (parameter 2) stays unbound and is stored as NULL until fileDownloaded fills
        // it in.
        insert.bindString(1, file.getPath());
        insert.bindString(3, userid);
        insert.bindLong(4, 0);

        try {
            insert.execute();
            sDb.setTransactionSuccessful();

        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
        }
    }

    /**
     * Marks the music album as favorite, then adds each of its audio files to favorites.
     */
    public void favoriteMusicAlbum(Album album, String userEmail) {
        LogUtil.d(TAG, "Favorite album name: " + album.mName + " and artist: " + album.mArtist);
        StringBuilder selection = new StringBuilder();
        selection.append("UPDATE ").append("music_albums").append(" SET ").append("favorite")
                .append(" = 1 WHERE ").append("name").append(" = ? AND ").append("path")
                .append(" = ? AND ").append("artist");
        // The placeholder count must match the binds below: two when the artist is null, three
        // otherwise.
        if (album.mArtist != null) {
            selection.append(" = ?");
        } else {
            selection.append(" IS NULL");
        }

        SQLiteStatement update = sDb.compileStatement(selection.toString());

        // The album flag update is committed in its own transaction before the file rows are
        // added. A later failure while inserting files leaves the album marked as favorite.
        sDb.beginTransaction();
        update.bindString(1, album.mName);
        update.bindString(2, album.getPath());
        if (album.mArtist != null) {
            update.bindString(3, album.mArtist);
        }

        try {
            update.execute();
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
        }

        String[] projection = { "path" };
        StringBuilder query = new StringBuilder();
        query.append("album");
        query.append(" = ? AND ");
        query.append("parent_path");
        query.append(" = ? AND ");
        query.append("artist");
        String[] selectionArgs;
        if (album.mArtist != null) {
            query.append(" = ?");
            selectionArgs = new String[] { album.mName, album.getPath(), album.mArtist };
        } else {
            query.append(" IS NULL");
            selectionArgs = new String[] { album.mName, album.getPath() };
        }

        query.append(" AND ");
        query.append("mime");
        query.append(" LIKE '%audio%'");

        Cursor desiredCursor = sDb.query("file_structure", projection, query.toString(),
                selectionArgs, null, null, null);

        StringBuilder insert = new StringBuilder();
        insert.append("INSERT OR IGNORE INTO ");
        insert.append("favorites");
        insert.append(" (");
        insert.append("path");
        insert.append(", ");
        insert.append("local_path");
        insert.append(", ");
        insert.append("account_email");
        insert.append(", ");
        insert.append("retry_counter");
        insert.append(") ");
        insert.append("VALUES (?, ?, ?, ?)");

        SQLiteStatement statement = sDb.compileStatement(insert.toString());

        // Every audio file of the album is added as a favorite for userEmail, all in one
        // transaction.
        sDb.beginTransaction();
        try {
            while (desiredCursor.moveToNext()) {
                statement.bindString(1, desiredCursor.getString(0));
                statement.bindString(3, userEmail);
                statement.bindLong(4, 0);
                statement.execute();
                statement.clearBindings();
            }
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
            if (desiredCursor != null) {
                desiredCursor.close();
            }
        }
    }

    /**
     * Works like favoriteMusicAlbum, but for photo_albums and image files.
     */
    public void favoritePhotoAlbum(Album album, String userEmail) {
        StringBuilder selection = new StringBuilder();
        selection.append("UPDATE ").append("photo_albums").append(" SET ").append("favorite")
                .append(" = 1 WHERE ").append("name").append(" = ? AND ").append("path")
                .append(" = ? AND ").append("artist");
        if (album.mArtist != null) {
            selection.append(" = ?");
        } else {
            selection.append(" IS NULL");
        }

        LogUtil.d(TAG, "favorite photo album sql: " + selection.toString());

        SQLiteStatement update = sDb.compileStatement(selection.toString());

        sDb.beginTransaction();
        update.bindString(1, album.mName);
        update.bindString(2, album.getPath());
        if (album.mArtist != null) {
            update.bindString(3, album.mArtist);
        }

        try {
            update.execute();
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
        }

        String[] projection = { "path" };
        StringBuilder query = new StringBuilder();

        query.append("album");
        query.append(" = ? AND ");
        query.append("parent_path");
        query.append(" = ? AND ");
        query.append("artist");
        String[] selectionArgs;
        if (album.mArtist != null) {
            query.append(" = ?");
            selectionArgs = new String[] { album.mName, album.getPath(), album.mArtist };
        } else {
            query.append(" IS NULL");
            selectionArgs = new String[] { album.mName, album.getPath() };
        }

        query.append(" AND ");
        query.append("mime");
        query.append(" LIKE '%image%'");

        Cursor desiredCursor = sDb.query("file_structure", projection, query.toString(),
                selectionArgs, null, null, null);

        StringBuilder insert = new StringBuilder();
        insert.append("INSERT OR IGNORE INTO ");
        insert.append("favorites");
        insert.append(" (");
        insert.append("path");
        insert.append(", ");
        insert.append("local_path");
        insert.append(", ");
        insert.append("account_email");
        insert.append(", ");
        insert.append("retry_counter");
        insert.append(") ");
        insert.append("VALUES (?, ?, ?, ?)");

        SQLiteStatement statement = sDb.compileStatement(insert.toString());

        sDb.beginTransaction();
        try {

            while (desiredCursor.moveToNext()) {
                statement.bindString(1, desiredCursor.getString(0));
                statement.bindString(3, userEmail);
                statement.bindLong(4, 0);
                statement.execute();
                statement.clearBindings();
            }
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
            if (desiredCursor != null) {
                desiredCursor.close();
            }
        }
    }

    /**
     * Deletes every favorites row with this file's path, whatever account_email it holds.
     */
    public void unfavoriteFile(OldFileMetaData file) {
        StringBuilder unfavorite = new StringBuilder();
        unfavorite.append("DELETE FROM ").append("favorites").append(" WHERE ").append("path")
                .append(" = ?");

        SQLiteStatement statement = sDb.compileStatement(unfavorite.toString());

        sDb.beginTransaction();
        statement.bindString(1, file.getPath());

        try {
            statement.execute();
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
        }
    }

    /**
     * Same as the overload above, but takes the remote path directly.
     */
    public void unfavoriteFile(String path) {
        StringBuilder unfavorite = new StringBuilder();
        unfavorite.append("DELETE FROM ").append("favorites").append(" WHERE ").append("path")
                .append(" = ?");

        SQLiteStatement statement = sDb.compileStatement(unfavorite.toString());

        sDb.beginTransaction();
        statement.bindString(1, path);

        try {
            statement.execute();
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
        }
    }
    /**
     * Clears the album's favorite flag, then removes its files from favorites one at a time.
     */
    public void unfavoritePhotoAlbum(Album album) {
        StringBuilder selection = new StringBuilder();
        selection.append("UPDATE ").append("photo_albums").append(" SET ").append("favorite").append(" = 0")
                .append(" WHERE ").append("name").append(" = ? AND ").append("path")
                .append(" = ? AND ").append("artist");
        if (album.mArtist != null) {
            selection.append(" = ?");
        } else {
            selection.append(" IS NULL");
        }

        SQLiteStatement update = sDb.compileStatement(selection.toString());

        sDb.beginTransaction();
        update.bindString(1, album.mName);
        update.bindString(2, album.getPath());
        if (album.mArtist != null) {
            update.bindString(3, album.mArtist);
        }

        try {
            update.execute();
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
        }

        // Files are matched only by album name and the 'photos' category. Path and artist are not
        // checked, so same-named albums elsewhere are also affected.
        StringBuilder selectStatement = new StringBuilder();
        selectStatement.append("SELECT ").append("path").append(" FROM ").append("file_structure").append(" WHERE album = ?")
        .append(" AND category = 'photos'");

        Cursor c = sDb.rawQuery(selectStatement.toString(), new String[]{album.mName});
        try {
            // Each path is deleted through unfavoriteFile, which opens a separate transaction per
            // file.
            while (c.moveToNext()) {
                unfavoriteFile(c.getString(0));
            }
        } catch (Exception exception) {
            exception.getStackTrace();
        }
    }

    /**
     * Same as unfavoritePhotoAlbum, but for music_albums and the 'music' category.
     */
    public void unfavoriteMusicAlbum(Album album) {
        StringBuilder selection = new StringBuilder();
        selection.append("UPDATE ").append("music_albums").append(" SET ").append("favorite").append(" = 0")
                .append(" WHERE ").append("name").append(" = ? AND ").append("path")
                .append(" = ? AND ").append("artist");
        if (album.mArtist != null) {
            selection.append(" = ?");
        } else {
            selection.append(" IS NULL");
        }

        SQLiteStatement update = sDb.compileStatement(selection.toString());

        sDb.beginTransaction();
        update.bindString(1, album.mName);
        update.bindString(2, album.getPath());
        if (album.mArtist != null) {
            update.bindString(3, album.mArtist);
        }

        try {
            update.execute();
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
        }

        // Files are matched only by album name and the 'music' category. Path and artist are not
        // checked.
        StringBuilder selectStatement = new StringBuilder();
        selectStatement.append("SELECT ").append("path").append(" FROM ").append("file_structure").append(" WHERE album = ?")
        .append(" AND category = 'music'");

        Cursor c = sDb.rawQuery(selectStatement.toString(), new String[]{album.mName});
        try {
            while (c.moveToNext()) {
                unfavoriteFile(c.getString(0));
            }
        } catch (Exception exception) {
            exception.getStackTrace();
        }
    }

    /*
     * If file_action = 0, get the count of favorites to be downloaded. If
     * file_action = 1, get the count of exported files to be downloaded. If
     * file_action = 2: get the count of all pending file to download.
     */
    public int getFileToDownloadCount(int file_action) {
        // Any file_action other than 0, 1 or 2 leaves count at 0.
        int count = 0;
        Cursor c;
        int countF;
        StringBuilder query = new StringBuilder();
        if (file_action == 0) {
            query.append("SELECT COUNT(*)").append(" FROM ").append("favorites")
                    .append(" WHERE downloaded = 0");

            c = sDb.rawQuery(query.toString(), null);
            if (c != null && c.moveToNext()) {
                count = c.getInt(0);
            }
            if (c != null) {
                c.close();
            }
        } else if (file_action == 1) {
            query.append("SELECT COUNT(*)").append(" FROM ").append("exports")
                    .append(" WHERE downloaded = 0");

            c = sDb.rawQuery(query.toString(), null);
            if (c != null && c.moveToNext()) {
                count = c.getInt(0);
            }
            if (c != null) {
                c.close();
            }
        } else if (file_action == 2) {
            // UNION ALL returns one count row per table, and the loop below adds them up. With 3
            // pending favorites and 2 pending exports the rows are 3 and 2, giving 5. Plain UNION
            // would merge equal rows, so 3 and 3 would come back as a single 3.
            query.append("SELECT COUNT(*)").append(" FROM ").append("favorites")
                    .append(" WHERE downloaded = 0").append(" UNION ALL ")
                    .append("SELECT COUNT(*)").append(" FROM ").append("exports")
                    .append(" WHERE downloaded = 0");

            c = sDb.rawQuery(query.toString(), null);
            // Both the null check and the loop are needed: in mode 2 the cursor has two rows, in
            // the other modes it has one.
            while (c != null && c.moveToNext()) {
                countF = c.getInt(0);
                count += countF;
            }
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    /*
     * If file_action = 0, get the favorites to be downloaded. If
     * file_action = 1, get the exported files to be downloaded. If
     * file_action = 2: get all pending files to download.
     */
    public Cursor getFileToDownload(int file_action) {

        // Selects from file_structure joined with the favorites table, the exports table, or both,
        // depending on file_action.
        StringBuilder query = new StringBuilder();

        if (file_action == 0) {
            // The WHERE clause requires favorites.path to equal file_structure.path, so despite
            // LEFT OUTER JOIN only paths present in both tables come back. A favorite with no
            // file_structure row is left out here, although getFileToDownloadCount still counts
            // it.
            query.append("SELECT ")
            .append("file_structure.").append("album").append(", ")
            .append("file_structure.").append("artist").append(", ")
            .append("file_structure.").append("name").append(", ")
            .append("file_structure.").append("mime").append(", ")
            .append("file_structure.").append("id").append(", ")
            .append("file_structure.").append("size").append(", ")
            .append("file_structure.").append("category").append(", ")
            .append("favorites.").append("local_path").append(", ")
            .append("favorites.").append("path")
            .append(" FROM ").append("file_structure")
            .append(" LEFT OUTER JOIN favorites")
            .append(" WHERE ").append("file_structure.path").append(" = ").append("favorites.path")
            .append(" AND favorites.downloaded = 0");

        }

        else if (file_action == 1) {
            query.append("SELECT ")
            .append("file_structure.").append("album").append(", ")
            .append("file_structure.").append("artist").append(", ")
            .append("file_structure.").append("name").append(", ")
            .append("file_structure.").append("mime").append(", ")
            .append("file_structure.").append("id").append(", ")
            .append("file_structure.").append("size").append(", ")
            .append("file_structure.").append("category").append(", ")
            .append("exports.").append("local_path").append(", ")
            .append("exports.").append("path")
            .append(" FROM ").append("file_structure")
            .append(" LEFT OUTER JOIN exports")
            .append(" WHERE ").append("file_structure.path").append(" = ").append("exports.path")
            .append(" AND exports.downloaded = 0");
        } else if (file_action == 2) {
            // UNION ALL keeps duplicates, so a path that is both a pending favorite and a pending
            // export appears twice. Both halves must select the same nine columns in the same
            // order.
            query.append("SELECT ")
            .append("file_structure.").append("album").append(", ")
            .append("file_structure.").append("artist").append(", ")
            .append("file_structure.").append("name").append(", ")
            .append("file_structure.").append("mime").append(", ")
            .append("file_structure.").append("id").append(", ")
            .append("file_structure.").append("size").append(", ")
            .append("file_structure.").append("category").append(", ")
            .append("favorites.").append("local_path").append(", ")
            .append("favorites.").append("path")
            .append(" FROM ").append("file_structure")
            .append(" LEFT OUTER JOIN favorites")
            .append(" WHERE ").append("file_structure.path").append(" = ").append("favorites.path")
            .append(" AND favorites.downloaded = 0")
            .append(" UNION ALL ").append("SELECT ").append("file_structure.").append("album").append(", ")
            .append("file_structure.").append("artist").append(", ")
            .append("file_structure.").append("name").append(", ")
            .append("file_structure.").append("mime").append(", ")
            .append("file_structure.").append("id").append(", ")
            .append("file_structure.").append("size").append(", ")
            .append("file_structure.").append("category").append(", ")
            .append("exports.").append("local_path").append(", ")
            .append("exports.").append("path")
            .append(" FROM ").append("file_structure")
            .append(" LEFT OUTER JOIN exports")
            .append(" WHERE ").append("file_structure.path").append(" = ").append("exports.path")
            .append(" AND exports.downloaded = 0");
        }

        // The caller owns the returned cursor and must close it.
        return sDb.rawQuery(query.toString(), null);
    }

    /**
     * Lists the pending favorites, exports or both, chosen by file_action as in getFileToDownload,
     * as Favorite objects. The cursor is closed before returning.
     */
    public ArrayList<Favorite> getPendingDownloadsOnDeleteFolder(String deletingParentPath, int file_action) {
        ArrayList<Favorite> pendingFilesOnDelete = null;
        Cursor c = getFileToDownload(file_action);


        // Returns null, not an empty list, when there are no pending rows, so callers must check
        // for null.
        if (c.getCount() > 0) {
            pendingFilesOnDelete = new ArrayList<Favorite>();
            while (c.moveToNext()) {
                Favorite fav = new Favorite();
                // These indexes follow the column order of the SELECT in getFileToDownload: album,
                // artist, name, mime, id, size, category, local_path, path. Reordering that SELECT
                // breaks this mapping.
                fav.mAlbum = c.getString(0);
                fav.mArtist = c.getString(1);
                fav.mName = c.getString(2);
                fav.mMime = c.getString(3);
                fav.mId = c.getString(4);
                fav.mSize = c.getString(5);
                fav.mCategoryfromServer = c.getString(6);
                fav.mLocalPath = c.getString(7);
                fav.setPath(c.getString(8));
                pendingFilesOnDelete.add(fav);
                
            }
        }
        c.close();
        return pendingFilesOnDelete;
    }

    /**
     * Setting downloaded to 1 drops the row out of the "downloaded = 0" queries above. Every
     * favorites row with this path is updated.
     */
    public void fileDownloaded(Favorite file) {
        ContentValues cv = new ContentValues();
        cv.put("downloaded", 1);
        cv.put("local_path", file.mLocalPath);
        sDb.update("favorites", cv, "path" + " = ?",
                new String[] { file.getPath() });
    }

    /**
     * Removes a finished export and dismisses notification id 1004.
     */
    public void doneFileExport(Favorite file) {
        LogUtil.v(TAG, "--doneFileExport-delete filename: " + file.mName + " downloadpath:"
                + file.mDownloadToPath + " path:" + file.getPath());
        // Export rows are deleted rather than flagged once done. Both local_path and path must
        // match, so the same file exported to another local path keeps its row.
        sDb.delete("exports",
                "local_path" + " = ? AND " + "path" + " = ?", new String[] {
                        file.mDownloadToPath, file.getPath() });

        // mContext must be set before this runs, since the notification call needs it.
        NotificationUtil.dismissNotification(mContext, 1004);
    }
}
