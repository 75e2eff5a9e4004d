package com.lorlador.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.api.datamodels.OldFileMetaData;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.utils.LogUtil;
import java.util.ArrayList;

public class LorladorDatabase {
    // Name of this LOG class
    private static final String TAG = LorladorDatabase.class.getSimpleName();

    private static volatile SQLiteDatabase sDb;

    /**
     * Get the list of pending uploads for the given path
     *
     * @param account
     * @param deletingPath
     * @param bAutoUpload
     * @return the pending uploads, or null if there are none
     */
    public ArrayList<FileToUpload> getPendingUploadFilesOnDeleteFolder(String account, String deletingPath, boolean bAutoUpload) {
        // Returns null rather than an empty list when nothing is pending, so callers must
        // null-check.
        ArrayList<FileToUpload> list = null;
        Cursor c = getPendingUploadForAccount(account, deletingPath, bAutoUpload);
        if (c.getCount() > 0) {
            list = new ArrayList<FileToUpload>();
            while (c.moveToNext()) {
                FileToUpload f = new FileToUpload();
                // Columns 0, 1 and 2 are read as name, source path and destination path, so the
                // cursor's projection must keep that order.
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
        // SQL "= ?" never matches NULL, so a missing destination has to be matched with IS NULL.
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


        // Manual uploads require a non-null destination containing '/'. A null destination throws
        // here, after the row above has already been deleted.
        if (!bAutoUpload) {
            String pathtodeletefrompendingfolder = file.mDestinationPath;

            // Parsing the manifest name from destination path
            String[] temppath = pathtodeletefrompendingfolder.split("/");
            String managementkey = "/" + temppath[1];
            pathtodeletefrompendingfolder = pathtodeletefrompendingfolder.replace(managementkey, "");
            if (pathtodeletefrompendingfolder.length() > 1) {
                pathtodeletefrompendingfolder.substring(0, pathtodeletefrompendingfolder.length() - 1);
            }
            // The pending entry is addressed by destination plus name, e.g. "/m/x/" + "a.jpg"
            // gives "/m/x/a.jpg".
            deletePendingFileStructureWithPath(file.mDestinationPath + file.mName, file.mName);
        }
    }

    public int getCountUploadsLeft(String account) {
        int count = 0;
        final StringBuilder rawQuery = new StringBuilder();
        rawQuery.append("SELECT COUNT(*)")
                .append(" FROM ")
                .append("pending_upload")
                .append(" WHERE uploaded = 0")
                .append(" AND account = ?");

        // Counts only rows still marked uploaded = 0 for this account. A null cursor yields 0.
        Cursor c = sDb.rawQuery(rawQuery.toString(), new String[]{account});

        if (c != null && c.moveToNext()) {
            count = c.getInt(0);
        }

        if (c != null) {
            c.close();
        }
        return count;
    }

    public void favoriteFileDeleted(String localPath) {
        sDb.delete("pending_delete", "local_path = ?", new String[]{localPath});
    }

    public Cursor getFileToDelete() {
        Cursor c = sDb.query("pending_delete",
                new String[]{"local_path"}, null, null, null, null, null);
        return c;
    }


    public void deleting(OldFileMetaData file) {
        ContentValues cv = new ContentValues();
        cv.put("is_deleting", 1);

        // The type is concatenated into the SQL as a number, while path and name are bound. The
        // count logged is the number of rows marked.
        int count = sDb.update("file_structure", cv,
                "path = ? AND name = ? AND type = " + file.getFileType(),
                new String[]{file.getPath(), file.mName});

        LogUtil.d(TAG, "# of files marked as deleting: " + count);
    }

    public void deleteFailed(OldFileMetaData... files) {
        ContentValues cv = new ContentValues();
        cv.put("is_deleting", 0);

        // Resets is_deleting for each file; with no arguments nothing is updated.
        for (OldFileMetaData file : files) {
            sDb.update("file_structure", cv,
                    "path = ? AND name = ? AND type = " + file.getFileType(),
                    new String[]{file.getPath(), file.mName});
        }
    }

    public void deleteFiles(OldFileMetaData... files) {
        for (OldFileMetaData file : files) {
            // Type 0 removes the single row matching id and path plus its recents entries. Type 1
            // removes every row whose path starts with the folder path. Any other type removes
            // nothing.
            if (file.getFileType() == 0) {
                sDb.delete("file_structure", "id = ? AND path = ?",
                        new String[]{file.mId, file.getPath()});

                sDb.delete("recents", "path = ?", new String[]{file.getPath()});

            } else if (file.getFileType() == 1) {
                // "/a/f/" + "%" matches "/a/f/x.jpg" and "/a/f/sub/y.mp3", so the same pattern
                // clears all three tables.
                String[] selectionArgs = new String[]{file.getPath() + "%"};

                sDb.delete("file_structure", "path LIKE ?", selectionArgs);

                sDb.delete("music_albums", "path LIKE ?", selectionArgs);

                sDb.delete("photo_albums", "path LIKE ?", selectionArgs);
            }

        }
    }

    public void renameFile(OldFileMetaData file, String newNamefromServer) {
        ContentValues cv = new ContentValues();
        String originalPath = file.getPath();
        String newpath = file.getPath();
        if (file.getSyncType() != "regular") {
            file.getPath();
            if (file.getPath().endsWith("/")) {
                // The folder form swaps the trailing name segment. For "/a/old/" with mName "old"
                // and new name "new", 7 - 3 - 1 = 3 keeps "/a/", giving "/a/new/".
                newpath = file.getPath().substring(0, file.getPath().length() - file.mName.length() - 1);
                newpath = newpath + newNamefromServer;
                newpath += "/";
            } else {
                // For "/a/old" with mName "old", 6 - 3 = 3 keeps "/a/", giving "/a/new". This
                // assumes the path ends with mName.
                newpath = file.getPath().substring(0, file.getPath().length() - file.mName.length());
                newpath = newpath + newNamefromServer;
            }
        }
        LogUtil.d(TAG, "oldpath-----" + file.getPath());
        LogUtil.d(TAG, "newpath-------+--" + newpath);
        cv.put("name", newNamefromServer);


        // The name and album updates below match on originalPath, so they must run before the path
        // rewrites further down, which change those path values.
        sDb.update("file_structure", cv, "path = ? AND name = ?",
                new String[]{originalPath, file.mName});


        cv.clear();
        cv.put("album", newNamefromServer);
        // Every row under the original path whose album equals the old name takes the new name as
        // its album.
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
        // Pending uploads are matched on their exact destination_path, not by prefix.
        sDb.update("pending_upload", cv, "destination_path = ? AND name = ?",
                new String[]{originalPath, file.mName});

        cv.clear();
        // Update the paths of everything below the renamed item
        if (file.getSyncType() != "regular") {
            StringBuilder rawQuery = new StringBuilder();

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

            // Rewrites descendants with SQLite replace(), which swaps every occurrence of
            // originalPath inside the value, not only the leading one. With originalPath "/a/old/"
            // and newpath "/a/new/", the row "/a/old/x.jpg" becomes "/a/new/x.jpg". In LIKE, any
            // '%' or '_' in originalPath acts as a wildcard.
            sDb.execSQL(rawQuery.toString(), new String[]{originalPath, newpath, originalPath + "%"});

            // parent_path is rewritten only for folders (type 1). A renamed file has no children
            // whose parent path contains it.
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
        // INSERT OR REPLACE deletes any conflicting row and inserts a fresh one. Every parameter
        // left unbound below (album, artist, id, sync type, origin device and others) is therefore
        // stored as NULL, not kept. Parameter 13 feeds the favorites subquery, and an unbound
        // parameter is NULL, which no path equals.
        SQLiteStatement insertStructure = sDb.compileStatement("INSERT OR REPLACE INTO file_structure (album, artist, name, manifest_name, mime, path, type, id, parent_path, sync_type, origin_device, size, favorite, mirrored, last_refresh_time, is_uploaded, pending_local, mtime, category, absolute_parent_path) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT COUNT(*) FROM favorites WHERE path = ?), ?, ?, ?, ?, ?, ?, ?)");

        // The transaction is opened before binding, so every exit must reach the finally below. A
        // failed insert is not reported to the caller; the transaction ends without being marked
        // successful and rolls back.
        sDb.beginTransaction();

        // file name
        insertStructure.bindString(3, file.mName);

        // file path
        insertStructure.bindString(6, file.getPath());

        // type db
        insertStructure.bindDouble(7, file.getFileType());
        // parent location
        if (file.mParentPath != null) {
            // A null parent path stays unbound and is stored as NULL; the same applies to category
            // and absolute parent path below.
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
        boolean hasShown = false;
        if (email != null) {
            // The lookup is not keyed by email; a null email returns false without querying.
            Cursor c = sDb.query("user_settings", new String[]{"setting_value"},
                    "setting_key = ?",
                    new String[]{"onboward_shown"},
                    null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                // Boolean.valueOf is true only for "true", ignoring case. Any other text or a NULL
                // value gives false.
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
        ContentValues cv = new ContentValues();
        cv.put("setting_key", "onboward_shown");
        cv.put("setting_value", bShown ? "true" : "false");
        // The update below sets the value on every row with this key, so readers get bShown
        // whichever row they read first.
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
        ContentValues cv = new ContentValues();
        cv.put("setting_key", "preload_promo_shown");
        cv.put("setting_value", "true");

        try {
            // Errors are printed and not rethrown; the caller cannot tell whether the row was
            // written.
            sDb.insertOrThrow("user_settings", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether or not the encryption upgrade has been recorded for the account.
     */
    public boolean hasEncryptionUpgrade(String account) {
        boolean hasUpgraded = false;

        // Any matching row counts as upgraded; setting_value is never read.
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
        ContentValues cv = new ContentValues();
        cv.put("setting_key", "encryption_upgraded");
        cv.put("setting_value", "true");
        cv.put("email", account);

        try {
            // If user_settings has the UNIQUE (setting_key, email) ON CONFLICT REPLACE constraint
            // created in signOutClearTables, a repeat call replaces the row instead of throwing.
            sDb.insertOrThrow("user_settings", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete everything in all tables
     */
    public void deleteAllTables() {
        LogUtil.d(TAG, "We are going to delete all the tables here!");
        // Unlike signOutClearTables, triggers are not dropped here, and recently_added_files and
        // messages are not emptied.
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
        // endTransaction without setTransactionSuccessful rolls back whatever the open transaction
        // had done, so the statements below run outside it.
        if (sDb.inTransaction()) {
            sDb.endTransaction();
        }

        //drop all table triggers
        try {
            // Triggers are dropped before the deletes. Otherwise emptying favorites would fire its
            // triggers, refilling pending_delete (already emptied above) and updating
            // file_structure and recents.
            for (int i = 0; i < TRIGGERS.length; i++) {
                sDb.execSQL("DROP TRIGGER IF EXISTS  " + TRIGGERS[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One try covers every delete and trigger creation, so a failure in any statement skips
        // all later ones, including recreating the triggers.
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

            // The table is created here as well, so user_settings exists after a sign-out even if
            // it was missing before.
            sDb.execSQL("CREATE TABLE IF NOT EXISTS user_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting_key TEXT, setting_value TEXT, email TEXT, UNIQUE (setting_key, email) ON CONFLICT REPLACE);");

            // Update file_structure when item uploaded to set is_uploaded to 1
            sDb.execSQL(" CREATE TRIGGER IF NOT EXISTS update_file_structure_after_update_pending_upload AFTER UPDATE OF uploaded ON pending_upload WHEN NEW.uploaded = 1 BEGIN  UPDATE file_structure SET is_uploaded = 1 WHERE name = NEW.name AND absolute_parent_path = NEW.absolute_parent_path; END");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
