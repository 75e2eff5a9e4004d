/*
 * Handles export requests on an IntentService worker thread, one intent at a time. The static
 * starters log an analytics event and send an intent whose action selects the work in
 * onHandleIntent. Exporting records each file in the database with DownloadType.EXPORT and then
 * starts one download pass; photo albums are first refreshed from the server and then have their
 * images recorded. Removal cancels any running download of the file, deletes its export record,
 * dismisses the export notification and broadcasts a favorites refresh.
 */
package com.lorlador.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.data.NewInfraLorladorDatabase.DownloadType;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;
import com.flurry.android.FlurryAgent;

import java.io.IOException;

/**
 * Export files of Lorlador to sdcard location
 */
public class LorladorExportService extends IntentService {

    private static final String TAG = LorladorExportService.class.getSimpleName();
    /**
     * Set in onCreate, which runs before any onHandleIntent call.
     */
    private NewInfraLorladorDatabase mDb;

    @Override
    public void onCreate() {
        super.onCreate();

        mDb = NewInfraLorladorDatabase.getInstance(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Create LorladorExportService
     */
    public LorladorExportService() {
        super(TAG);
    }


    /**
     * Handle intent of Lorlador Export Service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // An action matching none of the three strings is ignored.
        String action = intent.getAction();
        if (action.equals("com.lorlador.android.ACTION_EXPORT_FILE")) {
            NewInfraFileMetaData fileMetaData = (NewInfraFileMetaData) intent.getParcelableExtra("file_metadata");
            exportFiles(fileMetaData);
        }
        // TODO why are we passing parcerable array instead of parcerable?
        else if (action.equals("com.lorlador.android.ACTION_EXPORT_MULTIPLE_FILES")) {
            // Arrays come back from an Intent as Parcelable[], which cannot be cast to
            // NewInfraFileMetaData[], so they are converted element by element.
            NewInfraFileMetaData[] fileMetaData = FileUtil.convertParcelableArrayToFileMetaDataArray(intent.getParcelableArrayExtra("file_metadatas"));
            exportFiles(fileMetaData);
        }
        else if (action.equals("com.lorlador.android.ACTION_REMOVE_EXPORT_FILE")) {
            NewInfraFileMetaData fileMetaData = (NewInfraFileMetaData) intent.getParcelableExtra("file_metadata");
            removeExportFiles(fileMetaData);
        }
    }

    /**
     * Queue the array of files for export
     *
     * @param files Files to be exported to the local sdcard
     */
    private void exportFiles(NewInfraFileMetaData... files) {
        // Each file, or each image of a photo album, is recorded with type 2 and its local path
        // (favorites use type 1 and no path).
        // One download pass then starts for the whole batch.
        for (NewInfraFileMetaData file : files) {
            // Only albums whose meta tag starts with "photo" take the album path; other albums are
            // recorded like single files.
            if (file instanceof Album && ((Album) file).mMetaTag.startsWith("photo")) {
                downloadPhotoAlbum((Album) file);
                continue;
            }
            mDb.downloadFile(DownloadType.EXPORT, file.mId, file.mName,
                    file.mMime, file.mLocalPath);
        }
        // Started once after the loop, so every record of the batch is in place before downloading
        // begins.
        DownloadUtil.startDownload(getApplicationContext());

    }

    /**
     * Exports Photo Album to local sdcard
     *
     * @param album Album to be exported
     */
    private void downloadPhotoAlbum(Album album) {
        // Fetches the album listing from the server before its images are recorded. One timestamp,
        // currentTime, goes both to getPhotoAlbum and to the parsingComplete cleanup, so both use
        // the same point in time. Any of the listed exceptions is printed and swallowed, so
        // downloadPhotoAlbumFiles still runs with whatever the database already holds for the
        // album.
        try {
            final long currentTime = System.currentTimeMillis();
            NewInfraLorladorApi.ParsingResponseStatus responseStatus =
                    new NewInfraLorladorApi.ParsingResponseStatus() {

                @Override
                public void shouldUpdate() {
                    // Do nothing
                }

                @Override
                public void parsingComplete() {
                    String metaTag = "/photos/";
                    NewInfraLorladorDatabase.getInstance(getApplicationContext())
                            .deleteFileWithMetaTagAfterTime(metaTag, currentTime);
                }
            };

            // Get full list of album items from service, but only queue the
            // album items we need to queue.
            NewInfraLorladorApi.getInstance(getApplicationContext())
                    .getPhotoAlbum(album.mId, currentTime, album.mLocalPath,
                            2, responseStatus);
        } catch (NetworkUnavailableException e) {
            e.printStackTrace();
        } catch (SessionExpiredException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RequestErrorException e) {
            e.printStackTrace();
        } catch (OTLException e) {
            e.printStackTrace();
        }
        // Records the album's files under the album's local path, with the image wildcard MIME
        // type and the export download type.
        mDb.downloadPhotoAlbumFiles(album.mId, album.mLocalPath, "image/*",
                DownloadType.EXPORT);
    }

    /**
     * getInstance is read again right after the start request; if it is still null, cancellation
     * is skipped for every file, but each export record is still deleted.
     */
    private void removeExportFiles(NewInfraFileMetaData... files) {
        LorladorDownloader downloaderService = LorladorDownloader.getInstance();
        if (downloaderService == null) {
            LorladorDownloader.startDownloadService(getApplicationContext());
            downloaderService = LorladorDownloader.getInstance();
        }

        for (NewInfraFileMetaData file : files) {
            // Null entries are skipped entirely.
            if (file != null) {
                if (downloaderService != null) {
                    downloaderService.cancelDownloadFile(file, this);//Download file is canceled
                }
                mDb.deleteExportedRecord(file);//Delete Download record of exported file
            }
        }
        // Dismissed once after the loop, regardless of how many files were removed.
        NotificationUtil.dismissNotification(getApplicationContext(), NotificationUtil.NOTIFICATION_EXPORT);

        //Refresh favorite screen
        Intent refreshIntent = new Intent("com.lorlador.android.ACTION_REFRESH_FAVORITES");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refreshIntent);

    }

    /**
     * All three starters only build and send an intent; the work happens later in onHandleIntent
     * on the worker thread.
     */
    public static void exportService(Context context, NewInfraFileMetaData fileMetaData) {
        FlurryAgent.logEvent("exportFile");
        LogUtil.d(TAG, "Export file: " + fileMetaData);
        Intent intentExportService = new Intent(context, LorladorExportService.class);
        intentExportService.setAction("com.lorlador.android.ACTION_EXPORT_FILE");
        intentExportService.putExtra("file_metadata", fileMetaData);
        context.startService(intentExportService);
    }

    /**
     * The array is put in directly as a parcelable array extra, which onHandleIntent converts
     * back.
     */
    public static void exportService(Context context, NewInfraFileMetaData[] fileMetaDatas) {
        FlurryAgent.logEvent("exportFile");
        Intent intentExportService = new Intent(context, LorladorExportService.class);
        intentExportService.setAction("com.lorlador.android.ACTION_EXPORT_MULTIPLE_FILES");
        intentExportService.putExtra("file_metadatas", fileMetaDatas);
        context.startService(intentExportService);
    }

    /**
     * Logs the same analytics event name as the export starters.
     */
    public static void removeExportfileService(Context context, NewInfraFileMetaData fileMetaData) {
        FlurryAgent.logEvent("exportFile");
        Intent intentExportService = new Intent(context, LorladorExportService.class);
        intentExportService.setAction("com.lorlador.android.ACTION_REMOVE_EXPORT_FILE");
        intentExportService.putExtra("file_metadata", fileMetaData);
        context.startService(intentExportService);
    }
}
