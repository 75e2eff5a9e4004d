/*
 * Watches the external image and video media tables and hands new camera files to the upload
 * database. onCreate decides whether the service should run, fixes the cutoff mUploadSince in
 * seconds to match MediaStore DATE_ADDED, registers two content observers and, when the cutoff is
 * 0, scans existing media on a background thread. Each observer notification goes through
 * scheduleQueueFiles, which debounces on mHandler. The delayed message then runs queueForUpload
 * for the table that changed. Both queueing paths pass every matching row to mDb.isPendingUpload
 * and then set the camera upload alarm through ServiceRetryReceiver.
 */
package com.lorlador.android.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.utils.LogUtil;

public class LorladorAutoUploadObserverService extends Service {

    private static final String TAG = LorladorAutoUploadObserverService.class.getSimpleName();
    /**
     * Handler message id for the delayed queue pass. Only one message with this id is kept pending
     * per URI at a time.
     */
    private static final int MESSAGE_QUEUE_FILES = 10000;
    /**
     * Value passed to ServiceRetryReceiver.setCameraUploadAlarm after each queueing pass.
     */
    private static final long CAMERA_UPLOAD_ALARM_TIME = 5000;

    private NewInfraLorladorDatabase mDb;
    private ApplicationPreferences mPrefs;

    /**
     * Lower bound on DATE_ADDED, in seconds since the epoch, used by every query here; 0 means all
     * existing files qualify. It is resolved once in onCreate and then only read, both by the
     * scanning thread and by handler callbacks.
     */
    private long mUploadSince;

    /**
     * Both observers stay null unless onCreate registered them, which is why unregisterObservers
     * checks each one for null.
     */
    private ContentObserver mImageObserver;
    private ContentObserver mVideoObserver;

    /**
     * Both starters only send start or stop requests; onCreate then decides whether the service
     * keeps running.
     */
    public static void startObserving(final Context context) {
        final Intent observer = new Intent(context, LorladorAutoUploadObserverService.class);
        context.startService(observer);
    }

    public static void stopObserving(final Context context) {
        final Intent observer = new Intent(context, LorladorAutoUploadObserverService.class);
        context.stopService(observer);
    }

    /**
     * Runs once per service instance, including when the system recreates it after START_STICKY,
     * so the preference checks and the cutoff are read again each time. Without a connected camera
     * and a non-null access token it stops itself before registering anything.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.d(TAG, "Observer service has been started");
        mPrefs = new ApplicationPreferences(this);
        final boolean cameraConnected = mPrefs.isCameraConnected();
        final boolean uploadExisting = mPrefs.shouldUploadExisting();
        final String accessToken = mPrefs.getAccessToken();
        if (cameraConnected && accessToken != null) {
            mDb = NewInfraLorladorDatabase.getInstance(getApplicationContext());

            mUploadSince = mPrefs.getCameraUploadSinceTime();
            LogUtil.d(TAG, "Upload since: " + mUploadSince + ", upload existing? " + uploadExisting);
            // A stored -1 with upload-existing turned on becomes 0, so existing files are
            // included. With it turned off, a stored -1 becomes the current time in seconds.
            if (mUploadSince == -1 && uploadExisting) {
                mUploadSince = 0;
            } else if (mUploadSince == -1) {
                // For example, a System.currentTimeMillis() of 1,500,000 gives 1,500, so only
                // media added after second 1,500 qualifies; the division is needed because
                // DATE_ADDED is stored in seconds.
                mUploadSince = System.currentTimeMillis() / 1000;
            }
            // Writing the resolved value back replaces the -1 sentinel on the first run, so later
            // restarts keep the same cutoff instead of moving it to their own start time.
            mPrefs.setUploadSinceTime(mUploadSince);
            registerObservers();

            // Only a cutoff of exactly 0 triggers the full scan; a stored positive time relies on
            // the observers alone.
            if (mUploadSince == 0) {
                queueExistingForUpload();
            }

        } else {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed; onCreate
        // then runs again and re-registers.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "Stop observing files");
        // Without unregistering, the resolver would keep delivering changes to the observers of a
        // destroyed service.
        unregisterObservers();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Scans both tables once on a new thread so a large library does not block the main thread
     * that onCreate runs on. Rows come newest first. When at least one row was found, it sets the
     * upload alarm once for the whole batch.
     */
    private void queueExistingForUpload() {
        // This could go really deep if the device has tons of pictures.
        new Thread() {
            private int count = 0;

            @Override
            public void run() {
                LogUtil.d(TAG, "Queue existing photos/videos for upload");

                // Look in the DCIM and Camera folders for any pictures that may exist.
                Cursor dcimCursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Images.ImageColumns.DATE_ADDED + " > " + mUploadSince
                                + " AND (" + MediaStore.Images.ImageColumns.DATA
                                + " LIKE '%DCIM/%'"
                                + " OR " + MediaStore.Images.ImageColumns.DATA
                                + " LIKE '%Camera/%')", null,
                        MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                if (dcimCursor != null) {
                    while (dcimCursor.moveToNext()) {
                        int pathIndex = dcimCursor
                                .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                        int nameIndex = dcimCursor
                                .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                        String path = dcimCursor.getString(pathIndex);
                        String name = dcimCursor.getString(nameIndex);

                        // DISPLAY_NAME can be null for some rows, so TITLE is read as the name
                        // instead.
                        if (name == null) {
                            nameIndex = dcimCursor
                                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);
                            name = dcimCursor.getString(nameIndex);
                        }

                        // Image rows without a path are not passed on, but they are still counted
                        // below.
                        if (path != null) {
                            mDb.isPendingUpload(name, path, null, mPrefs.getEmail(), true);
                        }
                    }
                    // getCount is the number of cursor rows, so count includes rows skipped for a
                    // null path; the alarm only needs count to be non-zero.
                    count += dcimCursor.getCount();
                    dcimCursor.close();
                }

                // Look in the DCIM folder for any videos that may exist.
                Cursor videoCursor = getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Video.VideoColumns.DATE_ADDED + " > " + mUploadSince
                                + " AND " + MediaStore.Video.VideoColumns.DATA
                                + " LIKE '%DCIM/%'", null,
                        MediaStore.Video.VideoColumns.DATE_ADDED + " DESC");
                if (videoCursor != null) {
                    while (videoCursor.moveToNext()) {
                        int pathIndex = videoCursor
                                .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
                        int nameIndex = videoCursor
                                .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME);
                        String path = videoCursor.getString(pathIndex);
                        String name = videoCursor.getString(nameIndex);

                        if (name == null) {
                            nameIndex = videoCursor
                                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);
                            name = videoCursor.getString(nameIndex);
                        }

                        mDb.isPendingUpload(name, path, null, mPrefs.getEmail(), true);
                    }
                    count += videoCursor.getCount();
                    videoCursor.close();
                }

                // With no matching rows in either table, no alarm is set and nothing is logged.
                if (count > 0) {
                    ServiceRetryReceiver.setCameraUploadAlarm(getApplicationContext(),
                            CAMERA_UPLOAD_ALARM_TIME);

                    LogUtil.d(TAG, "Queue existing photos/videos for upload, count = "
                            + Integer.toString(count));
                }

            }
        }.start();
    }

    /**
     * Each observer ignores the URI it is given and always schedules its own table URI. Those two
     * URIs are static constants, so the same object reaches the handler each time.
     * Handler.hasMessages and removeMessages compare that object by reference, which is what lets
     * a later change find and replace the pending message.
     */
    private void registerObservers() {
        LogUtil.d(TAG, "Registering for observer");
        // Observe changes in the camera photos
        mImageObserver = new ContentObserver(null) {

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                scheduleQueueFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }

            @TargetApi(16)
            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, null);
            }
        };

        mVideoObserver = new ContentObserver(null) {

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                scheduleQueueFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            }

            @TargetApi(16)
            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, null);
            }
        };

        // notifyForDescendants is false, so only changes notified on the table URI itself reach
        // the observers.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                false, mImageObserver);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                false, mVideoObserver);
    }

    private void unregisterObservers() {
        if (mImageObserver != null)
            getContentResolver().unregisterContentObserver(mImageObserver);

        if (mVideoObserver != null)
            getContentResolver().unregisterContentObserver(mVideoObserver);
    }

    /**
     * Each change cancels the pending message and restarts a 10 s wait, so a burst of changes
     * gives one query. Images and videos share one message id, but pending messages are kept
     * apart by URI, so each table changed in a burst is queried.
     */
    private void scheduleQueueFiles(Uri uri) {
        // Observers can be notified a lot when files change quickly.
        // Delay a bit of time before we notify that the file changed.
        boolean hasQueed = mHandler.hasMessages(MESSAGE_QUEUE_FILES, uri);
        if (hasQueed) {
            mHandler.removeMessages(MESSAGE_QUEUE_FILES, uri);
        }

        // Example: an image change at 0 s queues a message for 10 s; another at 3 s removes it and
        // queues one for 13 s, so a single query runs at 13 s. A video change at 5 s adds its own
        // message for 15 s.
        Message msg = new Message();
        msg.what = MESSAGE_QUEUE_FILES;
        msg.obj = uri;
        mHandler.sendMessageDelayed(msg, 10 * 1000);
    }

    /**
     * Runs on mHandler's thread for the table that changed. The Images column constants are used
     * for the video table too, because both resolve to the shared MediaColumns names. Unlike the
     * existing-file scan, only "DCIM/" paths match here.
     */
    private void queueForUpload(Uri uri) {
        LogUtil.d(TAG, "Queue file after: " + mUploadSince);
        Cursor cursor = getContentResolver().query(uri, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " > " + mUploadSince
                        + " AND " + MediaStore.Images.ImageColumns.DATA
                        + " LIKE '%DCIM/%'"
                        , null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");

        // mUploadSince is not advanced after a pass, so every later pass hands all rows added
        // since the cutoff to isPendingUpload again, not only the new ones.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int pathIndex = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                String path = cursor.getString(pathIndex);

                int nameIndex = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                String name = cursor.getString(nameIndex);
                mDb.isPendingUpload(name, path, null, mPrefs.getEmail(), true);
            }

            cursor.close();

            // The alarm is set whenever the query returned a cursor, even one with no rows.
            ServiceRetryReceiver.setCameraUploadAlarm(getApplicationContext(),
                    CAMERA_UPLOAD_ALARM_TIME);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * is the main thread, so queued messages run there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MESSAGE_QUEUE_FILES:
                    queueForUpload((Uri) msg.obj);
                    break;
            }
        }
    };
}
