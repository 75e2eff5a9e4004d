package com.lorlador.android.data;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.OldFileMetaData;
import java.util.ArrayList;
import java.util.List;

public class LorladorDatabase {
    private static final String TAG = LorladorDatabase.class.getSimpleName();
    public static final String DATABASE_NAME = "lorlador.db";

    public static final int DATABASE_VERSION = 63;
    public static final String TABLE_FILE_STRUCTURE = "file_structure";
    public static final String TABLE_PENDING_UPLOAD = "pending_upload";
    public static final String TABLE_FAVORITES = "favorites";
    public static final String TABLE_PENDING_DELETE = "pending_delete";
    public static final String TABLE_PHOTO_ALBUMS = "photo_albums";
    public static final String TABLE_MUSIC_ALBUMS = "music_albums";
    public static final String TABLE_RECENTS = "recents";
    public static final String TABLE_EXPORTS = "exports";
    public static final String TABLE_USER_SETTINGS = "user_settings";
    public static final String TABLE_RECENTLY_ADDED = "recently_added_files";
    public static final String TABLE_MESSAGES = "messages";
    public static final String TABLE_HIGHLIGHTS = "highlights";
    public static final String TABLE_CONTENT = "content";
    public static final String TABLE_EVERYTHING = "everything";
    
    public static final String SETTING_V2_TOUR_SHOWN = "v2_tour_shown";
    public static final String SETTING_ENCRYPTION_UPGRADED = "encryption_upgraded";
    public static final String SETTING_ONBOARD_SHOWN = "onboward_shown";
    public static final String SETTING_PRELOAD = "preload";
    public static final String SETTING_PRELOAD_PROMO_SHOWN = "preload_promo_shown";

    /**
     * Runs after each insert once there are more than 10 rows with recently_viewed_type 0. The
     * DELETE then keeps only the _ids of the 10 type 0 rows with the latest access_time. The _63
     * triggers test the numeric recently_viewed_type; the older ones test the category text.
     */
    private static final String CREATE_TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN_63 = " CREATE TRIGGER IF NOT EXISTS remove_old_photo_from_recent_if_more_than_ten_63"
            + " AFTER INSERT ON recents"
            + " WHEN "
            + " ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 0) > 10"
            + " BEGIN DELETE FROM recents WHERE _id NOT IN ("
            + " SELECT _id FROM recents WHERE recently_viewed_type = 0 ORDER BY access_time DESC LIMIT "
            + 10 + " );" + "END";
    private static final String CREATE_TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN = " CREATE TRIGGER IF NOT EXISTS remove_old_video_from_recent_if_more_than_ten AFTER INSERT ON recents"
            + " WHEN "
            + " ( SELECT COUNT(*) FROM recents WHERE category = 'videos') > 10"
            + " BEGIN DELETE FROM recents WHERE _id NOT IN ("
            + " SELECT _id FROM recents WHERE category = 'videos' ORDER BY access_time DESC LIMIT "
            + 10 + " );" + "END";
    private static final String CREATE_TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN_63 = " CREATE TRIGGER IF NOT EXISTS remove_old_video_from_recent_if_more_than_ten_63 AFTER INSERT ON recents"
            + " WHEN "
            + " ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 1) > 10"
            + " BEGIN DELETE FROM recents WHERE _id NOT IN ("
            + " SELECT _id FROM recents WHERE recently_viewed_type = 1 ORDER BY access_time DESC LIMIT "
            + 10 + " );" + "END";
    /**
     * AFTER UPDATE OF uploaded fires only on an UPDATE that sets that column, not on an insert
     * that already has uploaded = 1. The file_structure row is matched on name plus
     * absolute_parent_path, not on path.
     */
    private static final String CREATE_TRIGGER_UPDATE_FILE_STRUCTURE_AFTER_UPDATE_PENDING_UPLOAD = " CREATE TRIGGER IF NOT EXISTS update_file_structure_after_update_pending_upload AFTER UPDATE OF uploaded"
            + " ON pending_upload" + " WHEN NEW.uploaded = 1" + " BEGIN " + " UPDATE"
            + " file_structure SET is_uploaded = 1" + " WHERE name = NEW.name AND"
            + " absolute_parent_path = NEW.absolute_parent_path;" + " END";
    /**
     * Favorite takes no bound value; it is the count of favorites rows whose path equals
     * placeholder 13. So 20 placeholders fill 20 columns, and placeholders 14 to 20 bind mirrored
     * through absolute_parent_path.
     */
    private static final String SQL_INSERT_INTO_FILE_STRUCTURE = "INSERT OR REPLACE INTO " + TABLE_FILE_STRUCTURE
            + " (album, artist, name, manifest_name, mime, path,"
            + " type, id, parent_path, sync_type, origin_device, size,"
            + " favorite, mirrored, last_refresh_time, is_uploaded, "
            + "pending_local, mtime, category,"
            + " absolute_parent_path) VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT COUNT(*) FROM " + TABLE_FAVORITES
            + " WHERE path = ?), ?, ?, ?, ?, ?,"
            + " ?, ?)";
    private static final String SQL_INSERT_INTO_RECENTLY_ADDED = "INSERT OR REPLACE INTO " + TABLE_RECENTLY_ADDED
            + " (album, artist, name, manifest_name, mime, path, type, id, size, file_type, category, last_refresh_time) VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_INSERT_INTO_RECENTS = "INSERT OR REPLACE INTO " + TABLE_RECENTS
            + " (path, access_time, last_known_position, recently_viewed_type) VALUES (?, ?, ?, ?)";
    private static final String SQL_INSERT_INTO_EXPORTS = "INSERT INTO " + TABLE_EXPORTS
            + " (path, local_path, retry_counter) VALUES (?, ?, ?)";
    /**
     * INSERT OR REPLACE deletes the conflicting row and inserts a new one. The favorite subquery
     * on path (placeholder 8) is evaluated with the VALUES, before that delete, so a refresh keeps
     * the existing flag. A new album gets NULL.
     */
    private static final String SQL_INSERT_INTO_MUSIC_ALBUM =
            "INSERT OR REPLACE INTO " + TABLE_MUSIC_ALBUMS
                    + " (name, path, count, artist, mime, id, size, favorite, mirrored, last_refresh_time, mtime) VALUES "
                    + "(?, ?, ?, ?, ?, ?, ?, (SELECT favorite FROM music_albums WHERE path = ?), ?, ?, ?)";
    private static final String SQL_INSERT_INTO_PHOTO_ALBUM =
            "INSERT OR REPLACE INTO " + TABLE_PHOTO_ALBUMS
                    + " (name, path, count, artist, mime, id, size, favorite, mirrored, last_refresh_time, mtime) VALUES "
                    + "(?, ?, ?, ?, ?, ?, ?, (SELECT favorite FROM photo_albums WHERE path = ?), ?, ?, ?)";
    /**
     * OR IGNORE leaves the existing row untouched when the insert conflicts. The exports insert is
     * a plain INSERT, so a conflict there throws instead.
     */
    private static final String SQL_INSERT_INTO_FAVORITES = "INSERT OR IGNORE INTO " + TABLE_FAVORITES
            + " (path, local_path, account_email, retry_counter) VALUES " + "(?, ?, ?, ?)";
    private static final String SQL_INSERT_INTO_PENDING_UPLAOD =
            "INSERT OR IGNORE INTO " + TABLE_PENDING_UPLOAD 
                    + " (name, local_path,destination_path, uploaded, account, auto_upload, timeuploaded,"
                    + " absolute_parent_path, retry_counter) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_INSERT_INTO_MESSAGES = "INSERT OR REPLACE INTO " + TABLE_MESSAGES
            + " (priority, topic, title, message, button_text, url,"
            + " published, expires, slug, instance_id, last_refresh_time) VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    private static final String TRIGGER_INSERT_FAVORITES = "insert_favorites";
    private static final String TRIGGER_REMOVE_FAVORITES = "remove_favorites";
    private static final String TRIGGER_INSERT_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE = "insert_favorite_update_content_and_file_structure";
    private static final String TRIGGER_DELETE_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE = "delete_favorite_update_content_and_file_structure";
    private static final String TRIGGER_INSERT_FAVORITE_UPDATE_FILE_STRUCTURE = "insert_favorite_update_file_structure";
    private static final String TRIGGER_DELETE_FAVORITE_UPDATE_FILE_STRUCTURE = "delete_favorite_update_file_structure";
    private static final String TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM = "delete_favorite_update_photo_album";
    private static final String TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM_63 = "delete_favorite_update_photo_album_63";
    private static final String TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM = "delete_favorite_update_music_album";
    private static final String TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM_63 = "delete_favorite_update_music_album_63";

    private static final String TRIGGER_DELETE_FAVORITE_DELETE_RECENT_63 = "delete_favorite_delete_recent_63";
    private static final String TRIGGER_DELETE_FAVORITE_DELETE_RECENT = "delete_favorite_delete_recent";

    private static final String TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE = "delete_favorite_insert_pending_delete";
    
    private static final String TRIGGER_INSERT_CONTENT_QUERY_FAVORITE = "insert_content_query_favorite";

    private static final String TRIGGER_INSERT_FILE_STRUCTURE_QUERY_FAVORITE = "insert_file_structure_query_favorite";

    private static final String TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN = "remove_old_photo_from_recent_if_more_than_ten";
    private static final String TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN = "remove_old_music_from_recent_if_more_than_ten";
    private static final String TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN = "remove_old_video_from_recent_if_more_than_ten";
    private static final String TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN = "remove_old_document_from_recent_if_more_than_ten";
    private static final String TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN = "remove_old_favorite_from_recent_if_more_than_ten";
    private static final String TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN_63 = "remove_old_photo_from_recent_if_more_than_ten_63";
    private static final String TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN_63 = "remove_old_music_from_recent_if_more_than_ten_63";
    private static final String TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN_63 = "remove_old_video_from_recent_if_more_than_ten_63";
    private static final String TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN_63 = "remove_old_document_from_recent_if_more_than_ten_63";
    private static final String TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN_63 = "remove_old_favorite_from_recent_if_more_than_ten_63";
    private static final String TRIGGER_UPDATE_FILE_STRUCTURE_AFTER_UPDATE_PENDING_UPLOAD = "update_file_structure_after_update_pending_upload";

    // All trigger names, dropped when the database is upgraded
    private static final String[] TRIGGERS = {TRIGGER_INSERT_FAVORITES, TRIGGER_REMOVE_FAVORITES,
            TRIGGER_INSERT_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE, TRIGGER_DELETE_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE,
            TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE, TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM,
            TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM, TRIGGER_DELETE_FAVORITE_DELETE_RECENT, TRIGGER_INSERT_CONTENT_QUERY_FAVORITE,
            TRIGGER_INSERT_FILE_STRUCTURE_QUERY_FAVORITE, TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN,
            TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN, TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN,
            TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN, TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN,
            TRIGGER_INSERT_FAVORITE_UPDATE_FILE_STRUCTURE, TRIGGER_DELETE_FAVORITE_UPDATE_FILE_STRUCTURE,
            TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM_63, TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM_63,
            TRIGGER_DELETE_FAVORITE_DELETE_RECENT_63, TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN_63,
            TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN_63, TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN_63,
            TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN_63,
            TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN_63, TRIGGER_UPDATE_FILE_STRUCTURE_AFTER_UPDATE_PENDING_UPLOAD};

    private static List<String> sUndeletableList = new ArrayList<String>();

    private static volatile DatabaseHelper sHelper;
    private Context mContext;
    private static volatile SQLiteDatabase sDb;
    private static volatile LorladorDatabase sInstance;

    /**
     * sDb is opened once here and shared by every instance method through the static field.
     */
    private LorladorDatabase(Context context) {
        mContext = context;
        sHelper = new DatabaseHelper(mContext);
        sDb = sHelper.getWritableDatabase();
    }

    /**
     * Double-checked locking on a volatile field gives one instance per process. The Context from
     * the first call is kept for the process lifetime, and later Context arguments are ignored.
     */
    public static LorladorDatabase getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LorladorDatabase.class) {
                if (sInstance == null) {
                    sInstance = new LorladorDatabase(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * For each file the insert helper runs first, then an update matched by path rewrites the
     * server-supplied fields and stamps last_refresh_time with timestamp. There is no surrounding
     * transaction, so each file's writes stand alone.
     */
    public void bulkInsertFile(ArrayList<OldFileMetaData> files, String parentPath, long timestamp) {
        	ContentValues initialValues;
        	for(OldFileMetaData file : files){
        		insertfilestructurewithConflict(file, null, timestamp, true, null);
        		initialValues = new ContentValues();
        		initialValues.put("last_refresh_time", timestamp);
    			initialValues.put("parent_path", file.mParentPath);
    			initialValues.put("category", file.mCategoryfromServer);
    			initialValues.put("artist", file.mArtist);
    			initialValues.put("album", file.mAlbum);
    			initialValues.put("id", file.mId);
    			initialValues.put("mime", file.mMime);
    			initialValues.put("size", file.mSize);
    			sDb.update(TABLE_FILE_STRUCTURE, initialValues,
                        "path = ?",
                        new String[]{file.getPath()});
    		}
    }

    
    /**
     * Writes one album row inside its own transaction. On any exception the transaction ends
     * without success and rolls back, and the method still returns normally. Null artist, mime, id
     * and size stay unbound and are stored as NULL; mName and getPath() must be non-null.
     */
    public void InsertRecentlyAddedtoMusicAlbum(Album album, long timestamp) {
            SQLiteStatement insertMusicAlbum = sDb.compileStatement(SQL_INSERT_INTO_MUSIC_ALBUM);
            try {
                sDb.beginTransaction();
                insertMusicAlbum.bindString(1, album.mName);

                insertMusicAlbum.bindString(2, album.getPath());

                insertMusicAlbum.bindLong(3, album.mCount);

                if (album.mArtist != null)
                    insertMusicAlbum.bindString(4, album.mArtist);

                if (album.mMime != null)
                    insertMusicAlbum.bindString(5, album.mMime);

                if (album.mId != null)
                    insertMusicAlbum.bindString(6, album.mId);

                if (album.mSize != null)
                    insertMusicAlbum.bindString(7, album.mSize);
                // Same path again, this time for the subquery that carries over the existing
                // favorite flag.
                insertMusicAlbum.bindString(8, album.getPath());

                insertMusicAlbum.bindLong(9, album.mIsMirrored ? 1 : 0);

                insertMusicAlbum.bindLong(10, timestamp);

                insertMusicAlbum.bindLong(11, album.mLastModified);

                insertMusicAlbum.execute();
                insertMusicAlbum.clearBindings();
                sDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.getStackTrace();
            } finally {
                sDb.endTransaction();
            }
    }
        /**
     * Gets all the recenlty added files of the given previewType category.
     *
     * @param previewCategory
     */
    public Cursor getRecentlyaddedFiles(int previewCategory) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM (");
        query.append("SELECT ");
        query.append(TABLE_RECENTLY_ADDED).append(".").append("_id").append(", ");
        query.append(TABLE_RECENTLY_ADDED).append(".").append("album").append(", ");
        query.append(TABLE_RECENTLY_ADDED).append(".").append("artist").append(", ");
        query.append(TABLE_RECENTLY_ADDED).append(".").append("name").append(" , ");
        query.append(TABLE_RECENTLY_ADDED).append(".").append("mime").append(", ");
        query.append(TABLE_RECENTLY_ADDED).append(".").append("path").append(", ");
        query.append(TABLE_RECENTLY_ADDED).append(".").append("type").append(", ");
        query.append(TABLE_RECENTLY_ADDED).append(".").append("id").append(", ");
        query.append(TABLE_RECENTLY_ADDED).append(".").append("size").append(", ");
        query.append(TABLE_RECENTLY_ADDED).append(".").append("file_type").append(", ");
        query.append(TABLE_RECENTLY_ADDED).append(".").append("category").append(", ");

        // Files with no matching favorites row report downloaded as 0 rather than NULL.
        query.append("ifnull(");
        query.append(TABLE_FAVORITES).append(".").append("downloaded").append(", 0)");

        query.append(" FROM ").append(TABLE_RECENTLY_ADDED);
        query.append(" LEFT OUTER JOIN ").append(TABLE_FAVORITES);
        query.append(" ON ").append(TABLE_RECENTLY_ADDED).append(".")
                .append("path").append("=")
                .append(TABLE_FAVORITES).append(".")
                .append("path");
        query.append(")");
        // Codes 0, 1 and 3 filter by category; 2 and any other value return every row. The WHERE
        // sits outside the subquery so it can name the projected category column without a table
        // prefix.
        switch (previewCategory) {
            case 0:
                query.append(" WHERE ");
                query.append("category").append(" = ").append("'").append("photos").append("'");
                break;
            case 1:
                query.append(" WHERE ");
                query.append("category").append(" = ").append("'").append("videos").append("'");
                break;
            case 3:
                query.append(" WHERE ");
                query.append("category").append(" = ").append("'").append("documents").append("'");
                break;
        }
        // The caller owns the returned cursor and must close it.
        Cursor c = sDb.rawQuery(query.toString(), null);
        return c;
    }
    
    public void deleteRecentlyAddedFilesAfter(int home_preview_category,
			long timestamp) {
		String category = null;
		// Codes 0 to 3 map to a category. Any other code returns without deleting anything.
		switch (home_preview_category) {
		case 0:
			category = "photos";
			break;
		case 1:
			category = "videos";
			break;
		case 2:
			category = "music";
			break;
		case 3:
			category = "documents";
			break;
		default:
			return;
		}

		try {
			// Removes rows whose last_refresh_time is before timestamp, that is, rows a sync
			// stamping newer rows with timestamp did not touch. Category comes only from the fixed
			// switch values, never from caller text.
			sDb.delete(TABLE_RECENTLY_ADDED, "last_refresh_time"
					+ " < " + timestamp + " AND " + "category"
					+ " = '" + category + "'", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	 /**
	  * Returns only category 'music' rows, each left-joined to its music album by album name.
	  */
	 public Cursor getRecentlyaddedMusic() {
	        StringBuilder query = new StringBuilder();
	        query.append("SELECT * FROM (");
	        query.append("SELECT DISTINCT ");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("_id").append(", ");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("album").append(", ");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("artist").append(", ");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("name").append(" , ");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("mime").append(", ");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("path").append(", ");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("type").append(", ");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("id").append(", ");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("size").append(", ");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("file_type").append(", ");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("category").append(", ");
	        // These repeat the id, size and mime names already projected from
	        // recently_added_files. The cursor therefore has two columns with each name, so
	        // callers should read them by position.
	        query.append(TABLE_MUSIC_ALBUMS).append(".").append("id").append(", ");
	        query.append(TABLE_MUSIC_ALBUMS).append(".").append("size").append(", ");
	        query.append(TABLE_MUSIC_ALBUMS).append(".").append("mime");
	        query.append(" FROM ").append(TABLE_RECENTLY_ADDED);
	        query.append(" LEFT OUTER JOIN ").append(TABLE_MUSIC_ALBUMS);
	        query.append(" ON (");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("album");
	        query.append(" = ");
	        query.append(TABLE_MUSIC_ALBUMS).append(".").append("name");
	        query.append(" AND ");
	        // The album != '' test stops files without an album from matching an album row whose
	        // name is also empty. When several album rows share a name, the file appears once per
	        // match.
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("album").append(" != '')");
	        query.append(") WHERE ");
	        query.append("category").append(" = ").append("'").append("music").append("'");
	        Cursor c = sDb.rawQuery(query.toString(), null);
	        return c;
	    }

    public void insertFileStructure(OldFileMetaData file, String absoluteParentPath, long timestamp, boolean bUploaded,
            String pendingLocalPath) {
        // The statement is compiled on every call, so a placeholder skipped by a null check below
        // is NULL rather than a value left over from an earlier file.
        SQLiteStatement insertStructure = sDb.compileStatement(SQL_INSERT_INTO_FILE_STRUCTURE);
        sDb.beginTransaction();
        if (file.mAlbum != null)
            insertStructure.bindString(1, file.mAlbum);

        if (file.mArtist != null)
            insertStructure.bindString(2, file.mArtist);

        // bindString throws IllegalArgumentException on null, so mName and getPath() must be
        // non-null. Optional fields are left unbound instead and stored as NULL.
        insertStructure.bindString(3, file.mName);

        if (file.mManifestName != null)
            insertStructure.bindString(4, file.mManifestName);

        if (file.mMime != null)
            insertStructure.bindString(5, file.mMime);

        insertStructure.bindString(6, file.getPath());

        insertStructure.bindDouble(7, file.getFileType());

        if (file.mId != null)
            insertStructure.bindString(8, file.mId);

        // fall back to the absolute parent path when the file has no parent path
        if (file.mParentPath != null)
            insertStructure.bindString(9, file.mParentPath);
        else
            insertStructure.bindString(9, absoluteParentPath);

        if (file.getSyncType() != null)
            insertStructure.bindString(10, file.getSyncType());

        if (file.getOriginDevice() != null)
            insertStructure.bindString(11, file.getOriginDevice());

        if (file.mSize != null)
            insertStructure.bindString(12, file.mSize);

        // Placeholder 13 feeds the favorites subquery, not a column. When mId is null it stays
        // unbound, so it is NULL, path = NULL matches no row, and favorite is stored as 0.
        if (file.mId != null)
            insertStructure.bindString(13, file.getPath());

        insertStructure.bindLong(14, file.mIsMirrored ? 1 : 0);

        insertStructure.bindLong(15, timestamp);

        insertStructure.bindLong(16, bUploaded ? 1 : 0);

        if (pendingLocalPath != null)
            insertStructure.bindString(17, pendingLocalPath);

        insertStructure.bindLong(18, file.mLastModified);

        if (file.mCategoryfromServer != null)
            insertStructure.bindString(19, file.mCategoryfromServer);

        // The argument wins over the file's own absolute parent path, and when both are null the
        // column is NULL. Together with name, this column is what the pending_upload trigger
        // matches to set is_uploaded.
        if (absoluteParentPath != null)
            insertStructure.bindString(20, absoluteParentPath);
        else if (file.getAbsoluteParentPath() != null)
            insertStructure.bindString(20, file.getAbsoluteParentPath());

        try {
            insertStructure.execute();
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
        }
    }
}
