/*
 * Backs a documents provider by turning remote drive metadata into rows of a SAFCursor, and by
 * searching, building thumbnails, creating, deleting and opening documents. Listing a directory
 * takes two calls. The first call starts a background task and sets the waiting flag. That task
 * stores its list in mResult and calls notifyChange on the cursor's notification URI, and the
 * re-query that follows copies mResult into the cursor and resets both fields. Document ids are a
 * parent path id plus a separator plus an item id, except ids holding a colon, which resolve to
 * the last document created here. Opening fetches a local copy, and in write mode closing it
 * queues an upload.
 */
package com.lorlador.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.storageprovider.SAFCursor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance holds the listing state between provider calls; mResult is written in the
 * tasks' onPostExecute, which AsyncTask runs on the main thread.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class ProviderUtil {
    public static final String TAG = ProviderUtil.class.getSimpleName();
    /**
     * Every child-documents URI built here uses this authority, so the URIs set on cursors and the
     * URIs passed to notifyChange line up.
     */
    public static final String AUTHORITY = "com.lorlador.android.storageprovider.documents";
    private static final int MAX_LAST_MODIFIED = 10;
    /**
     * includeFile builds a synthetic root row for this id, and createDocumentToLorlador maps it to
     * the empty parent id the API uses for the top level.
     */
    public static final String ROOT = "/";
    /**
     * Cap passed to searchFiles, so one search adds at most this many rows.
     */
    private static final int MAX_SEARCH_RESULTS = 50;
    private Context mContext;
    private static volatile ProviderUtil sInstance;
    /**
     * Null until a task finishes; buildLorladorDirectory copies it into the next cursor and then
     * sets it back to null.
     */
    private List<NewInfraFileMetaData> mResult = null;
    /**
     * Set when a fetch starts and cleared once results are copied; together with mResult it picks
     * the branch in buildLorladorDirectory.
     */
    private boolean mWaitingForData = false;
    /**
     * Static and written from the download listener; openLorladorDocument reads it right after the
     * download call to find the local copy.
     */
    private static String sFilePath = null;
    /**
     * Holds the last document made by createDocumentToLorlador. Ids with a colon resolve to this
     * one object, so only the most recent creation can be looked up that way.
     */
    private NewInfraFileMetaData mNewDocument;

    private ProviderUtil(Context context) {
        mContext = context;
    }

    /**
     * Return the singleton instance of this class.
     *
     * @param context The java context.
     * @return The shared instance, bound to the application context.
     */
    public static ProviderUtil getInstance(Context context) {
        // Double-checked locking; the volatile field makes the instance fully visible to threads
        // that skip the lock.
        if (sInstance == null) {
            synchronized (ProviderUtil.class) {
                if (sInstance == null) {
                    // Only the application context is kept, so the singleton does not hold on to
                    // whichever component asked first.
                    sInstance = new ProviderUtil(context.getApplicationContext());
                }
            }
        }

        return sInstance;

    }

    public boolean isWaitingForData() {
        return mWaitingForData;
    }

    /**
     * Returns the text after the last separator, e.g. "/a1/b2" gives "b2"; with no separator
     * lastIndexOf is -1 and the whole string is returned.
     */
    private String getItemIdFromLorladorPath(String lorladorPath) {

        String absoluteParetnpath = lorladorPath;
        int lastSeparator = absoluteParetnpath.lastIndexOf(File.separator);
        absoluteParetnpath.substring(0, lastSeparator);
        String id = lorladorPath.substring(lastSeparator + 1);
        return id;
    }

    /**
     * Fills the cursor for one directory, either by starting a fetch whose result arrives through
     * a later re-query, or by copying a result that has already arrived.
     */
    public void buildLorladorDirectory(final SAFCursor mc, String lorladorPathId) {

        Log.d(TAG, "mResult==null?" + (mResult == null) + "--is waiting: " + isWaitingForData());
        // A re-query that comes while still waiting and with no result yet starts a local database
        // read, whose onPostExecute supplies mResult.
        if (mResult == null && isWaitingForData()) {
            String id = getItemIdFromLorladorPath(lorladorPathId);
            Log.d(TAG, "-----get data: " + lorladorPathId);
            GetDirectoryQuery querydbTask = new GetDirectoryQuery(lorladorPathId, id, 0, mc);
            querydbTask.execute();
        } else if (mResult != null && isWaitingForData()) {
            for (int i = 0; i < mResult.size(); i++) {
                NewInfraFileMetaData file = mResult.get(i);
                includeLorladorFile(mc, file);
            }
            // Resetting both fields makes the next listing start a fresh fetch instead of reusing
            // this result.
            mWaitingForData = false;
            mResult.clear();
            mResult = null;
        } else if (lorladorPathId.equals("")) {
            Uri uri = DocumentsContract.buildChildDocumentsUri(AUTHORITY, "my_drive");
            mc.setIsLoading(true);
            mc.setNotificationUri(mContext.getContentResolver(), uri);

            RequestDirectoryAPI requestDirectoryTask = new RequestDirectoryAPI("", "", false, 0, mc);
            requestDirectoryTask.execute();
            mWaitingForData = true;
        } else {
            String id = getItemIdFromLorladorPath(lorladorPathId);

            // Without wifi, only rows already in the local database are shown and no request is
            // made.
            if (!NetworkUtil.wifiAvailable(mContext)) {
                Log.d(TAG, "-----get data: " + lorladorPathId);
                mWaitingForData = true;
                GetDirectoryQuery querydbTask = new GetDirectoryQuery(lorladorPathId, id, 0, mc);
                querydbTask.execute();
            } else {
                // This URI must equal the one the task notifies in onPostExecute, which builds it
                // from the same path id.
                Uri uri = DocumentsContract.buildChildDocumentsUri(AUTHORITY, lorladorPathId);
                mc.setIsLoading(true);
                mc.setNotificationUri(mContext.getContentResolver(), uri);

                if (lorladorPathId == null) {
                    lorladorPathId = "";
                }
                Log.d(TAG, "---request data---" + lorladorPathId + ", id=" + id);

                mWaitingForData = true;
                RequestDirectoryAPI requestDirectoryTask = new RequestDirectoryAPI(lorladorPathId, id, false, 0, mc);
                requestDirectoryTask.execute();
            }
        }

    }

    /**
     * Reads the cached children of one item from the local database on a background thread, then
     * hands them to buildLorladorDirectory through mResult and a change notification.
     */
    private class GetDirectoryQuery extends AsyncTask<Void, Void, ArrayList<NewInfraFileMetaData>> {
        private int mSort;
        private String mLorladorId;
        private NewInfraLorladorDatabase mDb;
        private String mAbsoluteParentPath;
        private SAFCursor mMC;


        public GetDirectoryQuery(String absoluteParentPath, String lorladorId, int sort, SAFCursor mc) {
            mAbsoluteParentPath = absoluteParentPath;
            mLorladorId = lorladorId;
            mDb = NewInfraLorladorDatabase.getInstance(mContext);
            mSort = sort;
            mMC = mc;
        }

        @Override
        protected ArrayList<NewInfraFileMetaData> doInBackground(Void... params) {

            ArrayList<NewInfraFileMetaData> result = null;

            // Get the data and add onto the list.
            Cursor cursor = mDb.getItemsInPathAsCursor(mLorladorId, null, mSort);

            if (cursor != null) {
                Log.d(TAG, "mAbsoluteParentPath: " + mAbsoluteParentPath + " mLorladorId: " + mLorladorId);
                Log.d(TAG, "cursor COUNT: " + cursor.getCount());
                result = new ArrayList<>();
                while (cursor.moveToNext()) {
                    NewInfraFileMetaData file = new NewInfraFileMetaData();
                    NewInfraFileMetaData.mapMetaFromCursor(cursor, file);
                    result.add(file);
                }
                cursor.close();

            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<NewInfraFileMetaData> result) {
            // A null cursor from the database is reported on the cursor as error text, and mResult
            // becomes null.
            if (result == null) {
                mMC.setErrorInformation("error getting result");
            }
            mResult = result;
            mMC.setIsLoading(false);
            mMC.setNotificationUri(mContext.getContentResolver(), DocumentsContract.buildChildDocumentsUri(AUTHORITY, mAbsoluteParentPath));
            // The notification makes the framework query again, and that second
            // buildLorladorDirectory call takes the branch that copies mResult.
            mContext.getContentResolver().notifyChange(
                    DocumentsContract.buildChildDocumentsUri(AUTHORITY, mAbsoluteParentPath),
                    null,
                    false
            );
        }

    }

    /**
     * Refreshes one directory from the API into the local database, then reads the stored children
     * back, so the listing always comes from the database.
     */
    private class RequestDirectoryAPI extends AsyncTask<Void, Void, ArrayList<NewInfraFileMetaData>> {
        private String mLorladorId;
        private int mSort = 0;
        private SAFCursor mMC;
        private NewInfraLorladorDatabase mDb;
        private String mAbsoluteParentPathId;

        public RequestDirectoryAPI(String absoluteParentPathId, String lorladorId, boolean hideMirrorFolder, int sort, SAFCursor mc) {
            mAbsoluteParentPathId = absoluteParentPathId;
            mLorladorId = lorladorId;
            mDb = NewInfraLorladorDatabase.getInstance(mContext);
            mSort = sort;
            mMC = mc;
        }

        @Override
        protected ArrayList<NewInfraFileMetaData> doInBackground(Void... params) {
            ArrayList<NewInfraFileMetaData> result = null;

            try {

                // The same timestamp goes to the fetch and to deleteFileWithPathAfterTime, tying
                // the cleanup to this refresh.
                long mTimestamp = System.currentTimeMillis();
                // Blocks until the rows are stored, so the read below sees them (the queued Volley
                // request could finish only after that read).
                NewInfraLorladorApi.getInstance(mContext).getDirectory(mAbsoluteParentPathId, mTimestamp, null);
                mDb.deleteFileWithPathAfterTime(mAbsoluteParentPathId, mTimestamp);

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mAbsoluteParentPathId.equals("")) {
                // For the root the empty id from buildLorladorDirectory is replaced with null
                // before the database query.
                mLorladorId = null;
            }

            Cursor cursor = mDb.getItemsInPathAsCursor(mLorladorId, null, mSort);
            if (cursor != null) {
                result = new ArrayList<>();
                Log.d(TAG, "mAbsoluteParentPathId: " + mAbsoluteParentPathId + " mLorladorId: " + mLorladorId);
                Log.d(TAG, "cursor COUNT: " + cursor.getCount());

                while (cursor.moveToNext()) {
                    NewInfraFileMetaData file = new NewInfraFileMetaData();
                    NewInfraFileMetaData.mapMetaFromCursor(cursor, file);
                    result.add(file);
                }
                cursor.close();

            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<NewInfraFileMetaData> result) {
            mResult = result;
            mMC.setIsLoading(false);
            // Must notify the same URI that buildLorladorDirectory set on the cursor, "my_drive"
            // for the root, or the re-query never happens.
            if (mAbsoluteParentPathId.equals("")) {
                mMC.setNotificationUri(mContext.getContentResolver(), DocumentsContract.buildChildDocumentsUri(AUTHORITY, "my_drive"));
                mContext.getContentResolver().notifyChange(
                        DocumentsContract.buildChildDocumentsUri(AUTHORITY, "my_drive"),
                        null,
                        false
                );
            } else {
                mMC.setNotificationUri(mContext.getContentResolver(), DocumentsContract.buildChildDocumentsUri(AUTHORITY, mAbsoluteParentPathId));
                mContext.getContentResolver().notifyChange(
                        DocumentsContract.buildChildDocumentsUri(AUTHORITY, mAbsoluteParentPathId),
                        null,
                        false
                );
            }
        }
    }

    /**
     * Runs the search synchronously on the calling thread and adds a row per hit; rows added
     * before a failure stay, and the failure text is set on the cursor.
     */
    public void searchDocuments(SAFCursor mc, String rootId, String query) {
        String errorMessage = null;


        try {
            ArrayList<NewInfraFileMetaData> searchResult = NewInfraLorladorApi.getInstance(
                    mContext).searchFiles(query, MAX_SEARCH_RESULTS);
            Log.d(TAG, "search result count:  " + searchResult.size());
            for (int i = 0; i < searchResult.size(); i++) {
                NewInfraFileMetaData file = searchResult.get(i);
                includeLorladorFile(mc, file);
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        } catch (RequestErrorException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        } catch (NetworkUnavailableException e) {
            // This exception supplies a localized message, unlike the others, which pass their raw
            // message through.
            errorMessage = e.getLocalizedErrorMessage(mContext.getApplicationContext());
            e.printStackTrace();
        } catch (InterruptedException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }

        if (errorMessage != null) {
            mc.setErrorInformation(errorMessage);
        }

    }

    /**
     * Caches a PNG preview in the given directory named "<id>_<name>", e.g. "b2_cat.jpg"; an
     * existing file is returned without a network call, and null means unknown id or no preview.
     */
    public File getDocumentThumbNail(String documentId, File directory) {
        int lastSeparator = documentId.lastIndexOf(File.separator);
        String id = documentId.substring(lastSeparator + 1);
        NewInfraFileMetaData file = getLorladorFileFromPath(id);

        if (file == null) {
            return null;
        }

        String filename = file.mId + "_" + file.mName;
        File result = new File(directory, filename);
        if (!result.exists()) {
            Bitmap image = NewInfraLorladorApi.getInstance(mContext).getPreviewBitmap(file);
            if (image != null) {
                File f = new File(directory, filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                if (!f.exists()) {
                    try {
                        f.createNewFile();
                        FileOutputStream fo = new FileOutputStream(f);
                        boolean success = image.compress(Bitmap.CompressFormat.PNG, 100, fo);

                        if (success) {
                            Log.d(TAG, "file saved at: " + f.getAbsolutePath());
                        } else {
                            Log.d(TAG, "ERROR GETTING IMAGE---");
                        }
                        fo.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The partial file is removed so a later call sees no cached file and
                        // tries the download again.
                        f.delete();
                        return null;
                    }

                } else {
                    Log.d(TAG, "thumbnail existed: " + f.getAbsolutePath());
                }
                result = f;
            } else {
                result = null;
            }
        }


        return result;
    }

    /**
     * Creates a folder through the API, or creates an empty local file and uploads it. A file's
     * returned id has the form parent + ":" + name, e.g. "/a1:notes.txt", which includeFile and
     * openLorladorDocument resolve through mNewDocument.
     */
    public String createDocumentToLorlador(String documentId, String mimeType, String displayName) throws FileNotFoundException {

        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(mContext);
        String parentId = documentId;
        // The root id "/" becomes the empty parent id for API calls and the upload queue.
        if (documentId.equals("/")) {
            parentId = "";
        }

        if (mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
            // Make a folder via API.
            List<NewInfraFileMetaData> result = null;
            try {
                result = NewInfraLorladorApi.getInstance(mContext).createFolder(parentId, displayName, null);
                // Storing the new folder locally lets the next database listing show it without
                // waiting for a refresh.
                NewInfraLorladorDatabase.getInstance(mContext).addItemsToFileSystem(result);

            } catch (NetworkUnavailableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SessionExpiredException e) {
                e.printStackTrace();
            } catch (RequestErrorException e) {
                e.printStackTrace();
            } catch (OTLException e) {
                e.printStackTrace();
            }

            // The folder branch returns the parent path id of the first returned item, or null
            // when the call failed or returned nothing.
            return (result != null && result.size() > 0) ? result.get(0).mAbsoluteParentPathId : null;

        } else {
            // Make a file via an empty cache file that is then uploaded.
            File fileCachePath = new File(LorladorCacheUtil.getDiskCacheDir(mContext, "/cache/file/").getAbsolutePath());
            boolean exists = fileCachePath.exists();

            if (!exists) {
                fileCachePath.mkdirs();
            }

            File file = new File(fileCachePath, displayName);

            try {
                // Canonical paths catch names such as "../x" that would resolve outside the cache
                // folder; the error then surfaces as the FileNotFoundException the provider
                // contract uses.
                if (!isInsideDirectory(fileCachePath, file)) {
                    throw new IOException("Document name outside cache directory: " + displayName);
                }
                file.createNewFile();
                file.setWritable(true);
                file.setReadable(true);
            } catch (IOException e) {
                throw new FileNotFoundException("Failed to create document with name " + displayName +
                        " and documentId " + documentId);
            }


            ApplicationPreferences prefs = new ApplicationPreferences(mContext);

            // The queue record is written before the upload is tried; uploadComplete is reached
            // only if upload returns without throwing.
            db.queueForUpload(displayName, file.getAbsolutePath(), parentId, prefs.getEmail(),
                    false, true);
            // try to upload immediately

            FileToUpload fileToUpload = new FileToUpload();
            fileToUpload.mName = displayName;
            fileToUpload.mSourcePath = file.getAbsolutePath();
            fileToUpload.mDestinationPath = parentId;
            fileToUpload.mbCameraUpload = false;
            fileToUpload.mbOverwrite = true;

            // Cleared first so that a failed upload makes this method return null instead of an id
            // for the previous document.
            mNewDocument = null;
            try {
                mNewDocument = NewInfraLorladorApi.getInstance(mContext).upload(fileToUpload, file.length(), null, true);
                db.uploadComplete(fileToUpload.mName, fileToUpload.mSourcePath,
                        fileToUpload.mDestinationPath, prefs.getEmail(),
                        false, System.currentTimeMillis());
                // Setting the parent path id here lets openLorladorDocument use it as the upload
                // target for this document.
                mNewDocument.mAbsoluteParentPathId = fileToUpload.mDestinationPath;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (RequestErrorException e) {
                e.printStackTrace();
            } catch (NetworkUnavailableException e) {
                e.printStackTrace();
            } catch (SessionExpiredException e) {
                e.printStackTrace();
            } catch (OTLException e) {
                e.printStackTrace();
            }
            // The id is built from the uploaded item's name, and only mNewDocument can be found
            // again through it.
            return (mNewDocument == null) ? null : parentId + ":" + mNewDocument.mName;
        }
    }

    /**
     * Deletes on the server first; the local row is removed, and a favorite unfavorited, only when
     * the server reports success. Unknown ids do nothing and errors are only logged.
     */
    public void deleteDocumentFromLorlador(String documentId) {
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(mContext);
        int lastSeparator = documentId.lastIndexOf(File.separator);
        String id = documentId.substring(lastSeparator + 1);
        NewInfraFileMetaData file = getLorladorFileFromPath(id);
        if (file != null) {
            try {
                boolean deleted = NewInfraLorladorApi.getInstance(mContext).deleteItem(file);
                if (deleted) {
                    db.deleteItemFromFileSystem(file);
                    if (file.mIsFavorite) {
                        LorladorFavoriteService.unfavoriteService(mContext, file);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to delete: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one row for a single document: the root gets a synthetic folder row that allows
     * creation but not writing, any other id is looked up.
     */
    public void includeFile(SAFCursor mc, String docId) {
        if (docId.equals(ROOT)) {
            int flags = 0;

            flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
            String displayName = mContext.getString(R.string.drawer_mydrive);
            final MatrixCursor.RowBuilder row = mc.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, docId);
            row.add(Document.COLUMN_DISPLAY_NAME, displayName);
            row.add(Document.COLUMN_SIZE, 0);
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_LAST_MODIFIED, System.currentTimeMillis());
            row.add(Document.COLUMN_FLAGS, flags);
            row.add(Document.COLUMN_ICON, R.drawable.ic_file_folder);
        } else {
            NewInfraFileMetaData file;
            // Ids without a colon are paths whose last segment is the database item id.
            if (docId.lastIndexOf(":") == -1) {
                final String id = docId.substring(docId.lastIndexOf(File.separator) + 1);
                file = getLorladorFileFromPath(id);
            } else {
                file = mNewDocument;
            }
            includeLorladorFile(mc, file);
        }
    }

    /**
     * Maps one metadata item to a row with MIME type, flags and icon; a null item adds no row.
     */
    private void includeLorladorFile(SAFCursor mc, NewInfraFileMetaData file) {
        int flags = 0;

        String displayName;
        String mimeType;
        if (file != null) {
            displayName = file.mName;
            mimeType = file.mMime;

            // The folder types are reported as directories; only non-folder image and video items
            // advertise thumbnails.
            if (file.mType != null && (file.mType.equals("folder")
                    || file.mType.equals("root") || file.mType.equals("mirror_folder"))) {
                mimeType = Document.MIME_TYPE_DIR;
            } else if (mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/"))) {
                flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
            }

            // Writing is allowed unless the item is a mirror folder or is mirrored.
            if (!"mirror_folder".equals(file.mType) && !file.mIsMirrored) {
                flags |= Document.FLAG_SUPPORTS_WRITE;
                Log.d(TAG, "support----write: " + file.mName);
            }

            // The create flag is set for every non-mirrored item, files included.
            if (!file.mIsMirrored) {
                flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
            }
            // Document id is the parent path id followed by the item id.
            final MatrixCursor.RowBuilder row = mc.newRow();
            if (file.mAbsoluteParentPathId.equals("")) {
                // Top-level item: no parent path id, so place it under the root.
                row.add(Document.COLUMN_DOCUMENT_ID, File.separator + file.mId);
            } else {
                // E.g. parent "/a1" and id "b2" give "/a1/b2", whose last segment
                // getItemIdFromLorladorPath and getLorladorFileFromPath recover.
                row.add(Document.COLUMN_DOCUMENT_ID, file.mAbsoluteParentPathId + File.separator + file.mId);
            }
            row.add(Document.COLUMN_DISPLAY_NAME, displayName);
            row.add(Document.COLUMN_SIZE, file.mSize);
            row.add(Document.COLUMN_MIME_TYPE, mimeType);
            // The stored value is multiplied by 1000 to give the milliseconds the column expects;
            // the long literal keeps the product from overflowing an int.
            row.add(Document.COLUMN_LAST_MODIFIED, file.mLastMetaModified * 1000L);

            row.add(Document.COLUMN_FLAGS, flags);
            // Defaults to the icon for the file type, then overrides it for folders; the camera
            // backup check comes first so those folders don't fall to the plain folder icon.
            int icon = FileUtil.getMetaFileIcon(file);
            if ("folder".equalsIgnoreCase(file.mType) && file.mIsCameraBackupFolder) {
                icon = R.drawable.camera_uploads_folder_ios_and_72x72;
            } else if ("mirror_folder".equalsIgnoreCase(file.mType)) {
                icon = R.drawable.ic_mirrored_folder;
            } else if ("folder".equalsIgnoreCase(file.mType)) {
                icon = R.drawable.ic_file_folder;
            }

            row.add(Document.COLUMN_ICON, icon);
        }
    }

    /**
     * Resolves the metadata, fetches a local copy and opens it as a descriptor. The path is read
     * right after getDocument returns, so a copy delivered later than that gives null. Write mode,
     * detected by a 'w' in mode, attaches a close listener that queues an upload.
     */
    public ParcelFileDescriptor openLorladorDocument(final String documentId, String mode) {

        final String parentPathId;
        int lastSeparator = documentId.lastIndexOf(":");
        final NewInfraFileMetaData file;

        if (lastSeparator == -1) {
            // Document id is a path; its last segment is the item id.
            lastSeparator = documentId.lastIndexOf(File.separator);
            final String id = documentId.substring(lastSeparator + 1);
            // E.g. "/a1/b2" gives parent "/a1"; a top-level "/a1" gives the empty parent id.
            parentPathId = documentId.substring(0, lastSeparator);
            file = getLorladorFileFromPath(id);
        } else {
            // Document id refers to the most recently created document.
            file = mNewDocument;
            parentPathId = (mNewDocument == null) ? null : mNewDocument.mAbsoluteParentPathId;
        }

        if (file == null) {
            return null;
        }

        ApplicationPreferences prefs = new ApplicationPreferences(mContext);
        String accessToken = prefs.getAccessToken();
        // parseMode turns mode strings such as "r", "w" or "rw" into open flags and throws
        // IllegalArgumentException for any other string.
        int accessMode = ParcelFileDescriptor.parseMode(mode);
        // Cleared before the download so a path left by an earlier open is never reused.
        sFilePath = null;
        try {
            // Fetch a local copy of the document.
            LorladorCacheUtil.getInstance(mContext).getDocument(mContext, file, accessToken, new FileUtil.FileDownloadListener() {

                @Override
                public void onFileReady(String path) {
                    Log.d(TAG, "file downloaded: " + path);
                    sFilePath = path;
                }

                @Override
                public void onCancel() {
                    sFilePath = null;
                }

                @Override
                public void onProgressUpdate(int percentage) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the download was cancelled, threw, or did not report a path before
        // getDocument returned.
        if (sFilePath == null) {
            Log.d(TAG, "openLorladorDocument---------return null");
            return null;
        }
        final File localFile = new File(sFilePath);

        boolean isWrite = (mode.indexOf('w') != -1);
        if (isWrite) {
            // Attach a close listener if the document is opened in write mode.
            try {
                // The handler ties the close callback to the main looper, so the upload is queued
                // on the main thread.
                Handler handler = new Handler(mContext.getMainLooper());
                return ParcelFileDescriptor.open(localFile, accessMode, handler,
                        new ParcelFileDescriptor.OnCloseListener() {
                            @Override
                            public void onClose(IOException e) {
                                Log.i(TAG, "A file with id " + documentId + " has been closed!  Time to " +
                                        "update the server.");

                                ApplicationPreferences prefs = new ApplicationPreferences(mContext);
                                // Queue the upload only when name, local path and target are known.
                                if (file.mName != null && localFile.getPath() != null && parentPathId != null) {
                                    NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(mContext);
                                    db.queueForUpload(file.mName, localFile.getPath(), parentPathId, prefs.getEmail(), false, true);
                                }

                                // The upload service is started on every close, whether or not a
                                // record was queued.
                                UploadManager.startUploadService(mContext, false);
                            }

                        });
            } catch (IOException e) {
                try {
                    throw new FileNotFoundException("Failed to open document with id " + documentId +
                            " and mode " + mode);
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            try {
                // Read-only opens get no listener, so nothing is uploaded when they close.
                return ParcelFileDescriptor.open(localFile, accessMode);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "openLorladorDocument---------return null");
        return null;
    }

    /**
     * Deletes each entry directly under the app's files directory; File.delete does not remove a
     * subdirectory that still holds files.
     */
    public void clearFiles() {
        File providerDir = mContext.getFilesDir();
        File[] files = providerDir.listFiles();

        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String target = file.getCanonicalPath();
        // A separator is appended before the prefix test so that a sibling such as
        // "/cache/file2/x" does not match "/cache/file".
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Looks up metadata by item id alone, not by the full path id.
     */
    private NewInfraFileMetaData getLorladorFileFromPath(String lorladorPathId) {
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(mContext);
        return db.getMetaDataFromId(lorladorPathId);
    }

}
