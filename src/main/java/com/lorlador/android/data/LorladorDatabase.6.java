package com.lorlador.android.data;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.api.datamodels.OldFileMetaData;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * All instances share the static sDb; every method assumes it is already open.
 */
public class LorladorDatabase {

    private static final String TAG = LorladorDatabase.class.getSimpleName();

    private static volatile SQLiteDatabase sDb;

    /**
     * Lists the drive root: rows whose absolute parent is "/" or the drive folder, excluding
     * backup, sync and infinite-drive rows. When allowed, a fake "Mirrored Folders" folder with
     * sync type "fake" is merged in at its case-insensitive sorted position.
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
        // Needed because NULL != 'x' is NULL in SQL, so rows without a sync type would otherwise
        // drop out.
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
			  c.close();
			  // An empty result is retried against "/My Drive"; when the first query already used
			  // it, the same query simply runs again.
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
                // Insert before the first row that sorts after "Mirrored Folders" while the
                // previous one sorted before it. Example: "Apps" then "Music" puts it between
                // them. This depends on rows arriving in ascending case-insensitive name order; a
                // real row with exactly that name stops the fake one from being added.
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

        // Every row sorted before "Mirrored Folders", so it goes last. An empty result leaves
        // nameLast null and adds no fake folder.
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
	 * One entry per origin_device among backup and sync rows. The mtime comes from an arbitrary
	 * row of each group, as SQLite allows a bare column with GROUP BY. NULL and empty device names
	 * form separate groups, each labelled "NO DEVICE NAME".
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
        // "= ?" never matches NULL, so a null device is matched with IS NULL and gets no bind
        // argument. Bind order must follow the placeholders: both sync types, then the device.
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
        // Returns an open cursor the caller must close. A null absoluteParentPath means the root
        // "/". parentPath is matched anywhere in path, and % or _ inside it act as wildcards. Sort
        // 0 orders by name, 1 by mtime newest first; any other value leaves the order unspecified.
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
		// Queues only when no row matches the local path, account and auto flag. The name is not
		// compared, a null destinationPath matches any destination, and the queued row gets no
		// absolute path.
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

    public void queueForUpload(String name, String localPath, String destinationPath, String account, boolean isAutoUpload, String absolutepath) {
        // INSERT OR IGNORE skips, without error, a row that would break a table constraint.
        // Parameter 9 (retry_counter) is never bound; unbound parameters, like a null name or
        // destinationPath, are stored as NULL.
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
        // -1 marks a queued upload that has not finished; group 0 of
        // getUploadCursorWithIDForAccount relies on it.
        insert.bindLong(7,-1);
        
        insert.bindString(8, absolutepath == null? "" : absolutepath);

        // A failure leaves the transaction unmarked, so endTransaction rolls the insert back, and
        // the method still goes on to the placeholder step.
        try {
            insert.execute();
            sDb.setTransactionSuccessful();
        } catch (Exception e) {
        	e.getStackTrace();
        } finally {
        	sDb.endTransaction();
        }

        // Manual uploads also get a placeholder entry in the file structure
        if (!isAutoUpload) {
        	OldFileMetaData base = new OldFileMetaData();
        	base.mName = name;
        	base.setPath(destinationPath + name);
        	// Long.MAX_VALUE puts the placeholder first when sorting by mtime descending.
        	base.mLastModified = Long.MAX_VALUE;
        	String destinationpath = destinationPath;
      	  	String[] destinationparentfolder = destinationpath.split("/");
        	String absoluteparent;
        	// Derive the parent folder shown in the file list. Example: "/abc/Photos/" splits into
        	// "", "abc", "Photos", so "/abc" is removed, leaving "/Photos/", which is trimmed
        	// below to "/Photos". A one-segment destination such as "/abc/" splits to length 2 and
        	// uses absolutepath instead when one is given.
        	if(destinationparentfolder.length <= 2 && absolutepath != null )
        	{
        		absoluteparent = absolutepath + File.separator;
        	}else {
          		
        		String removeManifest = "/"+ destinationparentfolder[1];
        		absoluteparent= destinationpath.replace(removeManifest, "");	
        		// A supplied absolutepath wins over the derived parent whenever the two differ.
        		if (absolutepath != null && !absoluteparent.equals(absolutepath)) {
        			absoluteparent = absolutepath + File.separator;
          	    } 
            }

        	// Drop the trailing slash so the value matches stored absolute_parent_path keys, but
        	// keep a lone "/" as the root.
        	if (absoluteparent.length() > 1 &&
        			absoluteparent.endsWith("/")) {
        		absoluteparent = absoluteparent.substring(0,	absoluteparent.length() - 1);
        	}
        	insertfilestructurewithConflict(base, absoluteparent, -1L, false, localPath);

        	// Applied after the insert so the row for this path exists; the update is matched on
        	// path alone.
        	ContentValues initialValues = new ContentValues();
        	initialValues.put("last_refresh_time", Integer.valueOf(-1));
        	initialValues.put("is_uploaded", Integer.valueOf(0));
        	initialValues.put("pending_local", localPath);
        	initialValues.put("absolute_parent_path", absoluteparent);
        	sDb.update("file_structure", initialValues, "path = ?", new String[]{base.getPath()});
        }
    }

    public void uploadComplete(String name, String localPath, String destinationPath, String account, boolean isAutoUpload, long mtime) {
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

		// A null destination is matched with IS NULL, since "= NULL" matches nothing;
		// queueForUpload stores a missing destination as NULL.
		if (destinationPath != null) {
			selection.append(" AND ");
			selection.append("destination_path" + " = ?");
			whereParams = new String[] { name, localPath, account, isAutoUpload ? "1" : "0", destinationPath };
		} else {
			selection.append(" AND ");
			selection.append("destination_path" + " IS NULL");
			whereParams = new String[] { name, localPath, account, isAutoUpload ? "1" : "0" };
		}

		// timeuploaded takes mtime, which then decides the history group in
		// getUploadCursorWithIDForAccount.
		sDb.update("pending_upload", cv, selection.toString(), whereParams);

		// Temporary files are removed once uploaded
		if (localPath.contains("aquery/temp")) {
			File file = new File(localPath);
			if (file != null && file.exists()) {
				file.delete();
			}
		}
    }

    public int getUploadCursorForAccountCount(String account) {
    	int count = 0;

    	// A null account returns 0 without querying.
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
     * Returns an open cursor the caller must close. Android rejects null bind arguments, so
     * account must not be null.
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
     * Only pending rows. Sort 0 orders by name ignoring case; any other value by timeuploaded
     * newest first. The caller closes the cursor.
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
     * Buckets rows by timeuploaded, in milliseconds like System.currentTimeMillis. Group 0 is the
     * last 24 hours plus queued rows (-1); 1 is one day to one week ago; 2 is one week to 30 days;
     * 3 is older than 30 days. Ranges are half-open, so no row falls in two groups. Any other
     * GroupId or a null account returns null. "uploaded ASC" lists pending rows before finished
     * ones.
     */
    public Cursor getUploadCursorWithIDForAccount(String account, boolean autoUpload, int GroupId) {
        if (account == null) {
        	return null;
        }
        Cursor cursor;
        long currenttime=System.currentTimeMillis();
        long last24hour=currenttime-24*60*60*1000L;
        long lastweek=currenttime-7*24*60*60*1000L;
        // The long factor keeps the product from overflowing int: 30 days is 2,592,000,000 ms,
        // above Integer.MAX_VALUE.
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
	        	// The lower bound of 0 keeps queued rows (-1) out of the oldest group.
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
	        default:
	        	cursor=null;
	        	break;
        }

        return cursor;
    }
    
    /**
     * A null cursor, from an unknown group or a null account, counts as 0.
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
     * Prefix match on destination_path, so "/Photos" also counts "/Photos2/..."; % and _ in
     * directory act as wildcards.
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
     * True when a not-yet-downloaded row under path exists in favorites or exports; exports is
     * queried only when favorites has none. Matching is by prefix, so % and _ in path act as
     * wildcards.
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
     * Only finished rows are removed; pending uploads stay.
     */
    public void clearUploadHistory(String account, boolean autoUpload) {
        sDb.delete("pending_upload", "uploaded" + " = 1 AND " +
        		"account" + " = ? AND " +
        		"auto_upload" + " = ?",
        		new String[] { account, autoUpload ? "1" : "0" }
        		);
    }

    /**
     * Rows with no account, stored either as NULL or as an empty string.
     */
    public Cursor getUploadWithNoAccount(boolean autoUpload) {
		return sDb.query("pending_upload", new String[] { "name", "local_path", "destination_path" },
				"auto_upload" + " = " + (autoUpload ? "1 " : "0 ") + " AND (" + "account" + " is NULL OR " + "account" + " = '')",
				null, null, null, null);
	}

    /**
     * Takes the first matching row with no ORDER BY, so which pending upload comes next is not
     * fixed. Returns null when none remains.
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
     * Exact destination match; the caller closes the cursor, and neither account nor
     * destinationPath may be null.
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
}
