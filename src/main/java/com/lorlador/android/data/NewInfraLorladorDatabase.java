/*
 * Keeps the app's local SQLite copy of the remote file tree, plus the queues and flags around it:
 * the file_system cache, per-category meta_data rows, photo albums, a download table for favorites
 * and exports, an upload queue, setting flags and two message tables. getInstance must run first,
 * because its constructor sets the static helper behind the static getDatabase, and every other
 * method goes through getDatabase. Most queries are built as SQL text and return an open Cursor
 * that the caller must close. Triggers tie the tables together: deleting a meta_data row deletes
 * the file_system rows with that id, and deleting a favorite download queues its local path in
 * pending_delete.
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
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.InAppMessage;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NewInfraLorladorDatabase {
	
	private static final String TAG = NewInfraLorladorDatabase.class.getSimpleName();

    // Database info
    private static final String DATABASE_NAME = "newinfra-lorlador.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old number. Each
     * upgrade step there runs only when oldVersion is below its own version. A schema change
     * therefore needs a new step there and the same change in the CREATE statements that onCreate
     * runs for new installs.
     */
    private static final int DATABASE_VERSION = 6;


    /**
     * These strings are the setting_key values stored in the settings table. Changing one makes
     * flags already saved under the old key invisible to the has...ShownFor readers.
     */
    public static final String SETTING_ONBOARD_SHOWN = "onboward_shown";
    public static final String SETTING_CAMERA_BACKUP_REMINDER_SHOWN = "camera_backup_reminder_shown";

    public static final String SETTING_V2_TOUR_SHOWN = "v2_tour_shown";

    // Tables
    public static final String TABLE_FILE_SYSTEM = "file_system";
    /**
     * The UNIQUE key is (id, parent_id, is_meta) with ON CONFLICT REPLACE. One remote item can
     * therefore have a normal row, a meta row and rows under different parents, while writing the
     * same triple again replaces the old row and gives it a new _id. SQLite treats NULLs as
     * distinct in UNIQUE checks, so rows with a NULL parent would never replace each other;
     * bindNewInfraFileMetaData stores an empty parent instead for that reason. size is stored as
     * TEXT.
     */
    private static final String CREATE_TABLE_FILE_SYSTEM = "CREATE TABLE IF NOT EXISTS "
            + TABLE_FILE_SYSTEM + " (" + FileSystemColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FileSystemColumns.ITEM_ID + " TEXT, "
            + FileSystemColumns.PARENT_ID + " TEXT, "
            + FileSystemColumns.ABSOLUTE_PARENT_PATH_ID + " TEXT, "
            + FileSystemColumns.NAME + " TEXT, "
            + FileSystemColumns.MIME + " TEXT, "
            + FileSystemColumns.ITEM_TYPE + " TEXT, "
            + FileSystemColumns.SIZE + " TEXT, "
            + FileSystemColumns.IS_MIRRORED + " INTEGER, "
            + FileSystemColumns.VERSION + " INTEGER, "
            + FileSystemColumns.DATE_CREATED + " INTEGER, "
            + FileSystemColumns.DATE_META_LAST_MODIFIED + " INTEGER, "
            + FileSystemColumns.LAST_REFRESHED_TIME + " INTEGER, "
            + FileSystemColumns.IS_META + " INTEGER DEFAULT 0, "
            + FileSystemColumns.IS_CAMERA_BACKUP + " INTEGER DEFAULT 0, "
            + FileSystemColumns.BLOCK_LIST_ID + " TEXT, "
            + FileSystemColumns.NONCE + " TEXT, "
            + FileSystemColumns.PAYLOAD + " TEXT, "
            + FileSystemColumns.DIGEST + " TEXT, "
            + "UNIQUE ( "
            + FileSystemColumns.ITEM_ID + ", "
            + FileSystemColumns.PARENT_ID + ", "
            + FileSystemColumns.IS_META
            + ") ON CONFLICT REPLACE);";

    public static final String TABLE_DOWNLOAD = "download";
    /**
     * The UNIQUE key (id, local_path, download_type) with REPLACE lets one item be both a favorite
     * and an export, or be saved to several paths. Queuing the same item, path and type again
     * overwrites the old row, which resets downloaded to the newly bound value. A NULL local_path
     * never conflicts, so rows without a path accumulate. download_type holds a DownloadType
     * value.
     */
    private static final String CREATE_TABLE_DOWNLOAD = "CREATE TABLE IF NOT EXISTS "
            + TABLE_DOWNLOAD + " (" + DownloadColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DownloadColumns.ITEM_ID + " TEXT, "
            + DownloadColumns.DOWNLOADED + " INTEGER, "
            + DownloadColumns.LOCAL_PATH + " TEXT, "
            + DownloadColumns.DOWNLOAD_TYPE + " INTEGER DEFAULT -1, "
            + DownloadColumns.RETRY_COUNTER + " INTEGER, "
            + DownloadColumns.MIME + " TEXT, "
            + DownloadColumns.NAME + " TEXT, "
            + "UNIQUE ( "
            + DownloadColumns.ITEM_ID + ", "
            + DownloadColumns.LOCAL_PATH + ", "
            + DownloadColumns.DOWNLOAD_TYPE
            + ") ON CONFLICT REPLACE);";

    public static final String TABLE_UPLOAD = "upload";
    /**
     * The upload table has no UNIQUE constraint, so the INSERT OR IGNORE in queueForUpload never
     * skips a row. Duplicates are kept out only by callers such as isPendingUpload, which check
     * first. Finished uploads stay in the table with uploaded set to 1 rather than being deleted,
     * and every pending query filters on uploaded = 0.
     */
    private static final String CREATE_TABLE_UPLOAD = "CREATE TABLE IF NOT EXISTS "
            + TABLE_UPLOAD + " (" + UploadColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + UploadColumns.NAME + " TEXT, "
            + UploadColumns.UPLOADED + " INTEGER, "
            + UploadColumns.LOCAL_PATH + " TEXT, "
            + UploadColumns.PARENT_ID + " TEXT, "
            + UploadColumns.DESTINATION_PATH + " TEXT, "
            + UploadColumns.AUTO_UPLOAD + " INTEGER, "
            + UploadColumns.ACCOUNT + " TEXT, " 
            + UploadColumns.RETRY_COUNTER + " INTEGER, "
            + UploadColumns.NOT_ENOUGH_SPACE + " INTEGER, "
            + UploadColumns.OVERWRITE_EXISTING + " INTEGER DEFAULT 0, "  
            + UploadColumns.UPDATE_TIME + " INTEGER DEFAULT -1, "
            + UploadColumns.RESUME_ID + " TEXT);";

    public static final String TABLE_USER_SETTINGS = "settings";
    /**
     * Settings are stored as string pairs. The flag readers parse the value with Boolean.valueOf,
     * so anything other than "true" (in any letter case) reads as false. No key uniqueness is
     * declared, and the setters in this class never write account_id.
     */
    private static final String CREATE_TABLE_USER_SETTINGS = "CREATE TABLE IF NOT EXISTS "
            + TABLE_USER_SETTINGS + " (" 
                    + UserSettingsColumns.SETTING_KEY + " TEXT, "
                    + UserSettingsColumns.SETTING_VALUE + " TEXT, "
                    + UserSettingsColumns.ACCOUNT_ID + " TEXT);";
    
    public static final String TABLE_PENDING_DELETE = "pending_delete";
    /**
     * Filled by the favorite-delete trigger with the local paths of favorite copies that should be
     * removed from storage. The UNIQUE REPLACE on local_path keeps each path queued only once.
     * getFileToDelete reads the table and favoriteFileDeleted removes a path once it has been
     * handled.
     */
    private static final String CREATE_TABLE_PENDING_DELETE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_PENDING_DELETE + " ("
            +  "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "local_path" + " TEXT, "
            + "UNIQUE ( "            
            + "local_path"
            + ") ON CONFLICT REPLACE);";

    /**
     * Server messages keyed by instance_id, which must not be NULL; inserting an existing
     * instance_id replaces the row. sent_msg_received starts at 0, and getTopPriorityMessage
     * returns only rows still at 0. The table name is written here as a literal and must stay
     * equal to TABLE_MESSAGES.
     */
    private static final String CREATE_TABLE_MESSAGES = "CREATE TABLE IF NOT EXISTS messages ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "priority INTEGER,"
            + "topic TEXT, "
            + "title TEXT, "
            + "message TEXT, "
            + "button_text TEXT, "
            + "url INTEGER, "
            + "published INTEGER, "
            + "expires INTEGER, "
            + "slug TEXT, "
            + "instance_id TEXT NOT NULL, "
            + "last_refresh_time INTEGER, "
            + "sent_msg_received INTEGER DEFAULT 0, "
            + "UNIQUE ( "
            + "instance_id"
            + ") ON CONFLICT REPLACE);";

    public static final String TABLE_META_DATA = "meta_data";
    /**
     * Holds one row per item id (UNIQUE REPLACE), naming that item's category in meta_tag as one
     * of the MetaFolder values. original_date drives date sorting in getRawQueryForMetaItems.
     * last_refreshed_time lets deleteFileWithMetaFolderAfterTime drop rows that a refresh did not
     * touch.
     */
    private static final String CREATE_META_DATA_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_META_DATA + " (" + MetaDataColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + MetaDataColumns.ITEM_ID + " TEXT, "
            + MetaDataColumns.ORIGINAL_DATE + " INTEGER DEFAULT 0, "
            + MetaDataColumns.LAST_REFRESHED_TIME + " INTEGER, "
            + MetaDataColumns.META_TAG + " TEXT, "
            + "UNIQUE ( "
            + MetaDataColumns.ITEM_ID
            + ") ON CONFLICT REPLACE)";

    public static final String TABLE_PHOTO_ALBUMS = "photo_albums";
    /**
     * Holds one row per album id. The insert statement reads the previous is_favorited value
     * before replacing the row, so the flag is carried over across refreshes. last_refreshed_time
     * feeds deletePhotoAlbumsAfterTime.
     */
    private static final String CREATE_TABLE_PHOTO_ALBUMS = "CREATE TABLE IF NOT EXISTS "
            + TABLE_PHOTO_ALBUMS + " (" + AlbumColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + AlbumColumns.ITEM_ID + " TEXT NOT NULL, "
            + AlbumColumns.PARENT_ID + " TEXT, "
            + AlbumColumns.COUNT + " INTEGER, "
            + AlbumColumns.ALBUM_COVER_PATH + " TEXT, "
            + AlbumColumns.IS_FAVORITED + " INTEGER, "
            + AlbumColumns.LAST_REFRESHED_TIME + " INTEGER, "
            + "UNIQUE ( "
            + AlbumColumns.ITEM_ID
            + ") ON CONFLICT REPLACE);";
    
    public static final String TABLE_IN_APP_MESSAGES = "in_app_messages";
    /**
     * Keyed by message id and account together, so the same message can be stored once per
     * account. repeat_message defaults to 1 and dismissDialog sets it to 0. The insert statement
     * copies the existing value forward, so a dismissal survives later fetches.
     */
    private static final String CREATE_IN_APP_MESSAGES_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_IN_APP_MESSAGES + " (" + InAppMessageColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + InAppMessageColumns.MESSAGE_ID + " TEXT, "
            + InAppMessageColumns.MESSAGE_TYPE + " TEXT, "
            + InAppMessageColumns.MESSAGE_TITLE + " TEXT, "
            + InAppMessageColumns.MESSAGE_BODY + " TEXT, "
            + InAppMessageColumns.MESSAGE_FLAGS + " TEXT, "
            + InAppMessageColumns.MESSAGE_ACTIONS + " TEXT, "
            + InAppMessageColumns.MESSAGE_REPEAT + " INTEGER DEFAULT 1, "
            + InAppMessageColumns.MESSAGE_FETCHED_TIMESTAMP + " INTEGER, "
            + InAppMessageColumns.MESSAGE_ACCOUNT + " TEXT, "
            + "UNIQUE ( "
            + InAppMessageColumns.MESSAGE_ID + ", " 
            + InAppMessageColumns.MESSAGE_ACCOUNT  
            + ") ON CONFLICT REPLACE)";
    
   
    /**
     * Used by onUpgrade for databases older than versions 2, 3 and 4. They add columns that
     * CREATE_TABLE_UPLOAD already contains for new installs, but without its DEFAULT clauses, so
     * upgraded rows hold NULL where a new install would hold 0 or -1.
     */
    private static final String ALTER_UPLOAD_TABLE_ADD_OVERWRITE_EXISTING_COLUMN = "ALTER TABLE "
            + TABLE_UPLOAD + " ADD COLUMN " + UploadColumns.OVERWRITE_EXISTING + " INTEGER";
    private static final String ALTER_UPLOAD_TABLE_ADD_UPDATE_TIME_COLUMN = "ALTER TABLE "
            + TABLE_UPLOAD + " ADD COLUMN " + UploadColumns.UPDATE_TIME + " INTEGER";
    private static final String ALTER_UPLOAD_TABLE_ADD_RESUME_ID_COLUMN = "ALTER TABLE "
            + TABLE_UPLOAD + " ADD COLUMN " + UploadColumns.RESUME_ID + " TEXT";

    /**
     * Run only in the version 5 upgrade, which replaces the meta_tags table with meta_data; the
     * trigger is dropped before its table.
     */
    private static final String DELETE_META_TAGS_TABLE = "DROP TABLE meta_tags";
    private static final String DELETE_META_TAGS_TRIGGER = "DROP TRIGGER delete_meta_tags_when_item_deleted";
    
    /**
     * Empty, so the DROP TRIGGER loop in signOutClearTables runs no statements and the triggers
     * stay in place across sign-out.
     */
    private static final String[] TRIGGERS = {};
    /**
     * Static so that the static getDatabase can reach it. It stays null until the first
     * getInstance call runs the constructor.
     */
    private static volatile DatabaseHelper sHelper;
    private static volatile NewInfraLorladorDatabase sInstance;

    private NewInfraLorladorDatabase(Context context) {
        sHelper = new DatabaseHelper(context);
    }

    /**
     * Uses double-checked locking: the volatile field lets the second null check see an instance
     * published by another thread, and the lock ensures only one thread builds it. The application
     * context is kept instead of the given one, so the singleton does not hold an Activity. Only
     * the context from the first call is ever used.
     */
    public static NewInfraLorladorDatabase getInstance(Context context) {
        if (sInstance == null) {
            synchronized (NewInfraLorladorDatabase.class) {
                if (sInstance == null) {
                    sInstance = new NewInfraLorladorDatabase(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Opens the database file at DATABASE_VERSION and creates or upgrades the schema the first
     * time it is opened.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * mDatabase and mOpenCounter serve only the helper's own getDatabase and closeDatabase
         * pair. Together they form a reference count that opens the database on the first acquire
         * and closes it on the last release.
         */
        private SQLiteDatabase mDatabase;
        private AtomicInteger mOpenCounter = new AtomicInteger();

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Only errorHandler is taken from the arguments; name, factory and version are ignored in
         * favour of the class constants. Both constructors therefore open the same file at the
         * same version.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION, errorHandler);
        }

        /**
         * Runs only when the database file does not exist yet. Tables are created before the
         * triggers and indices that refer to them, because creating a trigger or index on a
         * missing table fails. This path does not call onUpgrade, so everything the upgrade steps
         * add must also be in these CREATE statements.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_FILE_SYSTEM);
            db.execSQL(CREATE_TABLE_DOWNLOAD);
            db.execSQL(CREATE_TABLE_UPLOAD);
            db.execSQL(CREATE_TABLE_USER_SETTINGS);
            db.execSQL(CREATE_TABLE_PENDING_DELETE);
            db.execSQL(CREATE_TABLE_MESSAGES);
            db.execSQL(CREATE_META_DATA_TABLE);
            db.execSQL(CREATE_IN_APP_MESSAGES_TABLE);

            // Create triggers
            db.execSQL(CREATE_TRIGGER_DELETE_ITEM_ON_METADATA_DELETED);
            db.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE);
            db.execSQL(CREATE_TRIGGER_DELETE_METADATA_ON_ITEM_DELETED);

            // Create indices
            db.execSQL(CREATE_INDEX_FILE_SYSTEM_ITEM_ID);
            db.execSQL(CREATE_INDEX_FILE_SYSTEM_PARENT_ID);
            db.execSQL(CREATE_INDEX_UPLOAD_PARENT_ID);
        }

        /**
         * Steps are cumulative: each runs when the stored version is below its number. An upgrade
         * from 3 to 6 runs the steps for 4, 5 and 6, and one from 1 runs all five. Steps 2 to 4
         * swallow exceptions, so a column that already exists does not stop the upgrade. Steps 5
         * and 6 let exceptions propagate out of the open call.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                try { db.execSQL(ALTER_UPLOAD_TABLE_ADD_OVERWRITE_EXISTING_COLUMN); } catch (Exception exception) {}
            }
            // Adds update_time and stamps every row still pending (uploaded = 0) with the current
            // time. Upgraded pending uploads then pass the updatedAfter filter of
            // getPendingUploadForAccount; rows already uploaded keep NULL.
            if (oldVersion < 3) {
                try {
                    db.execSQL(ALTER_UPLOAD_TABLE_ADD_UPDATE_TIME_COLUMN);

                    ContentValues cv = new ContentValues();
                    cv.put(UploadColumns.UPDATE_TIME, System.currentTimeMillis());
                    db.update(TABLE_UPLOAD, cv, UploadColumns.UPLOADED + " = 0", null);
                } catch (Exception exception) {}
            }
            if (oldVersion < 4) {
                try { db.execSQL(ALTER_UPLOAD_TABLE_ADD_RESUME_ID_COLUMN); } catch (Exception exception) {}
            }

            // Creates meta_data before dropping the old table and its trigger, then adds the
            // triggers that tie meta_data and file_system together.
            if (oldVersion < 5) {
                // Add new table
                db.execSQL(CREATE_META_DATA_TABLE);

                // Delete previous tables and triggers
                db.execSQL(DELETE_META_TAGS_TRIGGER);
                db.execSQL(DELETE_META_TAGS_TABLE);

                db.execSQL(CREATE_TRIGGER_DELETE_ITEM_ON_METADATA_DELETED);
                db.execSQL(CREATE_TRIGGER_DELETE_METADATA_ON_ITEM_DELETED);
            }
            // Uses CREATE ... IF NOT EXISTS, so running it on a database that already has the
            // table does nothing.
            if (oldVersion < 6) {
                db.execSQL(CREATE_IN_APP_MESSAGES_TABLE);
            }
        }

        /**
         * Reference-counted acquire: the call that moves the counter from 0 to 1 opens the
         * database, and later calls reuse it. Example: two acquires give counts 1 and 2; one
         * closeDatabase brings it to 1 and keeps the database open, and a second brings it to 0
         * and closes it. Both methods are synchronized, so an open and a close cannot interleave.
         */
        private synchronized SQLiteDatabase getDatabase() {
            if (mOpenCounter.incrementAndGet() == 1) {
                // Opening new database
                mDatabase = getWritableDatabase();
            }
            return mDatabase;
        }

        private synchronized void closeDatabase() {
            if (mOpenCounter.decrementAndGet() == 0) {
                // Closing database
                mDatabase.close();
            }
        }
    }

    /**
     * Every method of the outer class goes through this call. SQLiteOpenHelper caches the open
     * database, so repeated calls return the same connection instead of opening new ones. If
     * getInstance has not run, sHelper is null and this throws a NullPointerException.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        return sHelper.getWritableDatabase();
    }

    /**
     * Returns null when idItem is null, or when the query throws (the error is only logged). The
     * constant columns uploaded = 1 and local_path = null give the cursor the shape of the file
     * half of getItemsInPathAsCursor. The WHERE has no is_meta or parent condition, so an item
     * stored under several parents or as a meta copy yields several rows.
     */
    public Cursor getItemAsCursor(String idItem) {
        Cursor c = null;
        
        if (idItem != null) {
            StringBuilder rawQuery = new StringBuilder();
            rawQuery.append("SELECT ")
            .append(FileSystemColumns._ID).append(", ")
            .append(FileSystemColumns.ITEM_ID).append(", ")
            .append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID).append(", ")
            .append(FileSystemColumns.PARENT_ID).append(", ")
            .append(FileSystemColumns.NAME).append(", ")
            .append(FileSystemColumns.MIME).append(", ")
            .append(FileSystemColumns.ITEM_TYPE).append(", ")
            .append(FileSystemColumns.SIZE).append(", ")
            .append(FileSystemColumns.IS_MIRRORED).append(", ")
            .append(FileSystemColumns.DATE_CREATED).append(", ")
            .append(FileSystemColumns.VERSION).append(", ")
            .append(FileSystemColumns.BLOCK_LIST_ID).append(", ")
            .append(FileSystemColumns.NONCE).append(", ")
            .append(FileSystemColumns.PAYLOAD).append(", ")
            .append(FileSystemColumns.DIGEST).append(", ")
            .append("1 as ").append(UploadColumns.UPLOADED).append(", ")
            .append("null as ").append(UploadColumns.LOCAL_PATH)
            .append(" FROM ").append(TABLE_FILE_SYSTEM )
            .append(" WHERE ").append(FileSystemColumns.ITEM_ID).append(" = ?");
           
            
            // The list is copied into an array of the same size because rawQuery takes a String
            // array; here it always holds the single id.
            ArrayList<String>selectionsList = new ArrayList<String>();
            selectionsList.add(idItem);            
            String []selections= new String[selectionsList.size()];           
            String [] selectionArgs = selectionsList.toArray(selections);
            
            
            try {

				c = getDatabase().rawQuery(rawQuery.toString(), selectionArgs);
			} catch (Exception e) {
				LogUtil.v(TAG, e.toString());

			}
        }
        return c;
     }
    
    /**
     * Gets Items in a given path with a cursor that contains both items in the path and 
     * items that are queued for upload. 
     * This way we can show the user the entire structure immediately (and also support filtering).
     *  
     * Returns a Cursor that is not closed this way the caller will have to close it       
     * @param absoluteParentPathId The path to look in, it can be null for the root
     * @param sortType  
     * @return Cursor It can be null if connection was not successful or return 0 items
     */
    public Cursor getItemsInPathAsCursor(String absoluteParentPathId , String filter, int sortType) {
       // Delegates with no mime filter and for normal (non-meta) items.
       return getItemsInPathAsCursor(absoluteParentPathId , filter, sortType, null);
    }

    /**
     * Gets Items in a given path with a cursor that contains both items in the path and 
     * items that are queued for upload. 
     * This way we can show the user the entire structure immediately (and also support filtering).
     *  
     * Returns a Cursor that is not closed this way the caller will have to close it       
     * @param absoluteParentPathId The path to look in, it can be null for the root
     * @param sortType  
     * @param mimeType Optional mime type filter, can be null
     * @return Cursor It can be null if connection was not successful or return 0 items
     */
    public Cursor getItemsInPathAsCursor(String absoluteParentPathId, String filter, int sortType, String mimeType){
       // The next overload takes sortType before filter, so the two arguments swap position here.
       // Watch for this when adding overloads that place an int and a String side by side.
       return getItemsInPathAsCursor(absoluteParentPathId, sortType, filter, mimeType, false);
    }
    
    /**
     * Gets Items in a given path with a cursor that contains both items in the path and 
     * items that are queued for upload. 
     * This way we can show the user the entire structure immediately (and also support filtering).
     *  
     * Returns a Cursor that is not closed this way the caller will have to close it    
     *  
     * @param absoluteParentPathId The path to look in, it can be null for the root
     * @param sortType 0 sorts by name, 1 by date, any other value leaves the result unsorted
     * @param filter A partial file name, if not null it will filter out files that do not match this filter
     * @param mimeType An optional mime type filter, can be null
     * @param metaItem Indicates whether or not the items returned should be meta items
     * @return  Cursor It can be null if connection was not successful or return 0 items
     */
    public Cursor getItemsInPathAsCursor(String absoluteParentPathId, int sortType,String filter,
    		String mimeType, boolean metaItem) {
		
		// Builds "SELECT * FROM (A UNION B) ORDER BY ...". A lists cached file_system rows under
		// the parent and B lists uploads still pending into the same parent, so queued files
		// appear in the folder before they exist remotely. UNION matches columns by position, so
		// both halves must keep exactly the same column count and order, and a column added to one
		// half needs a constant in the other. UNION also drops rows that are identical in every
		// column.
		StringBuilder rawQuery = new StringBuilder();
		// begin of the start query
		rawQuery.append("SELECT * FROM (");
		// part of the start query which is used when displaying Lorlador files 

		rawQuery.append("SELECT ")
		.append(FileSystemColumns._ID).append(", ")
		.append(FileSystemColumns.ITEM_ID).append(", ")
		.append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID).append(", ")
		.append(FileSystemColumns.PARENT_ID).append(", ")
		.append(FileSystemColumns.NAME).append(", ")
		.append(FileSystemColumns.MIME).append(", ")
		.append(FileSystemColumns.ITEM_TYPE).append(", ")
		.append(FileSystemColumns.SIZE).append(", ")
		.append(FileSystemColumns.IS_MIRRORED).append(", ")
		.append(FileSystemColumns.DATE_CREATED).append(", ")
		.append(FileSystemColumns.DATE_META_LAST_MODIFIED).append(", ")
		.append(FileSystemColumns.VERSION).append(", ")
		.append(FileSystemColumns.IS_CAMERA_BACKUP).append(", ")
		.append(FileSystemColumns.BLOCK_LIST_ID).append(", ")
		.append(FileSystemColumns.NONCE).append(", ")
		.append(FileSystemColumns.PAYLOAD).append(", ")
		.append(FileSystemColumns.DIGEST).append(", ")
		.append("1 as ").append(UploadColumns.UPLOADED).append(", ")
		.append("0 as ").append(UploadColumns.AUTO_UPLOAD).append(", ")
		.append("0 as ").append(UploadColumns.NOT_ENOUGH_SPACE).append(", ")
		.append("(SELECT ").append(DownloadColumns.LOCAL_PATH).append(" FROM ")
		.append(TABLE_DOWNLOAD).append(" WHERE ").append(TABLE_FILE_SYSTEM).append(".")
		.append(FileSystemColumns.ITEM_ID).append(" = ").append(TABLE_DOWNLOAD).append(".")
		.append(DownloadColumns.ITEM_ID).append(" AND ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOAD_TYPE).append(" = ")
		.append(DownloadType.FAVORITE).append(") as ").append(DownloadColumns.LOCAL_PATH).append(", ")
		.append("(SELECT ").append(DownloadColumns.DOWNLOAD_TYPE).append(" FROM ")
		.append(TABLE_DOWNLOAD).append(" WHERE ").append(TABLE_FILE_SYSTEM).append(".")
		.append(FileSystemColumns.ITEM_ID).append(" = ").append(TABLE_DOWNLOAD).append(".")
		.append(DownloadColumns.ITEM_ID).append(" AND ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOAD_TYPE).append(" = ")
		.append(DownloadType.FAVORITE).append(") as ").append(DownloadColumns.DOWNLOAD_TYPE).append(", ")
		.append("(SELECT ").append(DownloadColumns.DOWNLOADED).append(" FROM ")
		.append(TABLE_DOWNLOAD).append(" WHERE ").append(TABLE_FILE_SYSTEM).append(".")
		.append(FileSystemColumns.ITEM_ID).append(" = ").append(TABLE_DOWNLOAD).append(".")
		.append(DownloadColumns.ITEM_ID).append(" AND ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOAD_TYPE).append(" = ")
		.append(DownloadType.FAVORITE).append(") as ").append(DownloadColumns.DOWNLOADED)
		.append(" FROM ").append(TABLE_FILE_SYSTEM)	
		.append(" WHERE ").append(FileSystemColumns.PARENT_ID + " = ?")
		.append(" AND ").append(FileSystemColumns.IS_META + " = ?");
				
		// Above, three correlated subqueries fetch local_path, download_type and downloaded from
		// the item's favorite download row; each gives NULL when the item is not a favorite. The
		// mime value is bound to a LIKE as given, so callers supply any wildcards themselves, e.g.
		// "image/%". Its argument sits between is_meta and the second parent argument in the list
		// built below.
		if(mimeType != null){
	    	rawQuery.append(" AND " + FileSystemColumns.MIME + " LIKE ?");
	    }
		
		// The filter is inlined into the SQL, not bound. Single quotes are doubled, so "it's"
		// becomes LIKE '%it''s%', but % and _ inside the filter still act as LIKE wildcards.
		// SQLite's LIKE ignores ASCII case, so "REPORT" matches "report.pdf".
		if (filter != null) {
			rawQuery.append(" AND ").append(FileSystemColumns.NAME).append(" LIKE '%").append(filter.replace("'", "''")).append("%'");
		}

		// UNION operator is used to combine the result-sets of two or more SELECT statements.
		// part of the start query which is used when displaying uploads

		rawQuery.append(" UNION ");
		// Upload rows stand in for file rows: destination_path is exposed as
		// absolute_parent_path_id, id is NULL, and dates and version are -1, so a descending date
		// sort puts pending uploads after real files. uploaded carries the real value 0, so
		// callers can tell the two kinds apart by that column. local_path carries the upload's
		// source path rather than a favorite path.
		rawQuery.append("SELECT ").append(UploadColumns._ID)
		.append(", ").append("null as ").append(FileSystemColumns.ITEM_ID)
		.append(", ").append(UploadColumns.DESTINATION_PATH+" as ").append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID)
		.append(", ").append(UploadColumns.PARENT_ID)
		.append(", ").append(UploadColumns.NAME)
		.append(", ").append("null as ").append(FileSystemColumns.MIME)
		.append(", ").append("null as ").append(FileSystemColumns.ITEM_TYPE)
		.append(", ").append("0 as ").append(FileSystemColumns.SIZE)
		.append(", ").append("0 as ").append(FileSystemColumns.IS_MIRRORED)
		.append(", ").append("-1 as ").append(FileSystemColumns.DATE_CREATED)
		.append(", ").append(" -1 as ").append(FileSystemColumns.DATE_META_LAST_MODIFIED)
		.append(", ").append("-1 as ").append(FileSystemColumns.VERSION)
		.append(", ").append("0 as ").append(FileSystemColumns.IS_CAMERA_BACKUP)
		.append(", ").append("null as ").append(FileSystemColumns.BLOCK_LIST_ID)
		.append(", ").append("null as ").append(FileSystemColumns.NONCE)
		.append(", ").append("null as ").append(FileSystemColumns.PAYLOAD)
		.append(", ").append("null as ").append(FileSystemColumns.DIGEST)
		.append(", ").append(UploadColumns.UPLOADED)
		.append(", ").append(UploadColumns.AUTO_UPLOAD).append(", ").append(UploadColumns.NOT_ENOUGH_SPACE)
		.append(", ").append(UploadColumns.LOCAL_PATH) 
		.append(", ").append("0 as ").append(DownloadColumns.DOWNLOAD_TYPE)
		.append(", ").append("0 as ").append(DownloadColumns.DOWNLOADED )
		.append(" FROM ").append(TABLE_UPLOAD)
		.append(" WHERE ").append(UploadColumns.PARENT_ID + " = ? AND ").append(UploadColumns.UPLOADED + " = 0");

		// The same inline filter is applied to upload names, so both halves are narrowed alike.
		if (filter != null) {
			rawQuery.append(" AND ").append(UploadColumns.NAME).append(" LIKE '%").append(filter.replace("'", "''")).append("%'");
		}

		// end of the start query as UNION of the two parts

		rawQuery.append(")");

		// Sort 0 puts folders first and then orders by name ignoring case. Sort 1 orders by
		// date_meta_last_modified, newest first. Any other value adds no ORDER BY.
		switch (sortType) {
			case 0: // by name
		 		rawQuery.append(orderByNameWithInteger(FileSystemColumns.NAME,FileSystemColumns.ITEM_TYPE));
		 		break;
			case 1: // by date
				rawQuery.append(" ORDER BY ").append(FileSystemColumns.DATE_META_LAST_MODIFIED).append(" DESC");
				break;
			default:
				break;
		}

		// Arguments must follow the order of the placeholders: parent in the first half, is_meta,
		// mime if given, then parent again in the upload half. A null parent becomes "", which
		// matches root rows because they are stored with an empty parent_id. Example: null parent,
		// metaItem false and mime "image/%" give ["", "0", "image/%", ""]. The value is compared
		// with parent_id in both halves.
		ArrayList<String>selectionsList = new ArrayList<String>();
		if(absoluteParentPathId == null){
			absoluteParentPathId= ""; 
		}
		selectionsList.add(absoluteParentPathId);
		
		// is_meta is passed as the string "0" or "1". SQLite applies the INTEGER column's affinity
		// to the text before comparing, so it still matches.
		Integer isMeta = 0;
		if (metaItem)
		{
			isMeta = 1;
		}
		selectionsList.add(isMeta.toString());
		
		if(mimeType != null){
			selectionsList.add(mimeType);
		}
		selectionsList.add(absoluteParentPathId);
		
		String []selections= new String[selectionsList.size()];
		String [] selectionArgs = selectionsList.toArray(selections);
		Cursor c = null;
		// On any query failure the error is logged and null is returned, so callers must handle a
		// null cursor as well as an empty one.
		try {
			c = getDatabase().rawQuery(rawQuery.toString(), selectionArgs);
		} catch (Exception e) {
			LogUtil.v(TAG, e.toString());
		}

		return c;
	}
    
    /**
     * Lists photo albums with the name and date of the matching meta file_system row (same id and
     * parent, is_meta 1). A constant meta_tag of "photo" makes the rows look like meta items to
     * the caller. GROUP BY id collapses duplicate join results to one row per album. Unlike
     * getItemsInPathAsCursor, query errors are not caught here.
     */
    public Cursor getPhotoAlbums(String filter, int sort)
    {
    	StringBuilder rawQuery = new StringBuilder();
    	
    	rawQuery.append("SELECT ")
		.append(TABLE_PHOTO_ALBUMS).append(".").append(AlbumColumns._ID).append(", ")
		.append(TABLE_PHOTO_ALBUMS).append(".").append(AlbumColumns.ITEM_ID).append(", ")
		.append(TABLE_PHOTO_ALBUMS).append(".").append(AlbumColumns.PARENT_ID).append(", ")
		.append(TABLE_PHOTO_ALBUMS).append(".").append(AlbumColumns.COUNT).append(", ")
		.append(TABLE_PHOTO_ALBUMS).append(".").append(AlbumColumns.ALBUM_COVER_PATH).append(", ")
		.append(TABLE_PHOTO_ALBUMS).append(".").append(AlbumColumns.IS_FAVORITED).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.NAME).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.DATE_CREATED).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_TYPE).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.IS_META).append(", ")
		.append("'").append(MetaFolder.PHOTO).append("'").append(" as ").
		append(MetaDataColumns.META_TAG)
		.append(" FROM ").append(TABLE_PHOTO_ALBUMS)
		.append(" JOIN ").append(TABLE_FILE_SYSTEM).append(" ON ").append(TABLE_PHOTO_ALBUMS).append(".").
		append(AlbumColumns.ITEM_ID).append(" = ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID).
		append(" AND ").append(TABLE_PHOTO_ALBUMS).append(".").append(AlbumColumns.PARENT_ID).append(" = ").
		append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.PARENT_ID)
		.append(" WHERE ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.IS_META).append(" = 1");
	
		// The filter is inlined with quotes doubled; it matches album names anywhere in the name,
		// ignoring ASCII case.
		if (filter != null) {
			rawQuery.append(" AND ").append(TABLE_FILE_SYSTEM).append(".").
			append(FileSystemColumns.NAME).append(" LIKE '%")
			.append(filter.replace("'", "''")).append("%'");
		}
	
		rawQuery.append(" GROUP BY ").append(TABLE_FILE_SYSTEM).append(".").
		append(FileSystemColumns.ITEM_ID);
	
	   // Sort 1 orders by a column of the joined file_system row that is not in the select list,
	   // which SQLite allows.
	   switch (sort) {
	   		case 0: // by name
	   			rawQuery.append(orderByNameWithInteger(FileSystemColumns.NAME,null));
	   			break;
	   		case 1: // by date
	   			rawQuery.append(" ORDER BY ");
	   			rawQuery.append(FileSystemColumns.DATE_META_LAST_MODIFIED).append(" DESC");
	   			break;
	   		default:
	   			break;
	   }
		
	   Cursor c = getDatabase().rawQuery(rawQuery.toString(), null);
	   
	   return c;
    }
    
    
    /**
     * Category wrappers: each builds the meta query for one MetaFolder tag without a parent
     * restriction and runs it. The caller closes the cursor.
     */
    public Cursor getDocuments(String filter, int sort)
    {
    	String query = getRawQueryForMetaItems(MetaFolder.DOCUMENT, filter, sort);
    	
    	Cursor c = getDatabase().rawQuery(query, null);
		
		return c;
    }
    
    public Cursor getVideos(String filter, int sort)
    {
    	String query = getRawQueryForMetaItems(MetaFolder.VIDEO, filter, sort);
    	
    	Cursor c = getDatabase().rawQuery(query, null);
		
		return c;
    }
    
    public Cursor getMusic(String filter, int sort)
    {
    	String query = getRawQueryForMetaItems(MetaFolder.MUSIC, filter, sort);
    	
    	Cursor c = getDatabase().rawQuery(query, null);
		
		return c;
    }
    
    public Cursor getPhoto(String filter, int sort)
    {
    	String query = getRawQueryForMetaItems(MetaFolder.PHOTO, filter, sort);
    	
    	Cursor c = getDatabase().rawQuery(query, null);
		
		return c;
    }
    
    /**
     * Passes sort -1, so no outer ORDER BY is added and only the built query's inner ORDER BY
     * file_system.name DESC remains.
     */
    public Cursor getRecentlyAddedFiles(String metaType)
    {
    	Cursor cursor = getDatabase().rawQuery(getRawQueryForMetaItems(metaType, (String)null, -1), null);
		
		return cursor;
    }
    
    /**
     * Same as the four-argument form, with no parent restriction.
     */
    public String getRawQueryForMetaItems(String type, String filter, int sort)
    {
    	return getRawQueryForMetaItems(type, null, filter, sort);
    }
    
    /**
     * Joins file_system meta rows (is_meta = 1) with meta_data on id and keeps those whose
     * meta_tag equals type. A LEFT JOIN to favorite download rows adds download_type, downloaded
     * and local_path, which stay NULL for items that are not favorites. item_id restricts
     * parent_id, which getPhotos uses to list one album. type is placed between single quotes as
     * given, so it must not contain a quote; the MetaFolder constants meet that.
     */
    public String getRawQueryForMetaItems(String type, String item_id, String filter, int sort)
    {
    	StringBuilder rawQuery = new StringBuilder();
    	
    	rawQuery.append("SELECT * FROM (");
    	
    	rawQuery.append("SELECT ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns._ID).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.PARENT_ID).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.NAME).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.MIME).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.SIZE).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_TYPE).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.IS_MIRRORED).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.IS_META).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.BLOCK_LIST_ID).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.NONCE).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.PAYLOAD).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.DIGEST).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.DATE_META_LAST_MODIFIED).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.VERSION).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOAD_TYPE).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOADED).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.LOCAL_PATH).append(", ")
		.append(TABLE_META_DATA).append(".").append(MetaDataColumns.META_TAG).append(", ")
		.append(TABLE_META_DATA).append(".").append(MetaDataColumns.ORIGINAL_DATE);
    	
    	rawQuery.append(" FROM ").append(TABLE_FILE_SYSTEM)
		.append(" JOIN ").append(TABLE_META_DATA).append(" ON ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID).
		append(" = ").append(TABLE_META_DATA).append(".").append(MetaDataColumns.ITEM_ID).
		append(" AND ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.IS_META).append(" = ").append(1);
    	
		// Escaped by doubling single quotes because it is inlined rather than bound; the built
		// query is run with no bind arguments.
		if(item_id != null)
		{
		    rawQuery.append(" AND ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.PARENT_ID)
			.append(" = ")
			.append("'").append(item_id.replace("'", "''")).append("'");
		}
		
		rawQuery.append(" AND ").append(TABLE_META_DATA).append(".").append(MetaDataColumns.META_TAG)
		.append(" = '").append(type).append("'").append(" LEFT JOIN ").append(TABLE_DOWNLOAD).append(" ON (")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID)
		.append(" = ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.ITEM_ID)
		.append(" AND ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOAD_TYPE)
		.append(" = ").append(DownloadType.FAVORITE).append(")");
	
		// The other conditions live in the ON clauses, so the filter is the only thing that opens
		// a WHERE clause here.
		if (filter != null) {
			rawQuery.append(" WHERE ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.NAME).append(" LIKE '%")
			.append(filter.replace("'", "''")).append("%'");
		}
	
		// GROUP BY keeps one row per item when the download join matches several favorite rows for
		// it. The inner ORDER BY name descending is wrapped by the outer SELECT. Sort 1 then
		// reorders by original_date, newest first, and sort 0 orders by name with no folder
		// grouping.
		rawQuery.append(" GROUP BY ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID);
		
	    rawQuery.append(" ORDER BY file_system.name DESC) ");	
	    
	   switch (sort) {
	   		case 0: // by name
	   			rawQuery.append(orderByNameWithInteger(FileSystemColumns.NAME,null));
	   			break;
	   		case 1: // by original date
	   			rawQuery.append(" ORDER BY ");
	   			rawQuery.append(MetaDataColumns.ORIGINAL_DATE).append(" DESC");
	   			break;
	   		default:
	   			break;
	   }
		
		return rawQuery.toString();
    }
    
    /**
     * Renames an item based on its id
     * @param file The item with its new name
     */
    public void renameItem(NewInfraFileMetaData file) {

        SQLiteDatabase db = getDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FileSystemColumns.NAME, file.mName);
        db.update(TABLE_FILE_SYSTEM, cv, FileSystemColumns.ITEM_ID + " = ?", new String[]{file.mId});
    }
    
    /**
     * Only favorites are touched. The stored path is read from the item's last download row and
     * the old name in it is replaced. The file is renamed on disk, and only if that succeeds are
     * name and local_path updated on every download row of the item. At least one download row for
     * file.mId must exist, because the path read here is used directly. file.mLocalPath is set to
     * the new path whether or not the rename succeeded.
     */
    public void renameFavoriteLocalfile(String oldname, NewInfraFileMetaData file){
    	if(file.mIsFavorite){
    		SQLiteDatabase db = getDatabase();
    		String oldlocalpath = null;
    		StringBuilder rawQuery = new StringBuilder();
    		rawQuery.append("SELECT ").append(DownloadColumns.LOCAL_PATH)
    		.append(" FROM ").append(TABLE_DOWNLOAD)
    		.append(" WHERE ").append(DownloadColumns.ITEM_ID + " = ?");
    		Cursor c =db.rawQuery(rawQuery.toString(), new String[]{file.mId});
    		while(c.moveToNext()){
    			oldlocalpath = c.getString(0);
    		}
    		c.close();
    		String newlocalpath = oldlocalpath;
    		// Only the last occurrence is replaced: "/a/b/b" renamed from b to c gives "/a/b/c".
    		int nameIndex = newlocalpath.lastIndexOf(oldname);
    		// When the old name does not occur in the stored path, the new path stays equal to the
    		// old one.
    		if (nameIndex != -1) {
    			newlocalpath = newlocalpath.substring(0, nameIndex) + file.mName
    					+ newlocalpath.substring(nameIndex + oldname.length());
    		}
    		
    		
    		File localfile = new File(oldlocalpath);
    		File newlocalfile = new File(newlocalpath);
    		boolean success = localfile.renameTo(newlocalfile);
    		if(success){
    			ContentValues cv = new ContentValues();
                cv.put(DownloadColumns.NAME, file.mName);
                cv.put(DownloadColumns.LOCAL_PATH, newlocalpath);
                db.update(TABLE_DOWNLOAD, cv, DownloadColumns.ITEM_ID + " = ?", new String[]{file.mId});
    		}else{
    			LogUtil.d(TAG, "rename local file failed: newfilename-" + newlocalpath + " oldname: " + oldlocalpath);
    		}
    		file.mLocalPath = newlocalpath;
    		
    	}
    }
    
    
    
    /**
     * Writes one item through the insert-or-replace statement in its own transaction and closes
     * the statement in finally. The unique key includes parent_id and is_meta, so an item whose
     * parent changed gets a new row while the row under the old parent stays.
     */
    public void modifyItem( NewInfraFileMetaData file) {
    	SQLiteDatabase db= getDatabase();
		SQLiteStatement statement = getInsertFileSystemStatement();
		db.beginTransaction();
		try {
			bindNewInfraFileMetaData( statement, file);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			statement.close();
		}
	}
    
    /**
     * Inserts the list in transactions of at most 1000 rows, which keeps each transaction bounded
     * on large listings. Example: 2500 items commit as 1000 and 1000, then the last 500 in the
     * finally block. An exception is printed, and finally still marks the open transaction
     * successful, so rows inserted before the failure are kept. A null list does nothing.
     */
    public void addItemsToFileSystem(List<NewInfraFileMetaData> files) {
		
    	if (files != null){	
    		SQLiteDatabase db= getDatabase();
    		SQLiteStatement statement = getInsertFileSystemStatement();
    		int nInsertedItems = 0;
    		try{
				for(NewInfraFileMetaData file: files){
					
					if (nInsertedItems == 0){
						db.beginTransaction();
					}
					bindNewInfraFileMetaData( statement, file);

                    // Resetting the counter makes the next item open a fresh transaction at the
                    // top of the loop.
                    if (++nInsertedItems >= 1000) {// Break down insertion
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        nInsertedItems = 0;
                    }
                }
    		}catch (Exception e) {
    			e.printStackTrace();
			}finally{
                // Commits the last partial batch. inTransaction is false when the list is empty or
                // its size is an exact multiple of 1000.
                if(db.inTransaction())
                {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
			}

		}
	}

    /**
     * Index n here is the n-th column listed in getInsertFileSystemStatement: 1 id, 2 parent_id, 3
     * absolute_parent_path_id, 4 name, 5 mime, 6 item_type, 7 size, 8 is_mirrored, 9 version, 10
     * date_created, 11 date_meta_last_modified, 12 last_refreshed_time, 13 is_meta, 14
     * is_camera_backup_folder. Reordering either side breaks the mapping. Parameters 15 to 18 are
     * never bound, so they store NULL.
     */
    public void bindNewInfraFileMetaData(SQLiteStatement statement, NewInfraFileMetaData file){

        //We set the last_refresh_time to 0 so that the service can clear it later on
        if (file.mId!= null) {
            // Unbound parameters are NULL because clearBindings runs after every insert; without
            // it, a null field would silently reuse the previous item's value. A null id, name,
            // mime, type or size therefore stores NULL.
            statement.bindString(1, file.mId);
        }
        if(file.mParent!=null){
            statement.bindString(2, file.mParent);
        }else{
            // An empty string is stored for a missing parent, not NULL. This lets the UNIQUE (id,
            // parent_id, is_meta) key match and replace the row on the next refresh, and lets root
            // queries that compare parent_id to "" find it.
            statement.bindString(2, "");
        }
        if (file.mAbsoluteParentPathId != null) {
            statement.bindString(3, file.mAbsoluteParentPathId);
        }
        if (file.mName!= null) {
            statement.bindString(4, file.mName);
        }
        if(file.mMime != null){
            statement.bindString(5,file.mMime);
        }
        if(file.mType != null){
            statement.bindString(6,file.mType);
        }
        if(file.mSize != null){
            statement.bindString(7,file.mSize);
        }
        statement.bindLong(8,file.mIsMirrored ? 1 :0);
        statement.bindLong(9,file.mVersion);
        statement.bindLong(10,file.mDateCreated);
        // date_meta_last_modified is set to the time of writing, not a server date, so the date
        // sort in getItemsInPathAsCursor orders by when rows were cached.
        statement.bindLong(11,System.currentTimeMillis());
        statement.bindLong(12, 0);
        // is_meta is always 0 here, so rows written through this method never appear in the
        // meta-category queries, which require is_meta = 1.
        statement.bindLong(13, 0);
        statement.bindLong(14, file.mIsCameraBackupFolder ? 1 : 0);

        statement.executeInsert();
        statement.clearBindings();

    }

    /**
     * Removes non-meta rows under one path whose last_refreshed_time is below timeToDelete. Rows
     * written by bindNewInfraFileMetaData carry 0 in that column, so any positive timeToDelete
     * removes them unless something else updates it. Example: a root path of "" or null matches
     * rows whose path is NULL or empty, while "/a" matches only rows whose path is exactly "/a".
     */
    public void deleteFileWithPathAfterTime(String absoluteParentPathId, long timeToDelete) {

        SQLiteDatabase db = getDatabase();
        String[] whereArgs = null;
        StringBuilder whereClause = new StringBuilder();
        if (absoluteParentPathId == null || absoluteParentPathId.length() == 0) {
            whereClause.append("(")
                .append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID)
                .append(" IS NULL OR ")
                .append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID)
                .append(" = '') AND ");
        } else {
            whereArgs = new String[] { absoluteParentPathId };
            whereClause.append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID).append(" = ? AND ");
        }
        whereClause.append(FileSystemColumns.LAST_REFRESHED_TIME).append(" < ").append(timeToDelete).append(" AND ")
            .append(FileSystemColumns.IS_META).append(" = ").append(0);
        int numDeleted = db.delete(TABLE_FILE_SYSTEM, whereClause.toString(), whereArgs);
        LogUtil.v(TAG, "Number of items deleted from file table: "+numDeleted);

    }
    
    /**
     * Maps a folder path such as "/photos/" to its tag "photo", then deletes meta_data rows by
     * that tag.
     */
    public void deleteFileWithMetaTagAfterTime(String metaTag, long timeToDelete){
    	String metaTypeFolder = getMetaFolderForMetaFolderType(metaTag);
    	deleteFileWithMetaFolderAfterTime(metaTypeFolder, timeToDelete);
    }
    
    /**
     * The time limit is inlined as a number while the tag is bound. Each meta_data row removed
     * fires the trigger that deletes all file_system rows with the same id, under any parent and
     * with either is_meta value. A stale tag therefore also removes the item's normal cached rows.
     */
    public void deleteFileWithMetaFolderAfterTime(String metaFolderType, long timeToDelete){
    	SQLiteDatabase db = getDatabase();

    	StringBuilder whereClause = new StringBuilder();
        
        String[] whereArgs = {metaFolderType};
                
        whereClause.append(MetaDataColumns.META_TAG).append(" = ? AND ")
        	.append(MetaDataColumns.LAST_REFRESHED_TIME).append(" < ").append(timeToDelete);
                
    	int changed = db.delete(TABLE_META_DATA, whereClause.toString(), whereArgs);
    	LogUtil.v(TAG, "Number of meta files deleted: "+changed);
    }
    
    /**
     * Removes albums whose last_refreshed_time is below the timestamp, that is, albums not
     * rewritten by a refresh stamped with a newer time.
     */
    public void deletePhotoAlbumsAfterTime(long timestampToDelete) {		
		SQLiteDatabase db = getDatabase();
		
		StringBuilder whereClause = new StringBuilder();
		whereClause.append(AlbumColumns.LAST_REFRESHED_TIME).append(" < ").append(timestampToDelete);
		
		int changed = db.delete(TABLE_PHOTO_ALBUMS, whereClause.toString(), null);
    	LogUtil.v(TAG, "Number of albums deleted: " + changed);
	}
    
    /**
     * Uses one bound placeholder per id, so three ids give "id IN ( ?, ?, ? )". Each deleted row
     * fires the trigger that deletes the file_system rows with that id.
     */
    public void deleteItemFromMetaData(List<String> itemList) {
   	 String mIdString = TextUtils.join(", ", itemList);
   	 LogUtil.d(TAG, "Removing items from meta data table " + mIdString);
   	 String placeholders = TextUtils.join(", ", Collections.nCopies(itemList.size(), "?"));
   	 getDatabase().delete(TABLE_META_DATA, "id IN ( "+placeholders+" )",
   	         itemList.toArray(new String[itemList.size()]));
   }

    /**
     * Deletes an item based on its id
     * @param file The item to delete
     */
    public void deleteItemFromFileSystem(NewInfraFileMetaData file){
		// Deletes every row with the id, whatever its parent or meta flag.
		SQLiteDatabase db = getDatabase();
        db.delete(TABLE_FILE_SYSTEM,FileSystemColumns.ITEM_ID+" = ?", new String []{file.mId});

        // The type is compared with "folder" ignoring case; a mirror_folder does not take this
        // branch.
        if ("folder".equalsIgnoreCase(file.mType)) {
        	//This is to delete the orphaned child items of an item
        	deleteChildrenFromFileSystem(file);
        }
    }
    
    /**
     * The pattern has no wildcard, so LIKE acts as an equality that ignores ASCII case. For a
     * folder "b" at "/a" it removes rows whose path is "/a/b", the folder's direct children, but
     * not deeper rows such as "/a/b/c". A null parent path gives the text "null/b".
     */
    private void deleteChildrenFromFileSystem(NewInfraFileMetaData file){
    	SQLiteDatabase db = getDatabase();
    	String absolutePath = file.mAbsoluteParentPathId+"/"+file.mId;
        db.delete(TABLE_FILE_SYSTEM, FileSystemColumns.ABSOLUTE_PARENT_PATH_ID + " LIKE ?",
        		new String[]{absolutePath});
       
    }
    
    /**
     * Moves items to a given path id and removes their cached children
     * @param selectedItems The items to move
     * @param newPathId The absolute path id of the new parent
     */
    public void moveItemsTo(NewInfraFileMetaData[] selectedItems, String newPathId) {

        for (NewInfraFileMetaData file: selectedItems) {
            moveItemTo(file, newPathId);

            deleteChildrenOfItem(file);
        }

        
    }
    
    /**
     * Moves an item to a given path id
     * @param file The item to move
     * @param newPathId The absolute path id of the new parent, "/" for the root
     */
    public void moveItemTo(NewInfraFileMetaData file, String newPathId) {
    	String parentID = null;
    	if (newPathId != null) {
    		if (newPathId.equals("/")) {
    			newPathId = "";
    			parentID  = "";
    		} else {
	            int index = newPathId.lastIndexOf("/");
                if(index != -1){
	                parentID = newPathId.substring(index + 1, newPathId.length());
                }
    		}
    	}

        SQLiteDatabase db = getDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FileSystemColumns.PARENT_ID, parentID);
        cv.put(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID, newPathId);
        db.update(TABLE_FILE_SYSTEM, cv, FileSystemColumns.ITEM_ID + " = ? AND "
        		+ FileSystemColumns.PARENT_ID + " = ? ", new String[]{file.mId,file.mParent != null ? file.mParent : ""});

    }
    
    /**
     * The trailing % makes this a prefix match. For an item "b" under "/a" it removes rows whose
     * path is "/a/b" or starts with it, such as "/a/b/c", so all cached descendants go, not only
     * direct children.
     */
    private void deleteChildrenOfItem(NewInfraFileMetaData file) {
    	SQLiteDatabase db = getDatabase();
        db.delete(TABLE_FILE_SYSTEM, FileSystemColumns.ABSOLUTE_PARENT_PATH_ID + " LIKE ?",
        		new String[]{file.mAbsoluteParentPathId+"/"+file.mId+"%"});
       
	}

	/**
	 * Builds the ORDER BY text. With a type column, CASE gives folders and mirror_folders 2 and
	 * everything else 1, and sorting that DESC puts folders first; names then sort ascending,
	 * ignoring case. Example: " ORDER BY CASE WHEN item_type = 'mirror_folder' THEN 2 WHEN
	 * item_type = 'folder' THEN 2 ELSE 1 END DESC, name COLLATE NOCASE ". With a null type column
	 * only the name part is emitted.
	 */
	private String orderByNameWithInteger(String sortKey, String itemTypeKey)
	{
		String order = " COLLATE NOCASE ";
		StringBuilder rawQuery = new StringBuilder();
		
		rawQuery.append(" ORDER BY ");
		
		if (itemTypeKey != null)
		{
			// Folders come before files
			rawQuery.append("CASE WHEN ").append(itemTypeKey).append(" = '").append("mirror_folder")
			.append("'").append(" THEN 2 ");
			rawQuery.append("WHEN ").append(itemTypeKey).append(" = '").append("folder")
			.append("'").append(" THEN 2 ");
			rawQuery.append("ELSE 1" ).append(" END DESC, ");
		}
		
		rawQuery.append(sortKey).append(order);
		
		return rawQuery.toString();
	}
    
    /**
     * Runs the full pending-download query just to count its rows and closes the cursor itself.
     * file_action has the same meaning as in getFileToDownload.
     */
    public int getFileToDownloadCount(int file_action) {
		int count = 0;
		Cursor cursor = getFileToDownload(file_action);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		
		return count;
	}

    /*
     * This function will return the pending downloads
     * 
     * Pass file_action as 0 to return only favorites, 1 to return only exports, anything else to return both.
     */
    public Cursor getFileToDownload(int file_action) {
		// The LEFT OUTER JOIN has no ON clause; the WHERE equality on id then keeps only
		// file_system rows with a matching download row, so it acts as an inner join. Only rows
		// with downloaded = 0 are kept. meta_tag comes from a subquery, so an item without a
		// meta_data row gets NULL instead of being dropped.
		StringBuilder rawQuery = new StringBuilder();
		rawQuery.append("SELECT ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.MIME).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.SIZE).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.IS_META).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_TYPE).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.NAME).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.LOCAL_PATH).append(", ")
		.append("(SELECT ").append(MetaDataColumns.META_TAG).append(" FROM ").append(TABLE_META_DATA).
		append(" WHERE ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.ITEM_ID).append(" = ").
		append(TABLE_META_DATA).append(".").append(MetaDataColumns.ITEM_ID).append(") as ").
		append(MetaDataColumns.META_TAG)
		.append(" FROM ").append(TABLE_FILE_SYSTEM).append(" LEFT OUTER JOIN ").append(TABLE_DOWNLOAD)
		.append(" WHERE ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID)
		.append(" = ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.ITEM_ID).append(" AND ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOADED).append(" = ").append(0);
		
		//Restrict to favorites or exports, else return both
		if(file_action == 0)
			rawQuery.append(" AND ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOAD_TYPE)
			.append(" = ").append(DownloadType.FAVORITE);
		else if(file_action == 1)
			rawQuery.append(" AND ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOAD_TYPE)
			.append(" = ").append(DownloadType.EXPORT);
		
		// GROUP BY id returns one row per item even when it is queued as both a favorite and an
		// export, or has several file_system rows. Name and local_path then come from one of the
		// grouped rows.
		rawQuery.append(" GROUP BY ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID);
		
		Cursor c = getDatabase().rawQuery(rawQuery.toString(), null);
		return c;
	}
	
    /**
     * @param file This is the path of the folder you want to check
     * @return Returns the count of the number of files that this item is waiting for to be downloaded
     */
    public int getCountDownloadPendingOnPath(NewInfraFileMetaData file) {
		// Only folders are counted: a null item, a null type or the type "file" returns 0.
		// Descendants are rows whose path contains the folder id anywhere, matched with % on both
		// sides.
		int count = 0;
		String IdInFileSytem;
		if  (file != null && file.mType != null && !file.mType.equals("file")) {
            StringBuilder rawQuery = new StringBuilder();
            rawQuery.append("SELECT ").append(FileSystemColumns.ITEM_ID).append(" FROM ").append(TABLE_FILE_SYSTEM).append(" WHERE ").
            append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID).append(" LIKE ?");     	 

            Cursor c = getDatabase().rawQuery(rawQuery.toString(), new String[]{"%" + file.mId + "%"});
            if (c != null) {
                if (c.getCount() != 0) {
                    StringBuilder rawQueryPendingDownloads = new StringBuilder();
                    rawQueryPendingDownloads.append("SELECT ").append(DownloadColumns.ITEM_ID).append(" FROM ").append(TABLE_DOWNLOAD).
                    append(" WHERE downloaded = 0");

                    Cursor cPendingDownloads = getDatabase().rawQuery(rawQueryPendingDownloads.toString(), null);
                    if (cPendingDownloads != null) {
                        if (cPendingDownloads.getCount() != 0) {
                            // A nested loop over both cursors compares each descendant with every
                            // pending download id, and moveToPosition(-1) rewinds the inner cursor
                            // for the next descendant. Example: 3 descendants and 5 pending rows
                            // make 15 comparisons. An item with both a favorite and an export
                            // pending counts twice.
                            while (c.moveToNext()) {
                                IdInFileSytem = c.getString(0);
                                while (cPendingDownloads.moveToNext()) {
                                    if (IdInFileSytem.equals(cPendingDownloads.getString(0))) {
                                        count++;
                                    }				    
                                }
                                cPendingDownloads.moveToPosition(-1);
                            }
                        }		
                        cPendingDownloads.close();
                    }
                }
                c.close();
            }
		}
		return count;     	 	 
	}
	
	/**
	 * Counts pending rows (uploaded = 0) for the account, manual and automatic alike. A null
	 * account returns 0 without querying.
	 */
	public int getCountUploadsLeft(String account) {
		int count = 0;
		
		if (account != null)
		{
			StringBuilder rawQuery = new StringBuilder();
			rawQuery.append("SELECT COUNT(*)")
			.append(" FROM ").append(TABLE_UPLOAD).append(" WHERE uploaded = 0")
			.append(" AND account = ?");
			
			Cursor c = getDatabase().rawQuery(rawQuery.toString(), new String[]{account});
			if (c != null) {
				if (c.moveToNext()) {
					count = c.getInt(0);
				}
			}
			
			if (c != null) {
				c.close();
			}
		}
		
		return count;
	}
	/**
	 * Returns every upload row of the account flagged not_enough_space = 1, with all columns.
	 * uploadComplete resets the flag to 0, so finished uploads drop out.
	 */
	public Cursor getNotEnoughSpaceUploads(String account){
		String selection = UploadColumns.ACCOUNT + " =  ?"
				+ " AND "
				+ UploadColumns.NOT_ENOUGH_SPACE+ " = ? "
				;
		String[] selectionArgs = new String[] { account, String.valueOf(1) };
		Cursor filesToUploadCursor = getDatabase().query(TABLE_UPLOAD, null, selection, selectionArgs, null, null, null);
		return filesToUploadCursor;
	}
	
	/**
	 * Returns null for a null account. Otherwise it returns pending rows with columns in a fixed
	 * order (0 _id, 1 name, 2 local_path, 3 destination_path, 4 uploaded, 5 auto_upload, 6
	 * not_enough_space, 7 overwrite, 8 resume_id), which getPendingUploadFilesOnDeleteFolder reads
	 * by index. An autoUpload below 0 means both kinds, and an updatedAfter of -1 means no time
	 * limit.
	 */
	public Cursor getPendingUploadForAccount(String account, String parentId, int autoUpload, 
			long updatedAfter, int sortType)
	{
		Cursor cursor = null;
		if (account != null)
		{
			StringBuilder rawQuery = new StringBuilder();
	    	rawQuery.append("SELECT ").append(UploadColumns._ID).append(", ")
	    	.append(UploadColumns.NAME).append(", ")
	    	.append(UploadColumns.LOCAL_PATH).append(", ")
	    	.append(UploadColumns.DESTINATION_PATH).append(", ")
	    	.append(UploadColumns.UPLOADED).append(", ")
	    	.append(UploadColumns.AUTO_UPLOAD).append(", ")
	    	.append(UploadColumns.NOT_ENOUGH_SPACE).append(", ")
	    	.append(UploadColumns.OVERWRITE_EXISTING).append(", ")
	    	.append(UploadColumns.RESUME_ID)
	    	.append(" FROM ").append(TABLE_UPLOAD)
	    	.append(" WHERE ").append(UploadColumns.UPLOADED + " = 0")
	    	.append(" AND ").append(UploadColumns.ACCOUNT + " = ?");
			
	    	if (autoUpload >= 0)
	    	{
	    		rawQuery.append(" AND ").append(UploadColumns.AUTO_UPLOAD + " = ").append(autoUpload);
	    	}
	    	
	    	if (parentId != null) {
	    		//The parent ID is a partial match, this way we can support nested folders on back up
	    		rawQuery.append(" AND ").append(UploadColumns.PARENT_ID).append(" LIKE '%" + parentId.replace("'", "''") + "%'");
	    	}
	    	
	    	if (updatedAfter > -1)
	    	{
	    		rawQuery.append(" AND ").append(UploadColumns.UPDATE_TIME).append(" > ").append(updatedAfter );
	    	}
	    	
	    	// Sort 0 orders by name ignoring case, and sort 1 by _id descending, which is
	    	// insertion order with the newest first. Sort 2 ranks rows with a real resume id first
	    	// (3), then an empty one (2), then NULL (1), each group ordered by resume_id
	    	// descending. Other values add no ORDER BY.
	    	switch (sortType) {
	    		case 0: // by name
		    		rawQuery.append(" ORDER BY ");
		    		rawQuery.append(TABLE_UPLOAD).append(".");
		    		rawQuery.append(UploadColumns.NAME).append(" COLLATE NOCASE ").append(" ASC");
		    		break;
	    		case 1: // newest first
		    		rawQuery.append(" ORDER BY ");
		    		rawQuery.append(TABLE_UPLOAD).append(".");
		    		rawQuery.append(UploadColumns._ID).append(" DESC");
		    		break;
	    		case 2: // by resume state
	    			rawQuery.append(" ORDER BY ")
	    			.append("CASE WHEN ").append(UploadColumns.RESUME_ID).append(" IS NULL THEN 1")
					.append(" WHEN ").append(UploadColumns.RESUME_ID).append(" = '' THEN 2")
					.append(" ELSE 3" ).append(" END DESC,");
	    			
		    		rawQuery.append(UploadColumns.RESUME_ID).append(" DESC");
		    		break;
    		}
	    	
			cursor = getDatabase().rawQuery(rawQuery.toString(), new String[] {account});
		}
		
		return cursor;
	}
	
	/**
	 * The delete matches destination, local path, account and the camera flag. The argument array
	 * follows the order of the placeholders and drops the destination when the file has none. A
	 * missing destination matches rows whose destination is NULL or empty. Returns the number of
	 * deleted rows, or 0 for a null account.
	 */
	public int removeItemFromUpload(FileToUpload file, String account)
	{
		int rowsAff = 0;
		
		if (account != null)
		{
			SQLiteDatabase db = getDatabase();
			StringBuilder whereClause = new StringBuilder();
			String [] args;
			if (file.mDestinationPath != null && !file.mDestinationPath.isEmpty()) {		
				whereClause.append(UploadColumns.DESTINATION_PATH).append(" = ?");
				args = new String[]{file.mDestinationPath, file.mSourcePath, account};
			} else {
				whereClause.append("(").append(UploadColumns.DESTINATION_PATH).append(" IS NULL OR ")
				.append(UploadColumns.DESTINATION_PATH).append(" = '')");
				args = new String[]{file.mSourcePath, account};
			}
			
			whereClause.append(" AND ").append(UploadColumns.LOCAL_PATH).append(" = ? AND ").append(UploadColumns.ACCOUNT).append
			(" = ? AND ").append(UploadColumns.AUTO_UPLOAD).append(" = ").append((file.mbCameraUpload ? 1 : 0));
			
			rowsAff = db.delete(TABLE_UPLOAD, whereClause.toString(), args);
		}
		
		return rowsAff;
	}
	
	/**
	 * 
	 * @param account The account to check uploads for
	 * @param targetFolder The folder to check; if null or of type file, 0 is returned
	 * @return Returns the number of pending uploads in the pending upload list for this account and folder
	 */
	public int getUploadCountInFolderForAccount(String account, NewInfraFileMetaData targetFolder)
	{
		// The folder id is used as a partial parent match, so uploads into nested folders whose id
		// contains it are counted too. A null folder counts every pending upload of the account; a
		// null type, or the type "file", gives 0.
		int count = 0;
		String targetFolderName = null;
		if (targetFolder != null) {
			targetFolderName = targetFolder.mId;
		}
		
		if (targetFolder == null || targetFolder.mType != null) {
			if (targetFolder == null || !targetFolder.mType.equals("file")) {
				// autoUpload -1 and updatedAfter -1 turn those filters off, so camera and manual
				// uploads of any age are counted.
				Cursor cursor = getPendingUploadForAccount(account, targetFolderName, -1, -1, 0);
				if (cursor != null) {
					count = cursor.getCount();
					cursor.close();
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Returns null, not an empty list, when nothing matches. filename is used as the partial
	 * parent match, so nested folders whose id contains it are included. Only name, source,
	 * destination and the camera flag are copied, read by the column positions of
	 * getPendingUploadForAccount.
	 */
	public ArrayList<FileToUpload> getPendingUploadFilesOnDeleteFolder(String account, String filename, boolean bAutoUpload)
	{
		ArrayList<FileToUpload> fileList = null;
		
		Cursor cursor  = getPendingUploadForAccount(account, filename, -1, -1, 0);
		if (cursor != null) {
			
			if (cursor.getCount() > 0) {
				fileList = new ArrayList<FileToUpload>();
				while (cursor.moveToNext()) {
					FileToUpload file = new FileToUpload();
					
					file.mName = cursor.getString(1);
		    		file.mSourcePath = cursor.getString(2);
		    		file.mDestinationPath = cursor.getString(3);
		    		file.mbCameraUpload = cursor.getInt(5) == 1;
		    		
		    		fileList.add(file);
				}
			}
		
			cursor.close();
		}
		
		return fileList;
	}
	
	//Queues a file for upload
	public void queueForUpload(String fileName, String localPath, String destinationPath, String account, 
			boolean bAutoUpload, boolean overwriteExisting )
	{
		// Inserts one pending row; nothing is written for a null account. parent_id is the text
		// after the last slash of the destination, so "/a/b" gives "b", and a destination without
		// a slash is used whole because lastIndexOf returns -1. A null destination leaves parent
		// and destination NULL, and not_enough_space is left NULL too.
		if (account != null)
		{
			String SQL_INSERT_INTO_UPLOAD = "INSERT OR IGNORE INTO " + TABLE_UPLOAD + " (" 
					+ UploadColumns.NAME + ", "
					+ UploadColumns.UPLOADED + ", "
					+ UploadColumns.LOCAL_PATH + ", "
					+ UploadColumns.PARENT_ID + ", "
					+ UploadColumns.DESTINATION_PATH + ", "
					+ UploadColumns.ACCOUNT + ", "
					+ UploadColumns.AUTO_UPLOAD + ", "
					+ UploadColumns.NOT_ENOUGH_SPACE + ", "
					+ UploadColumns.OVERWRITE_EXISTING + ", "
					+ UploadColumns.UPDATE_TIME + ")"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			SQLiteStatement insert = sHelper.getDatabase().compileStatement(SQL_INSERT_INTO_UPLOAD);
			
			SQLiteDatabase db = getDatabase();
			// Any exception is swallowed and the transaction ends without being marked successful,
			// so the row is rolled back and the caller gets no signal. A null name or local path
			// makes bindString throw, which ends up on this path.
			try{
				db.beginTransaction();
				insert.bindString(1, fileName);
				insert.bindLong(2, 0);
				insert.bindString(3, localPath);
				if (destinationPath != null) {
					int index = destinationPath.lastIndexOf("/");
					String parentFolder = destinationPath.substring(index + 1);
					insert.bindString(4, parentFolder);
					insert.bindString(5,destinationPath);
				}
				insert.bindString(6, account);
				insert.bindLong(7, bAutoUpload ? 1 : 0);//This is for auto back up
				// not_enough_space (8) is left unbound
				insert.bindLong(9, overwriteExisting ? 1 : 0);//OverwriteExisiting
				// update_time is set to now, so getPendingUploadForAccount calls with an
				// updatedAfter limit pick up newly queued files.
				insert.bindLong(10, System.currentTimeMillis());
				
				insert.execute();
				db.setTransactionSuccessful();
			}catch (Exception e) {
				e.getStackTrace();
			}finally{
				db.endTransaction();
			}
		}
	}
	
	
	//Stores the resume id of a pending upload
	public void setResumeUploadId(FileToUpload fileToUpload, String account )
	{	
		// Matches rows by name, local path, account and destination; a null destination matches
		// only NULL, not an empty string. There is no auto_upload condition, so a camera row and a
		// manual row for the same file both get the resume id.
		SQLiteDatabase db = getDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(UploadColumns.RESUME_ID, fileToUpload.mResumeId);
		
		StringBuilder selection = new StringBuilder();
		selection.append(UploadColumns.NAME).append(" = ? AND ").
		append(UploadColumns.LOCAL_PATH).append(" = ? AND ").
		append(UploadColumns.ACCOUNT).append(" = ?");
		
		String []args;
		
		if (fileToUpload.mDestinationPath != null)
		{
			selection.append(" AND ").append(UploadColumns.DESTINATION_PATH).append(" = ?");
			args = new String[]{ fileToUpload.mName, fileToUpload.mSourcePath, account, fileToUpload.mDestinationPath};
		}
		else
		{
			selection.append(" AND ").append(UploadColumns.DESTINATION_PATH).append(" IS NULL");
			args = new String[]{ fileToUpload.mName, fileToUpload.mSourcePath, account};
		}
		db.update(TABLE_UPLOAD, cv, selection.toString(), args);
	
	}
	
	public void uploadComplete(String fileName, String localPath, String destinationPath, 
			String account, boolean pendingBackUpAlbum, long timeUploaded)
	{
		// Marks the row done instead of deleting it: uploaded 1, not_enough_space 0, update_time
		// now and resume_id "". The row then drops out of every pending query and out of the
		// not-enough-space list. The camera flag is part of the match, so a manual row and a
		// camera row for the same file are completed separately. An analytics event is logged for
		// each call that has an account.
		if (account != null)
		{
			FlurryAgent.logEvent("Total_NUMBER_of_File_Completes_v1");
			
			SQLiteDatabase db = getDatabase();
			
			ContentValues cv = new ContentValues();
			cv.put(UploadColumns.UPLOADED, 1);
			cv.put(UploadColumns.NOT_ENOUGH_SPACE, 0);
			cv.put(UploadColumns.UPDATE_TIME, System.currentTimeMillis());
			cv.put(UploadColumns.RESUME_ID, "");

			StringBuilder selection = new StringBuilder();
			selection.append(UploadColumns.NAME).append(" = ? AND ").
			append(UploadColumns.LOCAL_PATH).append(" = ? AND ").
			append(UploadColumns.ACCOUNT).append(" = ?");
			
			selection.append(" AND ").append(UploadColumns.AUTO_UPLOAD).append(" = ").append(pendingBackUpAlbum ? 1 : 0);
			
		
			String []args;
			
			if (destinationPath != null)
			{
				selection.append(" AND ").append(UploadColumns.DESTINATION_PATH).append(" = ?");
				args = new String[]{ fileName, localPath, account, destinationPath};
			}
			else
			{
				selection.append(" AND ").append(UploadColumns.DESTINATION_PATH).append(" IS NULL");
				args = new String[]{ fileName, localPath, account};
			}
			
			db.update(TABLE_UPLOAD, cv, selection.toString(), args);
		
			// Local files whose path contains "aquery/temp" are deleted from storage after the
			// update, so those copies last only as long as their upload.
			if (localPath.contains("aquery/temp")) {
                    File file =new File(localPath);

				if(file != null && file.exists()) {
                        file.delete();
				}
			}
		}
	}



    public void uploadSpaceNotEnough(String fileName, String localPath, String destinationPath,
                                     String account, boolean pendingBackUpAlbum, boolean notEnough){
        // Sets or clears not_enough_space on the row chosen by the same match as uploadComplete:
        // name, local path, account, camera flag and destination (NULL when none is given).
        if (account != null)
        {
            SQLiteDatabase db = getDatabase();
            ContentValues cv = new ContentValues();
            cv.put(UploadColumns.NOT_ENOUGH_SPACE, notEnough ? 1 : 0);

            StringBuilder selection = new StringBuilder();
            selection.append(UploadColumns.NAME).append(" = ? AND ").
                    append(UploadColumns.LOCAL_PATH).append(" = ? AND ").
                    append(UploadColumns.ACCOUNT).append(" = ?");

            selection.append(" AND ").append(UploadColumns.AUTO_UPLOAD).append(" = ").append(pendingBackUpAlbum ? 1 : 0);


            String []args;

            if (destinationPath != null)
            {
                selection.append(" AND ").append(UploadColumns.DESTINATION_PATH).append(" = ?");
                args = new String[]{ fileName, localPath, account, destinationPath};
            }
            else
            {
                selection.append(" AND ").append(UploadColumns.DESTINATION_PATH).append(" IS NULL");
                args = new String[]{ fileName, localPath, account};
            }

            db.update(TABLE_UPLOAD, cv, selection.toString(), args);
        }

    }
	
	public void updateUploadFileResumeId(String account, FileToUpload fileToUpload, String resumeId)
	{
		// Uses the same match as setResumeUploadId, with the resume id passed separately instead
		// of read from the file object.
		SQLiteDatabase db = getDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(UploadColumns.RESUME_ID, resumeId);
		
		StringBuilder selection = new StringBuilder();
		selection.append(UploadColumns.NAME).append(" = ? AND ").
		append(UploadColumns.LOCAL_PATH).append(" = ? AND ").
		append(UploadColumns.ACCOUNT).append(" = ?");
		
		String []args;
		
		if (fileToUpload.mDestinationPath != null)
		{
			selection.append(" AND ").append(UploadColumns.DESTINATION_PATH).append(" = ?");
			args = new String[]{ fileToUpload.mName, fileToUpload.mSourcePath, account, fileToUpload.mDestinationPath};
		}
		else
		{
			selection.append(" AND ").append(UploadColumns.DESTINATION_PATH).append(" IS NULL");
			args = new String[]{ fileToUpload.mName, fileToUpload.mSourcePath, account};
		}
		
	    db.update(TABLE_UPLOAD, cv, selection.toString(), args);
	}


    public void fileDownloaded(NewInfraFileMetaData mEntry, int downloadType, long timeStamp) {
        // Marks the item's download rows of the given type as finished and records where the file
        // was saved. All rows with that id and type are updated, whatever their stored path.
        ContentValues cv = new ContentValues();
        cv.put(DownloadColumns.DOWNLOADED, 1);
        cv.put(DownloadColumns.LOCAL_PATH, mEntry.mLocalPath);
        
        SQLiteDatabase db = getDatabase();
        db.update(TABLE_DOWNLOAD, cv, DownloadColumns.ITEM_ID + " = ? AND "
        		+ DownloadColumns.DOWNLOAD_TYPE + " = ?", new String[]{mEntry.mId, Integer.toString(downloadType)});
    }


    public void signOutClearTables() {

        // Any open transaction is ended without being marked successful, so its pending changes
        // are dropped and the clearing below runs outside it. Deleting download rows fires the
        // favorite trigger, which copies every favorite's local path into pending_delete, so
        // favorite files are later removed from storage. settings, pending_delete, photo_albums
        // and in_app_messages are not cleared.
        SQLiteDatabase db = getDatabase();
        if(db.inTransaction())
            db.endTransaction();
        
        try {
            for (int i = 0; i < TRIGGERS.length; i++) {
                db.execSQL("DROP TRIGGER IF EXISTS  " + TRIGGERS[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // file_system is cleared first; deleting meta_data afterwards still fires its trigger,
            // which then finds nothing left to delete.
            db.execSQL("DELETE FROM " + TABLE_FILE_SYSTEM);
            db.execSQL("DELETE FROM " + TABLE_UPLOAD);
            db.execSQL("DELETE FROM " + TABLE_DOWNLOAD);
            db.execSQL("DELETE FROM " + TABLE_MESSAGES);
            db.execSQL("DELETE FROM " + TABLE_META_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The statement has ten placeholders. 1 to 7 are id, type, title, body, actions, flags and
     * fetch time; 8 and 9 repeat the id and account for a subquery; 10 is the account. The
     * subquery reads the current repeat_message before the REPLACE removes the old row, so a
     * dismissed message (0) stays dismissed and a new one gets 1. The caller binds, executes and
     * closes the statement.
     */
    public SQLiteStatement getInsertInAppMessagesStatement() {
        String insertMessageSQL = "INSERT OR REPLACE INTO " + TABLE_IN_APP_MESSAGES + " ("
                + InAppMessageColumns.MESSAGE_ID + ", "
                + InAppMessageColumns.MESSAGE_TYPE + ", "
                + InAppMessageColumns.MESSAGE_TITLE + ", "
                + InAppMessageColumns.MESSAGE_BODY + ", "
                + InAppMessageColumns.MESSAGE_ACTIONS + ", "
                + InAppMessageColumns.MESSAGE_FLAGS + ", "
                + InAppMessageColumns.MESSAGE_FETCHED_TIMESTAMP + ", "
                + InAppMessageColumns.MESSAGE_REPEAT + ", "
                + InAppMessageColumns.MESSAGE_ACCOUNT
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, (SELECT COALESCE ((SELECT " + InAppMessageColumns.MESSAGE_REPEAT
                + " FROM " + TABLE_IN_APP_MESSAGES + " WHERE " + InAppMessageColumns.MESSAGE_ID + " = ? AND " + InAppMessageColumns.MESSAGE_ACCOUNT
                + " = ? ), " + 1 + ") ), ? )";

        SQLiteStatement insert = getDatabase().compileStatement(insertMessageSQL);
        return insert;
    }

    /**
	 * @return Returns an {@link SQLiteStatement} for inserting into file system
	 */
	public SQLiteStatement getInsertFileSystemStatement() {
        // The caller owns the returned statement and must close it, as modifyItem does. It has 18
        // placeholders in the column order that bindNewInfraFileMetaData expects.
        StringBuilder insertFileSystemToDatabase = new StringBuilder();
		
		insertFileSystemToDatabase.append("INSERT OR REPLACE INTO ").append(TABLE_FILE_SYSTEM).append("(")
		.append(FileSystemColumns.ITEM_ID).append(", ").append(FileSystemColumns.PARENT_ID).append(", ")
		.append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID).append(", ").append(FileSystemColumns.NAME).append(", ")
		.append(FileSystemColumns.MIME).append(", ").append(FileSystemColumns.ITEM_TYPE).append(", ")
		.append(FileSystemColumns.SIZE).append(", ").append(FileSystemColumns.IS_MIRRORED).append(", ")
		.append(FileSystemColumns.VERSION).append(", ").append(FileSystemColumns.DATE_CREATED).append(", ")
		.append(FileSystemColumns.DATE_META_LAST_MODIFIED).append(", ").append(FileSystemColumns.LAST_REFRESHED_TIME)
		.append(", ").append(FileSystemColumns.IS_META).append(", ").append(FileSystemColumns.IS_CAMERA_BACKUP).append(", ")
		.append(FileSystemColumns.BLOCK_LIST_ID).append(", ").append(FileSystemColumns.NONCE).append(", ")
		.append(FileSystemColumns.PAYLOAD).append(", ").append(FileSystemColumns.DIGEST)
		.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        String SQL_INSERT_INTO_FILE_SYSTEM = insertFileSystemToDatabase.toString();
        SQLiteStatement insert = getDatabase().compileStatement(SQL_INSERT_INTO_FILE_SYSTEM);
        return insert;

    }

    public SQLiteStatement getInsertOrReplacePhotoAlbumsStatement() {
                // Six placeholders: 1 id, 2 parent, 3 count, 4 cover path, 5 the id again for the
                // subquery that copies the current is_favorited, and 6 last refresh time. A new
                // album gets NULL in is_favorited because the subquery finds no row.
                StringBuilder insert = new StringBuilder();
    	insert.append("INSERT OR REPLACE INTO ").append(TABLE_PHOTO_ALBUMS)
    	.append("(")
    	.append(AlbumColumns.ITEM_ID).append(", ")
    	.append(AlbumColumns.PARENT_ID).append(", ")
    	.append(AlbumColumns.COUNT).append(", ")
    	.append(AlbumColumns.ALBUM_COVER_PATH).append(", ")
    	.append(AlbumColumns.IS_FAVORITED).append(", ")
    	.append(AlbumColumns.LAST_REFRESHED_TIME)
    	.append(") VALUES (?, ?, ?, ?, (SELECT ").append(AlbumColumns.IS_FAVORITED).append(" FROM ").
    	append(TABLE_PHOTO_ALBUMS).append(" WHERE ").append(AlbumColumns.ITEM_ID).append(" = ?), ?)"); 

        String SQL_INSERT_OR_REPLACE_INTO_PHOTO_ALBUM = insert.toString();
        SQLiteStatement insertPhotoAlbums = getDatabase().compileStatement(SQL_INSERT_OR_REPLACE_INTO_PHOTO_ALBUM);
        return insertPhotoAlbums;

    }
    
    public SQLiteStatement getInsertMetaTagStatement(String metaFolderType){
        String sqlStatement = null;
        
        // The argument is compared, ignoring case, with the photo folder path "/photos/". The
        // compiled statement writes meta_data rows whose tag is fixed to "photo", binding item id,
        // original date and refresh time.
        if(metaFolderType.equalsIgnoreCase(getMetaFolderPathForMetaType(MetaFolder.PHOTO))){
        	sqlStatement = INSERT_INTO_META_DATA_PHOTO;
        }
        
        SQLiteStatement sql = getDatabase().compileStatement(sqlStatement);
        return sql;

    }

    public SQLiteStatement getInsertDownloadStatement() {
        // Binding order is id, mime, name, local path, type, downloaded and retry counter, as in
        // downloadFile.
        SQLiteStatement sqlStatement = getDatabase().compileStatement(INSERT_INTO_DOWNLOAD);
        return sqlStatement;
    }
    
    /**
     * Gets all tracks from the database
     *
     * @param sortType The sort type passed on to the music query
     * @return A cursor over the music meta items
     */
    public Cursor getAllTracks(int sortType) {
        return getMusic(null, sortType);
    }
    
    /**
     * Gets ten recent downloads of a certain type
     *
     * @param mimeType The mime type to search for: image, audio, video, anything else for other files, or null for all
     * @return Returns a cursor with the recent downloads.
     */
    public Cursor getTenFavorites(String mimeType) {
        // The inner query takes the ten newest finished favorites by _id. The joins then add file
        // and category data, and the mime filter runs afterwards, so fewer than ten rows can come
        // back. When a filter is given, rows whose item is missing from file_system or has a NULL
        // mime fail both LIKE and NOT LIKE.
        StringBuilder getHighLight = new StringBuilder();
        
        getHighLight.append("SELECT ")
        .append("A.").append(FileSystemColumns._ID).append(", ")
        .append("A.").append(FileSystemColumns.ITEM_ID).append(", ")
        .append("A.").append(FileSystemColumns.NAME).append(", ")
        .append("A.").append(FileSystemColumns.MIME).append(", ")
        .append("A.").append(DownloadColumns.DOWNLOADED).append(", ")
        .append("A.").append(DownloadColumns.DOWNLOAD_TYPE).append(", ")
        .append("A.").append(DownloadColumns.LOCAL_PATH).append(", ")
        .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID).append(", ")
        .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.IS_META).append(", ")
        .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.PARENT_ID).append(", ")
        .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.SIZE).append(", ")
        .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_TYPE).append(", ")
        .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.IS_MIRRORED).append(", ")
        .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.BLOCK_LIST_ID).append(", ")
        .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.NONCE).append(", ")
        .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.PAYLOAD).append(", ")
        .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.DIGEST).append(", ")
        .append(TABLE_META_DATA).append(".").append(MetaDataColumns.META_TAG)
        .append(" FROM ")
        .append("(SELECT ").append(DownloadColumns._ID).append(", ")
            .append(DownloadColumns.ITEM_ID).append(", ")
            .append(DownloadColumns.NAME).append(", ")
            .append(DownloadColumns.MIME).append(", ")
            .append(DownloadColumns.DOWNLOADED).append(", ")
            .append(DownloadColumns.DOWNLOAD_TYPE).append(", ")
            .append(DownloadColumns.LOCAL_PATH)
            .append(" FROM ").append(TABLE_DOWNLOAD)
            .append(" WHERE ").append(DownloadColumns.DOWNLOAD_TYPE).append(" = ").append(DownloadType.FAVORITE)
            .append(" AND ").append(DownloadColumns.DOWNLOADED).append(" = 1")
            .append(" ORDER BY ").append(DownloadColumns._ID).append(" DESC LIMIT 10 ) AS A")
            .append(" LEFT JOIN ")
            .append(TABLE_FILE_SYSTEM).append(" ON ").append("A.")
            .append(DownloadColumns.ITEM_ID).append(" = ")
            .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID);
        
        getHighLight.append(" LEFT JOIN ")
            .append(TABLE_META_DATA).append(" ON ")
            .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID).append(" = ")
            .append(TABLE_META_DATA).append(".").append(MetaDataColumns.ITEM_ID);
		if (mimeType != null) {
		    // "WHERE 1" is always true and lets every branch start with AND. mimeType "image",
		    // "audio" or "video" keeps that kind of file; any other value keeps files that match
		    // none of the three.
		    getHighLight.append(" WHERE 1");
	        	if (mimeType.equals("image")) {
	        	    getHighLight.append(" AND ").append(TABLE_FILE_SYSTEM).append(".")
	            	.append(FileSystemColumns.MIME + " LIKE '%image%'");
	        	} else if (mimeType.equals("audio")) {
	        	    getHighLight.append(" AND ").append(TABLE_FILE_SYSTEM).append(".")
	            	.append(FileSystemColumns.MIME + " LIKE '%audio%'");
	            } else if (mimeType.equals("video")) {
	        	    getHighLight.append(" AND ").append(TABLE_FILE_SYSTEM).append(".")
	            	.append(FileSystemColumns.MIME + " LIKE '%video%'");
	            } else {
	                getHighLight.append(" AND ").append(TABLE_FILE_SYSTEM).append(".")
	                .append(FileSystemColumns.MIME + " NOT LIKE '%image%'").append(" AND ").append(TABLE_FILE_SYSTEM).append(".")
	                .append(FileSystemColumns.MIME + " NOT LIKE '%audio%'").append(" AND ").append(TABLE_FILE_SYSTEM).append(".")
	                .append(FileSystemColumns.MIME + " NOT LIKE '%video%'");
	            }
        }
        getHighLight.append(" GROUP BY ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID);
        
        Cursor cTenFavorites = getDatabase().rawQuery(getHighLight.toString(), null);

        return cTenFavorites;
    }

    public Cursor getSingleTrack(String path, Context applicationContext) {
        return null;
    }

    public NewInfraFileMetaData getMusicAlbumWithPath(String parent) {
        return null;
    }

    public String getFavoriteLocalPath(NewInfraFileMetaData file) {
        return null;
    }

    /**
     * @return The highest version among the meta items, or -1 if there are none
     */
    public int getMetaHistoryVersion() {
        // Joins file_system with meta_data on id, so any row with a matching id counts, whatever
        // its is_meta. It returns the version of the first row after sorting by version
        // descending.
        int version = -1;
        StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT ").append(FileSystemColumns.VERSION)
        .append(" FROM ").append(TABLE_FILE_SYSTEM)
        .append(" JOIN ").append(TABLE_META_DATA).append(" ON ")
        .append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID).append(" = ")
        .append(TABLE_META_DATA).append(".").append(MetaDataColumns.ITEM_ID)
        .append(" ORDER BY ").append(FileSystemColumns.VERSION).append(" DESC LIMIT 1");
        LogUtil.d(TAG, "The SQL query is " + rawQuery);

        Cursor mCursor = getDatabase().rawQuery(rawQuery.toString(), null);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            version = mCursor.getInt(0);
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return version;
    }

    public Cursor getPhotos(String albumId, String filter, int photoSortType) {
        // A null albumId lists all photo meta items; otherwise only those whose parent_id is the
        // album id.
        String query = getRawQueryForMetaItems(MetaFolder.PHOTO, albumId, filter, photoSortType);
        LogUtil.d(TAG, "The photos query is " + query);
        return getDatabase().rawQuery(query, null);
    }

    public Cursor getPhotosfromDirectory(String mCurrentAbsoluteParentPath, int myInfiniteDriveSortType) {
        return null;
    }

    /**
     * Marks an album as favorite and queues its images for download
     * @param album The album to favorite
     */
    public void favoritePhotoAlbum(Album album) {
        // Sets is_favorited on the album row in its own transaction, then queues every image under
        // the album as a favorite download to the album's local path. Each download runs in its
        // own transaction, so a failure midway leaves the album flagged with only part of its
        // images queued.
        StringBuilder favoriteAlbum = new StringBuilder();
        favoriteAlbum.append("UPDATE ").append(TABLE_PHOTO_ALBUMS)
        .append(" SET ").append(AlbumColumns.IS_FAVORITED).append(" = 1")
        .append(" WHERE ").append(AlbumColumns.ITEM_ID).append(" = ?");
        LogUtil.d(TAG, "favorite photo album sql: " + favoriteAlbum.toString());

        SQLiteStatement updateAlbum = getDatabase().compileStatement(favoriteAlbum.toString());
        getDatabase().beginTransaction();
        updateAlbum.bindString(1, album.mId);
        try {
            updateAlbum.execute();
            getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            getDatabase().endTransaction();
        }

        downloadPhotoAlbumFiles(album.mId, album.mLocalPath, "image/*", DownloadType.FAVORITE);
    }

    public void downloadPhotoAlbumFiles(String albumId, String localpath, String mime, int downloadType) {
        // Images are chosen by a mime containing "image" and a parent_id equal to the album id;
        // the mime argument is only stored on the download rows. Queuing an image again with the
        // same path and type replaces its row, which resets downloaded to 0.
        StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT ").append(FileSystemColumns.ITEM_ID).append(", ").append(FileSystemColumns.NAME)
        .append(" FROM ").append(TABLE_FILE_SYSTEM)
        .append(" WHERE parent_id = ?").append(" AND ").append(FileSystemColumns.MIME).append(" LIKE '%image%'");

        Cursor c = getDatabase().rawQuery(rawQuery.toString(), new String[]{albumId});
        if (c != null) {
            while (c.moveToNext()) {
                String itemId = c.getString(0);
                String name = c.getString(1);
                downloadFile(downloadType, itemId, name, mime, localpath);
            }
            c.close();
        }
    }
	
	/*
	 * 
	 * This function will return the local favorites, for which the user has done a download local on the device
	 * 
	 * @return A Cursor which has the mime of the local file and the local path.
	 */
	public Cursor getDownloadedLocalPath() {
		// Returns the local paths of finished favorites with the mime of the matching file_system
		// row. The mime is NULL when the item is no longer cached.
		StringBuilder rawQuery = new StringBuilder();

        rawQuery.append("SELECT ")
		.append(DownloadColumns.LOCAL_PATH).append(", ")
		.append("(SELECT ").append(FileSystemColumns.MIME).append(" FROM ").append(TABLE_FILE_SYSTEM).
		append(" WHERE ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID).append(" = ").
		append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.ITEM_ID).append(") as ").append(FileSystemColumns.MIME)
		.append(" FROM ").append(TABLE_DOWNLOAD)
		.append(" WHERE ").append(DownloadColumns.DOWNLOAD_TYPE).append(" = ? ").append("AND ")
        .append(DownloadColumns.DOWNLOADED).append(" = 1");


		Cursor c= getDatabase().rawQuery(rawQuery.toString(), new String[]{Integer.toString(DownloadType.FAVORITE)});
		return c;
    }

	
	/**
	 * Gets all downloads from the download table
	 * 
	 * @param downloadType The {@link DownloadType} download type to search for
	 * @param downloadWhich The {@link DownloadWhich} download which to search for
	 * @param filter Any filter to greatly restrict the search
	 * @param sort Any optional sort type to sort results by
	 * @return A cursor over the matching downloads
	 */
	public Cursor getDownloads(int downloadType, int downloadWhich, String filter, int sort) {
		
		// The downloaded condition goes inside the ON clause, before its closing parenthesis;
		// DownloadWhich.ALL, or any value other than 0 and 1, adds none. The inner join drops
		// download rows whose item is not in file_system. The LEFT JOIN keeps items without a
		// meta_data row, with a NULL meta_tag. Only the download type is bound; the filter is
		// inlined with quotes doubled.
		StringBuilder rawQuery = new StringBuilder();
		rawQuery.append("SELECT ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns._ID).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.MIME).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.ITEM_ID).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.SIZE).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_TYPE).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.IS_META).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.NAME).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOADED).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.LOCAL_PATH).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID)
		.append(", ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOAD_TYPE).append(",")
        .append(TABLE_META_DATA).append(".").append(MetaDataColumns.META_TAG)
		.append(" FROM ").append(TABLE_DOWNLOAD).append(" INNER JOIN ")
		.append(TABLE_FILE_SYSTEM)
		.append(" ON (").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID).append(" = ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.ITEM_ID).append(" AND ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOAD_TYPE)
		.append(" = ?");


		if (downloadWhich == DownloadWhich.PendingOnly)
		{
			rawQuery.append(" AND ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOADED)
			.append(" = 0)");
		}
		else if (downloadWhich == DownloadWhich.DownloadCompleted)
		{
			rawQuery.append(" AND ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOADED)
			.append(" = 1)");
		}
		else
		{
			rawQuery.append(")");
		}
        rawQuery.append(" LEFT JOIN ").
            append(TABLE_META_DATA).append(" ON (").append(TABLE_FILE_SYSTEM).append(".").
            append(FileSystemColumns.ITEM_ID).append(" = ").append(TABLE_META_DATA).append(".").
            append(MetaDataColumns.ITEM_ID);
        rawQuery.append(")");

		if (filter != null)
		{
			rawQuery.append(" WHERE ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.NAME)
			.append(" LIKE '%").append(filter.replace("'", "''")).append("%'");
		}
		
		rawQuery.append(" GROUP BY ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID);//Avoid duplicates

        switch (sort) {
        case 0: // by name
    		rawQuery.append(" ORDER BY ");
    		rawQuery.append(TABLE_FILE_SYSTEM).append(".");
    		rawQuery.append(FileSystemColumns.NAME).append(" COLLATE NOCASE ").append(" ASC");
    		break;
        case 1: // newest first
    		rawQuery.append(" ORDER BY ");
    		rawQuery.append(TABLE_DOWNLOAD).append(".");
    		rawQuery.append(DownloadColumns._ID).append(" DESC");
    		break;
        default:
    		break;
        }
		
		Cursor c = getDatabase().rawQuery(rawQuery.toString(), new String[]{Integer.toString(downloadType)});
		return c;
	}
	
	public Cursor getFileFromFavorites(String mimeLike, String filter, int sort)
	{
		// mimeLike is tested with contains, so "image/jpeg" takes the image branch. A value
		// containing none of the three words keeps only files that match none of them, and
		// mimeLike must not be null. The filter is added with AND because a WHERE is always
		// present. Sort values other than 0 and 1 add no ORDER BY.
		StringBuilder rawQuery = new StringBuilder();
		rawQuery.append("SELECT ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns._ID).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.MIME).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.ITEM_ID).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.SIZE).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_TYPE).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.IS_META).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.BLOCK_LIST_ID).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.NONCE).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.PAYLOAD).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.DIGEST).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.NAME).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOADED).append(", ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.LOCAL_PATH).append(", ")
		.append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID)
		.append(", ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOAD_TYPE).append(",")
        .append(TABLE_META_DATA).append(".").append(MetaDataColumns.META_TAG)
		.append(" FROM ").append(TABLE_DOWNLOAD).append(" INNER JOIN ").append(TABLE_FILE_SYSTEM)
		.append(" ON (").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID).append(" = ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.ITEM_ID).append(" AND ")
		.append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.DOWNLOAD_TYPE)
		.append(" = ? )");
        rawQuery.append(" LEFT OUTER JOIN ").
            append(TABLE_META_DATA).append(" ON (").append(TABLE_FILE_SYSTEM).append(".").
                append(FileSystemColumns.ITEM_ID).append(" = ").append(TABLE_META_DATA).append(".").
                append(MetaDataColumns.ITEM_ID).append(")");

		if(mimeLike.contains("image"))
		{
            rawQuery.append(" WHERE ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.MIME)
            .append(" LIKE '%image%'");
		}
		else if (mimeLike.contains("audio"))
		{
            rawQuery.append(" WHERE ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.MIME)
            .append(" LIKE '%audio%'");
		}
		else if (mimeLike.contains("video"))
		{
            rawQuery.append(" WHERE ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.MIME)
            .append(" LIKE '%video%'");
		}
		else
		{
            rawQuery.append(" WHERE ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.MIME)
            .append(" NOT LIKE '%image%'").append(" AND ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.MIME)
            .append(" NOT LIKE '%audio%'").append(" AND ").append(TABLE_DOWNLOAD).append(".")
            .append(DownloadColumns.MIME + " NOT LIKE '%video%'");
		}

		if (filter != null) {
			rawQuery.append(" AND ").append(TABLE_DOWNLOAD).append(".").append(DownloadColumns.NAME)
			.append(" LIKE '%").append(filter.replace("'", "''")).append("%'");
		}

		rawQuery.append(" GROUP BY ").append(TABLE_FILE_SYSTEM).append(".").append(FileSystemColumns.ITEM_ID);//Avoid duplicates

        switch (sort) {
    		case 0: // by name
	    		rawQuery.append(" ORDER BY ");
	    		rawQuery.append(TABLE_FILE_SYSTEM).append(".");
	    		rawQuery.append(FileSystemColumns.NAME).append(" COLLATE NOCASE ").append(" ASC");
	    		break;
    		case 1: // newest first
	    		rawQuery.append(" ORDER BY ");
	    		rawQuery.append(TABLE_DOWNLOAD).append(".");
	    		rawQuery.append(DownloadColumns._ID).append(" DESC");
	    		break;
        }

		Cursor c = getDatabase().rawQuery(rawQuery.toString(), new String[]{Integer.toString(DownloadType.FAVORITE)});
		return c;
	}

    /**
     * Removes the favorite download record for a local path.
     *
     * @param localPath The local path of the files to be unfavorited
     */
    public void unfavoriteFile( String localPath) {
		// Deletes favorite rows by local path. Each deleted row fires the trigger that queues that
		// path in pending_delete, so the downloaded copy is later removed from storage.
		StringBuilder unfavorite = new StringBuilder();
		unfavorite.append("DELETE FROM ").append(TABLE_DOWNLOAD)			
		.append(" WHERE ")
		.append(DownloadColumns.LOCAL_PATH).append(" = ?")
		.append(" AND ").append(DownloadColumns.DOWNLOAD_TYPE).append(" = ?");
		SQLiteStatement deleteFavorite = getDatabase().compileStatement(unfavorite.toString());
		SQLiteDatabase db = getDatabase();

		db.beginTransaction();
		deleteFavorite.bindString(1, localPath);
		deleteFavorite.bindLong(2, DownloadType.FAVORITE);
		try{ 
			deleteFavorite.execute();
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.getStackTrace();
		}finally{
			db.endTransaction();
		}
    }
	
	/**
	 * Queues an item for download
	 * @param downloadType The {@link DownloadType} of the download which can be e.g. FAVORITE or EXPORT
	 * @param itemId The id of the item to download
	 * @param name The name of the item
     * @param mime The mime type of the item
	 * @param downloadLocation The local path of the downloaded item
	 */
    public void downloadFile(int downloadType, String itemId, String name, 
            String mime, String downloadLocation) {
		// Adds one row with downloaded 0 and retry counter 0. mime and location are optional and
		// stored as NULL when absent; name must not be null. The table's UNIQUE key includes
		// local_path, so a repeat with the same path and type replaces the row, while repeats
		// without a location add new rows.
		SQLiteStatement insertFavorite = getDatabase().compileStatement(INSERT_INTO_DOWNLOAD);
		SQLiteDatabase db = getDatabase();

		db.beginTransaction();
		insertFavorite.bindString(1, itemId);
        if (mime != null)
        {
            insertFavorite.bindString(2, mime);
        }
		insertFavorite.bindString(3, name);
		if(downloadLocation != null)
		{
			insertFavorite.bindString(4, downloadLocation);
		}

		insertFavorite.bindLong(5, downloadType);
		insertFavorite.bindLong(6, 0);
		insertFavorite.bindLong(7, 0);
		try{ 
			insertFavorite.execute();
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.getStackTrace();
		}finally{
			db.endTransaction();
		}
	}
    
    /**
	 * Removes the download record of an item
	 * @param itemId The id of the item
     * @param downloadType  The {@link DownloadType} download type can be either Favorite or Export
	 */
	public void unfavoriteFile(  int downloadType, String itemId) {
		// Deletes every row of the item with this type, whatever its path. For FAVORITE, each
		// deletion queues the row's local path through the trigger.
		StringBuilder unfavorite = new StringBuilder();
		unfavorite.append("DELETE FROM ").append(TABLE_DOWNLOAD)			
		.append(" WHERE ")
		.append(DownloadColumns.ITEM_ID).append(" = ?")
		.append(" AND ").append(DownloadColumns.DOWNLOAD_TYPE).append(" = ?");
		SQLiteStatement deleteFavorite = getDatabase().compileStatement(unfavorite.toString());
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		deleteFavorite.bindString(1, itemId);
		deleteFavorite.bindLong(2, downloadType);
		try{ 
			deleteFavorite.execute();
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.getStackTrace();
		}finally{
			db.endTransaction();
		}
	}
	
	/**
     * To delete the old export record when rename a local file (the local file's name is the same as the local_path in the download table )
	 * @param file
	 */
	public void deleteExportedRecord(NewInfraFileMetaData file) {
        // Restricting the delete to the EXPORT type keeps the favorite trigger from firing, so the
        // exported file is not queued for deletion.
        LogUtil.v(TAG, "--doneFileExport-delete filename: " + file.mName + " downloadpath:"
                + file.mLocalPath + " id: " + file.mId);
		getDatabase().delete(TABLE_DOWNLOAD, DownloadColumns.LOCAL_PATH + " = ? AND " 
               + DownloadColumns.ITEM_ID + " = ? AND "
                + DownloadColumns.DOWNLOAD_TYPE + " = ? "
				, new String[]{file.mLocalPath, file.mId, Integer.toString(DownloadType.EXPORT)});
	}
	
	public void unfavoritePhotoAlbum(Album album)
	{
		// Clears the album flag in its own transaction, then removes the favorite row of every
		// image under the album, one item at a time.
		StringBuilder updateAlbum = new StringBuilder();
		updateAlbum.append("UPDATE ").append(TABLE_PHOTO_ALBUMS)
		.append(" SET ").append(AlbumColumns.IS_FAVORITED).append(" = 0")
		.append(" WHERE ").append(AlbumColumns.ITEM_ID).append(" = ? ");
		
		SQLiteStatement updateAlbumSql = getDatabase().compileStatement(updateAlbum.toString());
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		updateAlbumSql.bindString(1, album.mId);
		
		try{ 
			updateAlbumSql.execute();
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.getStackTrace();
		}finally{
			db.endTransaction();
		}
		
		StringBuilder rawQuery = new StringBuilder();
		rawQuery.append("SELECT ").append(FileSystemColumns.ITEM_ID).append(" FROM ").append(TABLE_FILE_SYSTEM)
		.append(" WHERE parent_id = ?").append(" AND ").append(FileSystemColumns.MIME).append(" LIKE '%image%'");
		Cursor c = getDatabase().rawQuery(rawQuery.toString(), new String[]{album.mId});
		
		try 
		{
			while(c.moveToNext())
			{
				// Each delete fires the favorite trigger and queues
				// the image's local copy for removal.
				unfavoriteFile(DownloadType.FAVORITE, c.getString(0));
			}
		}
		catch(Exception e)
		{
			e.getStackTrace();
		}
		finally
		{
			c.close();
		}
	}
	
	public void cancelAllTransfers(String account)
	{
		// Pending favorite downloads (type 1, downloaded 0) are removed for every account, because
		// the download table has no account column; pending exports and finished downloads stay.
		// Only this account's pending uploads are removed, and finished ones stay. Each removed
		// favorite row fires the trigger and queues its local path for deletion.
		String downloadWhere = DownloadColumns.DOWNLOAD_TYPE+" = 1"
		+ " AND "
		+ DownloadColumns.DOWNLOADED+ " = 0"
		;
		String uploadWhere = UploadColumns.ACCOUNT +" = ? "
		+ " AND "
		+ UploadColumns.UPLOADED + " = 0"
		;
		
		SQLiteDatabase db = getDatabase();
		db.delete(TABLE_DOWNLOAD, downloadWhere, null);
		db.delete(TABLE_UPLOAD, uploadWhere, new String [] {account});
		
	}

    /**
     * This will remove one upload from the database based on the filename and remote directory
     * @param fileToUpload The file to remove from the upload queue
     * @param account The user's account
     */
    public void removeFileFromUpload(FileToUpload fileToUpload, String account)
    {
    	// Matches name, local path, account, camera flag and destination, and a null destination
    	// matches only NULL. removeItemFromUpload differs: it also matches an empty destination
    	// and ignores the name. Nothing happens for a null account.
    	if (account != null)
    	{
    		if(fileToUpload.mDestinationPath == null)
    		{
	    		getDatabase().delete(TABLE_UPLOAD, UploadColumns.LOCAL_PATH+" = ?"
						+ " AND "
						+ UploadColumns.ACCOUNT+ " = ?"
						+ " AND "
						+ UploadColumns.NAME+ " = ?" 
						+ " AND "
						+ UploadColumns.DESTINATION_PATH +" IS NULL"
						+ " AND "
						+ UploadColumns.AUTO_UPLOAD +" = "+(fileToUpload.mbCameraUpload ? 1 : 0)
						, new String[]{fileToUpload.mSourcePath, account, fileToUpload.mName });
    		}
			else
			{
                getDatabase().delete(TABLE_UPLOAD, UploadColumns.LOCAL_PATH+" = ?"
						+ " AND "
						+ UploadColumns.ACCOUNT+ " = ?"
						+ " AND "
						+ UploadColumns.NAME+ " = ?"
						+ " AND "
						+ UploadColumns.DESTINATION_PATH +" = ?"
						+ " AND "
						+ UploadColumns.AUTO_UPLOAD +" = "+(fileToUpload.mbCameraUpload ? 1: 0)
						, new String[]{fileToUpload.mSourcePath, account, fileToUpload.mName, fileToUpload.mDestinationPath});
			}
    	}
        
    }
    
    /**
	 * Queues a file for upload unless it is already in the pending upload table
	 * @param name The filename
	 * @param localPath The local path of the file
	 * @param filePath The remote destination path, can be null
	 * @param user The account
	 * @param isAutoUpload Whether this is an auto upload
	 **/
	public void isPendingUpload(String name, String localPath, String filePath, String user, boolean isAutoUpload)
	{
		
		// Queues the file only if no row exists for the same local path, account and camera flag.
		// With a null filePath any destination matches, so a file already queued elsewhere is not
		// queued again; when a path is given, the destination must match exactly. New rows are
		// queued with overwrite off.
		if(user != null)
		{
			StringBuilder selection = new StringBuilder();
			selection.append(UploadColumns.LOCAL_PATH).append(" = ? AND ").
			append(UploadColumns.ACCOUNT).append(" = ?").
			append(" AND ").append(UploadColumns.AUTO_UPLOAD).append(" = ").append(isAutoUpload ? 1 : 0);
			
			String []args;
			
			if (filePath != null)
			{
				selection.append(" AND ").append(UploadColumns.DESTINATION_PATH).append(" = ?");
				args = new String[]{ localPath, user, filePath};
			}
			else
			{
				args= new String[]{ localPath, user};
			}
			
			SQLiteDatabase db = getDatabase();
			Cursor c = db.query(TABLE_UPLOAD, null, 
					selection.toString(), args, null, null, null, null);
			
			if(c!=null){
                LogUtil.d("TAG", "Check to see if the file is in the pending upload table" +
						"---COUNT = " + c.getCount());
                if(c.getCount() == 0){
                    queueForUpload(name, localPath, filePath, user, isAutoUpload, false);
				}
				c.close();
			}
		}
	}
    
    public boolean hasOnboardShownFor(String account) {
        // The account only gates the call; settings are not stored per account, so the flag is
        // global. The first row with the key decides, and a missing row reads as false.
        boolean bHasShown = false;

        if (account != null) {
            SQLiteDatabase db = getDatabase();

            Cursor c = db.query(
                NewInfraLorladorDatabase.TABLE_USER_SETTINGS, 
                new String[]{ UserSettingsColumns.SETTING_VALUE }, 
                UserSettingsColumns.SETTING_KEY + " = ?", 
                new String[]{ NewInfraLorladorDatabase.SETTING_ONBOARD_SHOWN}, 
                null, 
                null,
                null);

            if (c.getCount() > 0) {
                c.moveToFirst();
                bHasShown = Boolean.valueOf(c.getString(0));
            }

            c.close();
        }
        return bHasShown;
    }

    public void onBoardShownFor(boolean bShown) {
        // Insert, then update: the insert adds the key when needed, and the update writes the
        // value to every row with that key, so readers see the new value whichever row they read
        // first.
        ContentValues cv = new ContentValues();
        cv.put(UserSettingsColumns.SETTING_KEY, NewInfraLorladorDatabase.SETTING_ONBOARD_SHOWN);
        cv.put(UserSettingsColumns.SETTING_VALUE, bShown ? "true" : "false");

        SQLiteDatabase db = getDatabase();
        db.insertWithOnConflict(
                NewInfraLorladorDatabase.TABLE_USER_SETTINGS, 
                null, 
                cv, 
                SQLiteDatabase.CONFLICT_IGNORE);

        ContentValues initialValues = new ContentValues();
        initialValues.put(UserSettingsColumns.SETTING_VALUE, bShown ? "true" : "false");
        
        db.update(
                NewInfraLorladorDatabase.TABLE_USER_SETTINGS, 
                initialValues, 
                UserSettingsColumns.SETTING_KEY + " = ?", 
                new String[]{ NewInfraLorladorDatabase.SETTING_ONBOARD_SHOWN});
    }

    public boolean hasV2TourShownFor(String account) {
        // Same read as hasOnboardShownFor, using the V2 tour key.
        boolean bHasShown = false;

        if (account != null) {
            SQLiteDatabase db = getDatabase();

            Cursor c = db.query(
                    NewInfraLorladorDatabase.TABLE_USER_SETTINGS,
                    new String[]{ UserSettingsColumns.SETTING_VALUE },
                    UserSettingsColumns.SETTING_KEY + " = ?",
                    new String[]{ NewInfraLorladorDatabase.SETTING_V2_TOUR_SHOWN},
                    null,
                    null,
                    null);

            if (c.getCount() > 0) {
                c.moveToFirst();
                bHasShown = Boolean.valueOf(c.getString(0));
            }

            c.close();
        }
        return bHasShown;
    }

    public void v2TourShownFor(boolean bShown) {
        // Same insert-then-update pattern as onBoardShownFor, using the V2 tour key.
        ContentValues cv = new ContentValues();
        cv.put(UserSettingsColumns.SETTING_KEY, NewInfraLorladorDatabase.SETTING_V2_TOUR_SHOWN);
        cv.put(UserSettingsColumns.SETTING_VALUE, bShown ? "true" : "false");

        SQLiteDatabase db = getDatabase();
        db.insertWithOnConflict(
                NewInfraLorladorDatabase.TABLE_USER_SETTINGS,
                null,
                cv,
                SQLiteDatabase.CONFLICT_IGNORE);

        ContentValues initialValues = new ContentValues();
        initialValues.put(UserSettingsColumns.SETTING_VALUE, bShown ? "true" : "false");

        db.update(
                NewInfraLorladorDatabase.TABLE_USER_SETTINGS,
                initialValues,
                UserSettingsColumns.SETTING_KEY + " = ?",
                new String[]{ NewInfraLorladorDatabase.SETTING_V2_TOUR_SHOWN});
    }

    public boolean hasCameraBackupReminderShownFor(String account) {
        // Same read as hasOnboardShownFor, using the camera backup reminder key.
        boolean bHasShown = false;

        if (account != null) {
            SQLiteDatabase db = getDatabase();

            Cursor c = db.query(
                    NewInfraLorladorDatabase.TABLE_USER_SETTINGS,
                    new String[]{ UserSettingsColumns.SETTING_VALUE },
                    UserSettingsColumns.SETTING_KEY + " = ?",
                    new String[]{ NewInfraLorladorDatabase.SETTING_CAMERA_BACKUP_REMINDER_SHOWN},
                    null,
                    null,
                    null);

            if (c.getCount() > 0) {
                c.moveToFirst();
                bHasShown = Boolean.valueOf(c.getString(0));
            }

            c.close();
        }
        return bHasShown;
    }

    public void cameraBackupReminderShownFor(boolean bShown) {
        // Same insert-then-update pattern as onBoardShownFor, using the camera backup reminder
        // key.
        ContentValues cv = new ContentValues();
        cv.put(UserSettingsColumns.SETTING_KEY, NewInfraLorladorDatabase.SETTING_CAMERA_BACKUP_REMINDER_SHOWN);
        cv.put(UserSettingsColumns.SETTING_VALUE, bShown ? "true" : "false");

        SQLiteDatabase db = getDatabase();
        db.insertWithOnConflict(
                NewInfraLorladorDatabase.TABLE_USER_SETTINGS,
                null,
                cv,
                SQLiteDatabase.CONFLICT_IGNORE);

        ContentValues initialValues = new ContentValues();
        initialValues.put(UserSettingsColumns.SETTING_VALUE, bShown ? "true" : "false");

        db.update(
                NewInfraLorladorDatabase.TABLE_USER_SETTINGS,
                initialValues,
                UserSettingsColumns.SETTING_KEY + " = ?",
                new String[]{ NewInfraLorladorDatabase.SETTING_CAMERA_BACKUP_REMINDER_SHOWN});

    }
    
    public InAppMessage getTopPriorityMessage() {
        
        // Lower priority numbers rank first. The minimum is taken over all rows, including
        // messages already marked received. Only unreceived rows at exactly that priority are
        // candidates, and the first one found is returned with its fields set in select-list
        // order.
        InAppMessage msg = null;
        StringBuilder rawQuery1 = new StringBuilder();
        
        rawQuery1.append("SELECT MIN(").append("priority").append(")")
        .append(" FROM ").append(TABLE_MESSAGES);
        
        Cursor min = getDatabase().rawQuery(rawQuery1.toString(), null);
        
        int priority = -1;
        
        if (min != null) {
            if (min.moveToNext()) {
                priority = min.getInt(0);
            }
        }
        
        if (priority == -1) {
            return null;
        }
        min.close();
        
        
        StringBuilder rawQuery2 = new StringBuilder();
        rawQuery2.append("SELECT ")
                    .append("priority").append(", ")
                    .append("topic").append(", ")
                    .append("title").append(", ")
                    .append("message").append(", ")
                    .append("button_text").append(", ")
                    .append("url").append(", ")
                    .append("published").append(", ")
                    .append("expires").append(", ")
                    .append("slug").append(", ")
                    .append("instance_id");
        
        rawQuery2.append(" FROM ")
                    .append(TABLE_MESSAGES)
                    .append(" WHERE ").append("sent_msg_received")
                    .append(" = 0")
                    .append(" AND ").append("priority" + " = " + Integer.toString(priority));

        Cursor c = getDatabase().rawQuery(rawQuery2.toString(), null);
        
        if (c != null) {
            if (c.moveToNext()) {
                LogUtil.d(TAG, "getTopPriorityMessage --- column count: " + c.getColumnCount()
                        + "----row count: " + c.getCount());

                msg = new InAppMessage();
                
                msg.setmPriority(c.getInt(0));
                msg.setmTopic(c.getString(1));
                msg.setmTitle(c.getString(2));
                msg.setmMessage(c.getString(3));
                msg.setmButtonText(c.getString(4));
                msg.setmUrl(c.getString(5));
                msg.setmPublished(c.getLong(6));
                msg.setmExpires(c.getLong(7));
                msg.setmSlug(c.getString(8));
                msg.setmInstanceId(c.getString(9));
            }
        }
        
        c.close();
        
        return msg;
    }
    
    public Cursor getFileToDelete() {
        // Lists the local paths queued by the favorite-delete trigger. The caller removes each
        // file, calls favoriteFileDeleted with its path and closes the cursor.
        // DownloadColumns.LOCAL_PATH is used because its value equals the pending_delete column
        // name.
        SQLiteDatabase db = getDatabase();
        
        Cursor c = db.query(NewInfraLorladorDatabase.TABLE_PENDING_DELETE, 
                new String[]{ DownloadColumns.LOCAL_PATH}, 
                null, null, null, null, null);
        
        return c;
    }
    
    public void favoriteFileDeleted(String localPath) {
        // Removes the path's queue entry; if the same favorite is deleted again later, the trigger
        // queues it anew.
        SQLiteDatabase db = getDatabase();
        db.delete(TABLE_PENDING_DELETE, "local_path = ?", new String[] {localPath});
    }
    
    public void insertMessages(ArrayList<InAppMessage> messages, long timestamp) {
        //insert the message into database
        for (int i = 0; i < messages.size(); i++) {
            
            // Stops between messages when the thread is interrupted, keeping the messages already
            // stored. Each message compiles its own statement and commits in its own transaction,
            // and null entries are skipped. Optional text fields left unbound store NULL, while a
            // null instance id makes bindString throw before the transaction starts. The insert
            // does not list sent_msg_received, so replacing an existing instance_id resets it to
            // the default 0.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            InAppMessage msg = messages.get(i);
            
            SQLiteStatement insertMessage = getDatabase().compileStatement(SQL_INSERT_INTO_MESSAGES);
            
            SQLiteDatabase db = getDatabase();
            if (msg != null) {
                insertMessage.bindLong(1, msg.getmPriority());
                if (msg.getmTopic() != null) {
                    insertMessage.bindString(2, msg.getmTopic());
                }
                if (msg.getmTitle() != null) {
                    insertMessage.bindString(3, msg.getmTitle());
                }
                if (msg.getmMessage() != null) {
                    insertMessage.bindString(4, msg.getmMessage());
                }
                if (msg.getmButtonText() != null) {
                    insertMessage.bindString(5, msg.getmButtonText());
                }
                if (msg.getmUrl() != null) {
                    insertMessage.bindString(6, msg.getmUrl());
                }
                insertMessage.bindLong(7, msg.getmPublished());
                insertMessage.bindLong(8, msg.getmExpires());
                if (msg.getmSlug() != null) {
                    insertMessage.bindString(9, msg.getmSlug());
                }
                insertMessage.bindString(10, msg.getmInstanceId());
                insertMessage.bindLong(11, timestamp);
                db.beginTransaction();
                
                try {
                    insertMessage.execute();
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.getStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    public void deleteMessagesAfter(long timestamp) {
        // Deletes rows whose last_refresh_time is below timestamp, that is, messages not rewritten
        // by the refresh that used it. Failures are printed and ignored.
        try {
            SQLiteDatabase db = getDatabase();
            db.delete(TABLE_MESSAGES,
                    "last_refresh_time" + " < " + timestamp,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void updateMessageWithUserInput(String instance_id, boolean sentMessageReceived) {
        // Matches by instance_id; the number of changed rows is only logged.
        SQLiteDatabase db = getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("sent_msg_received", sentMessageReceived ? 1 : 0);
        
        int nRows = db.update(TABLE_MESSAGES, cv, 
                "instance_id" + " = ?", new String[]{ instance_id});
        
        LogUtil.d(TAG, "updateMessageWithUserInput, rows updated: " + nRows);
    }

    /**
     * @param Id The id of the item
     * @return The non meta item with this id, an empty item if none matches, or null if the query failed
     */
    public NewInfraFileMetaData getMetaDataFromId(String Id) {
        // One object is filled from every matching row in turn, so when the item has rows under
        // several parents, the last row read wins. A query error returns null, while no match
        // returns a fresh empty object.
        NewInfraFileMetaData meta = null;
        StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT ")
        .append(FileSystemColumns._ID).append(", ")
        .append(FileSystemColumns.ITEM_ID).append(", ")
        .append(FileSystemColumns.ABSOLUTE_PARENT_PATH_ID).append(", ")
        .append(FileSystemColumns.PARENT_ID).append(", ")
        .append(FileSystemColumns.NAME).append(", ")
        .append(FileSystemColumns.MIME).append(", ")
        .append(FileSystemColumns.ITEM_TYPE).append(", ")
        .append(FileSystemColumns.SIZE).append(", ")
        .append(FileSystemColumns.IS_MIRRORED).append(", ")
        .append(FileSystemColumns.DATE_CREATED).append(", ")
        .append(FileSystemColumns.DATE_META_LAST_MODIFIED).append(", ")
        .append(FileSystemColumns.VERSION).append(", ")
        .append(FileSystemColumns.IS_CAMERA_BACKUP).append(", ")
        .append(FileSystemColumns.BLOCK_LIST_ID).append(", ")
        .append(FileSystemColumns.NONCE).append(", ")
        .append(FileSystemColumns.PAYLOAD).append(", ")
        .append(FileSystemColumns.DIGEST)
        .append(" FROM ").append(TABLE_FILE_SYSTEM)
        .append(" WHERE ").append(FileSystemColumns.ITEM_ID).append(" = ?")
        .append(" AND ").append(FileSystemColumns.IS_META).append(" = 0");

        Cursor c;
        try {
            c = getDatabase().rawQuery(rawQuery.toString(), new String[]{Id});
        } catch (Exception e) {
            LogUtil.v(TAG, e.toString());
            return null;
        }

        if (c != null) {
            meta = new NewInfraFileMetaData();
            while (c.moveToNext()) {
                NewInfraFileMetaData.mapMetaFromCursor(c, meta);
            }
            c.close();
        }
        return meta;
    }

    public void deletePendingAutoUpload(String account) {
        // String.valueOf turns a null account into "null", which matches no ordinary account, so
        // nothing is deleted for null. Only pending camera rows are removed.
        getDatabase().delete(TABLE_UPLOAD, UploadColumns.ACCOUNT + " = ? AND "
                + UploadColumns.AUTO_UPLOAD + " = 1 AND " + UploadColumns.UPLOADED + " = 0",
                new String[]{String.valueOf(account)});
    }

    public void dismissDialog(String id, String account) {
        // repeat_message 0 removes the message from getInAppMessages, which asks for 1, and the
        // insert statement's COALESCE keeps the 0 on later fetches.
        ContentValues cv = new ContentValues();
        cv.put(InAppMessageColumns.MESSAGE_REPEAT, 0);
        getDatabase().update(TABLE_IN_APP_MESSAGES, cv, InAppMessageColumns.MESSAGE_ID + " = ? AND "
                + InAppMessageColumns.MESSAGE_ACCOUNT + " = ?", new String[]{id, account});
    }

    public void deleteMessagesNotReceived(long timestamp, String account) {
        // Deletes this account's messages fetched before timestamp, that is, those missing from
        // the latest fetch.
        getDatabase().delete(TABLE_IN_APP_MESSAGES, InAppMessageColumns.MESSAGE_FETCHED_TIMESTAMP + " < " + timestamp
                + " AND " + InAppMessageColumns.MESSAGE_ACCOUNT + " = ?", new String[]{account});
    }

    public Cursor getInAppMessages(String account) {
        // Returns only "data" messages of this account that are still set to repeat. Repeat is
        // compared with the string "1", which SQLite converts for the INTEGER column.
        return getDatabase().query(TABLE_IN_APP_MESSAGES, null,
                InAppMessageColumns.MESSAGE_REPEAT + " = ? AND " + InAppMessageColumns.MESSAGE_ACCOUNT + " = ? AND "
                + InAppMessageColumns.MESSAGE_TYPE + " = ? ",
                new String[]{"1", account, "data"}, null, null, null);
    }

    public Cursor getBannerAppMessages(String account) {
        // Returns both banner types for the account, whatever their repeat value. The cursor is
        // counted for logging, which runs the query once before it is returned.
        LogUtil.d(TAG, "The account is " + account);
        Cursor cursor = getDatabase().query(TABLE_IN_APP_MESSAGES, null,
                InAppMessageColumns.MESSAGE_ACCOUNT + " = ? AND (" + InAppMessageColumns.MESSAGE_TYPE + " = ? OR "
                + InAppMessageColumns.MESSAGE_TYPE + " = ? )",
                new String[]{account, "banner_action", "banner_text"}, null, null, null);
        LogUtil.d(TAG, "The banner cursor count is " + cursor.getCount());
        return cursor;
    }
    
    /**
     * Indexes file_system by item id ("id" is the ITEM_ID column name) and by parent_id, the
     * lookup keys of most queries, and indexes upload by parent_id for the folder count queries.
     * These are plain CREATE INDEX statements without IF NOT EXISTS; onCreate runs them on new
     * databases.
     */
    private static final String CREATE_INDEX_FILE_SYSTEM_ITEM_ID = "CREATE INDEX index_file_system_item_id on file_system (id)";
    private static final String INDEX_FILE_SYSTEM_ITEM_ID = "index_file_system_item_id";
    
    private static final String CREATE_INDEX_FILE_SYSTEM_PARENT_ID = "CREATE INDEX index_file_system_parent_id on file_system (parent_id)";
    private static final String INDEX_FILE_SYSTEM_PARENT_ID = "index_file_system_parent_id";
    
    private static final String CREATE_INDEX_UPLOAD_PARENT_ID = "CREATE INDEX index_upload_parent_id on upload (parent_id)";
    private static final String INDEX_UPLOAD_PARENT_ID = "index_upload_parent_id";
    
    private static final String CREATE_INDEX_PHOTO_ALBUMS_ITEM_ID = "CREATE INDEX index_photo_albums_item_id on photo_albums (id)";
    private static final String INDEX_PHOTO_ALBUMS_ITEM_ID = "index_photo_albums_item_id";

    
    /**
     * Deletes an album's meta file_system row when the album row is deleted.
     */
    private static final String TRIGGER_DELETE_ITEM_WHEN_PHOTO_ALBUM_DELETED = "delete_item_when_photo_album_deleted";
    private static final String CREATE_TRIGGER_DELETE_ITEM_WHEN_PHOTO_ALBUMS_DELETED = 
    		"CREATE TRIGGER IF NOT EXISTS "
            + TRIGGER_DELETE_ITEM_WHEN_PHOTO_ALBUM_DELETED
            + " AFTER DELETE ON "
            + TABLE_PHOTO_ALBUMS
            + " BEGIN "
            + " DELETE FROM "
            + TABLE_FILE_SYSTEM
            + " WHERE "
            + FileSystemColumns.ITEM_ID + " = OLD." + AlbumColumns.ITEM_ID
            + " AND "
            + FileSystemColumns.IS_META + " = 1"
            + "; "
            + "END;"; 
    
    private static final String TRIGGER_DELETE_ITEM_WHEN_META_DATA_DELETED = "delete_item_when_meta_data_deleted";
    /**
     * Removes every file_system row with the deleted meta_data id, under any parent and with
     * either meta flag.
     */
    private static final String CREATE_TRIGGER_DELETE_ITEM_ON_METADATA_DELETED = "CREATE TRIGGER IF NOT EXISTS "
            + TRIGGER_DELETE_ITEM_WHEN_META_DATA_DELETED
            + " AFTER DELETE ON "
            + TABLE_META_DATA
            + " BEGIN "
            + " DELETE FROM "
            + TABLE_FILE_SYSTEM
            + " WHERE "
            + FileSystemColumns.ITEM_ID + " = OLD." + MetaDataColumns.ITEM_ID
            + "; "
            + "END;";
    
    private static final String TRIGGER_DELETE_METADATA_WHEN_ITEM_DELETED = "delete_meta_data_when_item_deleted";
    /**
     * Removes the meta_data row of an id when a file_system row with that id is deleted, so
     * deleted items leave the category queries.
     */
    private static final String CREATE_TRIGGER_DELETE_METADATA_ON_ITEM_DELETED = "CREATE TRIGGER IF NOT EXISTS "
            + TRIGGER_DELETE_METADATA_WHEN_ITEM_DELETED
            + "AFTER DELETE ON "
            + TABLE_FILE_SYSTEM
            + " BEGIN "
            + "DELETE FROM "
            + TABLE_META_DATA
            + " WHERE "
            + MetaDataColumns.ITEM_ID
            + " = OLD."
            + FileSystemColumns.ITEM_ID
            + "; "
            + "END;";
    
    private static final String TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE = "delete_favorite_insert_pending_delete";
    /**
     * Fires once per deleted download row and only for favorites. Every deletion path feeds it,
     * including both unfavoriteFile forms, cancelAllTransfers and signOutClearTables.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE = " CREATE TRIGGER IF NOT EXISTS "
            + TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE
            + " AFTER DELETE ON "
            + TABLE_DOWNLOAD
            + " FOR EACH ROW"
            + " WHEN OLD.download_type = 1 BEGIN "
            + " INSERT INTO pending_delete(local_path) VALUES ("
            + " OLD.local_path); "
            + "END;";
    
    /**
     * Column names for the download table. ITEM_ID, LOCAL_PATH, MIME and NAME come from
     * FileTransferColumns, and _ID comes from BaseColumns.
     */
    public interface DownloadColumns extends FileTransferColumns{        
        public static final String DOWNLOADED = "downloaded";
        public static final String DOWNLOAD_TYPE = "download_type";
    }
    
    public interface FileTransferColumns extends BaseColumns{
        public static final String ITEM_ID = "id";
        public static final String LOCAL_PATH = "local_path";
        public static final String MIME = "mime";
        public static final String NAME = "name";
        public static final String RETRY_COUNTER = "retry_counter";
    }
    
    /**
     * These values are stored in download.download_type. The favorite trigger and
     * cancelAllTransfers hard-code 1, so changing FAVORITE means
     * changing those literals too, and existing rows keep the old value.
     */
    public interface DownloadType{
        public static final int FAVORITE = 1;
        public static final int EXPORT = 2;
    }
    
    
    /**
     * Values for getDownloads; any value other than PendingOnly and DownloadCompleted lists both,
     * as ALL does.
     */
    public interface DownloadWhich{
        public static final int ALL = -1;
        public static final int PendingOnly = 0;
        public static final int DownloadCompleted = 1;
    }
    
    /**
     * Column names for the upload table. It uses NAME, LOCAL_PATH and RETRY_COUNTER from
     * FileTransferColumns but not ITEM_ID, and the OVERWRITE_EXISTING column is named "overwrite".
     */
    public interface UploadColumns extends FileTransferColumns
    {
    	public static final String UPLOADED = "uploaded";
    	public static final String PARENT_ID = "parent_id";
    	public static final String DESTINATION_PATH = "destination_path";
    	public static final String AUTO_UPLOAD = "auto_upload";
    	public static final String ACCOUNT = "account";
    	public static final String NOT_ENOUGH_SPACE= "not_enough_space";
    	public static final String OVERWRITE_EXISTING = "overwrite";
    	public static final String UPDATE_TIME = "update_time";
    	
    	/**
    	 * The ID of a resumable upload operation
    	 */
    	public static final String RESUME_ID = "resume_id";
    }
    
    public interface UserSettingsColumns extends BaseColumns
    {
    	public static final String SETTING_KEY = "setting_key";
    	public static final String SETTING_VALUE = "setting_value";
    	public static final String ACCOUNT_ID = "account_id";
    }
    
    /**
     * Same SQL text as getInsertFileSystemStatement builds, including its 18-placeholder order.
     */
    private static final String INSERT_INTO_FILE_SYSTEM = "INSERT OR REPLACE INTO " + TABLE_FILE_SYSTEM + "("
	    	+ FileSystemColumns.ITEM_ID + ", "
            + FileSystemColumns.PARENT_ID + ", "
            + FileSystemColumns.ABSOLUTE_PARENT_PATH_ID + ", "
            + FileSystemColumns.NAME + ", "
            + FileSystemColumns.MIME + ", "
            + FileSystemColumns.ITEM_TYPE + ", "
            + FileSystemColumns.SIZE + ", "
            + FileSystemColumns.IS_MIRRORED + ", "
            + FileSystemColumns.VERSION + ", "
            + FileSystemColumns.DATE_CREATED + ", "
            + FileSystemColumns.DATE_META_LAST_MODIFIED + ", "
            + FileSystemColumns.LAST_REFRESHED_TIME + ", "
            + FileSystemColumns.IS_META + ", "
            + FileSystemColumns.IS_CAMERA_BACKUP + ", "
            + FileSystemColumns.BLOCK_LIST_ID + ", "
            + FileSystemColumns.NONCE + ", "
            + FileSystemColumns.PAYLOAD + ", "
            + FileSystemColumns.DIGEST
            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * Same SQL as getInsertInAppMessagesStatement, with the same ten placeholders.
     */
    private static final String INSERT_INTO_IN_APP_MESSAGES = "INSERT OR REPLACE INTO " 
            + TABLE_IN_APP_MESSAGES + " ("
            + InAppMessageColumns.MESSAGE_ID + ", "
            + InAppMessageColumns.MESSAGE_TYPE + ", "
            + InAppMessageColumns.MESSAGE_TITLE + ", "
            + InAppMessageColumns.MESSAGE_BODY + ", "
            + InAppMessageColumns.MESSAGE_ACTIONS + ", "
            + InAppMessageColumns.MESSAGE_FLAGS + ", "
            + InAppMessageColumns.MESSAGE_FETCHED_TIMESTAMP + ", "
            + InAppMessageColumns.MESSAGE_REPEAT + ", "
            + InAppMessageColumns.MESSAGE_ACCOUNT
            + ") VALUES (?, ?, ?, ?, ?, ?, ?, (SELECT COALESCE ((SELECT " + InAppMessageColumns.MESSAGE_REPEAT
            + " FROM " + TABLE_IN_APP_MESSAGES + " WHERE " + InAppMessageColumns.MESSAGE_ID + " = ? AND " + InAppMessageColumns.MESSAGE_ACCOUNT
            + " = ? ), " + 1 + ") ), ? )";
    
    /**
     * The tag is written in double quotes; SQLite reads a double-quoted word that names no column
     * as a string literal, so rows get the tag "photo". The three placeholders are id, original
     * date and refresh time.
     */
    private static final String INSERT_INTO_META_DATA_PHOTO = "INSERT OR REPLACE INTO " + TABLE_META_DATA + " (" 
            + MetaDataColumns.ITEM_ID + ", "
            + MetaDataColumns.ORIGINAL_DATE + ", "
            + MetaDataColumns.LAST_REFRESHED_TIME + ", "
            + MetaDataColumns.META_TAG
            + ") VALUES (?, ?, ?, " + "\"" + MetaFolder.PHOTO + "\" )";

    /**
     * A plain INSERT still replaces on conflict, because the download table declares ON CONFLICT
     * REPLACE on its UNIQUE key.
     */
    private static final String INSERT_INTO_DOWNLOAD = "INSERT INTO " + TABLE_DOWNLOAD + " (" 
            + DownloadColumns.ITEM_ID + ", "
            + DownloadColumns.MIME + ", "
            + DownloadColumns.NAME + ", "
            + DownloadColumns.LOCAL_PATH + ", "
            + DownloadColumns.DOWNLOAD_TYPE + ", "
            + DownloadColumns.DOWNLOADED + ", "
            + DownloadColumns.RETRY_COUNTER
            + ") VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Same SQL as getInsertOrReplacePhotoAlbumsStatement.
     */
    private static final String INSERT_INTO_PHOTO_ALBUMS = "INSERT OR REPLACE INTO " + TABLE_PHOTO_ALBUMS + "("
            + AlbumColumns.ITEM_ID + ", "
            + AlbumColumns.PARENT_ID + ", "
            + AlbumColumns.COUNT + ", "
            + AlbumColumns.ALBUM_COVER_PATH + ", "
            + AlbumColumns.IS_FAVORITED + ", "
            + AlbumColumns.LAST_REFRESHED_TIME 
            + ") VALUES (?, ?, ?, ?, (SELECT " + AlbumColumns.IS_FAVORITED + " FROM " +
            		TABLE_PHOTO_ALBUMS + " WHERE " + AlbumColumns.ITEM_ID + " = ?), ?)";
           
    /**
     * Must equal the literal table name used in CREATE_TABLE_MESSAGES.
     */
    public static final String TABLE_MESSAGES = "messages";
    private static final String SQL_INSERT_INTO_MESSAGES = "INSERT OR REPLACE INTO " + TABLE_MESSAGES + " (" 
            + "priority" + ", "
            + "topic" + ", "
            + "title" + ", "
            + "message" + ", "
            + "button_text" + ", "
            + "url" + ", "
            + "published" + ", "
            + "expires" + ", "
            + "slug" + ", "
            + "instance_id" + ", "
            + "last_refresh_time"
            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * Same SQL as the statement that queueForUpload builds locally.
     */
    private static final String SQL_INSERT_INTO_UPLOAD = "INSERT OR IGNORE INTO " + TABLE_UPLOAD + " (" 
            + UploadColumns.NAME + ", "
            + UploadColumns.UPLOADED + ", "
            + UploadColumns.LOCAL_PATH + ", "
            + UploadColumns.PARENT_ID + ", "
            + UploadColumns.DESTINATION_PATH + ", "
            + UploadColumns.ACCOUNT + ", "
            + UploadColumns.AUTO_UPLOAD + ", "
            + UploadColumns.NOT_ENOUGH_SPACE + ", "
            + UploadColumns.OVERWRITE_EXISTING + ", "
            + UploadColumns.UPDATE_TIME
            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    private static final String UPDATE_ITEM_PATH = "UPDATE " + TABLE_FILE_SYSTEM + " SET (" 
            + FileSystemColumns.PARENT_ID + " = ?, "
            + FileSystemColumns.ABSOLUTE_PARENT_PATH_ID + " = ? "
            + " WHERE " + FileSystemColumns.ITEM_ID + " = ?";


    /**
     * Meta data tags
     */
    public interface MetaFolder {
        /**
         * These values are stored in meta_data.meta_tag and compared with = in the meta queries,
         * which is case-sensitive in SQLite, so tags must be written exactly as here. The
         * highlight values hold a slash followed by a category.
         */
        public static final String PHOTO = "photo";
        public static final String VIDEO = "video";
        public static final String MUSIC = "music";
        public static final String DOCUMENT = "document";
        public static final String HIGHLIGHT = "highlight";
        public static final String HIGHLIGHT_PHOTO = "highlight/photo";
        public static final String HIGHLIGHT_VIDEO = "highlight/video";
        public static final String HIGHLIGHT_MUSIC = "highlight/music";
        public static final String HIGHLIGHT_DOCUMENT = "highlight/document";
     }

	
    
    public static String getMetaFolderPathForMetaType(String metaType) {
        // Category tags and their highlight forms map to the same folder, so "photo" and
        // "highlight/photo" both give "/photos/". "highlight" alone or an unknown tag gives null,
        // and a null tag throws.
        String metaFolder = null;
		if(metaType.equalsIgnoreCase(MetaFolder.DOCUMENT) || metaType.equalsIgnoreCase(MetaFolder.HIGHLIGHT_DOCUMENT)){
			metaFolder = "/documents/";
		} else if (metaType.equalsIgnoreCase(MetaFolder.MUSIC) || metaType.equalsIgnoreCase(MetaFolder.HIGHLIGHT_MUSIC)) {
			metaFolder = "/music/";
		} else if (metaType.equalsIgnoreCase(MetaFolder.PHOTO) || metaType.equalsIgnoreCase(MetaFolder.HIGHLIGHT_PHOTO)) {
			metaFolder = "/photos/";
		} else if (metaType.equalsIgnoreCase(MetaFolder.VIDEO) || metaType.equalsIgnoreCase(MetaFolder.HIGHLIGHT_VIDEO)) {
			metaFolder = "/videos/";
		}
		
		return metaFolder;
	}
	
    public static String getMetaFolderTypeForMetaType(String metaType) {
		// Tests the document tag before the highlight prefix. Every tag starting with "highlight"
		// (case-sensitive) maps to "/highlights/", so "highlight/photo" gives "/highlights/" here
		// but "/photos/" in getMetaFolderPathForMetaType.
		String metaFolder = null;
		if(metaType.equalsIgnoreCase(MetaFolder.DOCUMENT)){
			metaFolder = "/documents/";
		} else if (metaType.startsWith(MetaFolder.HIGHLIGHT)) {
			metaFolder = "/highlights/";
		} else if (metaType.equalsIgnoreCase(MetaFolder.MUSIC)) {
			metaFolder = "/music/";
		} else if (metaType.equalsIgnoreCase(MetaFolder.PHOTO)) {
			metaFolder = "/photos/";
		} else if (metaType.equalsIgnoreCase(MetaFolder.VIDEO)) {
			metaFolder = "/videos/";
		}
		
		return metaFolder;
	}
	
	public static String getMetaFolderForMetaFolderType(String meta) {
		// Inverse of getMetaFolderTypeForMetaType for plain tags: "/photos/" gives "photo",
		// "/highlights/" gives "highlight", and any other string gives null.
		String metaFolder = null;
		if(meta.equalsIgnoreCase("/documents/")){
			metaFolder = MetaFolder.DOCUMENT;
		}else if(meta.equalsIgnoreCase("/highlights/")){
			metaFolder = MetaFolder.HIGHLIGHT;
		}else if(meta.equalsIgnoreCase("/music/")){
			metaFolder = MetaFolder.MUSIC;
		}else if(meta.equalsIgnoreCase("/photos/")){
			metaFolder = MetaFolder.PHOTO;
		}else if(meta.equalsIgnoreCase("/videos/")){
			metaFolder = MetaFolder.VIDEO;
		}
		return metaFolder;
	}

    /**
     * ITEM_ID ("id"), NAME and LAST_REFRESHED_TIME come from LorladorFileBaseColumns, and _ID
     * ("_id") from BaseColumns. IS_MIRRORED is declared in both interfaces with the same value.
     */
    public interface FileSystemColumns extends LorladorFileBaseColumns {
        public static final String PARENT_ID = "parent_id";
        public static final String MIME = "mime";
        public static final String SIZE = "size";
        public static final String IS_MIRRORED = "is_mirrored";
        public static final String VERSION = "version";
        public static final String ITEM_TYPE = "item_type";
        public static final String DATE_CREATED = "date_created";
        public static final String DIGEST = "digest";
        public static final String PAYLOAD = "payload";
        public static final String NONCE = "nonce";
        public static final String BLOCK_LIST_ID = "block_list_id";
        public static final String IS_CAMERA_BACKUP = "is_camera_backup_folder";
        public static final String DATE_META_LAST_MODIFIED = "date_meta_last_modified";
        public static final String ABSOLUTE_PARENT_PATH_ID = "absolute_parent_path_id";
        public static final String IS_META = "is_meta";
    }
    
    /**
     * Base Class for Lorlador file columns
     */
    public interface LorladorFileBaseColumns extends BaseColumns {
        public static final String ITEM_ID = "id";
        public static final String NAME = "name";
        public static final String IS_MIRRORED = "is_mirrored";
        public static final String LAST_REFRESHED_TIME = "last_refreshed_time";
        public static final String IS_FAVORITED = "is_favorited";
    }
    
    /**
     * Album column names; IS_FAVORITED and LAST_REFRESHED_TIME come from the base interface.
     */
    public interface AlbumColumns extends LorladorFileBaseColumns {
    	public static final String PARENT_ID = "parent_id";
    	public static final String COUNT = "count";
    	public static final String ALBUM_COVER_PATH = "album_cover_path";
    	public static final String DATE_CREATED = "date_created";
    }

    public interface MetaColumns extends BaseColumns {
        public static final String ITEM_ID = "id";
        public static final String META_TAG = "meta_tag";
        public static final String LAST_REFRESHED_TIME = "last_refreshed_time";
    }

    /**
     * meta_data column names. ITEM_ID is "id", the same name as the file_system item column that
     * the joins compare it with.
     */
    public interface MetaDataColumns extends BaseColumns {
        public static final String ITEM_ID = "id";
        public static final String ORIGINAL_DATE = "original_date";
        public static final String LAST_REFRESHED_TIME = "last_refreshed_time";
        public static final String META_TAG = "meta_tag";
    }
    
    /**
     * MESSAGE_ID is "id", which is separate from the _ID row key inherited from BaseColumns.
     */
    public interface InAppMessageColumns extends BaseColumns {
        public static final String MESSAGE_ID = "id";
        public static final String MESSAGE_TYPE = "type";
        public static final String MESSAGE_TITLE = "title";
        public static final String MESSAGE_BODY = "body";
        public static final String MESSAGE_FLAGS = "flags";
        public static final String MESSAGE_ACTIONS = "actions";
        public static final String MESSAGE_REPEAT = "repeat_message";
        public static final String MESSAGE_FETCHED_TIMESTAMP = "last_fetched_timestamp";
        public static final String MESSAGE_ACCOUNT = "message_account";
    }
}
