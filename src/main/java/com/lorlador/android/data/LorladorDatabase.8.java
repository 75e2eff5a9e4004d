package com.lorlador.android.data;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.api.datamodels.OldFileMetaData;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;
import java.util.ArrayList;
import java.util.List;

public class LorladorDatabase {
    private static final String TAG = LorladorDatabase.class.getSimpleName();

    private static List<String> sUndeletableList = new ArrayList<String>();
    private static volatile SQLiteDatabase sDb;
    private Context mContext;

    public void deletePhotoAlbumsTable() {
        sDb.delete("photo_albums", null, null);
    }

    public void deleteMusicAlbumsTable() {
        sDb.delete("music_albums", null, null);
    }

    public void deleteFavoritesTable() {
        // Deleting all favorites fires the per-row delete triggers for every row, not just a table
        // wipe.
        sDb.delete("favorites", null, null);
    }

    public void deleteExportsTable() {
        sDb.delete("exports", null, null);
    }

    // Deletes the FileStructure list of data given the parent path.
    public void deleteFileStructureTable(String parentPath) {
        String where = null;
        String[] whereArgs = null;

        // A null parentPath leaves the where clause null, which deletes every row in
        // file_structure.
        if (parentPath != null) {
            where = "parent_path = ?";
            whereArgs = new String[]{
                    parentPath
            };
        }

        sDb.delete("file_structure", where, whereArgs);
    }

    public void deleteFileStructureTable() {
        sDb.delete("file_structure", null, null);

        LogUtil.d(TAG, "----delete entire filestructure----");
    }

    public void deletePendingUpload() {
        sDb.delete("pending_upload", null, null);
    }

    public void deleteManualandPendingUpload() {
    	// This removes rows of every account that are either not yet uploaded or manual.
    	sDb.delete("pending_upload", "uploaded = 0 OR auto_upload = 0", null);
    }
    
    public void deleteAutoandPendingUpload(String account) {
        // String.valueOf turns a null account into the text "null", so a null never matches rows
        // whose account is SQL NULL.
        sDb.delete("pending_upload", "account = ? AND auto_upload = 1", new String[]{String.valueOf(account)});
    }

    public void deleteNotYetAutoandPendingUpload(String account) {
        // A value of -1 selects auto uploads that have not finished yet. The column defaults to 0,
        // so only rows inserted with -1 explicitly match.
        sDb.delete("pending_upload", "account = ? AND auto_upload = 1 AND timeuploaded = -1", new String[]{String.valueOf(account)});
    }

    public void printTable(String tableName) {
        // Logs every column of every row, so the cost grows with the table size.
        Cursor c = sDb.query(tableName, null, null, null, null, null, null);        
        int iNumCol = c.getColumnCount();

        while (c.moveToNext()) {
            for (int i = 0; i < iNumCol; i++) {
                LogUtil.d(TAG, "Column Name[" + c.getColumnName(i) + "]\t\t\t\t" + ": Value[" + c.getString(i) + "]\n");
            }
        }
        c.close();
    }

    public void removePendingDownload(final String title, final String message) {
        Cursor filterCursor = sDb.query("favorites", null,
                "downloaded = 0", null, null, null, null);
        // The count only decides whether anything was pending. Notifications change only in that
        // case.
        if (filterCursor.getCount() > 0) {
            // Each deleted favorite fires triggers: its local_path is queued in pending_delete,
            // file_structure.favorite is reset to 0, and it is removed from the recent favorites.
            sDb.delete("favorites", "downloaded = 0", null);
            if (title != null && message != null) {
                NotificationUtil.showNotification(mContext, 4001,
                        title, message, false, true,
                        System.currentTimeMillis());
            }

            NotificationUtil.dismissNotification(mContext, 1001);
        }
        filterCursor.close();
    }

    public void removePendingUpload(final String title, final String message, final boolean bAutoUpload) {
        Cursor filterCursor = sDb.query("pending_upload", null,
                "uploaded = 0", null, null, null, null);
        // The count covers pending rows of both kinds, but the delete only removes rows whose
        // auto_upload matches bAutoUpload. So the notification can show even when nothing is
        // deleted.
        if (filterCursor.getCount() > 0) {
            sDb.delete("pending_upload",
                    "uploaded = 0 AND auto_upload = " + (bAutoUpload ? "1 ": "0 "),
                    null);
            if (title != null && message != null) {
                NotificationUtil.showNotification(mContext, 4001,
                        title, message, false, true,
                        System.currentTimeMillis());
            }
        }
        filterCursor.close();
    }

    /**
     * Generate a list of paths the program is NOT allowed to
     * delete from the device.
     *
     * @param undeletableList a list of undeletable paths;
     */
    public void populateUndeletableList(List<String> undeletableList) {
        // The list is static and shared by all instances, so each call replaces the previous
        // contents for all of them.
        sUndeletableList.clear();
        sUndeletableList.addAll(undeletableList);
    }

    /**
     * Check if a certain path contains any undeletable paths.
     *
     * @param path path to check for undeletable paths within.
     * @return true if a path is deletable, false if it contains undeletable paths.
     */
    public boolean deletablePathFromList(String path) {
        for (String undeletablePath : sUndeletableList) {
            Log.d(TAG, "Checking path: " + path + ", undeletable path contains: " + undeletablePath);
            // This is a substring match, not a prefix match, so an undeletable "/DCIM" also blocks
            // "/sdcard/DCIM/a.jpg". An empty list makes every path deletable.
            if (path.contains(undeletablePath)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if a non-regular synced entry directly under the root matches the given path.
     *
     * @param parent the path to check.
     * @return true if the path can be deleted, false if a matching non-regular entry exists.
     */
    public boolean deletablePathFromDatabase(String parent) {
        // Only rows directly under "/" are checked, and only those whose sync_type is not
        // "regular". Rows with a NULL sync_type never match, because != with NULL is not true. The
        // LIKE pattern matches parent anywhere in path, and any % or _ inside parent acts as a
        // wildcard.
        Cursor cursor = sDb.query("file_structure",
                new String[]{"path"},
                "sync_type != ? AND parent_path = ?AND path LIKE ?",
                new String[]{"regular", "/", "%" + parent + "%"},
                null,
                null,
                null
        );

        boolean deletablePath = true;

        if (cursor.getCount() > 0) {
            deletablePath = false;
        }

        cursor.close();
        return deletablePath;
    }

    public Cursor rawQueryOnTable(final String rawQuery, final String[] selectionArgs) {
        // The caller owns the returned cursor and must close it.
        return sDb.rawQuery(rawQuery, selectionArgs);
    }

	public void insertContentValues(ContentValues cv, String tableName) {
	    // Failures throw SQLException instead of returning -1. A table's ON CONFLICT rule still
	    // applies: IGNORE skips the row and REPLACE overwrites the existing one.
	    sDb.insertOrThrow(tableName, null, cv);
	}

    /**
     * Only columns present in the cursor's projection are copied. Fields for absent columns keep
     * their previous values, and unknown columns are ignored.
     */
    public static void mapProjectionToFile(Cursor c, OldFileMetaData file) {
        String cols[] = c.getColumnNames();

        for (String col : cols) {
            int c_index = c.getColumnIndex(col);
            if (col.equals("album")) {
                file.mAlbum = c.getString(c_index);
            } else if (col.equals("artist")) {
                file.mArtist = c.getString(c_index);
            } else if (col.equals("category")) {
                file.mCategoryfromServer = c.getString(c_index);
            } else if (col.equals("favorite")) {
                // Any stored value other than 1 becomes false.
                file.mIsFavorite = c.getInt(c_index) == 1 ? true : false;
            } else if (col.equals("mtime")) {
                file.mLastModified = c.getLong(c_index);
            } else if (col.equals("manifest_name")) {
                file.mManifestName = c.getString(c_index);
            } else if (col.equals("mime")) {
                file.mMime = c.getString(c_index);
            } else if (col.equals("mirrored")) {
                file.mIsMirrored = c.getInt(c_index) == 1 ? true : false;
            } else if (col.equals("name")) {
                file.mName = c.getString(c_index);
            } else if (col.equals("path")) {
                file.setPath(c.getString(c_index));
            } else if (col.equals("id")) {
                file.mId = c.getString(c_index);
            } else if (col.equals("size")) {
            	file.mSize = c.getString(c_index);
            } 
            if (file instanceof FileStructure) {
            }
        }
    }
    
	private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "lorlador.db", null, 63);
        }

        /**
         * The super constructor that takes a DatabaseErrorHandler exists only from API 11. The
         * name, factory and version arguments are ignored, and lorlador.db at version 63 is always
         * opened.
         */
        @TargetApi(11)
        public DatabaseHelper(Context context,
                              String name,
                              SQLiteDatabase.CursorFactory factory,
                              int version,
                              DatabaseErrorHandler errorHandler) {
            super(context, "lorlador.db", null, 63, errorHandler);
        }
        
		@Override
        public void onCreate(SQLiteDatabase db) {
            // Because of UNIQUE(path) ON CONFLICT REPLACE, inserting an existing path deletes the
            // old row and stores the new one with a fresh _id.
            db.execSQL("CREATE TABLE IF NOT EXISTS photo_albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT, count INTEGER, artist TEXT, mime TEXT, id TEXT, size TEXT, favorite INTEGER, mirrored INTEGER, last_refresh_time INTEGER, mtime INTEGER, UNIQUE ( path) ON CONFLICT REPLACE);");

            db.execSQL("CREATE TABLE IF NOT EXISTS music_albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT, count INTEGER, artist TEXT, mime TEXT, id TEXT, size TEXT, favorite INTEGER, mirrored INTEGER, last_refresh_time INTEGER, mtime INTEGER, UNIQUE ( path) ON CONFLICT REPLACE);");

            // Viewing the same path again with the same type replaces the earlier row, keeping one
            // entry per path and type.
            db.execSQL("CREATE TABLE IF NOT EXISTS recents (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, access_time INTEGER, last_known_position INTEGER DEFAULT -1, recently_viewed_type INTEGER, UNIQUE ( path, recently_viewed_type) ON CONFLICT REPLACE);");

            // ON CONFLICT IGNORE keeps the first favorite for a path. An ignored insert adds no
            // row, so the insert trigger does not fire for it.
            db.execSQL("CREATE TABLE IF NOT EXISTS favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, downloaded INTEGER DEFAULT 0, local_path TEXT, retry_counter INTEGER DEFAULT 0, account_email TEXT, UNIQUE ( path) ON CONFLICT IGNORE);");

            db.execSQL("CREATE TABLE IF NOT EXISTS file_structure (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT, name TEXT, manifest_name TEXT, mime TEXT, path TEXT, type INTEGER, id TEXT, parent_path TEXT, size TEXT, sync_type TEXT, origin_device TEXT, is_deleting INTEGER, favorite INTEGER, mirrored INTEGER, last_refresh_time INTEGER, is_uploaded INTEGER, pending_local TEXT, mtime INTEGER, category TEXT, absolute_parent_path TEXT, UNIQUE ( path) ON CONFLICT REPLACE);");
            
            // The same name, local path, destination and account are queued only once. Later
            // duplicates are silently skipped.
            db.execSQL("CREATE TABLE IF NOT EXISTS pending_upload (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, local_path TEXT, destination_path TEXT, uploaded INTEGER DEFAULT 0, account TEXT, auto_upload INTEGER DEFAULT 0, timeuploaded INTEGER DEFAULT 0, absolute_parent_path TEXT, retry_counter INTEGER DEFAULT 0, UNIQUE ( name, local_path, destination_path, account) ON CONFLICT IGNORE);");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS pending_delete (_id INTEGER PRIMARY KEY AUTOINCREMENT, local_path TEXT, UNIQUE ( local_path) ON CONFLICT REPLACE);");

            db.execSQL("CREATE TABLE IF NOT EXISTS user_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting_key TEXT, setting_value TEXT, email TEXT, UNIQUE (setting_key, email) ON CONFLICT REPLACE);");

            // exports has no unique constraint, so the same path can be queued more than once.
            db.execSQL("CREATE TABLE IF NOT EXISTS exports (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, downloaded INTEGER DEFAULT 0, local_path TEXT, retry_counter INTEGER DEFAULT 0);");

            db.execSQL("CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, priority INTEGER,topic TEXT, title TEXT, message TEXT, button_text TEXT, url INTEGER, published INTEGER, expires INTEGER, slug TEXT, instance_id TEXT NOT NULL, last_refresh_time INTEGER, sent_msg_received INTEGER DEFAULT 0, UNIQUE ( instance_id) ON CONFLICT REPLACE);");

            db.execSQL("CREATE TABLE IF NOT EXISTS recently_added_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT, name TEXT, manifest_name TEXT, mime TEXT, path TEXT, type INTEGER, id TEXT NOT NULL, size TEXT, file_type INTEGER, category TEXT, last_refresh_time INTEGER, UNIQUE ( path) ON CONFLICT REPLACE);");

            // A trigger to manage deletion of a Favorite object.
            db.execSQL(" CREATE TRIGGER IF NOT EXISTS delete_favorite_insert_pending_delete AFTER DELETE ON favorites FOR EACH ROW BEGIN  INSERT INTO pending_delete(local_path) VALUES ( OLD.local_path); END;");

            // A trigger to update the favorite status in FileStructure.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS insert_favorite_update_file_structure AFTER INSERT ON favorites BEGIN  UPDATE file_structure SET favorite = 1 WHERE path = NEW.path; END;");

            // Unfavoriting clears the flag on the matching file_structure row by path.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_file_structure AFTER DELETE ON favorites BEGIN  UPDATE file_structure SET favorite = 0 WHERE path = OLD.path; END;");

            // A trigger to manage the number of ten recently viewed photos.
            db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_photo_from_recent_if_more_than_ten_63 AFTER INSERT ON recents WHEN  ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 0) > 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 0 ORDER BY access_time DESC LIMIT 10 );END");

            // A trigger to manage the number of ten recently opened music.
            db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_music_from_recent_if_more_than_ten_63 AFTER INSERT ON recents WHEN  ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 2) > 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 2 ORDER BY access_time DESC LIMIT 10 );END");

            // A trigger to manage the number of ten recently opened videos.
            db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_video_from_recent_if_more_than_ten_63 AFTER INSERT ON recents WHEN  ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 1) > 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 1 ORDER BY access_time DESC LIMIT 10 );END");

            // A trigger to manage the number of ten recently opened documents.
            db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_document_from_recent_if_more_than_ten_63 AFTER INSERT ON recents WHEN  ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 3) > 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 3 ORDER BY access_time DESC LIMIT 10 );END");

            // A trigger to manage the number of ten recently opened favorites.
            db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_favorite_from_recent_if_more_than_ten_63 AFTER INSERT ON recents WHEN  ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 4) > 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 4 ORDER BY access_time DESC LIMIT 10 );END");

            // A trigger to handle the removal of favorite flag from a photo album after it is unfavorited.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_photo_album_63 AFTER UPDATE OF favorite ON file_structure WHEN NEW.favorite = 0 AND  ( SELECT COUNT(*) FROM file_structure WHERE album = NEW.album AND mime LIKE '%image%' AND (artist = NEW.artist OR artist IS NULL AND NEW.artist IS NULL)) = 0 BEGIN UPDATE photo_albums SET favorite = 0 WHERE name = NEW.album AND (artist = NEW.artist OR artist IS NULL AND NEW.artist IS NULL);  END;");

            // A trigger to handle the removal of favorite flag from a music album after it is unfavorited.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_music_album_63 AFTER UPDATE OF favorite ON file_structure WHEN NEW.favorite = 0 AND  ( SELECT COUNT(*) FROM file_structure WHERE album = NEW.album AND mime LIKE '%audio%' AND (artist = NEW.artist OR artist IS NULL AND NEW.artist IS NULL)) = 0 BEGIN UPDATE music_albums SET favorite = 0 WHERE name = NEW.album AND (artist = NEW.artist OR artist IS NULL AND NEW.artist IS NULL);  END;");
            // A trigger to remove a deleted Favorite from the recent favorites.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_delete_recent_63 AFTER DELETE ON favorites BEGIN  DELETE FROM recents WHERE path = OLD.path AND recently_viewed_type = 4;  END;");
            // A trigger to mark a file as uploaded in FileStructure once its pending upload is done.
            db.execSQL(" CREATE TRIGGER IF NOT EXISTS update_file_structure_after_update_pending_upload AFTER UPDATE OF uploaded ON pending_upload WHEN NEW.uploaded = 1 BEGIN  UPDATE file_structure SET is_uploaded = 1 WHERE name = NEW.name AND absolute_parent_path = NEW.absolute_parent_path; END");
        }

	}

    private String orderByNameWithInteger(String columnName, String secondaryColumnName) {
        StringBuilder rawQuery = new StringBuilder();
        // The clause starts with a space so it can be appended directly to a query string.
        rawQuery.append(" ORDER BY ");

        // The secondary column, when given, is sorted descending before the name.
        if (secondaryColumnName != null) {
            rawQuery.append(secondaryColumnName + " DESC, ");
        }

        // CAST to number yields 0 for text with no leading digits, so such names sort by their
        // upper-cased text while numeric names sort by value. For example "10", "2", "apple" give
        // 10, 2 and "APPLE". SQLite orders numbers before text, so this yields 2, 10, APPLE. A
        // name of exactly "0" also casts to 0 and sorts as the text "0".
        rawQuery.append("case when cast(" + columnName + " as number) = 0 then UPPER(" + columnName + ")" +
                        " when cast(" + columnName + " as number) <> 0 then cast(" + columnName + " as number) " +
                        "end");


        rawQuery.append(" ASC");
        
        return rawQuery.toString();
    }

    public interface LorladorDatabaseDataHelper {
        void insertOrUpdate(OldFileMetaData file);
        void insertOrUpdateComplete();
    }
}
