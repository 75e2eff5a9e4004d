/*
 * Keeps the app's local SQLite store of cloud files. A lazily built singleton opens lorlador.db
 * through the nested DatabaseHelper, which creates the current schema on first open and steps
 * older files forward in onUpgrade, and then keeps the writable handle in the static sDb. The
 * file_structure table, unique by path, is the hub: favorites, exports and recents point at its
 * paths, the album tables and recently_added_files hold parallel listings, and pending_upload and
 * pending_delete hold work queues. SQL triggers carry side effects between tables, so deleting a
 * favorites row also clears the file's favorite flag, queues its local copy in pending_delete and
 * drops its recents row of type 4. Public methods assemble SQL text, run it on sDb and either
 * return the Cursor or copy rows into model objects by column position, so each mapping depends on
 * the exact SELECT order of its own query.
 */
package com.lorlador.android.data;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.Favorite;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.api.datamodels.Highlight;
import com.lorlador.android.api.datamodels.OldFileMetaData;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.exceptions.DatabaseMigrationException;
import com.lorlador.android.utils.DatabaseModificationUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the SQL text for creating and upgrading the local SQLite schema. Every CREATE uses IF NOT
 * EXISTS, so running it on an existing database changes nothing. Columns added to a CREATE
 * statement therefore reach older installs only through a matching ALTER statement.
 * <p>
 * All methods share the one static handle sDb, which must already be open before any call. Methods
 * returning a Cursor leave closing it to the caller; the list and object helpers close their own.
 * <p>
 * Data access for files, favorites, exports and albums, all running on the shared sDb connection.
 * <p>
 * Query-building methods that read favorites, exports, recents, tracks and folder
 * listings from the local database.
 * <p>
 * All instances share the static sDb; every method assumes it is already open.
 * <p>
 * Owns the app's SQLite schema and the helper that migrates it between versions.
 */
public class LorladorDatabase {
    /**
     * Adds mtime to music_albums with no DEFAULT, so rows that already exist read it as NULL;
     * SQLite sorts NULL lowest, which puts those albums last under the ORDER BY mtime DESC used by
     * the album queries.
     */
    private static final String ALTER_MUSIC_ALBUMS_TABLE_ADD_MTIME_COLUMN =
            "ALTER TABLE music_albums ADD COLUMN mtime INTEGER";
    /**
     * Same mtime column for photo_albums; onUpgrade adds it to databases older than version 59
     * with its own inline statement of the same text.
     */
    private static final String ALTER_PHOTO_ALBUMS_ADD_MTIME_COLUMN =
            "ALTER TABLE photo_albums ADD COLUMN mtime INTEGER";

    /**
     * Adds retry_counter to pending_upload as TEXT, while CREATE_TABLE_PENDING_UPLOAD declares it
     * INTEGER DEFAULT 0. An upgraded table and a freshly created one therefore differ in that
     * column's affinity and default.
     */
    private static final String ALTER_UPLOAD_TABLE_ADD_RETRY_COUNTER_COLUMN =
            "ALTER TABLE pending_upload ADD COLUMN retry_counter TEXT";
    /**
     * Adds retry_counter to favorites as TEXT; the current favorites CREATE declares INTEGER
     * DEFAULT 0, and the favorite insert methods bind 0 into it explicitly, so new rows carry 0
     * either way.
     */
    private static final String ALTER_FAVORITE_TABLE_ADD_RETRY_COUNTER_COLUMN =
            "ALTER TABLE favorites ADD COLUMN retry_counter TEXT";
    private static final String ALTER_EXPORT_TABLE_ADD_RETRY_COUNTER_COLUMN =
            "ALTER TABLE favorites ADD COLUMN retry_counter TEXT";

    /**
     * last_refresh_time holds the timestamp of the sync that wrote an album row, the value
     * InsertRecentlyAddedtoMusicAlbum binds as its tenth parameter.
     */
    private static final String ALTER_MUSIC_ALBUMS_TABLE_ADD_LAST_REFRESH_COLUMN =
            "ALTER TABLE music_albums ADD COLUMN last_refresh_time INTEGER";
    /**
     * mirrored is added here as TEXT, while the CREATE statements declare INTEGER; readers compare
     * getInt(...) with 1, and SQLite converts the numeric text "1" to the integer 1 when it is
     * read that way.
     */
    private static final String ALTER_MUSIC_ALBUMS_TABLE_ADD_MIRRORED_COLUMN =
            "ALTER TABLE music_albums ADD COLUMN mirrored TEXT";
    /**
     * Photo-album counterpart of the refresh timestamp column added to music_albums.
     */
    private static final String ALTER_PHOTO_ALBUMS_TABLE_ADD_LAST_REFRESH_COLUMN =
            "ALTER TABLE photo_albums ADD COLUMN last_refresh_time INTEGER";
    /**
     * Photo-album counterpart of the mirrored column; the same getInt(...) == 1 read works
     * whichever affinity the column ended up with.
     */
    private static final String ALTER_PHOTO_ALBUMS_TABLE_ADD_MIRRORED_COLUMN =
            "ALTER TABLE photo_albums ADD COLUMN mirrored TEXT";
    /**
     * absolute_parent_path names the folder a row is listed under; the version 63 upgrade copies
     * parent_path into it and then blanks parent_path, and the folder queries filter on this
     * column.
     */
    private static final String ALTER_FILE_STRUCTURE_TABLE_ADD_ABSOLUTE_PARENT_PATH_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN absolute_parent_path TEXT";
    /**
     * Adds parent_path to favorites; onUpgrade applies the same change inline for databases older
     * than version 59.
     */
    private static final String ALTER_FAVORITE_TABLE_ADD_PARENT_PATH =
            "ALTER TABLE favorites ADD COLUMN parent_path TEXT";
    /**
     * Adds parent_path to the content table, which the version 63 upgrade later drops entirely.
     */
    private static final String ALTER_CONTENT_TABLE_ADD_ALBUM_PATH =
            "ALTER TABLE content ADD COLUMN parent_path TEXT";
    /**
     * destination_path is the remote folder an upload goes to; uploadComplete and
     * removeFileFromUpload test it with IS NULL when none was given.
     */
    private static final String ALTER_UPLOAD_TABLE_ADD_DESTINATION_PATH_COLUMN =
            "ALTER TABLE pending_upload ADD COLUMN destination_path TEXT";
    /**
     * Main listing table. UNIQUE(path) ON CONFLICT REPLACE means a plain INSERT or UPDATE that
     * lands on an existing path deletes the old row first, so the row gets a new _id and every
     * column the statement does not set, such as is_deleting, goes back to NULL. AUTOINCREMENT
     * keeps those _id values growing, which lets getMusicFromFolderAsCursor use _id DESC as
     * newest-first.
     */
    private static final String CREATE_TABLE_FILE_STRUCTURE = "CREATE TABLE IF NOT EXISTS " +
            "file_structure (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "album TEXT, artist TEXT, name TEXT, manifest_name TEXT, " +
            "mime TEXT, " +
            "path TEXT, " +
            "type INTEGER, " +
            "id TEXT, " +
            "parent_path TEXT, " +
            "size TEXT, " +
            "sync_type TEXT, " +
            "origin_device TEXT, " +
            "is_deleting INTEGER, " +
            "favorite INTEGER, " +
            "mirrored INTEGER, " +
            "last_refresh_time INTEGER, " +
            "is_uploaded INTEGER, " +
            "pending_local TEXT, "+
            "mtime INTEGER, " +
            "category TEXT, " +
            "absolute_parent_path TEXT, "+
            "UNIQUE ( path) ON CONFLICT REPLACE" +
            ");";
    /**
     * Export queue with no UNIQUE constraint, so exporting the same path twice leaves two rows.
     * The REFERENCES clause takes effect only when foreign-key enforcement is switched on for the
     * connection, which nothing in this class does.
     */
    private static final String CREATE_TABLE_EXPORTS = "CREATE TABLE IF NOT EXISTS exports (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, " +
            "downloaded INTEGER DEFAULT 0, " +
            "local_path TEXT, " +
            "retry_counter INTEGER DEFAULT 0" +
            ");";
    /**
     * Per-account key/value settings. SQLite treats NULLs as distinct inside a UNIQUE constraint,
     * so rows whose email is NULL never collide with each other and a repeated insert adds another
     * row instead of replacing.
     */
    private static final String CREATE_TABLE_USER_SETTINGS = "CREATE TABLE IF NOT EXISTS user_settings (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "setting_key TEXT, " +
            "setting_value TEXT, " +
            "email TEXT, " +
            "UNIQUE (setting_key, email) ON CONFLICT REPLACE" +
            ");";
    /**
     * One row per favorited path. ON CONFLICT IGNORE keeps the first row, so favoriting an already
     * favorited path leaves its downloaded flag and local_path untouched and fires no AFTER INSERT
     * trigger.
     */
    private static final String CREATE_TABLE_FAVORITES = "CREATE TABLE IF NOT EXISTS " +
            "favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, " +
            "downloaded INTEGER DEFAULT 0, " +
            "local_path TEXT, " +
            "retry_counter INTEGER DEFAULT 0, " +
            "account_email TEXT, " +
            "UNIQUE ( path) ON CONFLICT IGNORE" +
            ");";
    /**
     * Queue of local files to remove from the device; REPLACE on local_path collapses duplicates,
     * but NULL paths stay distinct and each adds its own row.
     */
    private static final String CREATE_TABLE_PENDING_DELETE = "CREATE TABLE IF NOT EXISTS " +
            "pending_delete (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "local_path TEXT, " +
            "UNIQUE ( local_path) ON CONFLICT REPLACE" +
            ");";
    /**
     * Recently opened files, at most one row per path and recently_viewed_type; reopening replaces
     * the row, giving it a new _id and access_time. last_known_position defaults to -1 when no
     * position is stored.
     */
    private static final String CREATE_TABLE_RECENTS = "CREATE TABLE IF NOT EXISTS " +
            "recents (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, " +
            "access_time INTEGER, " +
            "last_known_position INTEGER DEFAULT -1, " +
            "recently_viewed_type INTEGER, " +
            "UNIQUE ( path, recently_viewed_type) ON CONFLICT REPLACE" +
            ");";
    /**
     * Music album listing keyed by path; SQL_INSERT_INTO_MUSIC_ALBUM reads the old favorite value
     * before the REPLACE so a refresh does not reset it.
     */
    private static final String CREATE_TABLE_MUSIC_ALBUMS = "CREATE TABLE IF NOT EXISTS " +
            "music_albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "name TEXT, path TEXT, " +
            "count INTEGER, artist TEXT, mime TEXT, " +
            "id TEXT, " +
            "size TEXT, " +
            "favorite INTEGER, " +
            "mirrored INTEGER, " +
            "last_refresh_time INTEGER, " +
            "mtime INTEGER, " +
            "UNIQUE ( path) ON CONFLICT REPLACE" +
            ");";
    /**
     * Photo album table with the same columns as music_albums; the favorite triggers match its
     * rows by name plus artist, treating two NULL artists as equal.
     */
    private static final String CREATE_TABLE_PHOTO_ALBUMS = "CREATE TABLE IF NOT EXISTS " +
            "photo_albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT, " +
            "count INTEGER, " +
            "artist TEXT, " +
            "mime TEXT, " +
            "id TEXT, " +
            "size TEXT, " +
            "favorite INTEGER, " +
            "mirrored INTEGER, " +
            "last_refresh_time INTEGER, " +
            "mtime INTEGER, " +
            "UNIQUE ( path) ON CONFLICT REPLACE" +
            ");";
    /**
     * Upload queue. Duplicates of name, local_path, destination_path and account are ignored, but
     * a NULL in any of those four columns makes the row distinct, so queued entries without a
     * destination are never deduplicated. timeuploaded defaults to 0, while queueForUpload writes
     * -1.
     */
    private static final String CREATE_TABLE_PENDING_UPLOAD = "CREATE TABLE IF NOT EXISTS " +
            "pending_upload (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "name TEXT, " +
            "local_path TEXT, " +
            "destination_path TEXT, " +
            "uploaded INTEGER DEFAULT 0, " +
            "account TEXT, " +
            "auto_upload INTEGER DEFAULT 0, " +
            "timeuploaded INTEGER DEFAULT 0, " +
            "absolute_parent_path TEXT, " +
            "retry_counter INTEGER DEFAULT 0, " +
            "UNIQUE ( name, local_path, destination_path, account) ON CONFLICT IGNORE" +
            ");";
    /**
     * In-app messages keyed by instance_id with REPLACE; because SQL_INSERT_INTO_MESSAGES leaves
     * out sent_msg_received, re-inserting a message resets that column to its default 0.
     */
    private static final String CREATE_TABLE_MESSAGES = "CREATE TABLE IF NOT EXISTS messages (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "priority INTEGER," +
            "topic TEXT, " +
            "title TEXT, " +
            "message TEXT, " +
            "button_text TEXT, " +
            "url INTEGER, " +
            "published INTEGER, " +
            "expires INTEGER, " +
            "slug TEXT, " +
            "instance_id TEXT NOT NULL, " +
            "last_refresh_time INTEGER, " +
            "sent_msg_received INTEGER DEFAULT 0, " +
            "UNIQUE ( instance_id) ON CONFLICT REPLACE" +
            ");";
    /**
     * Snapshot of recently added files per category; id is NOT NULL, so an insert without an id
     * fails and SQL_INSERT_INTO_RECENTLY_ADDED cannot leave parameter 8 unbound.
     */
    private static final String CREATE_TABLE_RECENTLY_ADDED_FILES = "CREATE TABLE IF NOT EXISTS " +
            "recently_added_files (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "album TEXT, " +
            "artist TEXT, " +
            "name TEXT, " +
            "manifest_name TEXT, " +
            "mime TEXT, " +
            "path TEXT, " +
            "type INTEGER, " +
            "id TEXT NOT NULL, " +
            "size TEXT, " +
            "file_type INTEGER, " +
            "category TEXT, " +
            "last_refresh_time INTEGER, " +
            "UNIQUE ( path) ON CONFLICT REPLACE" +
            ");";

    /**
     * Refresh timestamp for file_structure; deleteFileStructureAfter deletes rows whose value is
     * older than the current sync's.
     */
    private static final String ALTER_FILE_STRUCUTRE_TABLE_ADD_LAST_REFRESH_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN last_refresh_time INTEGER";
    private static final String ALTER_FILE_STRUCTURE_TABLE_ADD_MIRRORED_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN mirrored TEXT";
    /**
     * is_uploaded is 0 for placeholders written by queueForUpload and is set to 1 by the
     * pending_upload trigger when the upload completes.
     */
    private static final String ALTER_FILE_STRUCUTRE_TABLE_ADD_IS_UPLOADED_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN is_uploaded INTEGER";
    /**
     * pending_local holds the local source path of a file still waiting to upload.
     */
    private static final String ALTER_FILE_STRUCUTRE_TABLE_ADD_PENDING_LOCAL_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN pending_local TEXT";
    /**
     * is_deleting is set to 1 by deleting() and back to 0 by deleteFailed().
     */
    private static final String ALTER_FILE_STRUCTURE_TABLE_ADD_IS_DELETING_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN is_deleting INTEGER";
    /**
     * mtime is the file's modification time, bound from mLastModified by the insert helpers.
     */
    private static final String ALTER_FILE_STRUCTURE_TABLE_ADD_MTIME_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN mtime INTEGER";
    /**
     * category holds the server-side category string ('photos', 'music', 'videos', 'documents')
     * that most listing queries filter on.
     */
    private static final String ALTER_FILE_STRUCUTRE_TABLE_ADD_CATEGORY =
            "ALTER TABLE file_structure ADD COLUMN category TEXT";

    /**
     * Row-level trigger: every favorites row removed, whether through unfavoriteFile,
     * deleteFavoritesTable or removePendingDownload, copies its local_path into pending_delete,
     * where getFileToDelete finds it and favoriteFileDeleted clears it once the file is gone.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE = " CREATE TRIGGER " +
            "IF NOT EXISTS delete_favorite_insert_pending_delete " +
            "AFTER DELETE ON favorites " +
            "FOR EACH ROW BEGIN  " +
            "INSERT INTO pending_delete(local_path) VALUES ( OLD.local_path); " +
            "END;";
    private static final String CREATE_TRIGGER_AFTER_INSERT_CONTENT_QUERY_FAVORITE = " CREATE TRIGGER IF NOT" +
            " EXISTS insert_content_query_favorite" +
            " AFTER INSERT ON content " +
            "FOR EACH ROW BEGIN  " +
            "UPDATE content SET favorite = " +
            "( SELECT 1 FROM favorites " +
            "WHERE name = NEW.name " +
            "AND (mime = NEW.mime OR mime IS NULL AND mime IS NULL) " +
            "AND size = NEW.size) " +
            "WHERE path = NEW.path; " +
            "END;";

    private static final String CREATE_TRIGGER_AFTER_INSERT_FILE_STRUCTURE_QUERY_FAVORITE = " CREATE TRIGGER IF NOT" +
            " EXISTS insert_file_structure_query_favorite" +
            " AFTER INSERT ON file_structure " +
            "FOR EACH ROW BEGIN  " +
            "UPDATE file_structure SET favorite = " +
            "( SELECT 1 FROM favorites " +
            "WHERE name = NEW.name " +
            "AND (mime = NEW.mime OR mime IS NULL AND mime IS NULL) " +
            "AND size = NEW.size) " +
            "WHERE path = NEW.path; " +
            "END;";
    /**
     * Fires only when a file_structure favorite column is updated to 0. The WHEN clause counts
     * file_structure rows with the same album and artist whose mime contains image, where the OR
     * arm lets two NULL artists match; only when that count is zero does it set favorite = 0 on
     * photo_albums rows of that name and artist.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM_63 =
            "CREATE TRIGGER IF NOT EXISTS delete_favorite_update_photo_album_63 " +
                    "AFTER UPDATE OF favorite ON file_structure " +
                    "WHEN NEW.favorite = 0 AND " +
                    " ( SELECT COUNT(*) FROM file_structure WHERE album = NEW.album " +
                    "AND mime LIKE '%image%' AND (artist = NEW.artist OR artist IS NULL " +
                    "AND NEW.artist IS NULL)) = 0 " +
                    "BEGIN " +
                    "UPDATE photo_albums SET favorite = 0 WHERE name = NEW.album " +
                    "AND (artist = NEW.artist OR artist IS NULL AND NEW.artist IS NULL);  " +
                    "END;";
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM = "CREATE TRIGGER " +
            "IF NOT EXISTS delete_favorite_update_photo_album " +
            "AFTER DELETE ON favorites " +
            "WHEN " +
            " ( SELECT COUNT(*) FROM favorites WHERE album = OLD.album " +
            "AND mime LIKE '%image%' AND (artist = OLD.artist OR artist IS NULL " +
            "AND OLD.artist IS NULL)) = 0 " +
            "BEGIN "+
            "UPDATE photo_albums SET favorite = 0 WHERE name = OLD.album " +
            "AND (artist = OLD.artist OR artist IS NULL AND OLD.artist IS NULL);  "+
            "END;";
    /**
     * Music counterpart of the trigger above, testing mime for audio and clearing music_albums
     * instead of photo_albums.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM_63 =
            "CREATE TRIGGER IF NOT EXISTS delete_favorite_update_music_album_63 " +
                    "AFTER UPDATE OF favorite ON file_structure " +
                    "WHEN NEW.favorite = 0 AND " +
                    " ( SELECT COUNT(*) FROM file_structure WHERE album = NEW.album " +
                    "AND mime LIKE '%audio%' AND (artist = NEW.artist OR artist IS NULL " +
                    "AND NEW.artist IS NULL)) = 0 " +
                    "BEGIN " +
                    "UPDATE music_albums SET favorite = 0 WHERE name = NEW.album " +
                    "AND (artist = NEW.artist OR artist IS NULL AND NEW.artist IS NULL);  " +
                    "END;";
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM = "CREATE TRIGGER " +
            "IF NOT EXISTS delete_favorite_update_music_album " +
            "AFTER DELETE ON favorites " +
            "WHEN " +
            " ( SELECT COUNT(*) FROM favorites WHERE album = OLD.album " +
            "AND mime LIKE '%audio%' AND (artist = OLD.artist OR artist IS NULL " +
            "AND OLD.artist IS NULL)) = 0 " +
            "BEGIN "+
            "UPDATE music_albums SET favorite = 0 WHERE name = OLD.album " +
            "AND (artist = OLD.artist OR artist IS NULL AND OLD.artist IS NULL);  "+
            "END;";
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_DELETE_RECENT = "CREATE TRIGGER " +
            "IF NOT EXISTS delete_favorite_delete_recent " +
            "AFTER DELETE ON favorites " +
            "BEGIN "+
            " DELETE FROM recents " +
            "WHERE path = OLD.path AND category = 'favorites';" +
            "" +
            "  END;";
    /**
     * When a favorite is deleted, removes that path's recents row of type 4 only; recents rows of
     * other types for the same file stay.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_DELETE_RECENT_63 =
            "CREATE TRIGGER IF NOT EXISTS delete_favorite_delete_recent_63 " +
                    "AFTER DELETE ON favorites " +
                    "BEGIN " +
                    " DELETE FROM recents " +
                    "WHERE path = OLD.path AND recently_viewed_type = 4;" +
                    "" +
                    "  END;";

    /**
     * Clears favorite on the single file_structure row at the deleted path; because this is an
     * UPDATE OF favorite, it can in turn fire the _63 album triggers.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_FILE_STRUCTURE = "CREATE TRIGGER" +
            " IF NOT EXISTS delete_favorite_update_file_structure " +
            "AFTER DELETE ON favorites " +
            "BEGIN  "+
            "" +
            "UPDATE file_structure SET favorite = 0 WHERE path = OLD.path;"+
            "" +
            " END;";

    private static final String CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE = "CREATE TRIGGER" +
            " IF NOT EXISTS delete_favorite_update_content_and_file_structure " +
            "AFTER DELETE ON favorites " +
            "BEGIN  "+
            "" +
            "UPDATE content SET favorite = 0 WHERE " +
            "name = OLD.name AND size = OLD.size AND " +
            "(mime = OLD.mime OR mime IS NULL AND mime IS NULL);  "+
            "UPDATE file_structure SET favorite = 0 WHERE " +
            "name = OLD.name AND size = OLD.size AND " +
            "(mime = OLD.mime OR mime IS NULL AND mime IS NULL);"+
            "" +
            " END;";

    /**
     * BEFORE INSERT: once recents already holds more than 100 rows, deletes all but the 50 with
     * the latest access_time. For example, at 101 rows the next insert first trims to 50 and then
     * adds itself, giving 51. onUpgrade drops this trigger for databases older than version 60.
     */
    private static final String CREATE_TRIGGER_RECENTS_TRIM = "CREATE TRIGGER IF NOT EXISTS " +
            " delete_till_50 BEFORE INSERT ON recents " +
            "WHEN (SELECT COUNT(*) FROM recents) > 100  " +
            "BEGIN " +
            "DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM " +
            "recents ORDER BY access_time DESC LIMIT 50); " +
            "END;";
    private static final String CREATE_TRIGGER_INSERT_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE = "CREATE TRIGGER" +
            " IF NOT EXISTS insert_favorite_update_content_and_file_structure " +
            "AFTER INSERT ON favorites " +
            "BEGIN  "+
            "" +
            "UPDATE content SET favorite = 1 WHERE " +
            "name = NEW.name AND size = NEW.size AND " +
            "(mime = NEW.mime OR mime IS NULL AND mime IS NULL);  "+
            "UPDATE file_structure SET favorite = 1 WHERE " +
            "name = NEW.name AND size = NEW.size AND " +
            "(mime = NEW.mime OR mime IS NULL AND mime IS NULL);"+
            "" +
            " END;";
    /**
     * Sets favorite = 1 on the file_structure row at the new favorite's path; an insert skipped by
     * OR IGNORE adds no row, so this does not fire for an existing favorite.
     */
    private static final String CREATE_TRIGGER_INSERT_FAVORITE_UPDATE_FILE_STRUCTURE = "CREATE TRIGGER" +
            " IF NOT EXISTS insert_favorite_update_file_structure " +
            "AFTER INSERT ON favorites " +
            "BEGIN  "+
            "" +
            "UPDATE file_structure SET favorite = 1 WHERE path = NEW.path;"+
            "" +
            " END;";
    private static final String CREATE_TRIGGER_INSERT_FAVORITES = "CREATE TRIGGER " +
            "IF NOT EXISTS insert_favorites AFTER UPDATE OF favorite ON content WHEN " +
            "NEW.favorite = 1 AND " +
            "(SELECT NOT EXISTS " +
            "(SELECT 1 FROM favorites WHERE mime = NEW.mime AND size = NEW.size AND id = NEW.id AND name = NEW.name) = 1) " +
            "BEGIN " +
            "INSERT INTO favorites( " +
            "album, " +
            "artist, " +
            "name, " +
            "mime, " +
            "path, " +
            "id, " +
            "size, " +
            "file_type" +
            ") " +
            "VALUES (NEW.album, " +
            "NEW.artist, " +
            "NEW.name, " +
            "NEW.mime, " +
            "NEW.path, " +
            "NEW.id, " +
            "NEW.size, " +
            "NEW.file_type" +
            " );" +
            "END";

    private static final String CREATE_TRIGGER_REMOVE_FAVORITES = "CREATE TRIGGER IF NOT EXISTS remove_favorites AFTER UPDATE OF favorite ON content WHEN " +
            "NEW.favorite = 0 BEGIN INSERT INTO pending_delete (local_path) " +
            "SELECT local_path FROM favorites WHERE id = NEW.id; " +
            "DELETE FROM favorites WHERE id = NEW.id;" +
            "END";

    private static final String CREATE_TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN = " CREATE TRIGGER " +
            "IF NOT EXISTS remove_old_favorite_from_recent_if_more_than_ten AFTER INSERT ON recents " +
            "WHEN  " +
            "( SELECT COUNT(*) FROM recents WHERE category = 'favorites') " +
            "> 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE category = 'favorites' ORDER BY access_time DESC LIMIT 10 )" +
            ";" +
            "END";
    private static final String CREATE_TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN_63 = " CREATE TRIGGER " +
            "IF NOT EXISTS remove_old_favorite_from_recent_if_more_than_ten_63 AFTER INSERT ON recents " +
            "WHEN  " +
            "( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 4) " +
            "> 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 4 ORDER BY access_time DESC LIMIT 10 )" +
            ";" +
            "END";
    private static final String CREATE_TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN = " CREATE TRIGGER " +
            "IF NOT EXISTS remove_old_music_from_recent_if_more_than_ten AFTER INSERT ON recents " +
            "WHEN  " +
            "( SELECT COUNT(*) FROM recents WHERE category = 'music') " +
            "> 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE category = 'music' ORDER BY access_time DESC LIMIT 10 )" +
            ";" +
            "END";
    private static final String CREATE_TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN_63 = " CREATE TRIGGER " +
            "IF NOT EXISTS remove_old_music_from_recent_if_more_than_ten_63 AFTER INSERT ON recents " +
            "WHEN  " +
            "( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 2) " +
            "> 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 2 ORDER BY access_time DESC LIMIT 10 )" +
            ";" +
            "END";
    private static final String CREATE_TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN = " CREATE TRIGGER " +
            "IF NOT EXISTS remove_old_photo_from_recent_if_more_than_ten AFTER INSERT ON recents " +
            "WHEN  " +
            "( SELECT COUNT(*) FROM recents WHERE category = 'photos') " +
            "> 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE category = 'photos' ORDER BY access_time DESC LIMIT 10 )" +
            ";" +
            "END";
    private static final String CREATE_TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN = " CREATE TRIGGER " +
            "IF NOT EXISTS remove_old_document_from_recent_if_more_than_ten AFTER INSERT ON recents " +
            "WHEN  " +
            "( SELECT COUNT(*) FROM recents WHERE category = 'documents') " +
            "> 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE category = 'documents' ORDER BY access_time DESC LIMIT 10 )" +
            ";" +
            "END";

    private static final String CREATE_TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN_63 = " CREATE TRIGGER " +
            "IF NOT EXISTS remove_old_document_from_recent_if_more_than_ten_63 AFTER INSERT ON recents " +
            "WHEN  " +
            "( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 3) " +
            "> 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 3 ORDER BY access_time DESC LIMIT 10 )" +
            ";" +
            "END";

    // Name of this LOG class
    private static final String TAG = LorladorDatabase.class.getSimpleName();
    /**
     * Database file name; DatabaseHelper passes the same literal to SQLiteOpenHelper rather than
     * this constant.
     */
    public static final String DATABASE_NAME = "lorlador.db";

    /**
     * Target schema version handed to SQLiteOpenHelper. Raising it runs onUpgrade on existing
     * files, so each increase needs a matching oldVersion < N block there.
     */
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
    /**
     * content, highlights and everything are not created by onCreate, and the version 63 upgrade
     * drops them, so the last three names refer to tables a current database does not have.
     */
    public static final String TABLE_HIGHLIGHTS = "highlights";
    public static final String TABLE_CONTENT = "content";
    public static final String TABLE_EVERYTHING = "everything";
    
    /**
     * Keys for user_settings rows; the settings methods below repeat these strings as literals, so
     * both places must change together.
     */
    public static final String SETTING_V2_TOUR_SHOWN = "v2_tour_shown";
    public static final String SETTING_ENCRYPTION_UPGRADED = "encryption_upgraded";
    /**
     * The stored key is spelled onboward_shown; existing rows are found only by that exact
     * spelling, so renaming it would lose the saved flag.
     */
    public static final String SETTING_ONBOARD_SHOWN = "onboward_shown";
    public static final String SETTING_PRELOAD = "preload";
    public static final String SETTING_PRELOAD_PROMO_SHOWN = "preload_promo_shown";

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
     * Links completion to the listing: when uploadComplete sets uploaded = 1, every file_structure
     * row with the same name and absolute_parent_path gets is_uploaded = 1.
     */
    private static final String CREATE_TRIGGER_UPDATE_FILE_STRUCTURE_AFTER_UPDATE_PENDING_UPLOAD = " CREATE TRIGGER IF NOT EXISTS update_file_structure_after_update_pending_upload AFTER UPDATE OF uploaded"
            + " ON pending_upload" + " WHEN NEW.uploaded = 1" + " BEGIN " + " UPDATE"
            + " file_structure SET is_uploaded = 1" + " WHERE name = NEW.name AND"
            + " absolute_parent_path = NEW.absolute_parent_path;" + " END";
    /**
     * Upsert for a full file_structure row with 20 parameters. The favorite value is not bound
     * directly but computed as COUNT(*) of favorites rows at parameter 13's path; UNIQUE(path) on
     * favorites keeps that at 0 or 1. Columns not listed, such as is_deleting, become NULL
     * whenever OR REPLACE swaps out an old row.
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
    /**
     * Upsert for a recently added file; 12 parameters in the order of the column list, with
     * parameter 8 (id) required by the NOT NULL constraint.
     */
    private static final String SQL_INSERT_INTO_RECENTLY_ADDED = "INSERT OR REPLACE INTO " + TABLE_RECENTLY_ADDED
            + " (album, artist, name, manifest_name, mime, path, type, id, size, file_type, category, last_refresh_time) VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Upsert of a recents row; the UNIQUE(path, recently_viewed_type) conflict makes a repeat open
     * replace the older row.
     */
    private static final String SQL_INSERT_INTO_RECENTS = "INSERT OR REPLACE INTO " + TABLE_RECENTS
            + " (path, access_time, last_known_position, recently_viewed_type) VALUES (?, ?, ?, ?)";
    /**
     * Plain insert into exports with path, local_path and retry_counter; with no unique key on
     * exports, each call adds a row.
     */
    private static final String SQL_INSERT_INTO_EXPORTS = "INSERT INTO " + TABLE_EXPORTS
            + " (path, local_path, retry_counter) VALUES (?, ?, ?)";
    /**
     * Album upsert whose favorite value is read from the row being replaced (parameter 8 repeats
     * the path). The subquery runs before REPLACE deletes the old row, so a refresh keeps the
     * album's favorite flag; a new album gets NULL.
     */
    private static final String SQL_INSERT_INTO_MUSIC_ALBUM =
            "INSERT OR REPLACE INTO " + TABLE_MUSIC_ALBUMS
                    + " (name, path, count, artist, mime, id, size, favorite, mirrored, last_refresh_time, mtime) VALUES "
                    + "(?, ?, ?, ?, ?, ?, ?, (SELECT favorite FROM music_albums WHERE path = ?), ?, ?, ?)";
    /**
     * Photo-album version of the same favorite-preserving upsert.
     */
    private static final String SQL_INSERT_INTO_PHOTO_ALBUM =
            "INSERT OR REPLACE INTO " + TABLE_PHOTO_ALBUMS
                    + " (name, path, count, artist, mime, id, size, favorite, mirrored, last_refresh_time, mtime) VALUES "
                    + "(?, ?, ?, ?, ?, ?, ?, (SELECT favorite FROM photo_albums WHERE path = ?), ?, ?, ?)";
    /**
     * Favorite insert that is silently skipped if the path is already a favorite, leaving the
     * existing row and its download state unchanged.
     */
    private static final String SQL_INSERT_INTO_FAVORITES = "INSERT OR IGNORE INTO " + TABLE_FAVORITES
            + " (path, local_path, account_email, retry_counter) VALUES " + "(?, ?, ?, ?)";
    /**
     * Upload-queue insert with nine parameters, ignored when the same name, local path,
     * destination and account are already queued.
     */
    private static final String SQL_INSERT_INTO_PENDING_UPLAOD =
            "INSERT OR IGNORE INTO " + TABLE_PENDING_UPLOAD 
                    + " (name, local_path,destination_path, uploaded, account, auto_upload, timeuploaded,"
                    + " absolute_parent_path, retry_counter) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Message upsert keyed on instance_id; sent_msg_received is not listed, so a replaced message
     * starts again at the column default.
     */
    private static final String SQL_INSERT_INTO_MESSAGES = "INSERT OR REPLACE INTO " + TABLE_MESSAGES
            + " (priority, topic, title, message, button_text, url,"
            + " published, expires, slug, instance_id, last_refresh_time) VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * Trigger names as used in the CREATE TRIGGER texts; DROP TRIGGER IF EXISTS does nothing for a
     * name that matches no trigger, so each entry must match exactly.
     */
    private static final String TRIGGER_INSERT_FAVORITES = "insert_favorites";
    private static final String TRIGGER_REMOVE_FAVORITES = "remove_favorites";
    private static final String TRIGGER_INSERT_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE = "insert_favorite_update_content_and_file_structure";
    private static final String TRIGGER_DELETE_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE = "delete_favorite_update_content_and_file_structure";
    private static final String TRIGGER_INSERT_FAVORITE_UPDATE_FILE_STRUCTURE = "insert_favorite_update_file_structure";
    private static final String TRIGGER_DELETE_FAVORITE_UPDATE_FILE_STRUCTURE = "delete_favorite_update_file_structure";
    private static final String TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM = "delete_favorite_update_photo_album";
    /**
     * The _63 suffix marks the trigger set created for schema version 63, which onCreate and
     * signOutClearTables install.
     */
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
    /**
     * Name of the trigger that marks file_structure rows uploaded when a pending_upload row's
     * uploaded column becomes 1.
     */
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

    /**
     * Static, so every instance shares it; populateUndeletableList replaces its whole content and
     * deletablePathFromList reads it.
     */
    private static List<String> sUndeletableList = new ArrayList<String>();

    /**
     * Helper that owns the open database; set once by the private constructor.
     */
    private static volatile DatabaseHelper sHelper;
    /**
     * Context from the first getInstance call, later used to show and dismiss notifications in
     * doneFileExport, removePendingDownload and removePendingUpload.
     */
    private Context mContext;
    /**
     * This connection is static, so every instance shares it. It must be opened before any method
     * runs, since each method dereferences it directly.
     * <p>
     * Shared by every instance and read without a null check, so it must be set to an open
     * database before any query method runs.
     */
    private static volatile SQLiteDatabase sDb;
    /**
     * Singleton instance; volatile so the double-checked test in getInstance sees a fully built
     * object.
     */
    private static volatile LorladorDatabase sInstance;

    /**
     * Opening through getWritableDatabase runs onCreate or onUpgrade synchronously on first use,
     * so the first getInstance call can be slow and must be able to write to app storage.
     */
    private LorladorDatabase(Context context) {
        mContext = context;
        sHelper = new DatabaseHelper(mContext);
        sDb = sHelper.getWritableDatabase();
    }

    /**
     * Double-checked locking builds one instance; a Context passed to any later call is ignored,
     * so the first caller's context is the one kept.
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
     * Per file, first inserts a full row with OR IGNORE, which overrides the table's REPLACE rule
     * and keeps any existing row at that path with its favorite, upload and pending columns. The
     * update that follows then refreshes eight columns on whichever row is there. No transaction
     * wraps the loop, so each statement commits on its own.
     */
    public void bulkInsertFile(ArrayList<OldFileMetaData> files, String parentPath, long timestamp) {
        	// One ContentValues is rebuilt for each file because update writes every key it holds.
        	ContentValues initialValues;
        	for(OldFileMetaData file : files){
        		// Writes refresh time, folder and file metadata; an existing row is kept rather
        		// than replaced.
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
    			// Matches by path, the same key the insert used, so the update always reaches the
    			// row the insert kept or created.
    			sDb.update(TABLE_FILE_STRUCTURE, initialValues,
                        "path = ?",
                        new String[]{file.getPath()});
    		}
    }

    
    /**
     * Upserts one album into music_albums inside its own transaction. bindString rejects null, so
     * mName and getPath() must be non-null; a null there throws inside the try, the transaction is
     * never marked successful and endTransaction rolls it back. Optional fields left unbound are
     * stored as NULL.
     */
    public void InsertRecentlyAddedtoMusicAlbum(Album album, long timestamp) {
            // The statement is compiled before the transaction starts; compiling does not write
            // anything.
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
                // Parameter 8 feeds the subquery that carries over the existing favorite flag for
                // this path.
                insertMusicAlbum.bindString(8, album.getPath());

                // Booleans are stored as 1 or 0.
                insertMusicAlbum.bindLong(9, album.mIsMirrored ? 1 : 0);

                insertMusicAlbum.bindLong(10, timestamp);

                insertMusicAlbum.bindLong(11, album.mLastModified);

                // A failed execute skips setTransactionSuccessful, so endTransaction in finally
                // undoes the insert.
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
        // Columns come back in this order: _id, album, artist, name, mime, path, type, id, size,
        // file_type, category, then at index 11 the joined favorites.downloaded flag, which ifnull
        // turns into 0 for files that are not favorites.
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

        // The LEFT OUTER JOIN keeps files without a favorites row, whose downloaded column is NULL
        // before ifnull.
        query.append("ifnull(");
        query.append(TABLE_FAVORITES).append(".").append("downloaded").append(", 0)");

        query.append(" FROM ").append(TABLE_RECENTLY_ADDED);
        query.append(" LEFT OUTER JOIN ").append(TABLE_FAVORITES);
        query.append(" ON ").append(TABLE_RECENTLY_ADDED).append(".")
                .append("path").append("=")
                .append(TABLE_FAVORITES).append(".")
                .append("path");
        // The join is wrapped in a subquery so the category filter below applies to its result by
        // plain column name.
        query.append(")");
        // Cases 0, 1 and 3 select photos, videos and documents; any other value, including 2,
        // appends no WHERE and returns rows of every category.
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
        Cursor c = sDb.rawQuery(query.toString(), null);
        return c;
    }
    
    /**
     * Removes rows of one category whose last_refresh_time is older than timestamp. For example,
     * if a refresh wrote its rows with T, calling with T for category 1 deletes only video rows
     * carrying an earlier stamp.
     */
    public void deleteRecentlyAddedFilesAfter(int home_preview_category,
			long timestamp) {
		String category = null;
		// Maps 0 to 3 onto the four category strings; any other value returns without deleting
		// anything.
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

		// The timestamp is a long and category one of four fixed strings, so both are concatenated
		// straight into the SQL.
		try {
			sDb.delete(TABLE_RECENTLY_ADDED, "last_refresh_time"
					+ " < " + timestamp + " AND " + "category"
					+ " = '" + category + "'", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	 /**
	  * Returns music rows from recently_added_files with the matching album's id, size and mime
	  * appended at indexes 11, 12 and 13. Those three columns repeat the names of columns 7, 8 and
	  * 4, so callers must read them by position, not by name.
	  */
	 public Cursor getRecentlyaddedMusic() {
	        StringBuilder query = new StringBuilder();
	        query.append("SELECT * FROM (");
	        // DISTINCT drops rows that end up identical in all 14 columns after the join.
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
	        query.append(TABLE_MUSIC_ALBUMS).append(".").append("id").append(", ");
	        query.append(TABLE_MUSIC_ALBUMS).append(".").append("size").append(", ");
	        query.append(TABLE_MUSIC_ALBUMS).append(".").append("mime");
	        query.append(" FROM ").append(TABLE_RECENTLY_ADDED);
	        query.append(" LEFT OUTER JOIN ").append(TABLE_MUSIC_ALBUMS);
	        // Albums match by name only, and the != '' test keeps tracks with an empty album name
	        // from joining albums that have an empty name; albums that share a name across artists
	        // all join and add extra rows.
	        query.append(" ON (");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("album");
	        query.append(" = ");
	        query.append(TABLE_MUSIC_ALBUMS).append(".").append("name");
	        query.append(" AND ");
	        query.append(TABLE_RECENTLY_ADDED).append(".").append("album").append(" != '')");
	        query.append(") WHERE ");
	        query.append("category").append(" = ").append("'").append("music").append("'");
	        Cursor c = sDb.rawQuery(query.toString(), null);
	        return c;
	    }

    /**
     * Upserts one file through SQL_INSERT_INTO_FILE_STRUCTURE in its own transaction; every
     * unbound parameter becomes NULL. mName and getPath() are bound unconditionally, and one of
     * mParentPath or absoluteParentPath must be non-null, because bindString rejects null.
     */
    public void insertFileStructure(OldFileMetaData file, String absoluteParentPath, long timestamp, boolean bUploaded,
            String pendingLocalPath) {
        SQLiteStatement insertStructure = sDb.compileStatement(SQL_INSERT_INTO_FILE_STRUCTURE);
        sDb.beginTransaction();
        if (file.mAlbum != null)
            insertStructure.bindString(1, file.mAlbum);

        if (file.mArtist != null)
            insertStructure.bindString(2, file.mArtist);

        insertStructure.bindString(3, file.mName);

        if (file.mManifestName != null)
            insertStructure.bindString(4, file.mManifestName);

        if (file.mMime != null)
            insertStructure.bindString(5, file.mMime);

        insertStructure.bindString(6, file.getPath());

        // The file type is bound as a double, but the column's INTEGER affinity turns a whole real
        // such as 1.0 into the integer 1.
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

        // Parameter 13 feeds the favorite subquery. When mId is null it stays NULL, path = NULL is
        // never true, and favorite is stored as 0 even if the path is in favorites.
        if (file.mId != null)
            insertStructure.bindString(13, file.getPath());

        insertStructure.bindLong(14, file.mIsMirrored ? 1 : 0);

        insertStructure.bindLong(15, timestamp);

        // is_uploaded comes from the caller, so listings can tell confirmed server files (1) from
        // local placeholders (0).
        insertStructure.bindLong(16, bUploaded ? 1 : 0);

        if (pendingLocalPath != null)
            insertStructure.bindString(17, pendingLocalPath);

        insertStructure.bindLong(18, file.mLastModified);

        if (file.mCategoryfromServer != null)
            insertStructure.bindString(19, file.mCategoryfromServer);

        // An explicit absoluteParentPath wins over the file's own value; with both null the column
        // is stored as NULL.
        if (absoluteParentPath != null)
            insertStructure.bindString(20, absoluteParentPath);
        else if (file.getAbsoluteParentPath() != null)
            insertStructure.bindString(20, file.getAbsoluteParentPath());

        try {
            // A failed execute is logged, and endTransaction then rolls the insert back.
            insertStructure.execute();
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "insert into file_structure failed", e);
        } finally {
            sDb.endTransaction();
        }
    }

    /**
     * Inserts a full row with OR IGNORE, so an existing row at the same path is left untouched.
     * Booleans are written as 1 or 0. pending_local is always written as an empty string and
     * absolute_parent_path comes from the file object, not from the parameters, so queueForUpload
     * patches both with an update afterwards.
     */
    private int insertfilestructurewithConflict(final OldFileMetaData file, String absoluteparentpath, long lastRefreshTime, boolean bUploaded, final String pendingstring) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put("album", file.mAlbum);
        initialValues.put("artist", file.mArtist);
        initialValues.put("name", file.mName);
        initialValues.put("manifest_name", file.mManifestName);
        initialValues.put("mime", file.mMime);
        initialValues.put("path", file.getPath());
        initialValues.put("type", Integer.valueOf(file.getFileType()));
        initialValues.put("id", file.mId);
        initialValues.put("parent_path", file.mParentPath);
        initialValues.put("sync_type", file.getSyncType());
        initialValues.put("origin_device", file.getOriginDevice());
        initialValues.put("size", file.mSize);
        initialValues.put("favorite", Boolean.valueOf(file.mIsFavorite));
        initialValues.put("mirrored", Boolean.valueOf(file.mIsMirrored));
        initialValues.put("last_refresh_time", Long.valueOf(lastRefreshTime));
        initialValues.put("is_uploaded", Boolean.valueOf(bUploaded));
        initialValues.put("pending_local", "");
        initialValues.put("mtime", Long.valueOf(file.mLastModified));
        initialValues.put("category", file.mCategoryfromServer);
        initialValues.put("absolute_parent_path", file.getAbsoluteParentPath());
        // insertWithOnConflict returns the new row id, or -1 when the insert was ignored or
        // failed; the cast to int keeps that -1.
        int id = (int) sDb.insertWithOnConflict("file_structure", null, initialValues,
                SQLiteDatabase.CONFLICT_IGNORE);
        return id;
    }

    /**
     * Moves one row to newpath and recomputes its parent folder, then clears stale rows and
     * updates favorites or albums. A trailing slash marks a folder: newpath "/a/b/" searches for a
     * slash before the last character, finds index 2 and gives parent "/a/", while the file
     * "/a/c.txt" also gives "/a/". A newpath with no slash yields -1 + 1 = 0 and an empty parent.
     */
    public void filePathModified(final String originalpath, final String newpath) {
        boolean isFolder = false;
        if (newpath.endsWith("/"))
            isFolder = true;
        final ContentValues cv = new ContentValues();
        int parentPathEndIndex;

        // a folder path ends with "/", so skip that trailing separator
        if (isFolder)
            parentPathEndIndex = newpath.lastIndexOf("/", newpath.length() - 2);
        else
            parentPathEndIndex = newpath.lastIndexOf("/");

        // Keeps the parent's trailing slash, because the end index is one past the separator.
        final String parentPath = newpath.substring(0, parentPathEndIndex + 1);
        cv.put("path", newpath);
        cv.put("parent_path", parentPath);
        // Rewrites the row's path and parent_path together; UNIQUE(path) with REPLACE means a row
        // already at newpath is deleted by this update.
        sDb.update("file_structure", cv, "path = ?", new String[]{
            originalpath
        });
        // This runs after the update, and the renamed row is excluded by its new path. For a
        // folder every row beneath originalpath is removed; for a file only originalpath itself
        // matches. LIKE in SQLite
        // ignores ASCII case, and a % or _ inside originalpath acts as a wildcard.
        sDb.delete("file_structure", "path LIKE ? AND path != ?", new String[]{
            isFolder ? (originalpath.endsWith("/") ? originalpath : originalpath + "/") + "%" : originalpath,
            newpath
        });
        // Favorites are re-pointed only for files; a renamed folder's favorites are left with
        // their old paths.
        if (!isFolder) {
            cv.clear();
            cv.put("path", newpath);
            sDb.update("favorites", cv, "path = ?",
                    new String[]{
                        originalpath
                    });
        }
        cv.clear();
        // Album rows are keyed by folder path, so only a folder move updates photo_albums and
        // music_albums.
        if (isFolder) {
            cv.put("path", newpath);
            sDb.update("photo_albums", cv, "path = ?", new String[]{
                originalpath
            });
            sDb.update("music_albums", cv, "path = ?", new String[]{
                originalpath
            });
        }
    }

    /**
     * Deletes the row that has both this absolute parent and this path; a null absoluteparentpath
     * makes the call do nothing.
     */
    public void deleteFileStructureWithPath(final String absoluteparentpath, final String lorladorPath) {
        if (absoluteparentpath != null) {
            sDb.delete("file_structure", "absolute_parent_path"
                    + " = ? AND path = ?",
                    new String[] {
                            absoluteparentpath, lorladorPath
                    });
        }
    }

    /**
     * Removes the local placeholder that queueForUpload wrote for a manual upload. The type = 0
     * and is_uploaded = 0 tests keep it from deleting a confirmed server file that shares the same
     * path and name.
     */
    public void deletePendingFileStructureWithPath(final String lorladorPath, final String filename) {
        // not check absolute parent path here
        sDb.delete("file_structure",
                "path" + " = ? AND " + "name" + " = ? AND " +
                        "type" + " = 0 AND "
                        + "is_uploaded" + " = 0",
                new String[] {
                        lorladorPath, filename
                });
        LogUtil.d(TAG, "delete pending fileStructure. lorladorPath:  " + lorladorPath
                + " filenmae: " + filename);
    }

    /**
     * Clears rows left over from an older sync of one folder. queueForUpload stamps upload
     * placeholders with last_refresh_time -1, so the >= 0 guard keeps them through a refresh. The
     * LIKE prefix means a % or _ inside lorladorPath acts as a wildcard.
     */
    public void deleteFileStructureAfter(final String absoluteparentPath, final String lorladorPath, final long timestamp) {
        LogUtil.d(TAG, " delete file structure, absolute Parent path: " + absoluteparentPath +
                ", lorladorPath: " + lorladorPath + ", timestamp: " + timestamp);
        StringBuilder selection = new StringBuilder();
        String[] selectionArgs = new String[] {
                absoluteparentPath, lorladorPath + "%"
        };
        // The timestamp is a long concatenated as a numeric literal, so it needs no binding. Rows
        // with a negative last_refresh_time are never deleted here; only rows refreshed before
        // timestamp, under absoluteparentPath and with a path starting with lorladorPath, are
        // removed.
        selection.append("last_refresh_time").append(" < ").append(timestamp)
                .append(" AND ")
                .append("last_refresh_time").append(" >= 0 ")
                .append(" AND ")
                .append("absolute_parent_path")
                .append(" = ? AND ").append("path").append(" LIKE ?");

        // delete returns the number of rows removed, which is only logged.
        int count = sDb.delete("file_structure", selection.toString(), selectionArgs);
        LogUtil.d(TAG, selection + " argument : " + selectionArgs[0]);
        LogUtil.d(TAG, count + " records deleted!");

    }

    /**
     * Lists artists from music_albums with COUNT(name) as the number of album rows per artist;
     * _id, mime, id and size are taken from one arbitrary row of each group. Sort 0 orders by the
     * displayed artist name and sort 1 by mtime, newest first; any other value leaves the order to
     * SQLite.
     */
    public Cursor getArtists(final int songSortedBy, Context context) {
        StringBuilder rawQuery = new StringBuilder();
        // The translated unknown-artist string is placed between single quotes in the SQL, so it
        // must not contain an apostrophe; ifnull shows it in place of a NULL artist.
        String query = "SELECT _id, ifnull(artist, '"
                + context.getString(R.string.music_unknown_artist) + "'), "
                + "COUNT(name), mime, id, size FROM music_albums GROUP BY artist";
        rawQuery.append(query);
        switch (songSortedBy) {
            case 0:
                rawQuery.append(orderByNameWithInteger("ifnull(artist, '"
                        + context.getString(R.string.music_unknown_artist) + "')", null));
                break;
            case 1:
                rawQuery.append(" ORDER BY ").append("mtime").append(" DESC");
                break;
        }
        Cursor c = sDb.rawQuery(rawQuery.toString(), null);

        return c;
    }

    /**
     * Copies getTracks rows into objects by position: 1 album, 2 name, 3 artist, 4 id, 5 path, 6
     * mime, 7 size, 8 favorite, 9 mirrored, 10 category, 11 parent_path. It returns null, not an
     * empty list, when nothing matches, and closes the cursor itself.
     */
    public ArrayList<OldFileMetaData> getTracksAsList(final String album, final String artist,
            final String lorladorPath, Context context) {
        ArrayList<OldFileMetaData> tracks = null;
        Cursor c = getTracks(album, artist, lorladorPath, context);

        if (c.getCount() > 0) {
            tracks = new ArrayList<>();

            while (c.moveToNext()) {
                OldFileMetaData music = new OldFileMetaData();
                music.mAlbum = c.getString(1);
                music.mName = c.getString(2);
                music.mArtist = c.getString(3);
                music.mId = c.getString(4);
                music.setPath(c.getString(5));
                music.mMime = c.getString(6);
                music.mSize = c.getString(7);
                music.mIsFavorite = c.getInt(8) == 1;
                music.mIsMirrored = c.getInt(9) == 1;
                music.mCategoryfromServer = c.getString(10);
                music.mParentPath = c.getString(11);
                tracks.add(music);
            }
        }
        c.close();
        return tracks;
    }

    /**
     * Music tracks that are uploaded and directly under parent, optionally narrowed by album and
     * artist. whereArgs is rebuilt to follow the placeholder order parent, album, artist; for
     * example album null with artist "X" gives "parent_path = ? AND artist = ?" with {parent,
     * "X"}.
     */
    public Cursor getTracks(final String album, final String artist, final String parent,
            Context context) {
        StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT ").append("_id").append(", ")
                .append("album").append(", ").append("name").append(", ")
                .append("ifnull(").append("artist").append(", '")
                .append(context.getString(R.string.music_unknown_artist)).append("'), ")
                .append("id").append(", ").append("path").append(", ")
                .append("mime").append(", ").append("size").append(", ")
                .append("favorite").append(", ").append("mirrored").append(", ")
                .append("category").append(", ").append("parent_path")
                .append(" FROM ").append("file_structure")
                .append(" WHERE ").append("category" + " = '")
                .append("music").append("'");
        // is_uploaded = 1 keeps placeholders of pending uploads out of the track list.
        rawQuery.append(" AND ").append("is_uploaded" + " = 1");
        rawQuery.append(" AND ").append("parent_path" + " = ?");

        String[] whereArgs;
        if (album != null) {
            rawQuery.append(" AND ").append("album" + " = ?");
            whereArgs = new String[] {
                parent, album
            };
        } else {
            whereArgs = new String[] {
                parent
            };
        }
        if (artist != null) {
            rawQuery.append(" AND ").append("artist" + " = ?");
            if (album != null) {
                whereArgs = new String[] {
                        parent, album, artist
                };
            } else {
                whereArgs = new String[] {
                        parent, artist
                };
            }
        } else {
            // A null artist selects tracks with no artist rather than dropping the filter,
            // matching the ifnull display name used in the SELECT.
            rawQuery.append(" AND ").append("artist" + " IS NULL");
        }

        // Orders by name with leading numbers compared numerically; see orderByNameWithInteger.
        rawQuery.append(orderByNameWithInteger("name", null));

        Cursor c = sDb.rawQuery(rawQuery.toString(), whereArgs);
        return c;
    }

    /**
     * Copies getMusicFromFolderAsCursor rows into objects: indexes 1 to 9 map album, name, artist,
     * id, path, mime, size, favorite and mirrored. Returns null when no rows match and closes the
     * cursor.
     */
    public ArrayList<OldFileMetaData> getMusicFromFolder(final String path, final int songSortedBy) {
        ArrayList<OldFileMetaData> tracks = null;
        Cursor c = getMusicFromFolderAsCursor(path, songSortedBy);
        if (c.getCount() > 0) {
            tracks = new ArrayList<>();
            while (c.moveToNext()) {
                OldFileMetaData music = new OldFileMetaData();
                music.mAlbum = c.getString(1);
                music.mName = c.getString(2);
                music.mArtist = c.getString(3);
                music.mId = c.getString(4);
                music.setPath(c.getString(5));
                music.mMime = c.getString(6);
                music.mSize = c.getString(7);
                music.mIsFavorite = c.getInt(8) == 1;
                music.mIsMirrored = c.getInt(9) == 1;
                tracks.add(music);
            }
        }
        c.close();
        return tracks;
    }

    /**
     * Audio files listed directly under one absolute folder, found by the mime containing audio
     * rather than the category. Sort 1 orders by _id descending, which puts the most recently
     * inserted or replaced rows first; values other than 0 and 1 add no ORDER BY.
     */
    public Cursor getMusicFromFolderAsCursor(final String directory, final int sortBy) {
        StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT ")
                .append("_id").append(", ")
                .append("album").append(", ")
                .append("name").append(", ")
                .append("artist").append(", ")
                .append("id").append(", ")
                .append("path").append(", ")
                .append("mime").append(", ")
                .append("size").append(", ")
                .append("favorite").append(", ")
                .append("mirrored").append(", ")
                .append("parent_path")
                .append(" FROM ")
                .append("file_structure")
                .append(" WHERE ").append("mime" + " LIKE '%audio%'");
        rawQuery.append(" AND ").append("absolute_parent_path" + " = ?");
        String[] whereArgs = new String[] {
            directory
        };
        switch (sortBy) {
            case 0:
                rawQuery.append(orderByNameWithInteger("name", null));
                break;
            case 1:
                rawQuery.append(" ORDER BY ").append("_id")
                        .append(" DESC");
                break;
        }
        Cursor c = sDb.rawQuery(rawQuery.toString(), whereArgs);
        return c;
    }

    /**
     * Copies downloaded audio favorites into objects by position, indexes 1 to 8; favorites._id at
     * index 9 is not read. Returns null when empty.
     */
    public ArrayList<OldFileMetaData> getMusicFromFavorites(final int songSortedBy) {
        ArrayList<OldFileMetaData> tracks = null;
        Cursor c = getMusicFromFavoritesAsCursor(songSortedBy);

        if (c.getCount() > 0) {
            tracks = new ArrayList<>();

            while (c.moveToNext()) {
                OldFileMetaData music = new OldFileMetaData();
                music.mAlbum = c.getString(1);
                music.mName = c.getString(2);
                music.mArtist = c.getString(3);
                music.mId = c.getString(4);
                music.setPath(c.getString(5));
                music.mMime = c.getString(6);
                music.mSize = c.getString(7);
                music.mIsFavorite = c.getInt(8) == 1;
                tracks.add(music);
            }
        }
        c.close();
        return tracks;
    }

    /**
     * Inner JOIN with favorites, restricted to audio files whose favorite download has finished
     * (downloaded = 1). Sort 1 orders by favorites._id descending, which lists the most recently
     * favorited first. The unqualified mime resolves to file_structure, since favorites has no
     * such column.
     */
    public Cursor getMusicFromFavoritesAsCursor(int songSortedBy) {
        StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT ")
                .append("file_structure").append(".")
                .append("_id").append(", ")
                .append("file_structure").append(".")
                .append("album").append(", ")
                .append("file_structure").append(".")
                .append("name").append(", ")
                .append("file_structure").append(".")
                .append("artist").append(", ")
                .append("file_structure").append(".")
                .append("id").append(", ")
                .append("file_structure").append(".")
                .append("path").append(", ")
                .append("file_structure").append(".")
                .append("mime").append(", ")
                .append("file_structure").append(".")
                .append("size").append(", ")
                .append("file_structure").append(".")
                .append("favorite").append(", ")
                // Focus on table favorites
                .append("favorites").append(".")
                .append("_id").append(" FROM ")
                .append("file_structure")
                .append(" JOIN ").append("favorites")
                .append(" ON (").append("mime" + " LIKE '%audio%'")
                .append(" AND ")
                .append("file_structure").append(".")
                .append("path").append(" = ")
                .append("favorites").append(".")
                .append("path").append(" AND ")
                .append("favorites").append(".")
                .append("downloaded" + " = 1)");

        String[] whereArgs = null;
        switch (songSortedBy) {
            case 0:
                rawQuery.append(orderByNameWithInteger("file_structure"
                        + "." + "name", null));
                break;
            case 1:
                rawQuery.append(" ORDER BY ")
                        .append("favorites.")
                        .append("_id").append(" DESC");
                break;
        }
        Cursor c = sDb.rawQuery(rawQuery.toString(), whereArgs);

        return c;
    }

    /**
     * Every music album, with columns _id, name, count, artist, mime, size, path, id, favorite,
     * mirrored; sort 0 is by name, 1 by mtime newest first.
     */
    public Cursor getAllMusicAlbums(int sortBy) {
        StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT ").append("_id").append(", ")
                .append("name").append(", ").append("count")
                .append(", ").append("artist").append(", ")
                .append("mime").append(", ").append("size").append(", ")
                .append("path").append(", ").append("id").append(", ")
                .append("favorite").append(", ").append("mirrored")
                .append(" FROM ")
                .append("music_albums");
        String[] whereArgs = null;
        switch (sortBy) {
            case 0:
                rawQuery.append(orderByNameWithInteger("name", null));
                break;
            case 1:
                rawQuery.append(" ORDER BY ").append("mtime")
                        .append(" DESC");
                break;
        }
        Cursor c = sDb.rawQuery(rawQuery.toString(), whereArgs);
        return c;
    }

    /**
     * All files whose category is music, with the same columns as getTracks but without the
     * is_uploaded filter, so pending placeholders can appear here.
     */
    public Cursor getAllTracks(int songSortedBy, Context context) {
        StringBuilder rawQuery = new StringBuilder();
        String[] whereArgs = null;
        rawQuery.append("SELECT ").append("_id").append(", ")
                .append("album").append(", ").append("name").append(", ")
                .append("ifnull(").append("artist").append(", '")
                .append(context.getString(R.string.music_unknown_artist)).append("'), ")
                .append("id").append(", ").append("path").append(", ")
                .append("mime").append(", ").append("size").append(", ")
                .append("favorite").append(", ").append("mirrored").append(", ")
                .append("category").append(", ").append("parent_path")
                .append(" FROM ").append("file_structure")
                .append(" WHERE ").append("category" + " = '")
                .append("music").append("'");

        switch (songSortedBy) {
            case 0:
                rawQuery.append(orderByNameWithInteger("name", null));
                break;
            case 1:
                rawQuery.append(" ORDER BY ").append("mtime")
                        .append(" DESC");
                break;
        }
        Cursor c = sDb.rawQuery(rawQuery.toString(), whereArgs);

        return c;
    }

    /**
     * Albums of one artist, or of no artist when artistName is null. The filter uses the raw
     * column while the SELECT shows ifnull text, so the display name for unknown artists cannot be
     * passed back as artistName.
     */
    public Cursor getMusicAlbums(final String artistName, int albumsSortedBy, Context context) {
        StringBuilder rawQuery = new StringBuilder();
        String[] whereArgs = null;
        rawQuery.append("SELECT ").append("_id").append(", ")
                .append("name").append(", ").append("count")
                .append(", ").append("ifnull(").append("artist")
                .append(", '").append(context.getString(R.string.music_unknown_artist))
                .append("'), ").append("mime").append(", ")
                .append("size").append(", ").append("path")
                .append(", ").append("id").append(", ")
                .append("favorite").append(", ").append("mirrored")
                .append(" FROM ")
                .append("music_albums")
                .append(" WHERE ").append("artist");

        if (artistName != null) {
            rawQuery.append(" = ?");
            whereArgs = new String[] {
                    artistName
            };
        } else {
            rawQuery.append(" IS NULL");
        }
        switch (albumsSortedBy) {
            case 0:
                rawQuery.append(orderByNameWithInteger("name", null));
                break;
            case 1:
                rawQuery.append(" ORDER BY ").append("mtime")
                        .append(" DESC");
                break;
        }
        Cursor c = sDb.rawQuery(rawQuery.toString(), whereArgs);

        return c;
    }

    /**
     * Looks up a music album by name and maps the first row only; when several albums share the
     * name, which one comes first is left to SQLite. path and favorite are selected but not
     * copied. Returns null for a null or unknown name.
     */
    public Album getAlbum(final String albumName) {
        Album album = null;
        if (albumName != null) {
            final String rawQuery = "SELECT _id, name, count, artist, mime, size, path, id, favorite, mirrored FROM music_albums WHERE name = ?";
            final String[] whereArgs = new String[] {
                    albumName
            };
            final Cursor c = sDb.rawQuery(rawQuery, whereArgs);

            if (c.getCount() > 0) {
                LogUtil.d(TAG, "got " + c.getCount() + " with album name: " + albumName);
                c.moveToFirst();
                album = new Album();
                album.mName = c.getString(1);
                album.mCount = c.getInt(2);
                album.mArtist = c.getString(3);
                album.mMime = c.getString(4);
                album.mSize = c.getString(5);
                album.mId = c.getString(7);
                album.mIsMirrored = c.getInt(9) == 1;
            }

            if (c != null) {
                c.close();
            }
        }
        return album;
    }

    /**
     * Returns the album's id, mime and size only when all three are non-null, else null. path is
     * used as a LIKE pattern, so matching ignores ASCII case and treats % and _ in it as
     * wildcards; only the first row is read.
     */
    public OldFileMetaData getMusicAlbumWithPath(final String path) {
        OldFileMetaData file = null;
        if (path != null) {
            String[] columns = new String[] {
                    "id", "mime", "size"
            };
            StringBuilder selection = new StringBuilder();
            selection.append("path like ?");

            Cursor c = sDb.query("music_albums", columns,
                    selection.toString(),
                    new String[] {
                        path
                    }, null, null, null);
            if (c.moveToNext()) {
                String id = c.getString(0);
                String mime = c.getString(1);
                String size = c.getString(2);
                if (id != null && mime != null && size != null) {
                    file = new OldFileMetaData();
                    file.mId = id;
                    file.mMime = mime;
                    file.mSize = size;
                }
            }
            c.close();
        }

        return file;
    }

    /**
     * All photo albums with the same column order as the music album queries; the caller closes
     * the cursor.
     */
    public Cursor getPhotoAlbums(final int sortBy) {
        final StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT _id, name, count, artist, mime, size, path, id, favorite, mirrored FROM " +
                "photo_albums");

        switch (sortBy) {
            case 0:
                rawQuery.append(orderByNameWithInteger("name", null));
                break;

            case 1:
                rawQuery.append(" ORDER BY ").append("mtime").append(" DESC");
                break;
        }
        final Cursor c = sDb.rawQuery(rawQuery.toString(), null);
        return c;
    }

    /**
     * Photo files inside one album: category 'photos' with parent_path equal to the album's path.
     * Columns are _id, name, artist, id, path, mime, size, favorite, mirrored, category. Album
     * must be non-null.
     */
    public Cursor getPhotos(Album album, final int sortBy) {
        StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT ").
                append("_id").
                append(", ").
                append("name").
                append(", ").
                append("artist").
                append(", ").
                append("id").
                append(", ").
                append("path").
                append(", ").
                append("mime").
                append(", ").
                append("size").
                append(", ").
                append("favorite").
                append(", ").
                append("mirrored").
                append(", ").
                append("category").
                append(" FROM ").
                append("file_structure").
                append(" WHERE ").
                append("category" + " = '").
                append("photos").
                append("'");
        rawQuery.append(" AND ").
                append("parent_path").
                append(" = ?");

        switch (sortBy) {
            case 0:
                rawQuery.append(orderByNameWithInteger("name", null));
                break;

            case 1:
                rawQuery.append(" ORDER BY ").append("mtime").append(" DESC");
                break;
        }

        String[] whereArgs = new String[] {
                album.getPath()
        };
        Cursor c = sDb.rawQuery(rawQuery.toString(), whereArgs);

        return c;
    }

    /**
     * Image files directly under parent_path, chosen by mime rather than category. A null path
     * returns a null cursor, so callers must check before use.
     */
    public Cursor getPhotos(String path, final int sortBy) {

        Cursor c = null;
        if (path != null) {
            StringBuilder rawQuery = new StringBuilder();
            rawQuery.append("SELECT ").
                    append("_id").
                    append(", ").
                    append("name").
                    append(", ").
                    append("artist").
                    append(", ").
                    append("id").
                    append(", ").
                    append("path").
                    append(", ").
                    append("mime").
                    append(", ").
                    append("size").
                    append(", ").
                    append("favorite").
                    append(", ").
                    append("mirrored").
                    append(", ").
                    append("parent_path").
                    append(" FROM ").
                    append("file_structure").
                    append(" WHERE ").
                    append("mime" + " LIKE '%image%'");

            rawQuery.append(" AND ").
                    append("parent_path").
                    append(" = ?");

            switch (sortBy) {
                case 0:
                    rawQuery.append(orderByNameWithInteger("name", null));
                    break;

                case 1:
                    rawQuery.append(" ORDER BY ").append("mtime").append(" DESC");
                    break;
            }
            String[] whereArgs = new String[] {
                path
            };
            c = sDb.rawQuery(rawQuery.toString(), whereArgs);
        }

        return c;
    }

    /**
     * Same as getPhotos(String, int) but matching absolute_parent_path, the column that holds
     * folder locations since the version 63 upgrade; null path gives a null cursor.
     */
    public Cursor getPhotosfromDirectory(String path, final int sortBy) {

        Cursor c = null;
        if (path != null) {
            StringBuilder rawQuery = new StringBuilder();
            rawQuery.append("SELECT ").
                    append("_id").
                    append(", ").
                    append("name").
                    append(", ").
                    append("artist").
                    append(", ").
                    append("id").
                    append(", ").
                    append("path").
                    append(", ").
                    append("mime").
                    append(", ").
                    append("size").
                    append(", ").
                    append("favorite").
                    append(", ").
                    append("mirrored").
                    append(", ").
                    append("absolute_parent_path").
                    append(" FROM ").
                    append("file_structure").
                    append(" WHERE ").
                    append("mime" + " LIKE '%image%'");

            rawQuery.append(" AND ").
                    append("absolute_parent_path").
                    append(" = ?");

            switch (sortBy) {
                case 0:
                    rawQuery.append(orderByNameWithInteger("name", null));
                    break;

                case 1:
                    rawQuery.append(" ORDER BY ").append("mtime").append(" DESC");
                    break;
            }
            String[] whereArgs = new String[] {
                path
            };
            c = sDb.rawQuery(rawQuery.toString(), whereArgs);
        }

        return c;
    }

    /**
     * Downloaded image favorites, joined with file_structure by path; column 9 is favorites._id,
     * which sort 1 uses to list the newest favorites first.
     */
    public Cursor getPhotosFromFavorites(final int sortBy) {

        StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT ")
                .append("file_structure").append(".")
                .append("_id").append(", ")
                .append("file_structure").append(".")
                .append("name").append(", ")
                .append("file_structure").append(".")
                .append("artist").append(", ")
                .append("file_structure").append(".")
                .append("id").append(", ")
                .append("file_structure").append(".")
                .append("path").append(", ")
                .append("file_structure").append(".")
                .append("mime").append(", ")
                .append("file_structure").append(".")
                .append("size").append(", ")
                .append("file_structure").append(".")
                .append("favorite").append(", ")
                .append("file_structure").append(".")
                .append("parent_path").append(", ")
                .append("favorites").append(".")
                .append("_id").append(" FROM ")
                .append("file_structure")
                .append(" JOIN ").append("favorites")
                .append(" ON (").append("file_structure.mime" + " LIKE '%image%'")
                .append(" AND ")
                .append("file_structure").append(".")
                .append("path").append(" = ")
                .append("favorites").append(".")
                .append("path").append(" AND ")
                .append("favorites").append(".")
                .append("downloaded" + " = 1)");

        String[] whereArgs = null;
        switch (sortBy) {
            case 0:
                rawQuery.append(orderByNameWithInteger("file_structure"
                        + "." + "name", null));
                break;
            case 1:
                rawQuery.append(" ORDER BY ")
                        .append("favorites" + ".")
                        .append("_id").append(" DESC");
                break;
        }

        Cursor c = sDb.rawQuery(rawQuery.toString(), whereArgs);

        return c;

    }

    /**
     * All files whose category is videos, with the same column order as getPhotos(Album, int).
     */
    public Cursor getVideos(final int sortBy) {

        StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT ").
                append("_id").
                append(", ").
                append("name").
                append(", ").
                append("artist").
                append(", ").
                append("id").
                append(", ").
                append("path").
                append(", ").
                append("mime").
                append(", ").
                append("size").
                append(", ").
                append("favorite").
                append(", ").
                append("mirrored").
                append(", ").
                append("category").
                append(" FROM ").
                append("file_structure").
                append(" WHERE ").
                append("category" + " = '").
                append("videos").
                append("'");

        switch (sortBy) {
            case 0:
                rawQuery.append(orderByNameWithInteger("name", null));
                break;

            case 1:
                rawQuery.append(" ORDER BY ").append("mtime").append(" DESC");
                break;
        }

        Cursor c = sDb.rawQuery(rawQuery.toString(), null);

        return c;

    }


    /**
     * All files whose category is documents; the column list matches getVideos.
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
        default:
            break;
        }

        Cursor c = sDb.rawQuery(query.toString(), null);
        return c;
    }

    /**
     * Queues each file for export in its own transaction, so one failure loses only that file.
     * mDownloadToPath is bound with bindString and must be non-null; a null throws inside the try
     * and that file's insert is rolled back. Exports has no unique key, so calling again adds
     * duplicate rows.
     */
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

        SQLiteStatement insert = sDb.compileStatement(query.toString());
        for (OldFileMetaData file : files) {
            LogUtil.d(TAG, "Export file: " + file.mName);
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
     * Finds the album's audio files by album name, the album path as parent_path and artist (IS
     * NULL for no artist), then queues each path in exports. All inserts share one transaction, so
     * any failure rolls back the whole album; local_path is never bound and stays NULL.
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
        if (album.mArtist != null) {
            selection.append(" = ?");
            selectionArgs = new String[] { album.mName, album.getPath(), album.mArtist };
        } else {
            selection.append(" IS NULL");
            selectionArgs = new String[] { album.mName, album.getPath() };
        }

        selection.append(" AND ");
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
        sDb.beginTransaction();
        try {
            // clearBindings after each row keeps a value from one row from carrying into the next.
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
     * Photo version of exportMusicAlbum, selecting files whose mime contains image.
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
     * Adds the file's path to favorites with local_path NULL and retry_counter 0; an already
     * favorited path is left as it is. The insert trigger then sets file_structure.favorite = 1
     * for that path. userid is bound with bindString and must be non-null.
     */
    public void favoriteFile(String userid, OldFileMetaData file) {

        StringBuilder query = new StringBuilder();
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
     * Two steps, each in its own transaction: first flags the album row as favorite, then adds a
     * favorites row for every audio file in it. A failure in the first step does not stop the
     * second; the second inserts all files or none.
     */
    public void favoriteMusicAlbum(Album album, String userEmail) {
        LogUtil.d(TAG, "Favorite album name: " + album.mName + " and artist: " + album.mArtist);
        StringBuilder selection = new StringBuilder();
        selection.append("UPDATE ").append("music_albums").append(" SET ").append("favorite")
                .append(" = 1 WHERE ").append("name").append(" = ? AND ").append("path")
                .append(" = ? AND ").append("artist");
        // SQL "artist = NULL" is never true, so a null artist needs IS NULL and one bind fewer.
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

        sDb.beginTransaction();
        try {
            // Existing favorites are skipped by OR IGNORE, so favoriting an album twice adds only
            // files not yet listed.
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
     * Photo counterpart of favoriteMusicAlbum, using photo_albums and files whose mime contains
     * image.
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
     * Deletes the path's favorites row. Three AFTER DELETE triggers then queue its local_path in
     * pending_delete, set file_structure.favorite = 0 (which can clear the album's flag), and
     * remove its recents row of type 4.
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
     * Same delete and trigger cascade as the overload, by path; failures are logged and the
     * transaction rolled back.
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
            Log.e(TAG, "delete from favorites failed", e);
        } finally {
            sDb.endTransaction();
        }
    }
    /**
     * Clears the album's favorite flag, then unfavorites every photos-category file whose album
     * column equals the name. That second query ignores path and artist, so same-named albums
     * elsewhere lose their favorites too; each file is removed in its own transaction.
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

        StringBuilder selectStatement = new StringBuilder();
        selectStatement.append("SELECT ").append("path").append(" FROM ").append("file_structure").append(" WHERE album = ?")
        .append(" AND category = 'photos'");

        Cursor c = sDb.rawQuery(selectStatement.toString(), new String[]{album.mName});
        try {
            while (c.moveToNext()) {
                unfavoriteFile(c.getString(0));
            }
        } catch (Exception exception) {
            exception.getStackTrace();
        } finally {
            c.close();
        }
    }

    /**
     * Music counterpart of unfavoritePhotoAlbum, matching category 'music' by album name alone.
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
        } finally {
            c.close();
        }
    }

    /*
     * If file_action = 0, get the count of favorites to be downloaded. If
     * file_action = 1, get the count of exported files to be downloaded. If
     * file_action = 2: get the count of all pending file to download.
     */
    public int getFileToDownloadCount(int file_action) {
        // Returns 0 for any action other than 0, 1 or 2.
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
            // UNION ALL returns two single-count rows, one per table, which the loop adds up; for
            // example 3 pending favorites and 2 pending exports give rows 3 and 2 and a total of
            // 5.
            query.append("SELECT COUNT(*)").append(" FROM ").append("favorites")
                    .append(" WHERE downloaded = 0").append(" UNION ALL ")
                    .append("SELECT COUNT(*)").append(" FROM ").append("exports")
                    .append(" WHERE downloaded = 0");

            c = sDb.rawQuery(query.toString(), null);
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

        // Every branch returns the same nine columns in order: album, artist, name, mime, id,
        // size, category, then local_path and path from favorites or exports. A LEFT OUTER JOIN
        // with no ON clause plus the WHERE equality acts as an inner join, so only rows present in
        // both tables come back.
        StringBuilder query = new StringBuilder();

        if (file_action == 0) {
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
            // A file that is both a pending favorite and a pending export appears twice, once from
            // each half of the UNION ALL.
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

        return sDb.rawQuery(query.toString(), null);
    }

    /**
     * Copies every row of getFileToDownload for the action into Favorite objects by the nine
     * column positions; returns null when nothing is pending.
     */
    public ArrayList<Favorite> getPendingDownloadsOnDeleteFolder(String deletingParentPath, int file_action) {
        ArrayList<Favorite> pendingFilesOnDelete = null;
        Cursor c = getFileToDownload(file_action);


        if (c.getCount() > 0) {
            pendingFilesOnDelete = new ArrayList<Favorite>();
            while (c.moveToNext()) {
                Favorite fav = new Favorite();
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
     * Marks the favorite downloaded and records where the local copy is; only favorites are
     * updated here, while finished exports are deleted by doneFileExport.
     */
    public void fileDownloaded(Favorite file) {
        ContentValues cv = new ContentValues();
        cv.put("downloaded", 1);
        cv.put("local_path", file.mLocalPath);
        sDb.update("favorites", cv, "path" + " = ?",
                new String[] { file.getPath() });
    }

    /**
     * Removes the matching export row by both local and remote path, then dismisses the export
     * notification on every call, whether or not a row matched.
     */
    public void doneFileExport(Favorite file) {
        LogUtil.v(TAG, "--doneFileExport-delete filename: " + file.mName + " downloadpath:"
                + file.mDownloadToPath + " path:" + file.getPath());
        sDb.delete("exports",
                "local_path" + " = ? AND " + "path" + " = ?", new String[] {
                        file.mDownloadToPath, file.getPath() });

        NotificationUtil.dismissNotification(mContext, NotificationUtil.NOTIFICATION_EXPORT);
    }

    /**
     * Favorites joined to their file rows. Columns: 0 _id, 1 album, 2 artist, 3 name, 4 mime, 5
     * id, 6 path, 7 size, 8 downloaded, 9 local_path, 10 category, 11 parent_path, 12
     * favorites._id. Only the four known category strings add a filter; any other non-null value
     * returns all favorites.
     */
    public Cursor getFavorites(String categoryFromServer, int sort) {
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ")
        .append("file_structure").append(".")
        .append("_id").append(", ")
        .append("file_structure").append(".")
        .append("album").append(", ")
        .append("file_structure").append(".")
        .append("artist").append(", ")
        .append("file_structure").append(".")
        .append("name").append(", ")
        .append("file_structure").append(".")
        .append("mime").append(", ")
        .append("file_structure").append(".")
        .append("id").append(", ")
        .append("file_structure").append(".")
        .append("path").append(", ")
        .append("file_structure").append(".")
        .append("size").append(", ")
        .append("favorites").append(".")
        .append("downloaded").append(", ")
        .append("favorites").append(".")
        .append("local_path").append(", ")
        .append("file_structure").append(".")
        .append("category").append(", ")
        .append("file_structure").append(".")
        .append("parent_path").append(", ")
        .append("favorites").append(".")
        .append("_id").append(" FROM ")
        .append("file_structure").append(" LEFT OUTER JOIN ")
        .append("favorites").append(" WHERE ")
        .append("file_structure").append(".").append("path")
        .append(" = ").append("favorites").append(".").append("path");

        if (categoryFromServer != null) {
            if (categoryFromServer.equals("photos")) {
                sql.append(" AND ").append("file_structure").append(".")
                .append("category").append(" = ").append("'")
                .append("photos").append("'");
            } else if (categoryFromServer.equals("music")) {
                sql.append(" AND ").append("file_structure").append(".")
                .append("category").append(" = ").append("'")
                .append("music").append("'");
            } else if (categoryFromServer.equals("videos")) {
                sql.append(" AND ").append("file_structure").append(".")
                .append("category").append(" = ").append("'")
                .append("videos").append("'");
            } else if (categoryFromServer.equals("documents")) {
                sql.append(" AND ").append("file_structure").append(".")
                .append("category").append(" = ").append("'")
                .append("documents").append("'");
            }
        }
        // Sort 0 is by name ignoring case, sort 1 newest favorite first; any other value leaves
        // the order unspecified.
        switch (sort) {
        case 0:
            sql.append(" ORDER BY ").append("file_structure").append(".")
            .append("name").append(" COLLATE NOCASE ").append(" ASC");
            break;
        case 1:
            sql.append(" ORDER BY ").append("favorites").append(".")
            .append("_id").append(" DESC");
            break;
        }

        Cursor c = sDb.rawQuery(sql.toString(), null);

        return c;
    }

    /**
     * Same columns and filters as getFavorites, limited to favorites whose download has not
     * finished.
     */
    public Cursor getPendingDownloads(String categoryFromServer, int sort) {
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ")
        .append("file_structure").append(".")
        .append("_id").append(", ")
        .append("file_structure").append(".")
        .append("album").append(", ")
        .append("file_structure").append(".")
        .append("artist").append(", ")
        .append("file_structure").append(".")
        .append("name").append(", ")
        .append("file_structure").append(".")
        .append("mime").append(", ")
        .append("file_structure").append(".")
        .append("id").append(", ")
        .append("file_structure").append(".")
        .append("path").append(", ")
        .append("file_structure").append(".")
        .append("size").append(", ")
        .append("favorites").append(".")
        .append("downloaded").append(", ")
        .append("favorites").append(".")
        .append("local_path").append(", ")
        .append("file_structure").append(".")
        .append("category").append(", ")
        .append("file_structure").append(".")
        .append("parent_path").append(", ")
        .append("favorites").append(".")
        .append("_id").append(" FROM ")
        .append("file_structure").append(" LEFT OUTER JOIN ")
        .append("favorites").append(" WHERE ")
        .append("file_structure").append(".").append("path")
        .append(" = ").append("favorites").append(".").append("path")
        .append(" AND ").append("favorites").append(".").append("downloaded")
        .append(" = 0");

        if (categoryFromServer != null) {
            if (categoryFromServer.equals("photos")) {
                sql.append(" AND ").append("file_structure").append(".")
                .append("category").append(" = ").append("'")
                .append("photos").append("'");
            } else if (categoryFromServer.equals("music")) {
                sql.append(" AND ").append("file_structure").append(".")
                .append("category").append(" = ").append("'")
                .append("music").append("'");
            } else if (categoryFromServer.equals("videos")) {
                sql.append(" AND ").append("file_structure").append(".")
                .append("category").append(" = ").append("'")
                .append("videos").append("'");
            } else if (categoryFromServer.equals("documents")) {
                sql.append(" AND ").append("file_structure").append(".")
                .append("category").append(" = ").append("'")
                .append("documents").append("'");
            }
        }
        switch (sort) {
        case 0:
            sql.append(" ORDER BY ").append("file_structure").append(".")
            .append("name").append(" COLLATE NOCASE ").append(" ASC");
            break;
        case 1:
            sql.append(" ORDER BY ").append("favorites").append(".")
            .append("_id").append(" DESC");
            break;
        }

        Cursor c = sDb.rawQuery(sql.toString(), null);

        return c;
    }

    /**
     * Export rows joined to their files, in the same column layout as getFavorites but with
     * exports' downloaded, local_path and _id.
     */
    public Cursor getExports(int sort) {
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ")
        .append("file_structure").append(".")
        .append("_id").append(", ")
        .append("file_structure").append(".")
        .append("album").append(", ")
        .append("file_structure").append(".")
        .append("artist").append(", ")
        .append("file_structure").append(".")
        .append("name").append(", ")
        .append("file_structure").append(".")
        .append("mime").append(", ")
        .append("file_structure").append(".")
        .append("id").append(", ")
        .append("file_structure").append(".")
        .append("path").append(", ")
        .append("file_structure").append(".")
        .append("size").append(", ")
        .append("exports").append(".")
        .append("downloaded").append(", ")
        .append("exports").append(".")
        .append("local_path").append(", ")
        .append("file_structure").append(".")
        .append("category").append(", ")
        .append("file_structure").append(".")
        .append("parent_path").append(", ")
        .append("exports").append(".")
        .append("_id").append(" FROM ")
        .append("file_structure").append(" LEFT OUTER JOIN ")
        .append("exports").append(" WHERE ")
        .append("file_structure").append(".").append("path")
        .append(" = ").append("exports").append(".").append("path");

        switch (sort) {
        case 0:
            sql.append(" ORDER BY ").append("file_structure").append(".")
            .append("name").append(" COLLATE NOCASE ").append(" ASC");
            break;
        case 1:
            sql.append(" ORDER BY ").append("exports").append(".")
            .append("_id").append(" DESC");
            break;
        }

        Cursor c = sDb.rawQuery(sql.toString(), null);

        return c;
    }

    /**
     * The ten most recently favorited downloaded files. The mime filter is applied in an outer
     * query after LIMIT 10, so it picks from those ten only: if they are 6 images and 4 audio
     * files, the image filter returns 6 even when older image favorites exist. A type naming
     * neither image nor audio wraps the query without a filter.
     */
    public Cursor getTenFavorites(String FavoriteMimeType) {
        StringBuilder sql = new StringBuilder();

        if (FavoriteMimeType != null) {
            sql.append("SELECT * FROM (");
        }
        sql.append("SELECT ")
        .append("file_structure").append(".")
        .append("_id").append(", ")
        .append("file_structure").append(".")
        .append("album").append(", ")
        .append("file_structure").append(".")
        .append("artist").append(", ")
        .append("file_structure").append(".")
        .append("name").append(", ")
        .append("file_structure").append(".")
        .append("mime").append(", ")
        .append("file_structure").append(".")
        .append("id").append(", ")
        .append("file_structure").append(".")
        .append("path").append(", ")
        .append("file_structure").append(".")
        .append("size").append(",")
        .append("favorites").append(".")
        .append("downloaded").append(", ")
        .append("favorites").append(".")
        .append("local_path").append(", ")
        .append("file_structure").append(".")
        .append("category")
        .append(" FROM ")
        .append("file_structure")
        .append(" LEFT OUTER JOIN ")
        .append("favorites")
        .append(" WHERE favorites.downloaded = 1 ")
        .append(" AND ").append("file_structure")
        .append(".").append("path")
        .append(" = ").append("favorites")
        .append(".").append("path")
        .append(" ORDER BY ")
        .append("favorites").append(".").append("_id")
        .append(" DESC LIMIT 10");


        if (FavoriteMimeType != null && FavoriteMimeType.contains("image")) {
            sql
            .append(") AS A WHERE ")
            .append("A.mime LIKE '%image%'");
        } else if (FavoriteMimeType != null && FavoriteMimeType.contains("audio")) {
            sql
            .append(") AS A WHERE ")
            .append("A.mime LIKE '%audio%'");
        } else if (FavoriteMimeType != null) {
            sql.append(") AS A");
        }
        Cursor c = sDb.rawQuery(sql.toString(), null);

        return c;
    }

    /**
     * Returns the first local_path for the file's path in favorites, or null when the file is not
     * a favorite or has no local copy recorded.
     */
    public String getFavoriteLocalPath(OldFileMetaData file) {
        StringBuilder sql = new StringBuilder();
        String path = null;
        sql.append("SELECT ")
        .append("local_path").append(" FROM ")
        .append("favorites").append(" WHERE path = ?");

        Cursor c = sDb.rawQuery(sql.toString(), new String[] {file.getPath()});

        if (c.getCount() > 0) {
            c.moveToNext();
            path = c.getString(0);
        }
        c.close();
        return path;
    }

    /**
     * Builds a Highlight from the recents row with the latest access_time across all types that
     * also has a file_structure row. access_time is selected at index 10 but not copied. Returns
     * null when recents is empty.
     */
    public Highlight getMostRecentFile() {
        Highlight file = null;
        StringBuilder query = new StringBuilder();

        query.append("SELECT ")
        .append("file_structure").append(".")
        .append("album").append(", ")
        .append("file_structure").append(".")
        .append("artist").append(", ")
        .append("file_structure").append(".")
        .append("name").append(" , ")
        .append("file_structure").append(".")
        .append("mime").append(", ")
        .append("file_structure").append(".")
        .append("path").append(", ")

        .append("file_structure").append(".")
        .append("type").append(", ")
        .append("file_structure").append(".")
        .append("id").append(", ")
        .append("file_structure").append(".")
        .append("size").append(", ")
        .append("file_structure").append(".")
        .append("category").append(", ")
        .append("recents").append(".")
        .append("last_known_position").append(", ")
        .append("recents").append(".")
        .append("access_time")

        .append(" FROM ")
        .append("file_structure")
        .append(" LEFT OUTER JOIN ")
        .append("recents")
        .append(" WHERE ")
        .append("file_structure").append(".")
        .append("path")
        .append(" = ").append("recents").append(".")
        .append("path")
        .append(" ORDER BY ").append("recents").append(".")
        .append("access_time")
        .append(" DESC LIMIT 1");

        Cursor c = sDb.rawQuery(query.toString(), null);
        if (c.getCount() > 0) {
            c.moveToNext();
            file = new Highlight();
            file.mCategory = Highlight.Category.recent;
            file.mAlbum = c.getString(0);
            file.mArtist = c.getString(1);
            file.mName = c.getString(2);
            file.mMime = c.getString(3);
            file.setPath(c.getString(4));
            file.setFileType(c.getInt(5));
            file.mId = c.getString(6);
            file.mSize = c.getString(7);
            file.mCategoryfromServer = c.getString(8);
            file.mLastKnownPosition = c.getLong(9);
        }
        if (c != null) {
            c.close();
        }
        return file;
    }

    /**
     * Recents joined to their files, newest first; columns 0 to 11 are recents._id, album, artist,
     * name, mime, path, type, id, size, category, favorite (0 when NULL), access_time. Categories
     * 0 to 4 select recently_viewed_type 0 to 4; any other value returns every type, and the mime
     * filter applies only to type 4.
     */
    public Cursor getMostRecentPreviews(int previewCategory, String FavoriteMimeType) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ")
        .append("recents").append(".")
        .append("_id").append(", ")
        .append("file_structure").append(".")
        .append("album").append(", ")
        .append("file_structure").append(".")
        .append("artist").append(", ")
        .append("file_structure").append(".")
        .append("name").append(" , ")
        .append("file_structure").append(".")
        .append("mime").append(", ")
        .append("file_structure").append(".")
        .append("path").append(", ")
        .append("file_structure").append(".")
        .append("type").append(", ")
        .append("file_structure").append(".")
        .append("id").append(", ")
        .append("file_structure").append(".")
        .append("size").append(", ")
        .append("file_structure").append(".")
        .append("category").append(", ")
        .append("ifnull(").append("file_structure").append(".")
        .append("favorite").append(", 0), ")
        .append("recents").append(".")
        .append("access_time")
        .append(" FROM ")
        .append("recents")
        .append(" LEFT OUTER JOIN ")
        .append("file_structure")
        .append(" WHERE ")
        .append("recents").append(".")
        .append("path").append("=")
        .append("file_structure").append(".")
        .append("path");
        switch (previewCategory) {
        case 0:
            query.append(" AND ").append(
            "recently_viewed_type"
            + " = 0");
            break;
        case 1:
            query.append(" AND ").append(
            "recently_viewed_type"
            + " = 1");
            break;
        case 2:
            query.append(" AND ").append(
            "recently_viewed_type"
            + " = 2");
            break;
        case 3:
            query.append(" AND ").append(
            "recently_viewed_type"
            + " = 3");
            break;
        case 4:
            query.append(" AND ").append(
            "recently_viewed_type"
            + " = 4");
            if (FavoriteMimeType != null && FavoriteMimeType.contains("image")) {
                query.append(" AND file_structure.mime LIKE '%image%'");
            } else if (FavoriteMimeType != null && FavoriteMimeType.contains("audio")) {
                query.append(" AND file_structure.mime LIKE '%audio%'");
            }
            break;
        }
        query.append(" ORDER BY ")
        .append("access_time")
        .append(" DESC");

        Cursor c = sDb.rawQuery(query.toString(), null);

        return c;
    }

    /**
     * Recently played music rows: file_structure is joined to recents and to music_albums by album
     * name, and the outer WHERE keeps recently_viewed_type = 2, which also drops files without a
     * recents row. The last three columns repeat the names id, size and mime, so read them by
     * position (11 to 13).
     */
    public Cursor getMostRecentPreviewsMusic(int previewCategory, String FavoriteMimeType) {
        LogUtil.i(TAG, "---getMostRecentPreviewsMusic");
        StringBuilder query = new StringBuilder();

        query.append("SELECT * FROM ")
        .append("(SELECT DISTINCT ")
        .append("recents").append(".")
        .append("_id").append(", ")
        .append("file_structure").append(".")
        .append("album").append(", ")
        .append("file_structure").append(".")
        .append("artist").append(", ")
        .append("file_structure").append(".")
        .append("name").append(" , ")
        .append("file_structure").append(".")
        .append("mime").append(", ")
        .append("file_structure").append(".")
        .append("path").append(", ")
        .append("file_structure").append(".")
        .append("type").append(", ")
        .append("file_structure").append(".")
        .append("id").append(", ")
        .append("file_structure").append(".")
        .append("size").append(", ")
        .append("recents").append(".")
        .append("recently_viewed_type").append(", ")
        .append("recents").append(".")
        .append("access_time").append(", ")
        .append("music_albums").append(".")
        .append("id").append(", ")
        .append("music_albums").append(".")
        .append("size").append(", ")
        .append("music_albums").append(".")
        .append("mime")
        .append(" FROM ")
        .append("file_structure")
        .append(" LEFT OUTER JOIN ")
        .append("recents");
        query.append(" ON ")
        .append("recents").append(".")
        .append("path").append(" = ")
        .append("file_structure").append(".")
        .append("path");
        query.append(" LEFT OUTER JOIN ")
        .append("music_albums");
        query.append(" ON ")
        .append("file_structure").append(".")
        .append("album").append(" = ")
        .append("music_albums").append(".")
        .append("name");
        query.append(")");

        query.append(" WHERE ").append(
        "recently_viewed_type"
        + " = 2");

        query.append(" ORDER BY ")
        .append("access_time")
        .append(" DESC");

        Cursor c = sDb.rawQuery(query.toString(), null);

        return c;
    }

    /**
     * One music-category row by exact path, with the same columns as getTracks; a null path
     * returns null.
     */
    public Cursor getSingleTrack(String path, Context context) {
        if (path == null) {
            return null;
        }
        StringBuilder query = new StringBuilder();

        query
        .append("SELECT ")
        .append("_id").append(", ")
        .append("album").append(", ")
        .append("name").append(", ")
        .append("ifnull(").append("artist").append(", \'")
        .append(context.getString(R.string.music_unknown_artist))
        .append("\'), ")
        .append("id").append(", ")
        .append("path").append(", ")
        .append("mime").append(", ")
        .append("size").append(", ")
        .append("favorite").append(", ")
        .append("mirrored").append(", ")
        .append("category").append(", ")
        .append("parent_path")
        .append(" FROM ")
        .append("file_structure")
        .append(" WHERE ").append("category")
        .append(" = \'")
        .append("music")
        .append("\'");

        query
        .append(" AND ")
        .append("path")
        .append(" = ?");

        String[] selectionArgs = {path};
        return sDb.rawQuery(query.toString(), selectionArgs);
    }

    /**
     * Returns the first row whose sync_type is 'infinite drive', mapped into a FileStructure, or
     * null when none exists.
     */
    public FileStructure getInfiniteFolder() {
        FileStructure infiniteFolder = null;

        StringBuilder getInifiteFolder = new StringBuilder();
        getInifiteFolder
        .append("SELECT ")
        .append("name").append(", ")
        .append("mime").append(", ")
        .append("path").append(", ")
        .append("type").append(", ")
        .append("id").append(", ")
        .append("size").append(", ")
        .append("mirrored").append(", ")
        .append("origin_device").append(", ")
        .append("sync_type")
        .append(" FROM ")
        .append("file_structure");
        getInifiteFolder
        .append(" WHERE ")
        .append("sync_type")
        .append(" = ").append("?");

        String[] selectionArgs = {"infinite drive"};
        Cursor c = sDb.rawQuery(getInifiteFolder.toString(), selectionArgs);

        if (c.getCount() > 0) {
            c.moveToFirst();
            infiniteFolder = new FileStructure();
            infiniteFolder.mName = c.getString(0);
            infiniteFolder.mMime = c.getString(1);
            infiniteFolder.setPath(c.getString(2));
            infiniteFolder.setFileType(c.getInt(3));
            infiniteFolder.mId = c.getString(4);
            infiniteFolder.mSize = c.getString(5);
            infiniteFolder.mIsMirrored = c.getInt(6) == 1 ? true : false;
            infiniteFolder.setOriginDevice(c.getString(7));
            infiniteFolder.setSyncType(c.getString(8));
        }
        if (c != null) {
            c.close();
        }
        return infiniteFolder;
    }

    /**
     * When an 'infinite drive' row exists, the root is just that one folder. Otherwise it lists
     * rows whose parent_path is "/", type descending so type 1 rows come before type 0, then by
     * name. Returns null when the root has no rows.
     */
    public List<FileStructure> getRootDirectory() {
        ArrayList<FileStructure> mFiles = null;
        FileStructure infiniteFolder = getInfiniteFolder();
        LogUtil.d(TAG, "we got an inifinite folder???? " + infiniteFolder);
        if (infiniteFolder == null) {
            StringBuilder rawQuery = new StringBuilder();
            rawQuery.append("SELECT ")
            .append("name").append(", ")
            .append("mime").append(", ")
            .append("path").append(", ")
            .append("type").append(", ")
            .append("id").append(", ")
            .append("size").append(", ")
            .append("favorite").append(", ")
            .append("mirrored").append(", ")
            .append("origin_device").append(", ")
            .append("sync_type").append(", ")
            .append("is_uploaded").append(", ")
            .append("pending_local").append(", ")
            .append("parent_path").append(", ")
            .append("mtime").append(", ")
            .append("absolute_parent_path")
            .append(" FROM ")
            .append("file_structure");
            rawQuery.append(" WHERE ");
            rawQuery.append("parent_path");
            rawQuery.append(" = ?");

            rawQuery.append(orderByNameWithInteger("name", "type"));

            String[] selectionArgs = {"/"};
            Cursor c = sDb.rawQuery(rawQuery.toString(), selectionArgs);

            if (c.getCount() > 0) {
                mFiles = new ArrayList<FileStructure>();
            }
            while (c.moveToNext()) {
                FileStructure file = new FileStructure();
                file.mName = c.getString(0);
                file.mMime = c.getString(1);
                file.setPath(c.getString(2));
                file.setFileType(c.getInt(3));
                file.mId = c.getString(4);
                file.mSize = c.getString(5);
                file.mIsFavorite = c.getInt(6) == 1;
                file.mIsMirrored = c.getInt(7) == 1;
                file.setOriginDevice(c.getString(8));
                file.setSyncType(c.getString(9));
                file.mbUploaded = c.getInt(10) == 1;
                file.mLocalSource = c.getString(11);
                file.mParentPath = c.getString(12);
                file.mLastModified = c.getLong(13);
                file.setAbsoluteParentPath(c.getString(14));
                mFiles.add(file);
            }

            if (c != null) {
                c.close();
            }

        } else {
            mFiles = new ArrayList<FileStructure>();
            mFiles.add(infiniteFolder);

        }

        return mFiles;
    }

    /**
     * True when any file_structure row has sync_type 'backup' or 'sync'; it decides whether
     * buildInfiniteDriveContent adds the virtual folder.
     */
    public boolean shouldCreateMirroredFolder() {
        boolean shouldCreate = false;
        StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT ")
        .append("sync_type")
        .append(" FROM ")
        .append("file_structure")
        .append(" WHERE ");
        rawQuery.append("sync_type").append(" = ? ");
        rawQuery.append("OR ").append("sync_type").append(" = ?");
        String[] selectionArgs = new String[] {"backup", "sync"};

        Cursor c = sDb.rawQuery(rawQuery.toString(), selectionArgs);
        if (c.getCount() > 0) {
            shouldCreate = true;
        }
        if (c != null) {
            c.close();
        }
        return shouldCreate;

    }


    /**
     * Lists rows under "/" or the chosen drive root, leaving out backup, sync and 'infinite drive'
     * rows. The explicit IS NULL arm is needed because a NULL sync_type makes each != test
     * unknown, which would drop plain rows. A virtual "Mirrored Folders" entry with sync type
     * "fake" is added at its alphabetical place when mirrored content exists and the caller does
     * not hide it.
     */
    public List<FileStructure> buildInfiniteDriveContent(String infiniteDriveName, boolean hideMirroredFolder) {
    	LogUtil.d(TAG, "Should we hide the mirrored folder? " + hideMirroredFolder);
        List<FileStructure> list = new ArrayList<FileStructure>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("name, ");
        query.append("mime, ");
        query.append("path, ");
        query.append("type, ");
        query.append("id, ");

        query.append("size, ");
        query.append("favorite, ");
        query.append("mirrored, ");
        query.append("origin_device, ");
        query.append("sync_type, ");

        query.append("is_uploaded, ");
        query.append("pending_local, ");
        query.append("parent_path, ");
        query.append("mtime, ");
        query.append("absolute_parent_path");
        query.append(" FROM " + "file_structure");
        query.append(" WHERE ");
        query.append("(");
        query.append("absolute_parent_path" + " = ? OR ");
        query.append("absolute_parent_path" + " = ?");
        query.append(") AND ");
		query.append("((");
        query.append("sync_type" + " != ? AND ");
        query.append("sync_type" + " != ? AND ");
        query.append("sync_type" + " != ?");
        query.append(") OR ");
        query.append("sync_type" + " IS NULL" + ")");
        query.append(orderByNameWithInteger("name", "type"));
        // Only the exact name "Lorlador Infinite Drive" selects that folder; every other name maps
        // to "/My Drive".
        Cursor c = sDb.rawQuery(query.toString(), new String[] { "/",
        		infiniteDriveName.equals("Lorlador Infinite Drive") ? "/Lorlador Infinite Drive" : "/My Drive",
        		"backup",
        		"sync",
        		"infinite drive"});

		// Fall back to the "My Drive" root when the named drive has no content
		if (c != null && c.getCount() == 0) {
			  // The first cursor is closed before the retry replaces it, so only one cursor stays
			  // open.
			  c.close();
			  c = sDb.rawQuery(query.toString(), new String[]{"/",
				        "/My Drive",
				        "backup",
				        "sync",
				        "infinite drive"});
		}

        String nameLast = null;
        boolean bMirrorFolderAdded = false;
        Boolean shouldcreateMirroredFolder = shouldCreateMirroredFolder();
        while (c.moveToNext()) {
        	FileStructure fileStructure = new FileStructure();

            String name = c.getString(0);
            
            // Insert the fake "Mirrored Folders" entry at its sorted position
            if (!hideMirroredFolder &&
            		shouldcreateMirroredFolder &&
            		!name.equals("Mirrored Folders") &&
            		bMirrorFolderAdded == false) {
                // Places the virtual folder before the first name that sorts after it, ignoring
                // case. With names "Apps", "Photos": "Apps" sorts before, so nothing is added; at
                // "Photos" the test passes with nameLast "Apps", so the folder goes in just ahead
                // of "Photos".
                if ((nameLast == null &&
                	name.compareToIgnoreCase("Mirrored Folders") > 0) ||
                	(nameLast != null &&
                    name.compareToIgnoreCase("Mirrored Folders") > 0 &&
                    nameLast.compareToIgnoreCase("Mirrored Folders") < 0)) {
                    FileStructure folder = new FileStructure();
                    folder.mName = "Mirrored Folders";
                    folder.setFileType(1);
                    folder.setSyncType("fake");
                    list.add(folder);
                    bMirrorFolderAdded = true;
                }
            }

            fileStructure.mName = c.getString(0);
            fileStructure.mMime = c.getString(1);
            fileStructure.setPath(c.getString(2));

            int type = c.getInt(3);
            fileStructure.setFileType(type);
            fileStructure.mId = c.getString(4);

            fileStructure.mSize = c.getString(5);
            fileStructure.mIsFavorite = c.getInt(6) == 1;
            fileStructure.mIsMirrored = c.getInt(7) == 1;
            fileStructure.setOriginDevice(c.getString(8));
            fileStructure.setSyncType(c.getString(9));
            fileStructure.mbUploaded = c.getInt(10) == 1;
            fileStructure.mLocalSource = c.getString(11);
            fileStructure.mParentPath = c.getString(12);
            fileStructure.mLastModified = c.getLong(13);
            fileStructure.setAbsoluteParentPath(c.getString(14));

            nameLast = name;

            list.add(fileStructure);
        }

        // When every name sorted before "Mirrored Folders", the virtual entry goes at the end; an
        // empty listing leaves nameLast null and gets no entry.
        if (!hideMirroredFolder && shouldcreateMirroredFolder &&
        		nameLast != null &&
        		bMirrorFolderAdded == false &&
        		nameLast.compareToIgnoreCase("Mirrored Folders") < 0) {
            FileStructure folder = new FileStructure();
            folder.mName = "Mirrored Folders";
            folder.setFileType(1);
            folder.setSyncType("fake");
            list.add(folder);
        }

        if (c != null) {
            c.close();
        }

        return list;
    }

	/**
	 * One virtual folder per origin device among backup and sync rows, grouped by origin_device;
	 * mtime comes from one arbitrary row of each group. A NULL or empty device name is shown as
	 * "NO DEVICE NAME".
	 */
	public List<FileStructure> getDevices() {
        List<FileStructure> list = new ArrayList<FileStructure>();

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("origin_device, ");
        query.append("mtime");
        query.append(" FROM " + "file_structure");
        query.append(" WHERE ");
        query.append("sync_type" + " = ? OR ");
        query.append("sync_type" + " = ?");
        query.append(" GROUP BY ");
        query.append("origin_device");
        Cursor c = sDb.rawQuery(query.toString(), new String[] { "backup", "sync" });

        while (c.moveToNext()) {
        	FileStructure fileStructure = new FileStructure();

            String name = c.getString(0);
            if (name != null && !name.equals("")) {
                fileStructure.mName = name;
            } else {
                fileStructure.mName = "NO DEVICE NAME";
            }

            fileStructure.mLastModified = c.getLong(1);
            fileStructure.setFileType(1);
            fileStructure.setSyncType("fake");

            list.add(fileStructure);
        }

        if (c != null) {
            c.close();
        }

        return list;
	}

	/**
	 * Backup and sync rows of one origin device, or of rows with no device when currentFolder is
	 * null, sorted folders first and then by name. The sync and backup arguments fill the two OR
	 * placeholders, so their order does not matter.
	 */
	public List<FileStructure> getFolderForDevice(String currentFolder) {
		LogUtil.d(TAG, "Get folders for device: " + currentFolder);
        List<FileStructure> list = new ArrayList<FileStructure>();

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("name, ");
        query.append("mime, ");
        query.append("path, ");
        query.append("type, ");
        query.append("id, ");
        query.append("size, ");
        query.append("origin_device, ");
        query.append("mirrored, ");
        query.append("sync_type, ");
        query.append("mtime");
        query.append(" FROM " + "file_structure");
        query.append(" WHERE (");
        query.append("sync_type" + " = ? OR ");
        query.append("sync_type" + " = ?)");
        query.append(" AND ");
        query.append("origin_device");

        String[] whereParams = null;
        if (currentFolder != null) {
        	query.append(" = ? ");
        	whereParams = new String[] { "sync", "backup", currentFolder };
        } else {
        	query.append(" IS NULL ");
        	whereParams = new String[] { "sync", "backup" };
        }

        query.append(orderByNameWithInteger("name", "type"));

        Cursor c = sDb.rawQuery(query.toString(), whereParams);

        while (c.moveToNext()) {
        	FileStructure fileStructure = new FileStructure();

            fileStructure.mName = c.getString(0);
            fileStructure.mMime = c.getString(1);
            fileStructure.setPath(c.getString(2));

            int type = c.getInt(3);
            fileStructure.setFileType(type);
            fileStructure.mId = c.getString(4);

            fileStructure.mSize = c.getString(5);
            fileStructure.setOriginDevice(c.getString(6));
            fileStructure.mIsMirrored = c.getInt(7) == 1;
            fileStructure.setSyncType(c.getString(8));
            fileStructure.mLastModified = c.getLong(9);

            list.add(fileStructure);
        }

        if (c != null) {
            c.close();
        }

        return list;
	}

	/*******
		Querying content data
	*******/

    public Cursor getFileStructure(String absoluteParentPath, String parentPath, int sort) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("_id, ");
        query.append("album, ");
        query.append("artist, ");
        query.append("name, ");
        query.append("mime, ");
        query.append("path, ");
        query.append("type, ");
        query.append("id, ");
        query.append("size, ");

        query.append("sync_type, ");
        query.append("is_deleting, ");
        query.append("favorite, ");
        query.append("mirrored, ");

        query.append("is_uploaded, ");
        query.append("pending_local, ");
        query.append("absolute_parent_path, ");
        query.append("mtime");
        query.append(" FROM " + "file_structure");

        String absolute = absoluteParentPath;

        if (absolute == null) {
        	absolute = "/";
        }
        query.append(" WHERE " + "absolute_parent_path" + " = ?");
        query.append(" AND ");
        query.append("path" + " LIKE ?");

        switch (sort) {
	        case 0: {
	            query.append(orderByNameWithInteger("name", "type"));
	            break;
	        }
	        case 1: {
	        	query.append(" ORDER BY ");
	            query.append("mtime");
	        	query.append(" DESC");
	        	break;
	        }
        }

        return sDb.rawQuery(query.toString(), new String[] { absolute, "%" + parentPath + "%" });
    }

	/*******
		Pending Uploads
	*******/

	public void isPendingUpload(String name, String localPath, String destinationPath, String account, boolean autoUpload) {
		// Queues the upload only when no row has the same local path, account and auto flag, plus
		// destination when one is given. An empty column array makes SQLiteQueryBuilder select all
		// columns; only the row count is read. The selection arguments are bound as strings and
		// must be non-null.
		StringBuilder selection = new StringBuilder();
        selection.append("local_path" + " = ? AND ");
        selection.append("account" + " = ? AND ");
        selection.append("auto_upload" + " = ?");

        String[] whereParams = null;

        if (destinationPath != null) {
            selection.append(" AND ");
            selection.append("destination_path" + " = ?");
            whereParams = new String[] { localPath, account, autoUpload ? "1" : "0", destinationPath };
        } else {
        	whereParams = new String[] { localPath, account, autoUpload ? "1" : "0"};
        }

        Cursor c = sDb.query("pending_upload", new String[]{}, selection.toString(), whereParams, null, null, null, null);

        if (c != null) {
        	LogUtil.d("TAG", "Check to see if the file is in the pending upload table---COUNT = " + c.getCount());
            if (c.getCount() == 0) {
                queueForUpload(name, localPath, destinationPath, account, autoUpload, null);
            }

            c.close();
        }
	}

    /**
     * Adds one queue row marked not uploaded with timeuploaded -1, the value
     * getUploadCursorWithIDForAccount and deleteNotYetAutoandPendingUpload look for. localPath and
     * account must be non-null for bindString; a null absolutepath is stored as "". For a manual
     * upload it then writes a listing placeholder so the file shows in its destination folder
     * before the upload finishes.
     */
    public void queueForUpload(String name, String localPath, String destinationPath, String account, boolean isAutoUpload, String absolutepath) {
        SQLiteStatement insert = sDb.compileStatement("INSERT OR IGNORE INTO " + "pending_upload"
                + " (" + "name" + ", " + "local_path"
                + "," + "destination_path" + ", " + "uploaded"
                + ", " + "account" + ", " + "auto_upload"  + ", " 
                + "timeuploaded" + ", " + "absolute_parent_path" +", "+"retry_counter"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

        sDb.beginTransaction();
        if (name != null) {
            insert.bindString(1, name);
        }
        insert.bindString(2, localPath);

        if (destinationPath != null) {
            insert.bindString(3, destinationPath);
        }

        insert.bindLong(4, 0);
        insert.bindString(5, account);
        insert.bindLong(6, isAutoUpload ? 1 : 0);
        insert.bindLong(7,-1);
        
        insert.bindString(8, absolutepath == null? "" : absolutepath);

        // A failure leaves the transaction unmarked, so endTransaction rolls the insert back, and
        // the method returns before the placeholder step.
        try {
            insert.execute();
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
        	Log.e(TAG, "insert into pending_upload failed", e);
        	return;
        } finally {
        	sDb.endTransaction();
        }

        // Manual uploads also get a placeholder entry in the file structure
        if (!isAutoUpload) {
        	// The placeholder's path is destinationPath plus name, and mtime Long.MAX_VALUE puts
        	// it first in any listing sorted by mtime descending. destinationPath must be non-null
        	// here, since it is split below.
        	OldFileMetaData base = new OldFileMetaData();
        	base.mName = name;
        	base.setPath(destinationPath + name);
        	base.mLastModified = Long.MAX_VALUE;
        	String destinationpath = destinationPath;
      	  	// Strips the first path segment to get the folder, and prefers absolutepath when given
      	  	// and different. For "/m1/docs/" with no absolutepath, split gives ["", "m1", "docs"],
      	  	// "/m1" is removed, the result "/docs/" loses its trailing slash and becomes "/docs".
      	  	// For "/m1/" the split has two parts, giving absolutepath plus "/" when absolutepath
      	  	// is set, or "/" otherwise.
      	  	String[] destinationparentfolder = destinationpath.split("/");
        	String absoluteparent;
        	if(destinationparentfolder.length <= 2 && absolutepath != null )
        	{
        		absoluteparent = absolutepath + File.separator;
        	}else {
          		
        		String removeManifest = "/"+ destinationparentfolder[1];
        		absoluteparent= destinationpath.replace(removeManifest, "");	
        		if (absolutepath != null && !absoluteparent.equals(absolutepath)) {
        			absoluteparent = absolutepath + File.separator;
          	    } 
            }

        	// Drops a trailing slash except from the root "/" itself, so stored folders take the
        	// form "/docs".
        	if (absoluteparent.length() > 1 &&
        			absoluteparent.endsWith("/")) {
        		absoluteparent = absoluteparent.substring(0,	absoluteparent.length() - 1);
        	}
        	// The insert keeps any existing row at that path, so the update below forces the
        	// placeholder fields onto whichever row is there.
        	insertfilestructurewithConflict(base, absoluteparent, -1L, false, localPath);

        	ContentValues initialValues = new ContentValues();
        	// -1 keeps deleteFileStructureAfter from clearing the placeholder during a folder
        	// refresh, and is_uploaded 0 marks it pending until the upload trigger sets 1.
        	initialValues.put("last_refresh_time", Integer.valueOf(-1));
        	initialValues.put("is_uploaded", Integer.valueOf(0));
        	initialValues.put("pending_local", localPath);
        	initialValues.put("absolute_parent_path", absoluteparent);
        	sDb.update("file_structure", initialValues, "path = ?", new String[]{base.getPath()});
        }
    }

    /**
     * Marks the matching queue row uploaded at mtime; a null destination matches rows whose
     * destination_path IS NULL. The update fires the trigger that sets is_uploaded = 1 on
     * file_structure rows with the same name and absolute_parent_path.
     */
    public void uploadComplete(String name, String localPath, String destinationPath, String account, boolean isAutoUpload, long mtime) {
    	// Records an analytics event through the Flurry agent on every completion, before the
    	// database update.
    	FlurryAgent.logEvent("Total_NUMBER_of_File_Completes_v1");
        ContentValues cv = new ContentValues();
        cv.put("uploaded", 1);
        cv.put("timeuploaded", mtime);

		StringBuilder selection = new StringBuilder();
		selection.append("name" + " = ? AND ");
		selection.append("local_path" + " = ? AND ");
		selection.append("account" + " = ?");
		selection.append(" AND ");
		selection.append("auto_upload" + " = ?");

		String[] whereParams = null;

		if (destinationPath != null) {
			selection.append(" AND ");
			selection.append("destination_path" + " = ?");
			whereParams = new String[] { name, localPath, account, isAutoUpload ? "1" : "0", destinationPath };
		} else {
			selection.append(" AND ");
			selection.append("destination_path" + " IS NULL");
			whereParams = new String[] { name, localPath, account, isAutoUpload ? "1" : "0" };
		}

		sDb.update("pending_upload", cv, selection.toString(), whereParams);

		// Temporary files are removed once uploaded
		if (localPath.contains("aquery/temp")) {
			// Local files under an aquery/temp path are deleted from the device once uploaded;
			// other local files are kept.
			File file = new File(localPath);
			if (file != null && file.exists()) {
				file.delete();
			}
		}
    }

    /**
     * Counts not-yet-uploaded queue rows for the account, auto and manual together; a null account
     * returns 0 without querying.
     */
    public int getUploadCursorForAccountCount(String account) {
    	int count = 0;

    	if (account != null) {
	    	StringBuilder query = new StringBuilder();
	        query.append("SELECT COUNT(*)");
	        query.append(" FROM " + "pending_upload");
	        query.append(" WHERE ");
	        query.append("uploaded" + " = 0");
	        query.append(" AND account = ?");

			Cursor c = sDb.rawQuery(query.toString(), new String[] { account });
	        if (c != null && c.moveToNext()) {
	            count = c.getInt(0);
	        }

	        if (c != null) {
	            c.close();
	        }
    	}

    	return count;
    }

    /**
     * Cursor of name, local_path, destination_path and absolute_parent_path for uploads still
     * pending for the account and auto flag; the account is a bind argument and must be non-null.
     */
    public Cursor getUploadCursorForAccount(String account, boolean autoUpload) {
        return sDb.query("pending_upload", new String[] {
        		"name",
        		"local_path",
        		"destination_path",
        		"absolute_parent_path"
        		},
        		"uploaded" + " = 0 AND " +
        		"auto_upload" + " = ? AND " +
        		"account" + " = ?",
        		new String[] { autoUpload ? "1" : "0", account }, null, null, null);
    }
    
    /**
     * Pending uploads for the account; sort 0 orders by name ignoring case, any other value by
     * timeuploaded, newest first.
     */
    public Cursor getPendingUploadCursorForAccount(String account, int sort) {
        return sDb.query("pending_upload", new String[] { 
                "_id",
                "name",
                "local_path",
                "destination_path",
                "uploaded",
                "timeuploaded",
                "absolute_parent_path" },
    			"account" + " = ? AND " +
        		"uploaded" + " = ?",
        		new String[] { account, "0" },
        		null,
        		null,
        		sort == 0 ?
        		"name" + " COLLATE NOCASE ASC" :
        		"timeuploaded" + " DESC");
    }

    /**
     * Groups the account's uploads by time band: 0 is the last 24 hours plus anything still marked
     * -1, 1 is one to seven days ago, 2 is seven to thirty days ago, 3 is older than thirty days
     * but not negative. Each band orders uploaded ascending, so pending rows come before finished
     * ones. The time bounds are bound as text, but SQLite applies the column's INTEGER affinity,
     * so they compare as numbers.
     */
    public Cursor getUploadCursorWithIDForAccount(String account, boolean autoUpload, int GroupId) {
        if (account == null) {
        	return null;
        }
        Cursor cursor;
        long currenttime=System.currentTimeMillis();
        // With now = 1,000,000,000,000 ms, the bounds are now minus 86,400,000, minus 604,800,000
        // and minus 2,592,000,000. The thirty-day figure exceeds the int range, so the trailing
        // 1000L keeps the product in long; the int part 2,592,000 fits by itself.
        long last24hour=currenttime-24*60*60*1000L;
        long lastweek=currenttime-7*24*60*60*1000L;
        long month=30*24*60*60*1000L;
        long lastmonth=currenttime-month;
        
        switch(GroupId)
        {
	        case 0:
	        	// last 24 hours, including entries not uploaded yet
	        	cursor=sDb.query("pending_upload", new String[] {"_id",
	                "name",
	                "local_path",
	                "destination_path",
	                "uploaded",
	                "timeuploaded",
	                "absolute_parent_path"},
		        	"auto_upload" + " = ? AND " +
		        	"("+"timeuploaded" + " >= ? OR "+"timeuploaded"+" = -1 ) AND " +
		        	"account" + " = ?",
			        new String[] {autoUpload ? "1" : "0", Long.toString(last24hour), account },
			        null,
			        null,
			        "uploaded" +"  ASC");
	        	break;
	        case 1:
	        	cursor=sDb.query("pending_upload", new String[] {"_id",
	                "name",
	                "local_path",
	                "destination_path",
	                "uploaded",
	                "timeuploaded",
	                "absolute_parent_path"},
		        	"auto_upload" + " = ? AND " +
		        	"timeuploaded" + " >= ? AND " +
		        	"timeuploaded" + " < ? AND " +
		        	"account" + " = ?",
			        new String[] {autoUpload ? "1" : "0", Long.toString(lastweek),Long.toString(last24hour), account },
			        null,
			        null,
			        "uploaded" +"  ASC");
	        	break;
	        case 2:
	        	cursor=sDb.query("pending_upload", new String[] {"_id",
	                "name",
	                "local_path",
	                "destination_path",
	                "uploaded",
	                "timeuploaded",
	                "absolute_parent_path"},
		        	"auto_upload" + " = ? AND " +
		        	"timeuploaded" + " >= ? AND " +
		        	"timeuploaded" + " < ? AND " +
		        	"account" + " = ?",
			        new String[] {autoUpload ? "1" : "0", Long.toString(lastmonth),Long.toString(lastweek), account },
			        null,
			        null,
			        "uploaded" +"  ASC");
	        	break;
	        case 3:
	        	cursor=sDb.query("pending_upload", new String[] {"_id",
	                "name",
	                "local_path",
	                "destination_path",
	                "uploaded",
	                "timeuploaded",
	                "absolute_parent_path"},
		        	"auto_upload" + " = ? AND " +
		        	"timeuploaded" + " < ? AND " +
		        	"timeuploaded" + " >= ? AND " +
		        	"account" + " = ?",
			        new String[] {autoUpload ? "1" : "0", Long.toString(lastmonth),"0", account },
			        null,
			        null,
			        "uploaded" +"  ASC");
	        	break;
	        // Any other group id returns null, which getCountUploadCursorWithIDForAccount counts
	        // as 0.
	        default:
	        	cursor=null;
	        	break;
        }

        return cursor;
    }
    
    /**
     * Row count of one time band; closes the cursor and returns 0 for a null account or unknown
     * group.
     */
    public int getCountUploadCursorWithIDForAccount(String account, boolean autoUpload,int GroupId) {
    	int result=0;
    	Cursor c=getUploadCursorWithIDForAccount(account, autoUpload,GroupId);
    	if(c==null)
    		result=0;
    	else
    	{
    		result=c.getCount();
        	c.close();
    	}
    	
    	return result;
    }

    /**
     * Counts not-yet-uploaded files whose destination starts with directory; the LIKE prefix
     * treats % and _ in directory as wildcards.
     */
    public int getUploadCountInFolderForAccount(String account, String directory) {
        Cursor cursor = sDb.query("pending_upload", new String[] {
        		"name" },
        		"uploaded" + " = ? AND " +
        		"account" + " = ?" +
        		"AND " + "destination_path" +" LIKE ?",
        		new String[] { "0", account, directory + "%" },
        		null,
        		null,
        		null);
        int count = cursor.getCount();

        cursor.close();

        return count;
    }

    /**
     * True when any unfinished favorite or export has a path starting with path; exports are
     * queried only when no favorite matched.
     */
    public boolean IsDownloadPendingOnPath(String path) {
    	int count = 0;

		StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(*)");
        query.append(" FROM " + "favorites");
        query.append(" WHERE " + "downloaded" + " = 0");
        query.append(" AND path LIKE ?");

        Cursor c = sDb.rawQuery(query.toString(), new String[] { path + "%" });
        if (c != null && c.moveToNext()) {
            count = c.getInt(0);
        }

        if (c != null) {
            c.close();
        }

        if (count <= 0) {
        	query.delete(0, query.length());
        	query.append("SELECT COUNT(*)");
            query.append(" FROM " + "exports");
            query.append(" WHERE " + "downloaded" + " = 0");
            query.append(" AND path LIKE ?");

            c = sDb.rawQuery(query.toString(), new String[] { path + "%" });
            if (c != null && c.moveToNext()) {
                count = c.getInt(0);
            }

            if (c != null) {
                c.close();
            }

            if (count <= 0) {
            	return false;
            } else {
            	return true;
            }
        } else {
        	return true;
        }
    }

    /**
     * Deletes the account's finished uploads for one mode, leaving pending rows queued.
     */
    public void clearUploadHistory(String account, boolean autoUpload) {
        sDb.delete("pending_upload", "uploaded" + " = 1 AND " +
        		"account" + " = ? AND " +
        		"auto_upload" + " = ?",
        		new String[] { account, autoUpload ? "1" : "0" }
        		);
    }

    /**
     * Uploads in one mode whose account is NULL or empty, such as items queued before an account
     * was known.
     */
    public Cursor getUploadWithNoAccount(boolean autoUpload) {
		return sDb.query("pending_upload", new String[] { "name", "local_path", "destination_path" },
				"auto_upload" + " = " + (autoUpload ? "1 " : "0 ") + " AND (" + "account" + " is NULL OR " + "account" + " = '')",
				null, null, null, null);
	}

    /**
     * Returns the first pending upload for the account and mode, or null; with no ORDER BY, which
     * row comes first is left to SQLite.
     */
    public FileToUpload getNextPendingUploadForAccount(String account, boolean autoUpload) {
        Cursor cursor = sDb.query("pending_upload", new String[] {
        		"name",
        		"local_path",
        		"destination_path" },
        		"uploaded" + " = 0 AND " +
        		"auto_upload" + " = ? AND " +
        		"account" + " = ?",
        		new String[] { autoUpload ? "1" : "0", account },
        		null,
        		null,
        		null);
        FileToUpload file = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            file = new FileToUpload();
            file.mName = cursor.getString(0);
            file.mSourcePath = cursor.getString(1);
            file.mDestinationPath = cursor.getString(2);
        }

        cursor.close();
        return file;
    }

    /**
     * Pending uploads for the account and mode with exactly this destination; all three arguments
     * are bound and must be non-null.
     */
    public Cursor getPendingUploadForAccount(String account, String destinationPath, boolean autoUpload) {
        Cursor cursor = sDb.query("pending_upload", new String[] {
        		"name",
        		"local_path",
        		"destination_path" },
        		"uploaded" + " = 0 AND " +
        		"auto_upload" + " = ? AND " +
        		"account" + " = ? AND " +
        		"destination_path" + " = ?",
        		new String[] { autoUpload ? "1" : "0", account, destinationPath },
        		null,
        		null,
        		null);

        return cursor;
    }

    /**
     * Get the list of pending uploads for the given path
     *
     * @param account
     * @param deletingPath
     * @param bAutoUpload
     * @return the pending uploads, or null if there are none
     */
    public ArrayList<FileToUpload> getPendingUploadFilesOnDeleteFolder(String account, String deletingPath, boolean bAutoUpload) {
        // Copies name, source and destination of each match into FileToUpload objects; returns
        // null when none match.
        ArrayList<FileToUpload> list = null;
        Cursor c = getPendingUploadForAccount(account, deletingPath, bAutoUpload);
        if (c.getCount() > 0) {
            list = new ArrayList<FileToUpload>();
            while (c.moveToNext()) {
                FileToUpload f = new FileToUpload();
                f.mName = c.getString(0);
                f.mSourcePath = c.getString(1);
                f.mDestinationPath = c.getString(2);
                list.add(f);
            }
        }

        c.close();
        return list;
    }

    /**
     * Remove file from local upload db
     *
     * @param file
     * @param account
     */
    public void removeFileFromUpload(FileToUpload file, String account, boolean bAutoUpload) {
        // SQL "destination_path = NULL" never matches, so a missing destination is deleted with IS
        // NULL.
        if (file.mDestinationPath == null) {
            // remove item from db where no destination path
            sDb.delete("pending_upload", "local_path = ? AND account = ? AND name = ? AND destination_path IS NULL",
                    new String[]{file.mSourcePath, account, file.mName});
        } else {
            // remove item from db
            sDb.delete("pending_upload", "local_path = ? AND account = ? AND name = ? AND destination_path = ?",
                    new String[]{file.mSourcePath, account, file.mName, file.mDestinationPath});
        }

        LogUtil.v(TAG, "removeFileFromUpload   filename: " + file.mName
                + " destination: " + file.mDestinationPath
                + " account " + account);


        if (!bAutoUpload) {
            String pathtodeletefrompendingfolder = file.mDestinationPath;

            // Parsing the manifest name from destination path
            String[] temppath = pathtodeletefrompendingfolder.split("/");
            String managementkey = "/" + temppath[1];
            pathtodeletefrompendingfolder = pathtodeletefrompendingfolder.replace(managementkey, "");
            if (pathtodeletefrompendingfolder.length() > 1) {
                pathtodeletefrompendingfolder.substring(0, pathtodeletefrompendingfolder.length() - 1);
            }
            // Removes the listing placeholder whose path queueForUpload built as destination plus
            // name.
            deletePendingFileStructureWithPath(file.mDestinationPath + file.mName, file.mName);
        }
    }

    /**
     * Counts pending uploads for the account across both modes; the account must be non-null.
     */
    public int getCountUploadsLeft(String account) {
        int count = 0;
        final StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT COUNT(*)")
                .append(" FROM ")
                .append("pending_upload")
                .append(" WHERE uploaded = 0")
                .append(" AND account = ?");

        Cursor c = sDb.rawQuery(rawQuery.toString(), new String[]{account});

        if (c != null && c.moveToNext()) {
            count = c.getInt(0);
        }

        if (c != null) {
            c.close();
        }
        return count;
    }

    /**
     * Clears the pending_delete entry once its local file has been handled.
     */
    public void favoriteFileDeleted(String localPath) {
        sDb.delete("pending_delete", "local_path = ?", new String[]{localPath});
    }

    /**
     * Cursor of every queued local path, including NULL entries from favorites that had no local
     * copy.
     */
    public Cursor getFileToDelete() {
        Cursor c = sDb.query("pending_delete",
                new String[]{"local_path"}, null, null, null, null, null);
        return c;
    }


    /**
     * Flags the file as being deleted; the type is an int concatenated into the SQL while path and
     * name are bound. The number of matched rows is only logged.
     */
    public void deleting(OldFileMetaData file) {
        ContentValues cv = new ContentValues();
        cv.put("is_deleting", 1);

        int count = sDb.update("file_structure", cv,
                "path = ? AND name = ? AND type = " + file.getFileType(),
                new String[]{file.getPath(), file.mName});

        LogUtil.d(TAG, "# of files marked as deleting: " + count);
    }

    /**
     * Resets is_deleting to 0 on each file so it no longer shows as being deleted.
     */
    public void deleteFailed(OldFileMetaData... files) {
        ContentValues cv = new ContentValues();
        cv.put("is_deleting", 0);

        for (OldFileMetaData file : files) {
            sDb.update("file_structure", cv,
                    "path = ? AND name = ? AND type = " + file.getFileType(),
                    new String[]{file.getPath(), file.mName});
        }
    }

    /**
     * Type 0 entries lose their file_structure row, matched by id and path, and all their recents
     * rows; type 1 entries lose every file_structure and album row whose path starts with the
     * folder path. Only a folder path ending in "/" keeps the prefix inside that folder: "/a/b"
     * would also match "/a/bc". Other types are left alone.
     */
    public void deleteFiles(OldFileMetaData... files) {
        for (OldFileMetaData file : files) {
            if (file.getFileType() == 0) {
                sDb.delete("file_structure", "id = ? AND path = ?",
                        new String[]{file.mId, file.getPath()});

                sDb.delete("recents", "path = ?", new String[]{file.getPath()});

            } else if (file.getFileType() == 1) {
                String[] selectionArgs = new String[]{file.getPath() + "%"};

                sDb.delete("file_structure", "path LIKE ?", selectionArgs);

                sDb.delete("music_albums", "path LIKE ?", selectionArgs);

                sDb.delete("photo_albums", "path LIKE ?", selectionArgs);
            }

        }
    }

    /**
     * Renames a file or folder across every table. For sync types other than "regular" a new path
     * is built: folder "/a/old/" with name "old" gives "/a/new/", file "/a/old.txt" gives
     * "/a/new.txt". A "regular" item keeps its path and only names change. The name updates run
     * before the path rewrites, because they match rows by the original path.
     */
    public void renameFile(OldFileMetaData file, String newNamefromServer) {
        ContentValues cv = new ContentValues();
        String originalPath = file.getPath();
        String newpath = file.getPath();
        if (!"regular".equals(file.getSyncType())) {
            file.getPath();
            if (file.getPath().endsWith("/")) {
                newpath = file.getPath().substring(0, file.getPath().length() - file.mName.length() - 1);
                newpath = newpath + newNamefromServer;
                newpath += "/";
            } else {
                newpath = file.getPath().substring(0, file.getPath().length() - file.mName.length());
                newpath = newpath + newNamefromServer;
            }
        }
        LogUtil.d(TAG, "oldpath-----" + file.getPath());
        LogUtil.d(TAG, "newpath-------+--" + newpath);
        // Renames the row itself, matched by original path and old name.
        cv.put("name", newNamefromServer);


        sDb.update("file_structure", cv, "path = ? AND name = ?",
                new String[]{originalPath, file.mName});


        cv.clear();
        // Renames the album column of files under the item whose album equals the old name.
        cv.put("album", newNamefromServer);
        sDb.update("file_structure", cv, "path LIKE ? AND album = ?",
                new String[]{originalPath + "%", file.mName});

        cv.clear();

        cv.put("name", newNamefromServer);
        sDb.update("music_albums", cv, "path = ? AND name = ?",
                new String[]{originalPath, file.mName});

        cv.clear();
        cv.put("name", newNamefromServer);
        sDb.update("photo_albums", cv, "path = ? AND name = ?",
                new String[]{originalPath, file.mName});

        cv.clear();
        cv.put("name", newNamefromServer);
        sDb.update("recently_added_files", cv, "path = ? AND name = ?",
                new String[]{originalPath, file.mName});

        cv.clear();
        cv.put("name", newNamefromServer);
        // Pending uploads are matched by destination folder and name, then renamed.
        sDb.update("pending_upload", cv, "destination_path = ? AND name = ?",
                new String[]{originalPath, file.mName});

        cv.clear();
        // Update the paths of everything below the renamed item
        if (!"regular".equals(file.getSyncType())) {
            StringBuilder rawQuery = new StringBuilder();

            // replace() rewrites every occurrence of originalPath in each matched path, not only
            // the prefix: renaming "/a/" to "/b/" turns "/a/x/a/y" into "/b/x/b/y". Under
            // file_structure's UNIQUE(path) REPLACE rule, a rewritten path that lands on an
            // existing one deletes that row.
            rawQuery.append("UPDATE ")
                    .append("file_structure")
                    .append(" SET ")
                    .append("path")
                    .append(" = replace( ")
                    .append("path")
                    .append(", ?")
                    .append(", ?")
                    .append(") WHERE ")
                    .append("path")
                    .append(" LIKE ?;");

            sDb.execSQL(rawQuery.toString(), new String[]{originalPath, newpath, originalPath + "%"});

            // Only folders have children whose parent_path must follow the new name.
            if (file.getFileType() == 1) {
                rawQuery.delete(0, rawQuery.length());

                rawQuery.append("UPDATE ")
                        .append("file_structure")
                        .append(" SET ")
                        .append("parent_path")
                        .append(" = replace( ")
                        .append("parent_path")
                        .append(", ?")
                        .append(", ?")
                        .append(") WHERE ")
                        .append("parent_path")
                        .append(" LIKE ?;");

                sDb.execSQL(rawQuery.toString(), new String[]{originalPath, newpath, originalPath + "%"});

            }

            rawQuery.delete(0, rawQuery.length());
            rawQuery.append("UPDATE ")
                    .append("music_albums")
                    .append(" SET ")
                    .append("path")
                    .append(" = replace( ")
                    .append("path")
                    .append(", ?")
                    .append(", ?")
                    .append(") WHERE ")
                    .append("path")
                    .append(" LIKE ?;");

            sDb.execSQL(rawQuery.toString(), new String[]{originalPath, newpath, originalPath + "%"});

            rawQuery.delete(0, rawQuery.length());

            rawQuery.append("UPDATE ")
                    .append("photo_albums")
                    .append(" SET ")
                    .append("path")
                    .append(" = replace( ")
                    .append("path")
                    .append(", ?")
                    .append(", ?")
                    .append(") WHERE ")
                    .append("path")
                    .append(" LIKE ?;");

            sDb.execSQL(rawQuery.toString(), new String[]{originalPath, newpath, originalPath + "%"});

            rawQuery.delete(0, rawQuery.length());

            rawQuery.append("UPDATE ")
                    .append("recently_added_files")
                    .append(" SET ")
                    .append("path")
                    .append(" = replace( ")
                    .append("path")
                    .append(", ?")
                    .append(", ?")
                    .append(") WHERE ")
                    .append("path")
                    .append(" LIKE ?;");

            sDb.execSQL(rawQuery.toString(), new String[]{originalPath, newpath, originalPath + "%"});

            rawQuery.delete(0, rawQuery.length());

            rawQuery.append("UPDATE ")
                    .append("recents")
                    .append(" SET ")
                    .append("path")
                    .append(" = replace( ")
                    .append("path")
                    .append(", ?")
                    .append(", ?")
                    .append(") WHERE ")
                    .append("path")
                    .append(" LIKE ?;");

            sDb.execSQL(rawQuery.toString(), new String[]{originalPath, newpath, originalPath + "%"});

            rawQuery.delete(0, rawQuery.length());

            rawQuery.append("UPDATE ")
                    .append("favorites")
                    .append(" SET ")
                    .append("path")
                    .append(" = replace( ")
                    .append("path")
                    .append(", ?")
                    .append(", ?")
                    .append(") WHERE ")
                    .append("path")
                    .append(" LIKE ?;");

            sDb.execSQL(rawQuery.toString(), new String[]{originalPath, newpath, originalPath + "%"});

            rawQuery.delete(0, rawQuery.length());

            rawQuery.append("UPDATE ")
                    .append("exports")
                    .append(" SET ")
                    .append("path")
                    .append(" = replace( ")
                    .append("path")
                    .append(", ?")
                    .append(", ?")
                    .append(") WHERE ")
                    .append("path")
                    .append(" LIKE ?;");

            sDb.execSQL(rawQuery.toString(), new String[]{originalPath, newpath, originalPath + "%"});

            rawQuery.delete(0, rawQuery.length());
            rawQuery.append("UPDATE ")
                    .append("pending_upload")
                    .append(" SET ")
                    .append("destination_path")
                    .append(" = replace( ")
                    .append("destination_path")
                    .append(", ?")
                    .append(", ?")
                    .append(") WHERE ")
                    .append("destination_path")
                    .append(" LIKE ?;");

            sDb.execSQL(rawQuery.toString(), new String[]{originalPath, newpath, originalPath + "%"});
        }
    }


    /**
     * Add a folder to the file structure table.
     *
     * @param file The folder to add to the database.
     */
    public void addFolder(final FileStructure file) {
        // album, artist, manifest_name, mime, id, sync_type, origin_device, size and pending_local
        // stay NULL. Parameter 13 is not bound, so the favorite subquery compares path with NULL
        // and always stores 0. The row is written as uploaded and refreshed now, and mName and
        // getPath() must be non-null.
        SQLiteStatement insertStructure = sDb.compileStatement("INSERT OR REPLACE INTO file_structure (album, artist, name, manifest_name, mime, path, type, id, parent_path, sync_type, origin_device, size, favorite, mirrored, last_refresh_time, is_uploaded, pending_local, mtime, category, absolute_parent_path) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT COUNT(*) FROM favorites WHERE path = ?), ?, ?, ?, ?, ?, ?, ?)");

        sDb.beginTransaction();

        // file name
        insertStructure.bindString(3, file.mName);

        // file path
        insertStructure.bindString(6, file.getPath());

        // type db
        insertStructure.bindDouble(7, file.getFileType());
        // parent location
        if (file.mParentPath != null) {
            insertStructure.bindString(9, file.mParentPath);
        }

        // not mirrored
        insertStructure.bindLong(14, 0);

        // last refresh time
        insertStructure.bindLong(15, System.currentTimeMillis());

        // is uploaded
        insertStructure.bindLong(16, 1);

        // File's version time in file system
        insertStructure.bindLong(18, file.mLastModified);

        if(file.mCategoryfromServer != null) {
            insertStructure.bindString(19, file.mCategoryfromServer);
        }

        if(file.getAbsoluteParentPath() != null) {
            insertStructure.bindString(20, file.getAbsoluteParentPath());
        }


        try {
            insertStructure.execute();
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            sDb.endTransaction();
        }
    }

    /**
     * Whether or not the onboard dialog has been shown
     */
    public boolean hasOnboardShownFor(String email) {
        // Reads the shared onboarding key; email is only checked for null and is not part of the
        // query, so the flag is the same for every account. Boolean.valueOf gives true only for
        // the text "true", case-insensitive.
        boolean hasShown = false;
        if (email != null) {
            Cursor c = sDb.query("user_settings", new String[]{"setting_value"},
                    "setting_key = ?",
                    new String[]{"onboward_shown"},
                    null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                hasShown = Boolean.valueOf(c.getString(0));
            }
            c.close();
        }
        return hasShown;
    }

    /**
     * Set onboard dialog shown
     */
    public void onBoardShownFor(boolean bShown) {
        // Inserts with email NULL, which never collides, so each call adds a row; the update that
        // follows then writes the same value to every row with this key, and hasOnboardShownFor's
        // first row is always current.
        ContentValues cv = new ContentValues();
        cv.put("setting_key", "onboward_shown");
        cv.put("setting_value", bShown ? "true" : "false");
        sDb.insertWithOnConflict("user_settings", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

        ContentValues initialValues = new ContentValues();
        initialValues.put("setting_value", bShown ? "true" : "false");
        sDb.update("user_settings", initialValues, "setting_key = ?",
                new String[]{"onboward_shown"});
    }

    /**
     * Whether or not v2 tour dialog has been shown
     */
    public boolean hasV2TourShownFor(String email) {
        // Same pattern as hasOnboardShownFor for the v2 tour key; the email argument only gates
        // the query.
        boolean hasShown = false;
        if (email != null) {
            Cursor c = sDb.query("user_settings", new String[]{"setting_value"},
                    "setting_key = ?",
                    new String[]{"v2_tour_shown"},
                    null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                hasShown = Boolean.valueOf(c.getString(0));
            }
            c.close();
        }
        return hasShown;
    }

    /**
     * Set v2 tour dialog shown
     */
    public void v2TourShownFor(boolean bShown) {
        // Same insert-then-update-all sequence as onBoardShownFor, for the v2 tour key.
        ContentValues cv = new ContentValues();
        cv.put("setting_key", "v2_tour_shown");
        cv.put("setting_value", bShown ? "true" : "false");
        sDb.insertWithOnConflict("user_settings", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

        ContentValues initialValues = new ContentValues();
        initialValues.put("setting_value", bShown ? "true" : "false");
        sDb.update("user_settings", initialValues, "setting_key = ?",
                new String[]{"v2_tour_shown"});
    }

    /**
     * Get whether or not the preload dialog has been shown before
     */
    public boolean hasPreloadPromoBeenShown() {
        // True only when a preload promo row exists whose value parses as true.
        boolean hasShown = false;

        Cursor c = sDb.query("user_settings", new String[]{"setting_value"},
                "setting_key = ?",
                new String[]{"preload_promo_shown"},
                null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            hasShown = Boolean.valueOf(c.getString(0));
        }
        c.close();

        return hasShown;
    }

    /**
     * Set preload dialog shown
     */
    public void setPreloadPromoShown() {
        // Inserts with email NULL, so a repeated call adds another row rather than replacing; an
        // exception is printed and swallowed.
        ContentValues cv = new ContentValues();
        cv.put("setting_key", "preload_promo_shown");
        cv.put("setting_value", "true");

        try {
            sDb.insertOrThrow("user_settings", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether or not the encryption upgrade has been recorded for the account.
     */
    public boolean hasEncryptionUpgrade(String account) {
        // Only the existence of a row for this key and account counts; the stored value is not
        // read.
        boolean hasUpgraded = false;

        Cursor c = sDb.query("user_settings", new String[]{"setting_value"},
                "setting_key = ? AND email = ?",
                new String[]{"encryption_upgraded", account},
                null, null, null, null);
        if (c.getCount() > 0) {
            hasUpgraded = true;
        }
        c.close();

        return hasUpgraded;
    }

    /**
     * Set encryption upgraded
     */
    public void encryptionUpgradedFor(String account) {
        // Because email is set, a second call for the same account hits UNIQUE(setting_key, email)
        // and its REPLACE rule, so insertOrThrow replaces the row instead of throwing.
        ContentValues cv = new ContentValues();
        cv.put("setting_key", "encryption_upgraded");
        cv.put("setting_value", "true");
        cv.put("email", account);

        try {
            sDb.insertOrThrow("user_settings", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete everything in all tables
     */
    public void deleteAllTables() {
        // Clears listing, recents, pending_delete, favorites, exports and most uploads, but keeps
        // recently_added_files, messages and user_settings. pending_delete is emptied before
        // favorites, so the delete trigger's newly queued local paths survive the call.
        LogUtil.d(TAG, "We are going to delete all the tables here!");
        sDb.delete("photo_albums", null, null);
        sDb.delete("music_albums", null, null);
        sDb.delete("file_structure", null, null);
        sDb.delete("recents", null, null);
        sDb.delete("pending_delete", null, null);
        deleteFavoritesTable();
        deleteExportsTable();
        deleteManualandPendingUpload();
    }

    /**
     * This is purging all information from our SqLite DB
     * We are deleting all the information in the DB
     * For each table, all the information from it
     */
    public void signOutClearTables() {
        // A transaction left open on this thread is ended without being marked successful, so its
        // changes roll back; endTransaction closes only one nesting level.
        if (sDb.inTransaction()) {
            sDb.endTransaction();
        }

        //drop all table triggers
        try {
            // Triggers are dropped first so the deletes below fire none, for example deleting
            // favorites then queues nothing in pending_delete.
            for (int i = 0; i < TRIGGERS.length; i++) {
                sDb.execSQL("DROP TRIGGER IF EXISTS  " + TRIGGERS[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // All deletes and re-creations share one try, so a failure skips every later statement,
        // including the trigger re-creation.
        try {
            sDb.execSQL("DELETE FROM photo_albums");
            sDb.execSQL("DELETE FROM music_albums");
            sDb.execSQL("DELETE FROM file_structure");
            sDb.execSQL("DELETE FROM recents");
            sDb.execSQL("DELETE FROM pending_delete");
            sDb.execSQL("DELETE FROM favorites");
            sDb.execSQL("DELETE FROM recently_added_files");
            sDb.execSQL("DELETE FROM exports");
            sDb.execSQL("DELETE FROM messages");
            deleteManualandPendingUpload();

            // Recreate the triggers
            sDb.execSQL(" CREATE TRIGGER IF NOT EXISTS delete_favorite_insert_pending_delete AFTER DELETE ON favorites FOR EACH ROW BEGIN  INSERT INTO pending_delete(local_path) VALUES ( OLD.local_path); END;");


            sDb.execSQL("CREATE TRIGGER IF NOT EXISTS insert_favorite_update_file_structure AFTER INSERT ON favorites BEGIN  UPDATE file_structure SET favorite = 1 WHERE path = NEW.path; END;");

            sDb.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_file_structure AFTER DELETE ON favorites BEGIN  UPDATE file_structure SET favorite = 0 WHERE path = OLD.path; END;");

            // Delete recents when limit is reached
            sDb.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_photo_from_recent_if_more_than_ten_63 AFTER INSERT ON recents WHEN  ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 0) > 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 0 ORDER BY access_time DESC LIMIT 10 );END");

            sDb.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_music_from_recent_if_more_than_ten_63 AFTER INSERT ON recents WHEN  ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 2) > 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 2 ORDER BY access_time DESC LIMIT 10 );END");

            sDb.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_video_from_recent_if_more_than_ten_63 AFTER INSERT ON recents WHEN  ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 1) > 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 1 ORDER BY access_time DESC LIMIT 10 );END");

            sDb.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_document_from_recent_if_more_than_ten_63 AFTER INSERT ON recents WHEN  ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 3) > 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 3 ORDER BY access_time DESC LIMIT 10 );END");

            sDb.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_favorite_from_recent_if_more_than_ten_63 AFTER INSERT ON recents WHEN  ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 4) > 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE recently_viewed_type = 4 ORDER BY access_time DESC LIMIT 10 );END");

            // On un-favorite, update albums

            sDb.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_photo_album_63 AFTER UPDATE OF favorite ON file_structure WHEN NEW.favorite = 0 AND  ( SELECT COUNT(*) FROM file_structure WHERE album = NEW.album AND mime LIKE '%image%' AND (artist = NEW.artist OR artist IS NULL AND NEW.artist IS NULL)) = 0 BEGIN UPDATE photo_albums SET favorite = 0 WHERE name = NEW.album AND (artist = NEW.artist OR artist IS NULL AND NEW.artist IS NULL);  END;");

            sDb.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_music_album_63 AFTER UPDATE OF favorite ON file_structure WHEN NEW.favorite = 0 AND  ( SELECT COUNT(*) FROM file_structure WHERE album = NEW.album AND mime LIKE '%audio%' AND (artist = NEW.artist OR artist IS NULL AND NEW.artist IS NULL)) = 0 BEGIN UPDATE music_albums SET favorite = 0 WHERE name = NEW.album AND (artist = NEW.artist OR artist IS NULL AND NEW.artist IS NULL);  END;");

            // When removing a favorite, delete it from the favorite recents
            sDb.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_delete_recent_63 AFTER DELETE ON favorites BEGIN  DELETE FROM recents WHERE path = OLD.path AND recently_viewed_type = 4;  END;");

            // Recreates user_settings only if missing; its rows are not deleted here, so settings
            // survive sign-out.
            sDb.execSQL("CREATE TABLE IF NOT EXISTS user_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting_key TEXT, setting_value TEXT, email TEXT, UNIQUE (setting_key, email) ON CONFLICT REPLACE);");

            // Update file_structure when item uploaded to set is_uploaded to 1
            sDb.execSQL(" CREATE TRIGGER IF NOT EXISTS update_file_structure_after_update_pending_upload AFTER UPDATE OF uploaded ON pending_upload WHEN NEW.uploaded = 1 BEGIN  UPDATE file_structure SET is_uploaded = 1 WHERE name = NEW.name AND absolute_parent_path = NEW.absolute_parent_path; END");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Empties photo_albums.
     */
    public void deletePhotoAlbumsTable() {
        sDb.delete("photo_albums", null, null);
    }

    /**
     * Empties music_albums.
     */
    public void deleteMusicAlbumsTable() {
        sDb.delete("music_albums", null, null);
    }

    /**
     * Empties favorites; the row-level delete triggers still run, so each removed row's local_path
     * is queued in pending_delete.
     */
    public void deleteFavoritesTable() {
        sDb.delete("favorites", null, null);
    }

    /**
     * Empties the export queue.
     */
    public void deleteExportsTable() {
        sDb.delete("exports", null, null);
    }

    // Deletes the FileStructure list of data given the parent path.
    public void deleteFileStructureTable(String parentPath) {
        // A null parentPath leaves where and whereArgs null, which deletes every row.
        String where = null;
        String[] whereArgs = null;

        if (parentPath != null) {
            where = "parent_path = ?";
            whereArgs = new String[]{
                    parentPath
            };
        }

        sDb.delete("file_structure", where, whereArgs);
    }

    /**
     * Empties file_structure completely, including upload placeholders.
     */
    public void deleteFileStructureTable() {
        sDb.delete("file_structure", null, null);

        LogUtil.d(TAG, "----delete entire filestructure----");
    }

    /**
     * Empties the whole upload queue, history included.
     */
    public void deletePendingUpload() {
        sDb.delete("pending_upload", null, null);
    }

    /**
     * Keeps only finished automatic uploads: a row goes if it is still pending or was queued
     * manually.
     */
    public void deleteManualandPendingUpload() {
    	sDb.delete("pending_upload", "uploaded = 0 OR auto_upload = 0", null);
    }
    
    /**
     * String.valueOf turns a null account into the text "null", which then matches only rows
     * stored with that literal.
     */
    public void deleteAutoandPendingUpload(String account) {
        sDb.delete("pending_upload", "account = ? AND auto_upload = 1", new String[]{String.valueOf(account)});
    }

    /**
     * Removes the account's automatic uploads still marked with timeuploaded -1 from
     * queueForUpload.
     */
    public void deleteNotYetAutoandPendingUpload(String account) {
        sDb.delete("pending_upload", "account = ? AND auto_upload = 1 AND timeuploaded = -1", new String[]{String.valueOf(account)});
    }

    /**
     * Logs every column of every row; tableName goes straight into the query and must be an
     * existing table.
     */
    public void printTable(String tableName) {
        Cursor c = sDb.query(tableName, null, null, null, null, null, null);        
        int iNumCol = c.getColumnCount();

        while (c.moveToNext()) {
            for (int i = 0; i < iNumCol; i++) {
                LogUtil.d(TAG, "Column Name[" + c.getColumnName(i) + "]\t\t\t\t" + ": Value[" + c.getString(i) + "]\n");
            }
        }
        c.close();
    }

    /**
     * Drops every unfinished favorite, which through the delete trigger also queues their local
     * paths in pending_delete. The session notification appears only when both title and message
     * are non-null, and the download notification is dismissed whenever rows existed.
     */
    public void removePendingDownload(final String title, final String message) {
        Cursor filterCursor = sDb.query("favorites", null,
                "downloaded = 0", null, null, null, null);
        if (filterCursor.getCount() > 0) {
            sDb.delete("favorites", "downloaded = 0", null);
            if (title != null && message != null) {
                NotificationUtil.showNotification(mContext, NotificationUtil.NOTIFICATION_SESSION_EXPIRED,
                        title, message, false, true,
                        System.currentTimeMillis());
            }

            NotificationUtil.dismissNotification(mContext, NotificationUtil.NOTIFICATION_DOWNLOAD);
        }
        filterCursor.close();
    }

    /**
     * The check counts pending uploads of both modes, but the delete removes only the requested
     * mode, so the notification can appear even when no row of that mode was deleted.
     */
    public void removePendingUpload(final String title, final String message, final boolean bAutoUpload) {
        Cursor filterCursor = sDb.query("pending_upload", null,
                "uploaded = 0", null, null, null, null);
        if (filterCursor.getCount() > 0) {
            sDb.delete("pending_upload",
                    "uploaded = 0 AND auto_upload = " + (bAutoUpload ? "1 ": "0 "),
                    null);
            if (title != null && message != null) {
                NotificationUtil.showNotification(mContext, NotificationUtil.NOTIFICATION_SESSION_EXPIRED,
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
        // Replaces the shared list with a copy of the given entries.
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
        // Substring test: "/sdcard/DCIM/x" is blocked by "/DCIM", and an empty string in the list
        // blocks every path.
        for (String undeletablePath : sUndeletableList) {
            Log.d(TAG, "Checking path: " + path + ", undeletable path contains: " + undeletablePath);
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
        // Blocks deletion when a top-level row (parent_path "/") with a sync_type other than
        // regular has parent anywhere in its path. NULL sync_type makes != unknown, so such rows
        // never block.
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

    /**
     * Runs caller-supplied SQL on the shared connection; the caller owns the cursor.
     */
    public Cursor rawQueryOnTable(final String rawQuery, final String[] selectionArgs) {
        return sDb.rawQuery(rawQuery, selectionArgs);
    }

	/**
	 * Unlike the other writers, failures here propagate as an SQLException to the caller.
	 */
	public void insertContentValues(ContentValues cv, String tableName) {
	    sDb.insertOrThrow(tableName, null, cv);
	}

    /**
     * Copies values into the file by column name, so it works for any projection; columns it does
     * not know are skipped, and favorite and mirrored become true only for the value 1.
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
    
	/**
	 * SQLiteOpenHelper for lorlador.db at DATABASE_VERSION; its onCreate and onUpgrade run inside
	 * a transaction the helper opens, so an uncaught exception rolls the whole step back and
	 * leaves the stored version unchanged.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Fixes the file name and version; the default cursor factory is used.
         */
        public DatabaseHelper(Context context) {
            super(context, "lorlador.db", null, DATABASE_VERSION);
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
            super(context, "lorlador.db", null, DATABASE_VERSION, errorHandler);
        }
        
		/**
		 * Runs only when the file does not exist yet and builds the version 63 schema directly:
		 * eleven tables, then the favorite triggers, the per-type recents caps and the upload
		 * trigger. No content table or category-based triggers are created, unlike the older
		 * upgrade steps.
		 */
		@Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS photo_albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT, count INTEGER, artist TEXT, mime TEXT, id TEXT, size TEXT, favorite INTEGER, mirrored INTEGER, last_refresh_time INTEGER, mtime INTEGER, UNIQUE ( path) ON CONFLICT REPLACE);");

            db.execSQL("CREATE TABLE IF NOT EXISTS music_albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT, count INTEGER, artist TEXT, mime TEXT, id TEXT, size TEXT, favorite INTEGER, mirrored INTEGER, last_refresh_time INTEGER, mtime INTEGER, UNIQUE ( path) ON CONFLICT REPLACE);");

            db.execSQL("CREATE TABLE IF NOT EXISTS recents (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, access_time INTEGER, last_known_position INTEGER DEFAULT -1, recently_viewed_type INTEGER, UNIQUE ( path, recently_viewed_type) ON CONFLICT REPLACE);");

            db.execSQL("CREATE TABLE IF NOT EXISTS favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, downloaded INTEGER DEFAULT 0, local_path TEXT, retry_counter INTEGER DEFAULT 0, account_email TEXT, UNIQUE ( path) ON CONFLICT IGNORE);");

            db.execSQL("CREATE TABLE IF NOT EXISTS file_structure (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT, name TEXT, manifest_name TEXT, mime TEXT, path TEXT, type INTEGER, id TEXT, parent_path TEXT, size TEXT, sync_type TEXT, origin_device TEXT, is_deleting INTEGER, favorite INTEGER, mirrored INTEGER, last_refresh_time INTEGER, is_uploaded INTEGER, pending_local TEXT, mtime INTEGER, category TEXT, absolute_parent_path TEXT, UNIQUE ( path) ON CONFLICT REPLACE);");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS pending_upload (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, local_path TEXT, destination_path TEXT, uploaded INTEGER DEFAULT 0, account TEXT, auto_upload INTEGER DEFAULT 0, timeuploaded INTEGER DEFAULT 0, absolute_parent_path TEXT, retry_counter INTEGER DEFAULT 0, UNIQUE ( name, local_path, destination_path, account) ON CONFLICT IGNORE);");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS pending_delete (_id INTEGER PRIMARY KEY AUTOINCREMENT, local_path TEXT, UNIQUE ( local_path) ON CONFLICT REPLACE);");

            db.execSQL("CREATE TABLE IF NOT EXISTS user_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting_key TEXT, setting_value TEXT, email TEXT, UNIQUE (setting_key, email) ON CONFLICT REPLACE);");

            db.execSQL("CREATE TABLE IF NOT EXISTS exports (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, downloaded INTEGER DEFAULT 0, local_path TEXT, retry_counter INTEGER DEFAULT 0);");

            db.execSQL("CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, priority INTEGER,topic TEXT, title TEXT, message TEXT, button_text TEXT, url INTEGER, published INTEGER, expires INTEGER, slug TEXT, instance_id TEXT NOT NULL, last_refresh_time INTEGER, sent_msg_received INTEGER DEFAULT 0, UNIQUE ( instance_id) ON CONFLICT REPLACE);");

            db.execSQL("CREATE TABLE IF NOT EXISTS recently_added_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT, name TEXT, manifest_name TEXT, mime TEXT, path TEXT, type INTEGER, id TEXT NOT NULL, size TEXT, file_type INTEGER, category TEXT, last_refresh_time INTEGER, UNIQUE ( path) ON CONFLICT REPLACE);");

            // A trigger to manage deletion of a Favorite object.
            db.execSQL(" CREATE TRIGGER IF NOT EXISTS delete_favorite_insert_pending_delete AFTER DELETE ON favorites FOR EACH ROW BEGIN  INSERT INTO pending_delete(local_path) VALUES ( OLD.local_path); END;");

            // A trigger to update the favorite status in FileStructure.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS insert_favorite_update_file_structure AFTER INSERT ON favorites BEGIN  UPDATE file_structure SET favorite = 1 WHERE path = NEW.path; END;");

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

		// Moves tables, triggers and columns forward version by version.
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {

			// Each block below runs when oldVersion is below its number, in ascending order, so a
			// version 58 file runs the steps for 59, 60, 61, 62 and 63.
			LogUtil.d(TAG, "Current version: " + oldVersion + ", upgarding to: "
					+ newVersion);

			// user_settings first appears at version 55.
			if (oldVersion < 55) {

				db.execSQL("CREATE TABLE IF NOT EXISTS user_settings "
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "setting_key TEXT, setting_value TEXT, "
						+ "email TEXT, "
						+ "UNIQUE (setting_key, email) ON CONFLICT REPLACE);");
			}

			if (oldVersion < 56) {

				db.execSQL("ALTER TABLE pending_upload ADD COLUMN destination_path "
						+ "TEXT");
			}

			// These ALTERs fail if a column already exists or a table is missing, and an uncaught
			// failure rolls back the whole upgrade.
			if (oldVersion < 57) {

				db.execSQL("ALTER TABLE file_structure ADD COLUMN is_deleting "
						+ "INTEGER");
				db.execSQL("ALTER TABLE file_structure ADD COLUMN last_refresh_time "
						+ "INTEGER");
				db.execSQL("ALTER TABLE content ADD COLUMN last_refresh_time "
						+ "INTEGER");
				db.execSQL("ALTER TABLE photo_albums ADD COLUMN last_refresh_time "
						+ "INTEGER");
				db.execSQL("ALTER TABLE music_albums ADD COLUMN last_refresh_time "
						+ "INTEGER");
			}

			if (oldVersion < 58) {

				// Recreate the insert_favorites trigger.
				db.execSQL("DROP TRIGGER IF EXISTS insert_favorites");
				db.execSQL("CREATE TRIGGER IF NOT EXISTS insert_favorites AFTER UPDATE OF favorite ON content "
						+ "WHEN NEW.favorite = 1 AND "
						+ "(SELECT NOT EXISTS "
						+ "(SELECT 1 FROM favorites "
						+ "WHERE mime = NEW.mime AND size = NEW.size AND id = NEW.id AND name = NEW.name) = 1) "
						+ "BEGIN "
						+ "INSERT INTO favorites"
						+ "( album, artist, name, mime, path, id, size, file_type) "
						+ "VALUES "
						+ "(NEW.album, NEW.artist, NEW.name, NEW.mime, NEW.path, NEW.id, NEW.size, NEW.file_type );"
						+ "END");
			}

			// Replaces the older content-based favorite triggers with triggers keyed on favorites,
			// and rebuilds pending_upload and favorites by copying their rows to a file, dropping
			// and recreating the table, then reloading it with the version numbers passed on.
			if (oldVersion < 59) {

				// Get rid of the old favorite triggers
				db.execSQL("DROP TRIGGER IF EXISTS insert_favorites");
				db.execSQL("DROP TRIGGER IF EXISTS remove_favorites");

				// Continue to support the favorite feature.
				// Insert the trigger to set favorite to 1 in content, based on
				// query.
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS insert_content_query_favorite "
						+ "AFTER INSERT ON content "
						+ "FOR EACH ROW "
						+ "BEGIN "
						+ " UPDATE content SET favorite = ( "
						+ "SELECT 1 "
						+ "FROM favorites "
						+ "WHERE name = NEW.name AND (mime = NEW.mime OR mime IS NULL AND mime IS "
						+ "NULL) AND size = NEW.size) WHERE path = NEW.path; "
						+ "END;");

				// Insert the same trigger on file_structure.
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS insert_file_structure_query_favorite "
						+ "AFTER INSERT ON file_structure "
						+ "FOR EACH ROW "
						+ "BEGIN "
						+ " UPDATE file_structure SET favorite = ( "
						+ "SELECT 1 "
						+ "FROM favorites "
						+ "WHERE name = NEW.name AND (mime = NEW.mime OR mime IS NULL AND mime IS "
						+ "NULL) AND size = NEW.size) WHERE path = NEW.path; "
						+ "END;");

				// Add is_uploaded column for file_structure.
				db.execSQL("ALTER TABLE file_structure ADD COLUMN "
						+ "is_uploaded INTEGER");

				// Add pending_local column for file_structure
				db.execSQL("ALTER TABLE file_structure ADD COLUMN "
						+ "pending_local TEXT");

				// Add mtime for photos
				db.execSQL("ALTER TABLE photo_albums ADD COLUMN "
						+ "mtime INTEGER");

				// Add parent path for content
				db.execSQL("ALTER TABLE content ADD COLUMN "
						+ "parent_path TEXT");

				// Add parent path for favorites
				db.execSQL("ALTER TABLE favorites ADD COLUMN "
						+ "parent_path TEXT");

				// Recreate pending_upload with the new schema, keeping its rows.
				try {
					// A DatabaseMigrationException from the copy helpers is only printed, so the
					// remaining statements of the step still run.
					File f = DatabaseModificationUtil.copyTableToFile(
							db, "pending_upload");
					db.execSQL("DROP TABLE IF EXISTS pending_upload");
					db.execSQL("CREATE TABLE IF NOT EXISTS pending_upload (_id INTEGER PRIMARY KEY "
							+ "AUTOINCREMENT, "
							+ "name TEXT, "
							+ "local_path TEXT, "
							+ "destination_path TEXT, "
							+ "uploaded INTEGER DEFAULT 0, "
							+ "account TEXT, "
							+ "auto_upload INTEGER DEFAULT 0, "
							+ "timeuploaded INTEGER DEFAULT 0, "
							+ "absolute_parent_path TEXT, "
							+ "retry_counter INTEGER DEFAULT 0, "
							+ "UNIQUE ( name, local_path, destination_path, account) ON CONFLICT IGNORE"
							+ ");");
					DatabaseModificationUtil.copyFileToTable(db, f,
							"pending_upload", oldVersion, newVersion);
					f.delete();

					// Recreate favorites with the new schema, keeping its rows.
					f = DatabaseModificationUtil.copyTableToFile(
							db, "favorites");
					db.execSQL("DROP TABLE IF EXISTS favorites");
					db.execSQL("CREATE TABLE IF NOT EXISTS favorites ("
							+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, "
							+ "downloaded INTEGER DEFAULT 0, "
							+ "local_path TEXT, "
							+ "retry_counter INTEGER DEFAULT 0, "
							+ "account_email TEXT, "
							+ "UNIQUE ( path) ON CONFLICT IGNORE"
							+ ");");
					DatabaseModificationUtil.copyFileToTable(db, f,
							"favorites", oldVersion, newVersion);
					f.delete();
				} catch (final DatabaseMigrationException e) {
					e.printStackTrace();
				}

				// trigger to queue the local file for deletion
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS delete_favorite_insert_pending_delete "
						+ "AFTER DELETE ON favorites "
						+ "FOR EACH ROW "
						+ "BEGIN "
						+ " INSERT INTO pending_delete"
						+ "("
						+ "local_path) "
						+ "VALUES ( OLD.local_path); "
						+ "END;");

				// trigger to update content and file_structure (set favorite
				// status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS insert_favorite_update_content_and_file_structure "
						+ "AFTER INSERT ON favorites "
						+ "BEGIN "
						+ " UPDATE content SET favorite = 1 "
						+ "WHERE name = NEW.name AND size = NEW.size AND "
						+ "(mime = NEW.mime OR mime IS NULL AND mime IS NULL)"
						+ "; "
						+ " UPDATE file_structure SET favorite = 1 "
						+ "WHERE name = NEW.name AND size = NEW.size AND "
						+ "(mime = NEW.mime OR mime IS NULL AND mime IS NULL)"
						+ "; "
						+ "END;");

				// trigger to update content and file_structure (set favorite
				// status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_content_and_file_structure "
						+ "AFTER DELETE ON favorites "
						+ "BEGIN "
						+ " UPDATE content SET favorite = 0 "
						+ "WHERE name = OLD.name AND size = OLD.size AND "
						+ "(mime = OLD.mime OR mime IS NULL AND mime IS NULL)"
						+ "; "
						+ " UPDATE file_structure SET favorite = 0 "
						+ "WHERE name = OLD.name AND size = OLD.size AND "
						+ "(mime = OLD.mime OR mime IS NULL AND mime IS NULL)"
						+ "; "
						+ "END;");

				// trigger to update photo (set favorite status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_photo_album "
						+ "AFTER DELETE ON favorites "
						+ "WHEN  ( "
						+ "SELECT COUNT(*) "
						+ "FROM favorites "
						+ "WHERE album = OLD.album AND mime LIKE '%image%' AND "
						+ "(artist = OLD.artist OR artist IS NULL "
						+ "AND OLD.artist IS NULL)) = 0 "
						+ "BEGIN "
						+ "UPDATE photo_albums SET " + "favorite = 0 "
						+ "WHERE " + "name = OLD.album AND (artist = OLD.artist "
						+ "OR artist IS NULL AND OLD.artist IS NULL);  "
						+ "END;");

				// trigger to update music (set favorite status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_music_album "
						+ "AFTER DELETE ON favorites "
						+ "WHEN  ( "
						+ "SELECT COUNT(*) "
						+ "FROM favorites "
						+ "WHERE album = OLD.album AND mime LIKE '%audio%' AND (artist = OLD"
						+ ".artist OR artist IS NULL AND OLD.artist IS NULL)) = 0 "
						+ "BEGIN "
						+ "UPDATE music_albums SET "
						+ "favorite = 0 "
						+ "WHERE " + "name = OLD.album AND (artist = OLD.artist "
						+ "OR artist IS NULL AND OLD.artist IS NULL);  "
						+ "END;");
			}

			// Rebuilds recents with the path and type unique key, removes the delete_till_50 cap,
			// and adds recently_added_files, the category-based recents caps and mirrored columns.
			if (oldVersion < 60) {
				// Recreate recents with the new schema, keeping its rows.
				try {
					final File f = DatabaseModificationUtil.copyTableToFile(
							db, "recents");
					db.execSQL("DROP TABLE IF EXISTS recents");
					db.execSQL("CREATE TABLE IF NOT EXISTS recents ("
							+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, "
							+ "access_time INTEGER, "
							+ "last_known_position INTEGER DEFAULT -1, "
							+ "recently_viewed_type INTEGER, "
							+ "UNIQUE ( path, recently_viewed_type) ON "
							+ "CONFLICT REPLACE" + ");");

					DatabaseModificationUtil.copyFileToTable(db, f,
							"recents", oldVersion, newVersion);
					f.delete();
				} catch (final DatabaseMigrationException e) {
					e.printStackTrace();
				}
				db.execSQL("DROP TRIGGER IF EXISTS delete_till_50");
				// Add a table for recently added files.
				db.execSQL("CREATE TABLE IF NOT EXISTS recently_added_files ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "album TEXT, artist TEXT, name TEXT, "
						+ "manifest_name TEXT, mime TEXT, "
						+ "path TEXT, "
						+ "type INTEGER, id TEXT NOT NULL, size TEXT, "
						+ "file_type INTEGER, "
						+ "category TEXT, "
						+ "last_refresh_time INTEGER, "
						+ "UNIQUE ( path) ON CONFLICT REPLACE);");

				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_photo_from_recent_if_more_than_ten "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE category = 'photos') > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE category = 'photos' "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");

				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_music_from_recent_if_more_than_ten "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE category = 'music') > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE category = 'music' "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_video_from_recent_if_more_than_ten "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE category = 'videos') > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE category = 'videos' "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_document_from_recent_if_more_than_ten "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE category = 'documents') > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE category = 'documents' "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_favorite_from_recent_if_more_than_ten "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE category = 'favorites') > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE category = 'favorites' "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");

				// Set up trigger to clean recent when favorite has been
				// deleted.
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_delete_recent "
						+ "AFTER DELETE ON favorites "
						+ "BEGIN "
						+ " DELETE FROM recents WHERE path = OLD.path AND category = 'favorites';  "
						+ "END;");

				// Add mirrored to all file list tables.
				db.execSQL("ALTER TABLE content ADD COLUMN "
						+ "mirrored TEXT");
				db.execSQL("ALTER TABLE photo_albums ADD COLUMN "
						+ "mirrored TEXT");
				db.execSQL("ALTER TABLE music_albums ADD COLUMN "
						+ "mirrored TEXT");
				db.execSQL("ALTER TABLE file_structure ADD COLUMN "
						+ "mirrored TEXT");

			}

			// Adds mtime to file_structure and music_albums and creates the exports table.
			if (oldVersion < 61) {
				// Add mtime to file_structure and music_albums.
				db.execSQL("ALTER TABLE file_structure ADD COLUMN "
						+ "mtime INTEGER");
				db.execSQL("ALTER TABLE music_albums ADD COLUMN "
						+ "mtime INTEGER");

				// Add export table.
				db.execSQL("CREATE TABLE IF NOT EXISTS exports ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, "
						+ "downloaded INTEGER DEFAULT 0, "
						+ "local_path TEXT, "
						+ "retry_counter INTEGER DEFAULT 0" + ");");
			}

			// Creates the messages table.
			if (oldVersion < 62) {
				// Add messages table.
				db.execSQL("CREATE TABLE IF NOT EXISTS messages ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "priority INTEGER," + "topic TEXT, title TEXT, "
						+ "message TEXT, button_text TEXT, url INTEGER, "
						+ "published INTEGER, "
						+ "expires INTEGER, slug TEXT, "
						+ "instance_id TEXT NOT NULL, "
						+ "last_refresh_time INTEGER, "
						+ "sent_msg_received INTEGER DEFAULT 0, "
						+ "UNIQUE ( instance_id) ON CONFLICT REPLACE);");
			}
			
			// The ALTERs here are wrapped so that a column already present on this file does not
			// abort the upgrade.
			if(oldVersion <63){
				try {
					db.execSQL("ALTER TABLE file_structure ADD COLUMN category TEXT");
				} catch (Exception e) {
					//nothing to do, column already exists 
				} 
				try {
					db.execSQL("ALTER TABLE file_structure ADD COLUMN absolute_parent_path TEXT");
					
				} catch (Exception e) {
						//nothing to do, column already exists 
				}
				
				// Order matters: parent_path is copied into absolute_parent_path before it is
				// blanked. A row with parent_path "/docs" ends with absolute_parent_path "/docs"
				// and parent_path "".
				db.execSQL("UPDATE file_structure SET absolute_parent_path = parent_path");
				db.execSQL("UPDATE file_structure SET parent_path = ''");
				
				
				
				try {
					db.execSQL("ALTER TABLE pending_upload ADD COLUMN retry_counter TEXT" );
				} catch (Exception e) {
					//nothing to do, column already exists 
				}
				// Triggers on content and the older favorite triggers are dropped before the
				// content table goes away.
				db.execSQL("DROP TRIGGER IF EXISTS insert_favorite_update_content_and_file_structure");
				db.execSQL("DROP TRIGGER IF EXISTS delete_favorite_update_content_and_file_structure");
				db.execSQL("DROP TRIGGER IF EXISTS insert_file_structure_query_favorite");
				db.execSQL("DROP TABLE IF EXISTS content");
				
				
				// Favorites rows are first loaded into file_structure, and then favorites is
				// rebuilt with the version 63 columns from a fresh copy.
				File f = null;
				try {
					f = DatabaseModificationUtil.copyTableToFile(db, "favorites");
					DatabaseModificationUtil.copyFileToTable(db, f, "file_structure", oldVersion, newVersion);
					if(f != null){
						f.delete();
					}
					f = DatabaseModificationUtil.copyTableToFile(db, "favorites");
					db.execSQL("DROP TABLE IF EXISTS favorites");
					db.execSQL("CREATE TABLE IF NOT EXISTS favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "path "
							+ "TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, downloaded INTEGER DEFAULT 0, local_path TEXT, retry_counter "
							+ "INTEGER DEFAULT 0, account_email TEXT, UNIQUE ( path) ON CONFLICT IGNORE);");
					DatabaseModificationUtil.copyFileToTable(db, f, "favorites", oldVersion, newVersion);
					if(f != null){
						f.delete();
					}
					
				} catch (final DatabaseMigrationException e) {
					LogUtil.d(TAG, "migrate favorite exception!!!!!!!!!!!!!!!!!!!!!!!!");
					e.printStackTrace();
				}
				// exports and recents are rebuilt the same way, each in its own try so one failure
				// does not skip the other.
				try {
					f = DatabaseModificationUtil.copyTableToFile(
							db, "exports");
					db.execSQL("DROP TABLE IF EXISTS exports");
					db.execSQL("CREATE TABLE IF NOT EXISTS exports (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "path "
							+ "TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, downloaded INTEGER DEFAULT 0, local_path TEXT, retry_counter "
							+ "INTEGER DEFAULT 0);");
					DatabaseModificationUtil.copyFileToTable(db, f,
							"exports", oldVersion, newVersion);
					if(f != null){
						f.delete();
					}
				} catch (final DatabaseMigrationException e) {
					e.printStackTrace();
				}
				
				try {
					f = 							DatabaseModificationUtil.copyTableToFile(db, "recents");
					db.execSQL("DROP TABLE IF EXISTS recents");
					db.execSQL("CREATE TABLE IF NOT EXISTS recents (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "path "
							+ "TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, access_time INTEGER, last_known_position INTEGER DEFAULT -1, "
							+ "recently_viewed_type INTEGER, UNIQUE ( path, recently_viewed_type) ON CONFLICT REPLACE);");

					DatabaseModificationUtil.copyFileToTable(db, f,
							"recents", oldVersion, newVersion);
					if(f != null) {	
						f.delete();
					}
					
				} catch (final DatabaseMigrationException e) {
					e.printStackTrace();
				}

				//drop recent triggers
				db.execSQL("DROP TRIGGER IF EXISTS remove_old_photo_from_recent_if_more_than_ten");
				db.execSQL("DROP TRIGGER IF EXISTS remove_old_music_from_recent_if_more_than_ten");
				db.execSQL("DROP TRIGGER IF EXISTS remove_old_video_from_recent_if_more_than_ten");
				db.execSQL("DROP TRIGGER IF EXISTS remove_old_document_from_recent_if_more_than_ten");
				db.execSQL("DROP TRIGGER IF EXISTS remove_old_favorite_from_recent_if_more_than_ten");
				
				//drop highlights and everything tables
				db.execSQL("DROP TABLE IF EXISTS highlights");
				db.execSQL("DROP TABLE IF EXISTS everything");
				
				//add new triggers, cascading favorites, file_structure, photos, music and recents
				// trigger to update file_structure (set favorite status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS insert_favorite_update_file_structure "
						+ "AFTER INSERT ON favorites "
						+ "BEGIN "
						+ " UPDATE file_structure SET favorite = 1 "
						+ "WHERE path = NEW.path; "
						+ "END;");

				// trigger to update file_structure (set favorite status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_file_structure "
						+ "AFTER DELETE ON favorites "
						+ "BEGIN "
						+ " UPDATE file_structure SET favorite = 0 "
						+ "WHERE path = OLD.path; "
						+ "END;");

				// trigger to update photo (set favorite status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_photo_album_63 "
						+ "AFTER UPDATE OF favorite ON file_structure "
						+ "WHEN NEW.favorite = 0 AND "
						+ " ( "
						+ "SELECT COUNT(*) "
						+ "FROM file_structure "
						+ "WHERE album = NEW.album AND mime LIKE '%image%' AND "
						+ "(artist = NEW.artist OR artist IS NULL "
						+ "AND NEW.artist IS NULL)) = 0 "
						+ "BEGIN "
						+ "UPDATE photo_albums SET " + "favorite = 0 "
						+ "WHERE " + "name = NEW.album AND (artist = NEW.artist "
						+ "OR artist IS NULL AND NEW.artist IS NULL);  "
						+ "END;");
				
				// trigger to update music (set favorite status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_music_album_63 "
						+ "AFTER UPDATE OF favorite ON file_structure "
						+ "WHEN NEW.favorite = 0 AND "
						+ " ( "
						+ "SELECT COUNT(*) "
						+ "FROM file_structure "
						+ "WHERE album = NEW.album AND mime LIKE '%audio%' AND "
						+ "(artist = NEW.artist OR artist IS NULL "
						+ "AND NEW.artist IS NULL)) = 0 "
						+ "BEGIN "
						+ "UPDATE music_albums SET " + "favorite = 0 "
						+ "WHERE " + "name = NEW.album AND (artist = NEW.artist "
						+ "OR artist IS NULL AND NEW.artist IS NULL);  "
						+ "END;");
				
				
				// Set up trigger to clean recent when favorite has been
				// deleted.
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_delete_recent_63 "
						+ "AFTER DELETE ON favorites "
						+ "BEGIN "
						+ " DELETE FROM recents WHERE path = OLD.path AND recently_viewed_type = 4;  "
						+ "END;");
				
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_photo_from_recent_if_more_than_ten_63 "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 0) > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE recently_viewed_type = 0 "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");

				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_music_from_recent_if_more_than_ten_63 "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 2) > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE recently_viewed_type = 2 "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_video_from_recent_if_more_than_ten_63 "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 1) > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE recently_viewed_type = 1 "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_document_from_recent_if_more_than_ten_63 "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 3) > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE recently_viewed_type = 3 "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_favorite_from_recent_if_more_than_ten_63 "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 4) > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE recently_viewed_type = 4 "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS update_file_structure_after_update_pending_upload "
					+ "AFTER UPDATE OF uploaded ON pending_upload "
					+ "WHEN NEW.uploaded = 1 "
					+ "BEGIN "
					+ " UPDATE file_structure SET is_uploaded = 1 "
					+ "WHERE name = NEW.name AND absolute_parent_path = NEW.absolute_parent_path; "
					+ "END");
			}

		}

	}

    /**
     * Builds an ORDER BY that sorts names by their leading number first. CAST to number (NUMERIC
     * affinity) gives the number prefix of a name, or 0 for text, so a zero cast sorts by
     * UPPER(name) and any other by its number. SQLite places numbers before text, so "10 a", "2
     * b", "Zed", "apple" order as "2 b", "10 a", "apple", "Zed". A NULL name matches neither
     * branch and sorts first.
     */
    private String orderByNameWithInteger(String columnName, String secondaryColumnName) {
        StringBuilder rawQuery = new StringBuilder();
        rawQuery.append(" ORDER BY ");

        // The optional secondary column goes first and descending; callers pass "type", which puts
        // type 1 rows ahead of type 0.
        if (secondaryColumnName != null) {
            rawQuery.append(secondaryColumnName + " DESC, ");
        }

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

	/**
	 * Column names shared by the file tables; they repeat literals used in the SQL strings above,
	 * so a rename must change both.
	 */
	public static interface BaseFileColumns extends BaseColumns{
		// Server generated id
		public static final String SERVER_ID = "id";
		public static final String PATH = "path";
		public static final String LAST_REFRESH_TIME = "last_refresh_time";
		public static final String TYPE = "type";
		public static final String CATEGORY = "category";
		public static final String MTIME = "mtime";
		public static final String NAME = "name";
		public static final String SIZE = "size";
		public static final String MIME = "mime";
		public static final String FAVORITE = "favorite";
		public static final String ALBUM = "album";
		public static final String ARTIST = "artist";
		public static final String MANIFEST_NAME = "manifest_name";
		public static final String MIRRORED = "mirrored";
		public static final String LAST_MODIFIED_TIME = "last_modified_time";
	}

	/**
	 * Adds parent_path and file_type to the shared columns.
	 */
	public static interface ContentColumns extends BaseFileColumns {
		public static final String PARENT_PATH = "parent_path";
		public static final String FILE_TYPE = "file_type";
	}

	/**
	 * Adds the album track count kept in music_albums and photo_albums.
	 */
	public static interface AlbumColumns extends BaseFileColumns {
		public static final String COUNT = "count";
	}
	
	/**
	 * Recents-specific columns; recently_viewed_type is the value the capping and preview queries
	 * filter by.
	 */
	public static interface RecentColumns extends ContentColumns {
		public static final String ACCESS_TIME = "access_time";
		public static final String RECENTLY_VIEWED_TYPE = "recently_viewed_type";
		public static final String LAST_KNOWN_POSITION = "last_known_position";
	}
	
	
	/**
	 * Column names of the messages table, matching CREATE_TABLE_MESSAGES.
	 */
	public static interface MessageColumns extends BaseColumns {
		public static final String INSTANCE_ID = "instance_id";
		public static final String LAST_REFRESH_TIME = "last_refresh_time";
		public static final String EXPIRES = "expires";
		public static final String MESSAGE = "message";
		public static final String SLUG = "slug";
		public static final String BUTTON_TEXT = "button_text";
		public static final String TITLE = "title";
		public static final String URL = "url";
		public static final String PRIORITY = "priority";
		public static final String PUBLISHED = "published";
		public static final String TOPIC = "topic";
		public static final String SENT_MSG_RECEIVED = "sent_msg_received";
	}
	
	/**
	 * Interfaces to declare tables
	 * */
	public static interface RecentlyAddedColumns extends ContentColumns {
	}
	
	/**
	 * Column names for pending_upload; timeuploaded holds -1 until an upload completes and then
	 * the completion time.
	 */
	public static interface PendingUploadColumns extends BaseColumns {
		public static final String LOCAL_PATH = "local_path";
		public static final String DESTINATION_PATH = "destination_path";
		public static final String NAME = "name";
		public static final String SIZE = "size";
		public static final String ABSOLUTE_PARENT_PATH = "absolute_parent_path";
		public static final String ACCOUNT = "account";
		public static final String UPLOADED_TIME = "timeuploaded";
		public static final String CATEGORY = "category";
		public static final String UPLOADED = "uploaded";
		public static final String FAILED_REASON = "failed_reason";
		public static final String RETRY_COUNTER = "retry_counter";
		public static final String AUTO_UPLOAD = "auto_upload";
	}
	
	/**
	 * Single-column layout of pending_delete.
	 */
	public static interface PendingDeleteColumns extends BaseColumns {
		public static final String LOCAL_PATH = "local_path";
	}
	
	/**
	 * file_structure's own columns on top of the shared file columns.
	 */
	public static interface FileStructureColumns extends BaseFileColumns {
		public static final String IS_DELETING = "is_deleting";
		public static final String ABSOLUTE_PARENT_PATH = "absolute_parent_path";
		public static final String PARENT_PATH = "parent_path";
		public static final String ORIGIN_DEVICE = "origin_device";
		public static final String IS_UPLOADED = "is_uploaded";
		public static final String SYNC_TYPE = "sync_type";
		public static final String PENDING_LOCAL = "pending_local";
	}
	
	/**
	 * favorites columns; local_path and downloaded are written by fileDownloaded.
	 */
	public static interface FavoriteColumns extends ContentColumns {
		public static final String LOCAL_PATH = "local_path";
		public static final String DOWNLOADED = "downloaded";
		public static final String ACCOUNT_EMAIL = "account_email";
		public static final String RETRY_COUNTER = "retry_counter";
		public static final String DOWNLOAD_MAANGER_ID = "download_manager_id";
		public static final String FAILED_REASON = "failed_reason";
	}

	public static interface ExportColumns extends FavoriteColumns {
	}

	/**
	 * Column names of user_settings, keyed by setting_key together with email.
	 */
	public static interface UserSettings extends BaseColumns {
		public static final String EMAIL = "email";
		public static final String SETTING_KEY = "setting_key";
		public static final String SETTING_VALUE = "setting_value";

	}

}
