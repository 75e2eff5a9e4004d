/*
 * Prefetches medium thumbnails for the stored photos into Glide's cache on a background thread,
 * and keeps doing so on later starts until the prefetch is marked complete. Starting the service
 * spawns at most one worker, guarded by the shared static isDownloading flag. The worker walks a
 * photo cursor from a position saved in preferences, blocks on each Glide download, and saves the
 * position after every success so that a later run can resume. When the cursor is exhausted the
 * prefetch is marked complete and the service stops itself. onDestroy clears the flag, which the
 * worker checks before each download and treats as its signal to quit.
 */
package com.lorlador.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NetworkUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class ThumbnailDownloadService extends Service{

    private static final String ACTION_THUMBNAIL_DOWNLOAD = "com.lorlador.android.services.action.DOWNLOAD_THUMBNAILS";
    private static final String TAG = "ThumbnailDownloadService";
    /**
     * Read and written from both the main thread and the worker, hence volatile; it is true while
     * a worker thread owns the download loop.
     */
    public static volatile boolean isDownloading = false;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getAction().equals(ACTION_THUMBNAIL_DOWNLOAD)){
            handleThumbnailDownload();
        }

        // Hints android to restart the service if it is killed and
        // to deliver the last intent again
        return START_REDELIVER_INTENT;

    }

    public static void startThumbnailDownload(final Context context){
        Intent intent = new Intent(context, ThumbnailDownloadService.class);
        intent.setAction(ACTION_THUMBNAIL_DOWNLOAD);
        context.startService(intent);
    }

    public static void stopThumbnailService(final Context context){
        Intent intent = new Intent(context.getApplicationContext(),ThumbnailDownloadService.class);
        context.stopService(intent);
    }

    private void handleThumbnailDownload() {
        // onStartCommand runs on the main thread, so this check and the set below cannot race each
        // other; a second start while a worker runs does nothing.
        if (isDownloading) {
            return;
        }
        isDownloading = true;
        Thread mDownloadThread = new Thread() {
            @Override
            public void run() {
                handleActionFetchThumbnails();
                isDownloading = false;
            }
        };

        mDownloadThread.start();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    private void handleActionFetchThumbnails(){
        NewInfraLorladorApi mApi = NewInfraLorladorApi.getInstance(getApplicationContext());
        ApplicationPreferences mPrefs = new ApplicationPreferences(getApplicationContext());
        NewInfraLorladorDatabase mDb = NewInfraLorladorDatabase.getInstance(getApplicationContext());

        if (!mPrefs.isThumbnailPrefetchComplete()){
            Cursor mCursor = mDb.getPhotos(null, null, 1);
            try {

            LogUtil.d(TAG, "The cursor size is " + mCursor.getCount());
            NewInfraFileMetaData mPhoto;
            int mExecutionExceptionCount = 0;
            // Resume from the last position that was downloaded
            boolean mCursorState = mCursor.moveToPosition(mPrefs.getPrefsThumbnailCursorPosition());
            // The saved position is the last photo that downloaded successfully, so resuming
            // repeats that one photo. A saved position at or past the end makes moveToPosition
            // return false, so the loop is skipped and the prefetch is still marked complete.
            while(mCursorState){

                // stopSelf only asks for the service to stop; the loop ends once onDestroy clears
                // isDownloading and the check below sees it.
                if (!NetworkUtil.checkNetwork(getApplicationContext())){
                    stopSelf();
                }

                mPhoto = NewInfraFileMetaData.getMetaFromCursor(mCursor);
                String thumbnailUrl = mApi.getThumbnailUrl(mPhoto,"medium");

                FutureTarget<File> future =
                        Glide.with(getApplicationContext())
                                .load(thumbnailUrl)
                                .downloadOnly(256,256);


                // Returning here leaves the complete flag unset, so the next start resumes from
                // the saved position; the finally block still closes the cursor.
                if (!isDownloading){
                    return;
                }

                try {
                    // Blocks the worker until Glide has the file. The position is saved only on
                    // success, while failures are just counted.
                    future.get();
                    mPrefs.setPrefsThumbnailCursorPosition(mCursor.getPosition());
                } catch (ExecutionException exception) {
                    mExecutionExceptionCount += 1;
                    exception.printStackTrace();
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                    mExecutionExceptionCount += 1;
                }
                LogUtil.d(TAG, "The url we are loading is " + thumbnailUrl);
                mCursorState =  mCursor.moveToNext();
            }
                LogUtil.d(TAG, "The exception count while getting thumbnails was : " + mExecutionExceptionCount );
                mPrefs.setPrefsThumbnailPrefetchComplete();
                stopSelf();
            } finally {
                mCursor.close();
            }
        }else {
            LogUtil.d(TAG, "We went through all the thumbnails");
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "The ondestroy method is called ");
        isDownloading = false;
    }
}
