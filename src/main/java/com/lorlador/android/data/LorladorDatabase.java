package com.lorlador.android.data;

/**
 * Holds the SQL text for creating and upgrading the local SQLite schema. Every CREATE uses IF NOT
 * EXISTS, so running it on an existing database changes nothing. Columns added to a CREATE
 * statement therefore reach older installs only through a matching ALTER statement.
 */
public class LorladorDatabase {
    /**
     * SQLite's ADD COLUMN fails if the column already exists, so each ALTER must run at most once
     * per database. Existing rows get NULL in the new column.
     */
    private static final String ALTER_MUSIC_ALBUMS_TABLE_ADD_MTIME_COLUMN =
            "ALTER TABLE music_albums ADD COLUMN mtime INTEGER";
    private static final String ALTER_PHOTO_ALBUMS_ADD_MTIME_COLUMN =
            "ALTER TABLE photo_albums ADD COLUMN mtime INTEGER";

    private static final String ALTER_UPLOAD_TABLE_ADD_RETRY_COUNTER_COLUMN =
            "ALTER TABLE pending_upload ADD COLUMN retry_counter TEXT";
    private static final String ALTER_FAVORITE_TABLE_ADD_RETRY_COUNTER_COLUMN =
            "ALTER TABLE favorites ADD COLUMN retry_counter TEXT";
    private static final String ALTER_EXPORT_TABLE_ADD_RETRY_COUNTER_COLUMN =
            "ALTER TABLE favorites ADD COLUMN retry_counter TEXT";

    private static final String ALTER_MUSIC_ALBUMS_TABLE_ADD_LAST_REFRESH_COLUMN =
            "ALTER TABLE music_albums ADD COLUMN last_refresh_time INTEGER";
    private static final String ALTER_MUSIC_ALBUMS_TABLE_ADD_MIRRORED_COLUMN =
            "ALTER TABLE music_albums ADD COLUMN mirrored TEXT";
    private static final String ALTER_PHOTO_ALBUMS_TABLE_ADD_LAST_REFRESH_COLUMN =
            "ALTER TABLE photo_albums ADD COLUMN last_refresh_time INTEGER";
    private static final String ALTER_PHOTO_ALBUMS_TABLE_ADD_MIRRORED_COLUMN =
            "ALTER TABLE photo_albums ADD COLUMN mirrored TEXT";
    private static final String ALTER_FILE_STRUCTURE_TABLE_ADD_ABSOLUTE_PARENT_PATH_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN absolute_parent_path TEXT";
    private static final String ALTER_FAVORITE_TABLE_ADD_PARENT_PATH =
            "ALTER TABLE favorites ADD COLUMN parent_path TEXT";
    private static final String ALTER_CONTENT_TABLE_ADD_ALBUM_PATH =
            "ALTER TABLE content ADD COLUMN parent_path TEXT";
    private static final String ALTER_UPLOAD_TABLE_ADD_DESTINATION_PATH_COLUMN =
            "ALTER TABLE pending_upload ADD COLUMN destination_path TEXT";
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
    private static final String CREATE_TABLE_EXPORTS = "CREATE TABLE IF NOT EXISTS exports (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, " +
            "downloaded INTEGER DEFAULT 0, " +
            "local_path TEXT, " +
            "retry_counter INTEGER DEFAULT 0" +
            ");";
    private static final String CREATE_TABLE_USER_SETTINGS = "CREATE TABLE IF NOT EXISTS user_settings (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "setting_key TEXT, " +
            "setting_value TEXT, " +
            "email TEXT, " +
            "UNIQUE (setting_key, email) ON CONFLICT REPLACE" +
            ");";
    private static final String CREATE_TABLE_FAVORITES = "CREATE TABLE IF NOT EXISTS " +
            "favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, " +
            "downloaded INTEGER DEFAULT 0, " +
            "local_path TEXT, " +
            "retry_counter INTEGER DEFAULT 0, " +
            "account_email TEXT, " +
            "UNIQUE ( path) ON CONFLICT IGNORE" +
            ");";
    private static final String CREATE_TABLE_PENDING_DELETE = "CREATE TABLE IF NOT EXISTS " +
            "pending_delete (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "local_path TEXT, " +
            "UNIQUE ( local_path) ON CONFLICT REPLACE" +
            ");";
    private static final String CREATE_TABLE_RECENTS = "CREATE TABLE IF NOT EXISTS " +
            "recents (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, " +
            "access_time INTEGER, " +
            "last_known_position INTEGER DEFAULT -1, " +
            "recently_viewed_type INTEGER, " +
            "UNIQUE ( path, recently_viewed_type) ON CONFLICT REPLACE" +
            ");";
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

    private static final String ALTER_FILE_STRUCUTRE_TABLE_ADD_LAST_REFRESH_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN last_refresh_time INTEGER";
    private static final String ALTER_FILE_STRUCTURE_TABLE_ADD_MIRRORED_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN mirrored TEXT";
    private static final String ALTER_FILE_STRUCUTRE_TABLE_ADD_IS_UPLOADED_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN is_uploaded INTEGER";
    private static final String ALTER_FILE_STRUCUTRE_TABLE_ADD_PENDING_LOCAL_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN pending_local TEXT";
    private static final String ALTER_FILE_STRUCTURE_TABLE_ADD_IS_DELETING_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN is_deleting INTEGER";
    private static final String ALTER_FILE_STRUCTURE_TABLE_ADD_MTIME_COLUMN =
            "ALTER TABLE file_structure ADD COLUMN mtime INTEGER";
    private static final String ALTER_FILE_STRUCUTRE_TABLE_ADD_CATEGORY =
            "ALTER TABLE file_structure ADD COLUMN category TEXT";

    /**
     * Fires once per deleted favorite, including deletions made by other triggers. The favorite's
     * local file is queued for removal.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE = " CREATE TRIGGER " +
            "IF NOT EXISTS delete_favorite_insert_pending_delete " +
            "AFTER DELETE ON favorites " +
            "FOR EACH ROW BEGIN  " +
            "INSERT INTO pending_delete(local_path) VALUES ( OLD.local_path); " +
            "END;";
    /**
     * Same lookup as the file_structure trigger below, applied to content rows as they are
     * inserted.
     */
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

    /**
     * The subquery yields 1 when a favorite matches on name, mime and size, and NULL otherwise.
     * New rows are marked non-favorite with NULL, not 0.
     */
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
     * Fires only when favorite is set to exactly 0. The album's flag is cleared only when no
     * file_structure row is left with that album and artist and an image mime. Two NULL artists
     * count as the same artist.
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
    /**
     * Runs after the favorite is removed, so the count covers only the favorites that remain. The
     * album is cleared once the last image favorite with that album and artist is gone.
     */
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
     * Audio counterpart of delete_favorite_update_photo_album_63, with the same NULL-artist
     * matching.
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
    /**
     * Audio counterpart of delete_favorite_update_photo_album. It counts the remaining favorites
     * with an audio mime.
     */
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
    /**
     * Drops the deleted favorite from the recents list for its category.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_DELETE_RECENT = "CREATE TRIGGER " +
            "IF NOT EXISTS delete_favorite_delete_recent " +
            "AFTER DELETE ON favorites " +
            "BEGIN "+
            " DELETE FROM recents " +
            "WHERE path = OLD.path AND category = 'favorites';" +
            "" +
            "  END;";
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_DELETE_RECENT_63 =
            "CREATE TRIGGER IF NOT EXISTS delete_favorite_delete_recent_63 " +
                    "AFTER DELETE ON favorites " +
                    "BEGIN " +
                    " DELETE FROM recents " +
                    "WHERE path = OLD.path AND recently_viewed_type = 4;" +
                    "" +
                    "  END;";

    /**
     * Matches by exact path only. The content_and_file_structure variant matches by name, size and
     * mime, so it can clear copies stored under other paths.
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
     * The count is taken before the new row goes in. Example: with 101 rows, the next insert first
     * trims to the 50 newest by access_time and then adds its row, leaving 51. The table therefore
     * ranges between 51 and 101 rows.
     */
    private static final String CREATE_TRIGGER_RECENTS_TRIM = "CREATE TRIGGER IF NOT EXISTS " +
            " delete_till_50 BEFORE INSERT ON recents " +
            "WHEN (SELECT COUNT(*) FROM recents) > 100  " +
            "BEGIN " +
            "DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM " +
            "recents ORDER BY access_time DESC LIMIT 50); " +
            "END;";
    /**
     * Marks every content and file_structure row with the same name, size and mime as a favorite,
     * not just the row at NEW.path.
     */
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
    private static final String CREATE_TRIGGER_INSERT_FAVORITE_UPDATE_FILE_STRUCTURE = "CREATE TRIGGER" +
            " IF NOT EXISTS insert_favorite_update_file_structure " +
            "AFTER INSERT ON favorites " +
            "BEGIN  "+
            "" +
            "UPDATE file_structure SET favorite = 1 WHERE path = NEW.path;"+
            "" +
            " END;";
    /**
     * The WHEN guard checks favorites before inserting. Setting favorite to 1 again on a row that
     * already has a matching entry inserts nothing.
     */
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

    /**
     * The local path is copied into pending_delete before the favorite row is deleted. That delete
     * also fires delete_favorite_insert_pending_delete, so the same path is queued twice. The
     * UNIQUE REPLACE rule on pending_delete collapses the two rows into one.
     */
    private static final String CREATE_TRIGGER_REMOVE_FAVORITES = "CREATE TRIGGER IF NOT EXISTS remove_favorites AFTER UPDATE OF favorite ON content WHEN " +
            "NEW.favorite = 0 BEGIN INSERT INTO pending_delete (local_path) " +
            "SELECT local_path FROM favorites WHERE id = NEW.id; " +
            "DELETE FROM favorites WHERE id = NEW.id;" +
            "END";

    /**
     * This runs after the insert, so it fires once 11 rows of this category are present.
     */
    private static final String CREATE_TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN = " CREATE TRIGGER " +
            "IF NOT EXISTS remove_old_favorite_from_recent_if_more_than_ten AFTER INSERT ON recents " +
            "WHEN  " +
            "( SELECT COUNT(*) FROM recents WHERE category = 'favorites') " +
            "> 10 BEGIN DELETE FROM recents WHERE _id NOT IN ( SELECT _id FROM recents WHERE category = 'favorites' ORDER BY access_time DESC LIMIT 10 )" +
            ";" +
            "END";
    /**
     * Same limit as the category-based trigger, keyed on recently_viewed_type instead of the
     * category text.
     */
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

}
