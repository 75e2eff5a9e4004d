package com.lorlador.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.OldFileMetaData;
import com.lorlador.android.utils.LogUtil;
import java.util.ArrayList;

/**
 * All methods share the one static handle sDb, which must already be open before any call. Methods
 * returning a Cursor leave closing it to the caller; the list and object helpers close their own.
 */
public class LorladorDatabase {

    private static volatile SQLiteDatabase sDb;

    private static final String TAG = LorladorDatabase.class.getSimpleName();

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
        // The conflict policy is IGNORE, so a row that would break a constraint is skipped and the
        // existing row is left untouched. The row id that comes back is narrowed from long to int.
        int id = (int) sDb.insertWithOnConflict("file_structure", null, initialValues,
                SQLiteDatabase.CONFLICT_IGNORE);
        return id;
    }

    /**
     * Renames one path across file_structure, favorites and the two album tables. A trailing "/"
     * on newpath is what marks the rename as a folder rename. newpath must not be null.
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

        // With no "/" in newpath the index is -1 and parentPath becomes "". For folder "/a/b/",
        // lastIndexOf("/", 3) is 2, giving "/a/". For file "/a/b.mp3", lastIndexOf("/") is 2,
        // giving "/a/".
        final String parentPath = newpath.substring(0, parentPathEndIndex + 1);
        cv.put("path", newpath);
        cv.put("parent_path", parentPath);
        sDb.update("file_structure", cv, "path = ?", new String[]{
            originalpath
        });
        // This runs after the update, so the renamed row no longer matches the old prefix and
        // survives, unless newpath itself begins with originalpath. Any row whose path starts with
        // originalpath is removed, which for a folder means everything beneath it. LIKE in SQLite
        // ignores ASCII case, and a % or _ inside originalpath acts as a wildcard.
        sDb.delete("file_structure", "path LIKE ?", new String[]{
            originalpath + "%"
        });
        // Favorites are renamed only for files, and photo_albums and music_albums only for
        // folders.
        if (!isFolder) {
            cv.clear();
            cv.put("path", newpath);
            sDb.update("favorites", cv, "path = ?",
                    new String[]{
                        originalpath
                    });
        }
        // The clear keeps parent_path from the file_structure update out of the album tables,
        // which are given only a new path.
        cv.clear();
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

    public void deleteFileStructureWithPath(final String absoluteparentpath, final String lorladorPath) {
        // A null absoluteparentpath is a no-op, since "= NULL" could never match in SQL.
        if (absoluteparentpath != null) {
            sDb.delete("file_structure", "absolute_parent_path"
                    + " = ? AND path = ?",
                    new String[] {
                            absoluteparentpath, lorladorPath
                    });
        }
    }

    /**
     * Only rows with type 0 and is_uploaded 0 that match both path and name are removed.
     * absolute_parent_path is not checked.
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
     * Prunes rows that a refresh at timestamp did not touch.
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

        int count = sDb.delete("file_structure", selection.toString(), selectionArgs);
        LogUtil.d(TAG, selection + " argument : " + selectionArgs[0]);
        LogUtil.d(TAG, count + " records deleted!");

    }

    public Cursor getArtists(final int songSortedBy, Context context) {
        StringBuilder rawQuery = new StringBuilder();
        // The localized unknown-artist text is pasted into the SQL as a quoted literal, so it must
        // contain no single quote. GROUP BY puts all null artists in one group. _id, mime, id and
        // size come from one row of each group, and SQLite does not say which.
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
                // Sorting on mtime works even though mtime is not selected. Any sortBy other than
                // 0 or 1 adds no ORDER BY at all.
                rawQuery.append(" ORDER BY ").append("mtime").append(" DESC");
                break;
        }
        Cursor c = sDb.rawQuery(rawQuery.toString(), null);

        return c;
    }

    /**
     * Returns null, not an empty list, when nothing matches. The column indexes follow the select
     * order of getTracks. Index 3 is the ifnull'd artist, so mArtist is never null here. The
     * cursor is closed before returning.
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
     * Only uploaded rows in category "music" directly under parent are returned. The caller must
     * close the cursor.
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
        rawQuery.append(" AND ").append("is_uploaded" + " = 1");
        rawQuery.append(" AND ").append("parent_path" + " = ?");

        // Each array must list the values in the order their placeholders appear: parent, then
        // album, then artist.
        String[] whereArgs;
        // A null album drops the album filter entirely. A null artist does not drop its filter; it
        // narrows to rows whose artist IS NULL.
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
            // With artist null only artist-less rows match, so the ifnull in the select always
            // yields the unknown-artist text for them.
            rawQuery.append(" AND ").append("artist" + " IS NULL");
        }

        rawQuery.append(orderByNameWithInteger("name", null));

        Cursor c = sDb.rawQuery(rawQuery.toString(), whereArgs);
        return c;
    }

    /**
     * Returns null when empty. Indexes follow getMusicFromFolderAsCursor, and parent_path at index
     * 10 is not read.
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
     * Matches on absolute_parent_path, unlike getTracks, which matches on parent_path. The caller
     * must close the cursor.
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
                // Highest _id first.
                rawQuery.append(" ORDER BY ").append("_id")
                        .append(" DESC");
                break;
        }
        Cursor c = sDb.rawQuery(rawQuery.toString(), whereArgs);
        return c;
    }

    /**
     * Returns null when empty. Index 9 is favorites._id and is not read, so mIsMirrored keeps its
     * default.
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
                // Highest favorites._id first, ordering by the favorites row rather than the file
                // row.
                rawQuery.append(" ORDER BY ")
                        .append("favorites.")
                        .append("_id").append(" DESC");
                break;
        }
        Cursor c = sDb.rawQuery(rawQuery.toString(), whereArgs);

        return c;
    }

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
     * A null artistName selects albums whose artist IS NULL, and for those the ifnull always shows
     * the unknown-artist text. Sort values other than 0 or 1 leave the order undefined.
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
     * If several albums share the name, only the first row is used. path (6) and favorite (8) are
     * read from the query but not copied. Returns null for a null name or no match.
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

    public OldFileMetaData getMusicAlbumWithPath(final String path) {
        OldFileMetaData file = null;
        if (path != null) {
            String[] columns = new String[] {
                    "id", "mime", "size"
            };
            StringBuilder selection = new StringBuilder();
            // path is bound as a LIKE pattern with no wildcards added, so this acts as a
            // case-insensitive equality. Any % or _ in path still acts as a wildcard.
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
                // A half-filled row counts as no result, so a non-null return always carries id,
                // mime and size.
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
     * album must be non-null; its path is compared with parent_path, and only category "photos" is
     * returned. The bound argument may follow ORDER BY because only placeholder order matters.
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
     * A null path returns a null cursor without querying, so callers must check for null before
     * use. Photos are picked by mime containing "image", not by category.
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
     * Same as getPhotos(String) but keyed on absolute_parent_path, which is also the last selected
     * column here. A null path gives a null cursor.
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
     * Only downloaded favorites whose file mime contains "image"; sort 1 puts the newest favorites
     * row first.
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
     * Every row in category "videos" is returned, with no path or upload filter.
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

}
