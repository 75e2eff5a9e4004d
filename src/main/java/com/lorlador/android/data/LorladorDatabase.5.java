package com.lorlador.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.api.datamodels.Highlight;
import com.lorlador.android.api.datamodels.OldFileMetaData;
import com.lorlador.android.utils.LogUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * Query-building methods that read favorites, exports, recents, tracks and folder
 * listings from the local database.
 */
public class LorladorDatabase {
    private static final String TAG = "LorladorDatabase";
    /**
     * Shared by every instance and read without a null check, so it must be set to an open
     * database before any query method runs.
     */
    private static volatile SQLiteDatabase sDb;

    /**
     * Returns favorited files with their download state and local path, optionally narrowed to one
     * category and sorted. The caller owns the returned cursor and must close it.
     */
    public Cursor getFavorites(String categoryFromServer, int sort) {
        StringBuilder sql = new StringBuilder();

        // The join has no ON clause; the WHERE equality on path keeps only file rows that have a
        // matching favorites row. Column order here is the cursor's column order, so readers that
        // index by position depend on it.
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

        // Only "photos", "music", "videos" and "documents" add a category filter. Null or any
        // other value returns favorites of every category.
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
        // Only 0 (name, case-insensitive, ascending) and 1 (higher favorites _id first) add an
        // ORDER BY. Any other value leaves row order to SQLite.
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
     * Same columns, join and category rules as getFavorites, limited to favorites whose downloaded
     * flag is 0. The caller closes the cursor.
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

        // Unknown or null categories add no filter, as in getFavorites.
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
        // Only 0 and 1 set an order; other values leave it unspecified.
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
     * Lists exported files, joined on path in the same way as favorites. Sort 0 orders by name
     * ignoring case, sort 1 puts higher exports _id first, and other values add no ORDER BY. The
     * caller closes the cursor.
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
     * Returns up to ten downloaded favorites, with higher favorites _id first, optionally keeping
     * only image or audio mime types. The caller closes the cursor.
     */
    public Cursor getTenFavorites(String FavoriteMimeType) {
        StringBuilder sql = new StringBuilder();

        // The inner query is wrapped so that LIMIT 10 is applied before the mime filter.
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


        // Because the filter runs on the ten rows already picked, the result can be shorter than
        // ten. For example, if three of the last ten downloaded favorites are images, "image"
        // returns three rows even when older image favorites exist. The LIKE pattern matches the
        // substring anywhere in the mime string.
        if (FavoriteMimeType != null && FavoriteMimeType.contains("image")) {
            sql
            .append(") AS A WHERE ")
            .append("A.mime LIKE '%image%'");
        } else if (FavoriteMimeType != null && FavoriteMimeType.contains("audio")) {
            sql
            .append(") AS A WHERE ")
            .append("A.mime LIKE '%audio%'");
        }
        Cursor c = sDb.rawQuery(sql.toString(), null);

        return c;
    }

    /**
     * Returns the local_path of the first favorites row whose path equals file's path, or null
     * when none matches. file must be non-null. Binding the path as an argument keeps quotes in it
     * from altering the SQL.
     */
    public String getFavoriteLocalPath(OldFileMetaData file) {
        StringBuilder sql = new StringBuilder();
        String path = null;
        sql.append("SELECT ")
        .append("local_path").append(" FROM ")
        .append("favorites").append(" WHERE path = ?");

        Cursor c = sDb.rawQuery(sql.toString(), new String[] {file.getPath()});

        // moveToNext on a fresh cursor lands on the first row. Any further matches are ignored.
        if (c.getCount() > 0) {
            c.moveToNext();
            path = c.getString(0);
        }
        c.close();
        return path;
    }

    /**
     * Builds a Highlight from the recents entry with the latest access_time, or returns null when
     * no recent file still has a file_structure row.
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

        // The getters below read by position, so they must follow the SELECT order above.
        // access_time, at index 10, is selected for ordering but not copied.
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
     * Returns recents joined to their file rows, newest access first. The caller closes the
     * cursor. A null favorite flag is reported as 0 through ifnull.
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
        // Categories 0 to 4 filter on recently_viewed_type. Any other value adds no type filter
        // and returns every recent entry.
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
            // The mime filter applies only to category 4. A null mime type, or one containing
            // neither "image" nor "audio", adds no filter.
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
     * Returns recently viewed entries of type 2 with their album's id, size and mime from
     * music_albums, newest access first. Neither argument affects the query. The caller closes the
     * cursor.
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
        // Unlike the other queries, this join uses ON, so file rows without a recents entry come
        // back with null recents columns and are removed by the outer WHERE.
        query.append(" ON ")
        .append("recents").append(".")
        .append("path").append(" = ")
        .append("file_structure").append(".")
        .append("path");
        // Albums are matched by name. A file whose album name matches several music_albums rows
        // appears once per match, and DISTINCT only merges rows that are identical in every
        // column.
        query.append(" LEFT OUTER JOIN ")
        .append("music_albums");
        query.append(" ON ")
        .append("file_structure").append(".")
        .append("album").append(" = ")
        .append("music_albums").append(".")
        .append("name");
        query.append(")");

        // The type filter is placed outside the subquery so that it runs after both joins.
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
     * Returns the music file stored at path, or null without querying when path is null. The
     * caller closes the cursor.
     */
    public Cursor getSingleTrack(String path, Context context) {
        if (path == null) {
            return null;
        }
        StringBuilder query = new StringBuilder();

        // A null artist is replaced by the localized unknown-artist text, so readers of this
        // column never see null there.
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

        // The path is bound as an argument rather than concatenated.
        query
        .append(" AND ")
        .append("path")
        .append(" = ?");

        String[] selectionArgs = {path};
        return sDb.rawQuery(query.toString(), selectionArgs);
    }

    /**
     * Returns the first file_structure row whose sync_type is "infinite drive", or null when there
     * is none.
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

        // Only the first matching row is used. The mirrored flag is true only when the stored
        // value is exactly 1.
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
     * When an infinite-drive folder exists, the root is that single folder. Otherwise the root is
     * every row whose parent_path is "/". The result is null, not an empty list, when neither
     * exists.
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

            // Sort order is built by orderByNameWithInteger from the name and type columns.
            rawQuery.append(orderByNameWithInteger("name", "type"));

            String[] selectionArgs = {"/"};
            Cursor c = sDb.rawQuery(rawQuery.toString(), selectionArgs);

            // The list is created only when rows exist, so an empty result stays null and the loop
            // below does not run.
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
                // Flags stored as integers count as true only when they equal 1.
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
     * True when at least one row has sync_type "backup" or "sync".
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

}
