/*
 * Runs as an Android service that looks up pending uploads for the signed-in account and uploads
 * them on a pool of three threads. The pool takes the smallest queued file first. A one-off
 * AsyncTask reads the database, checks each file's size and the account's free space, and queues
 * each file that passes. Queued and running uploads are tracked in a map guarded by
 * PENDING_UPLOAD_LOCK. Each upload removes itself when done and posts a check to the main-thread
 * Handler, which re-queries if another start request arrived in the meantime and otherwise stops
 * the service. A partial wake lock is held from onCreate to onDestroy, and onDestroy either
 * schedules or cancels a retry alarm depending on whether any upload failed unexpectedly.
 */
package com.lorlador.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NetworkUtil;
import com.lorlador.android.utils.NotificationUtil;
import com.lorlador.android.utils.RequestCacheUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *  Background service that uploads files.
 */

public class UploadManager extends Service {

	/**
	 * Progress callbacks that the upload calls pass to the API; each UploadFileTask here leaves
	 * uploadCanceled empty.
	 */
	public static interface UploadProgressListener {
		public void onProgressUpdate(FileToUpload fileUpload, int progressPercent);
		public void uploadCanceled();
	}
	
	private static final String TAG = UploadManager.class.getSimpleName();

	/**
	 * Core and maximum sizes are equal, so the pool never grows past three threads and the
	 * keep-alive time has no threads to apply to.
	 */
	private static final int MAX_THREAD_POOL_SIZE = 3;
	private static final int KEEP_ALIVE_TIME = 10;
	
	/**
	 * Message codes for mHandler; posting them moves the shutdown check and the shutdown itself
	 * off worker threads.
	 */
	private static final int MESSAGE_CHECK_FOR_SHUTDOWN = 10000;
	private static final int MESSAGE_SHUTDOWN 			= 10001;

	/**
	 * Static lock around mPendingUploads and the submit, cancel and shutdown steps, which the main
	 * thread, the query thread and the upload threads all reach.
	 */
	private static final Object PENDING_UPLOAD_LOCK = new Object();

	
	/**
	 * Set in onCreate and cleared in cleanUp, so getInstance returns null whenever no service
	 * instance is running.
	 */
	private static UploadManager sInstance = null;
	
	private ApplicationPreferences 	mPrefs;
	private NewInfraLorladorDatabase			mDatabase;
	private NewInfraLorladorApi				mApi;
	
	private PriorityBlockingQueue<Runnable> 				mBlockingQueue;
	private PriorityThreadPoolExecutor	mThreadPoolExecutor;
	/**
	 * Maps each upload key to the future returned by submit; an entry exists from queueing until
	 * the task's finally block, so the map's size counts queued plus running uploads.
	 */
	private HashMap<String, FutureTask>				mPendingUploads;
	/**
	 * Written from upload threads without the lock, and only for non-camera uploads.
	 */
	private FileToUpload mCurrentFile;
	
	/**
	 * Passed as the query time for every re-query after the first, which uses -1.
	 */
	private long mUploadSessionStartTime;
	
	private volatile boolean mNeedToScheduleForRetry = false; //flag for determining of an upload/uploads need to be retried later on.
	private static final String WAKELOCK_NAME = UploadManager.class.getSimpleName();
		private static volatile PowerManager.WakeLock sWakeLock = null;
	
	/**
	 * Lazily creates one process-wide partial wake lock; with reference counting off, a single
	 * release frees it however many times onCreate acquired it.
	 */
	private static synchronized PowerManager.WakeLock getLock(Context context) {
	    if (sWakeLock == null) {
	        PowerManager mgr = (PowerManager) context
	                .getSystemService(Context.POWER_SERVICE);
	        sWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_NAME);
	        sWakeLock.setReferenceCounted(false);
	    }
	    return (sWakeLock);
	}
	
	/**
	 * Created during service construction with no looper argument, so it binds to the main thread
	 * and runs these steps there in posting order.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_CHECK_FOR_SHUTDOWN:
				checkForShutDown();
				break;
			case MESSAGE_SHUTDOWN:
				shutDown();
				break;
			}
		}
	};

	/**
	 * Start Upload service.  Triggers a check for files to upload
	 * @param context
	 * @param userResumed  flag to let the service know if we should show a toast 
	 * 				message when we don't have proper network settings for upload.
	 * 				Will get added to the uploadmenu notification instead if false. 
	 */
	public static void startUploadService(Context context, boolean userResumed) {
		// The extra is read back in onStartCommand to choose between a toast and a notification.
		final Intent startUpload = new Intent(context, UploadManager.class);
		startUpload.putExtra("user_resumed", userResumed);
		context.startService(startUpload);
	}

	public static void stopUploadService(Context context) {
		final Intent stopService = new Intent(context, UploadManager.class);
		context.stopService(stopService);
	}
	
	public static UploadManager getInstance() {
		return sInstance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		
		// Keeps the CPU running while uploads go on with the screen off; releaseLock in onDestroy
		// frees it.
		PowerManager.WakeLock lock = getLock(this);
		lock.acquire();
		
		mUploadSessionStartTime = System.currentTimeMillis();
		
		mPrefs = new ApplicationPreferences(this);
	}

	/**
	 * Do we have the correct permissions to upload with the current network state and settings?
	 * @param userResumed
	 * @return true if we can upload,  false if not.  Also will display a notification/toast
	 * to let the user know of the state.  The user toast can be shown if userResumed is true, 
	 * otherwise it's only added to the upload menu notification instead.
	 */
	private boolean shouldUploadUnderRequirements(boolean userResumed) {
		// Returns true only when an access token exists and the network meets the upload settings;
		// without a token nothing is shown to the user.
		boolean shouldUpload = false;
		
		if(mPrefs.getAccessToken() != null) {
			if (NetworkUtil.shouldUploadWithCurrentNetwork(this)) {
				shouldUpload = true;
			} else {
				NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(getApplicationContext());
				ApplicationPreferences pref = new ApplicationPreferences(getApplicationContext());
				String email = pref.getEmail();				
				
				// The user is told only if this query returns at least one pending upload.
				Cursor uploads = db.getPendingUploadForAccount(email, null, 0, -1, 2);
				if(uploads != null && uploads.getCount() > 0) {
					String message;
					
					// The Wi-Fi message is picked only when Wi-Fi-only is set and Wi-Fi is down;
					// any other network refusal gets the general message.
					if (pref.onlyUploadOnWifi() && !NetworkUtil.wifiAvailable(getApplicationContext())) {
						message =  getString(R.string.notification_upload_will_continue_wifi); 
					} else {
						message =  getString(R.string.notification_upload_will_continue_network); 
					}
					if(userResumed) {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show(); 
					} else {
						NotificationUtil.showNotification(
								getApplicationContext(), 
								NotificationUtil.NOTIFICATION_UPLOAD, 
								getString(R.string.notificaiton_upload_retry_title), 
								message, 
								false, 
								true, 
								Calendar.getInstance().getTimeInMillis());
					}
				}
				
				if(uploads != null) {
					uploads.close();
				}
			}
		} else {
			LogUtil.d(TAG, "No access token, tough luck");
		}
		return shouldUpload;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		// A null intent leaves userResumed false, so any network message becomes a notification.
		boolean userResumed = false;
		
		if(intent != null) {
			FileToUpload fileToUpload = (FileToUpload) intent.getParcelableExtra("file_to_be_uploaded");
			userResumed = intent.getBooleanExtra("user_resumed", false);
		}
		
		if(shouldUploadUnderRequirements(userResumed)) {
			// The first accepted start builds the pool and runs a full query; a later start while
			// uploads run only sets mCheckForNewFiles, so checkForShutDown re-queries once the
			// queue drains instead of running two queries at once.
			if(mThreadPoolExecutor == null) {
				LogUtil.d(TAG, "Setup and start checking for files to upload");
				setup();
				checkFilesForUpload(-1);
			} else {
				if (!mThreadPoolExecutor.isTerminating() && !mThreadPoolExecutor.isTerminated()) {
					mCheckForNewFiles = true;
				}	
			}
		} else {
			// stopSelf leads to onDestroy, which runs cleanUp and so sets or cancels the retry
			// alarm.
			stopSelf();
		}		
		// If the process is killed, the system restarts the service and redelivers the last
		// intent.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// cleanUp runs before the lock is released, so its broadcast and alarm scheduling happen
		// while the CPU is still held.
		cleanUp();
		releaseLock();
		super.onDestroy();
		LogUtil.d(TAG, "Shutting down upload manager");
	}

	private GetFilesForUploadTask mCheckFilesForUploadTask = null;
	/**
	 * Allows only one query task at a time; a call while one runs is dropped, and onPostExecute
	 * clears the field.
	 */
	private void checkFilesForUpload(long updateTime) {
		if (mCheckFilesForUploadTask == null) {
			mCheckFilesForUploadTask = new GetFilesForUploadTask();
			mCheckFilesForUploadTask.execute(updateTime);
		}
	}

	private void releaseLock() {
	    PowerManager.WakeLock lock = getLock(this);

	    // Releasing an unheld non-counted lock would throw, hence the isHeld check.
	    if (lock.isHeld()) {
	        lock.release();
	    }
		LogUtil.d(TAG, "Lock has been released: " + !lock.isHeld());	    
	}


	/**
	 * Runs once per service instance, when onStartCommand finds no executor.
	 */
	private void setup() {
		mDatabase = NewInfraLorladorDatabase.getInstance(this);
		mApi = NewInfraLorladorApi.getInstance(this);
		mBlockingQueue =  new PriorityBlockingQueue<Runnable>();
		// With a PriorityBlockingQueue, waiting tasks leave the queue in compareTo order instead
		// of FIFO; already running tasks are not reordered.
		mThreadPoolExecutor = new PriorityThreadPoolExecutor(MAX_THREAD_POOL_SIZE, MAX_THREAD_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, mBlockingQueue);
		mThreadPoolExecutor.allowCoreThreadTimeOut(false);
		mPendingUploads = new HashMap<String, FutureTask>();
	}

	/**
	 * shutdownNow interrupts running uploads and drops queued ones. The fields are then nulled, so
	 * an upload finishing late finds a null map and skips its removal.
	 */
	private void cleanUp() {
		if(mBlockingQueue != null) {
			mBlockingQueue.clear();
		}
		
		if(mPendingUploads != null) {
			mPendingUploads.clear();		
		}
		

		if (mThreadPoolExecutor != null) {
			mThreadPoolExecutor.shutdownNow();
		}
		mThreadPoolExecutor = null;
		mBlockingQueue = null;
		mPendingUploads = null;
		sInstance = null;
		LogUtil.d(TAG, "Done cleaning up upload manager");
		
		//Refresh any activity or pages that needs to know of uploads completed.
		refreshUploads();
        // Runs after the executor is stopped, so mNeedToScheduleForRetry can no longer change from
        // the upload threads that were running.
        checkForRetry();
	}

    /**
     * Schedules a backoff retry alarm with a notification if any upload failed with an unexpected
     * exception this session; otherwise it cancels any retry alarms still pending.
     */
    private void checkForRetry() {
        if(mNeedToScheduleForRetry) {
        	updateNotificationForFile(getString(R.string.notificaiton_upload_retry_title), 
        							  getString(R.string.notification_upload_retry_msg));
        	ServiceRetryReceiver.setRetryUploadAlarmWithBackOff(this, false);
        	LogUtil.d(TAG, "need to schedule retry");
        } else {
        	LogUtil.d(TAG, "Remove all retry alarms");    	
        	ServiceRetryReceiver.cancelUploadRetry(this);
        }
    }
	
	private void checkForShutDown() {
		synchronized(PENDING_UPLOAD_LOCK) {
			// Work continues only while no uploads are pending and the executor is not shut down.
			// A null map means cleanUp already ran. While a file query runs, the check waits for
			// the one its onPostExecute sends.
			if (mCheckFilesForUploadTask == null && (mPendingUploads != null && mPendingUploads.isEmpty())
	    		&& (mThreadPoolExecutor == null || !mThreadPoolExecutor.isShutdown())) {

				// Set when a start request arrived while uploads ran; the re-query passes the
				// session start time instead of -1.
				if (mCheckForNewFiles) {
					mCheckForNewFiles = false;
					LogUtil.d(TAG, "Need to check for new files added");
					checkFilesForUpload(mUploadSessionStartTime);
				} else {
					LogUtil.d(TAG, "No more uploads in queue, we should shut down");
					// Posted rather than called, so the shutdown runs after the messages already
					// queued on the main thread.
					mHandler.sendEmptyMessage(MESSAGE_SHUTDOWN);
				}
	    	} //else we are already shutting down.
		}
	}

	private void shutDown() {
		synchronized(PENDING_UPLOAD_LOCK) {
			if (mThreadPoolExecutor != null) {
				// Interrupts uploads still running, such as the other threads when one upload hits
				// an expired session.
				mThreadPoolExecutor.shutdownNow();
			}
			
			if(mPendingUploads != null) {
				mPendingUploads.clear();
			}
		}
		stopSelf();		
	}
	
	/**
	 * Cancels by key: cancel(true) interrupts the upload if it is running, remove takes it out of
	 * the queue if it has not started, and purge clears cancelled futures that remove could not
	 * find.
	 */
	public void cancelUploadFile(FileToUpload fileToCancel) {
		// The key is rebuilt from the file's fields, so fileToCancel must match the queued file's
		// name, source, destination and camera flag.
		String uploadKey = generateUploadKeyForFile(fileToCancel);
		LogUtil.d(TAG, "Cancel upload for file: " + fileToCancel + " with key[" + uploadKey + "]");
		synchronized (PENDING_UPLOAD_LOCK) {
			if(mPendingUploads != null && mPendingUploads.size() > 0) {
				FutureTask future = mPendingUploads.get(uploadKey);
				if(future != null) {
					future.cancel(true);
				}

				if(!mThreadPoolExecutor.remove(future)) {
					mThreadPoolExecutor.purge();
				}
				mPendingUploads.remove(uploadKey);		
			}
		}
		
		NotificationUtil.dismissNotification(getApplicationContext(), NotificationUtil.NOTIFICATION_UPLOAD);
		// If this was the last pending upload, the posted check may stop the service.
		mHandler.sendEmptyMessage(MESSAGE_CHECK_FOR_SHUTDOWN);		
	}
	
	public FileToUpload getCurrentUploadingFile() {
		return mCurrentFile;
	}
	
	/**
	 * Counts queued and running uploads together; returns 0 after cleanUp.
	 */
	public int getUploadThreadsCount() {
		return (mPendingUploads != null) ? mPendingUploads.size() : 0;
	}
	
	private void updateNotificationForFile(String title, String message) {
		NotificationUtil.showNotification(
				this, 
				NotificationUtil.NOTIFICATION_UPLOAD, 
				title, 
				message, 
				false, 
				true, 
				Calendar.getInstance().getTimeInMillis());
	}
	
	private void refreshUploads() {
		LogUtil.d(TAG, "Should refresh any uploads");
		Intent refreshUploads = new Intent("com.lorlador.android.ACTION_REFRESH_UPLOADS");
		// Local broadcast, so only receivers inside this app's process get the refresh.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refreshUploads);
	}

	private volatile boolean mCheckForNewFiles = false;
	/**
	 * Files whose key is already pending are skipped, so a re-query never queues the same upload
	 * twice.
	 */
	private void addFileToUploadQueue(FileToUpload file) {
		synchronized (PENDING_UPLOAD_LOCK) {
			String uploadKey = generateUploadKeyForFile(file);
			if(!mPendingUploads.containsKey(uploadKey)) {
				RunnableFuture task = mThreadPoolExecutor.newTaskFor(new UploadFileTask(file), null);
				// submit wraps the passed task through newTaskFor a second time. The queued
				// future's compareTo delegates to the inner one, which delegates to
				// UploadFileTask, so ordering still falls back to file size.
				FutureTask futureTask = (FutureTask) mThreadPoolExecutor.submit(task);
				
				if(futureTask != null) {
					LogUtil.d(TAG, "Put key [" + uploadKey + "] for file: " + file);
					mPendingUploads.put(uploadKey, futureTask);
				}
			}
		}
	}

	/**
	 * Joins name, source path, destination if present, and camera flag. For name "a.jpg", source
	 * "/s/a.jpg", no destination and camera true, the key is "a.jpg/s/a.jpgtrue".
	 */
	public static synchronized String generateUploadKeyForFile(FileToUpload file) {
		String key;
		
		if(file.mDestinationPath == null || file.mDestinationPath.isEmpty()) {
			key = file.mName + file.mSourcePath + file.mbCameraUpload;
		} else {
			key = file.mName + file.mSourcePath + file.mDestinationPath + file.mbCameraUpload;
		}
		return key;
	}
	
	/**
	 * Compares free quota with the larger of the file's length on disk and its recorded size;
	 * File.length gives 0 for a path that is not a file, such as a content URI. With quota 1000,
	 * usage 900 and size 150, 100 is less than 150, so the row is flagged in the database and
	 * false is returned.
	 */
	public static synchronized boolean hasSpaceForFile(Context context, FileToUpload file, ApplicationPreferences prefs) {
		long accountQuota = prefs.getAccountQuotaInLong();
		long accountUsage = prefs.getAccountUsageInLong();

		long accountSpaceLeft = accountQuota - accountUsage;
		NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(context);
		File localFile = new File(file.mSourcePath);
		long localFileSize = 0;
		if (localFile != null) {
			localFileSize = Math.max(localFile.length(), file.mSize);
		}
		
		if(accountSpaceLeft >= localFileSize) {
			return true;
		} else {
			db.uploadSpaceNotEnough(file.mName, file.mSourcePath, file.mDestinationPath, prefs.getEmail(), file.mbCameraUpload, true);
			return false;
		}
	}

	private class GetFilesForUploadTask extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... params) {
			// -1 on the first query and mUploadSessionStartTime on each re-query.
			long lastUpdateTime = params[0];
			
			String accountIdentifier = mPrefs.getEmail();
			Cursor uploads = mDatabase.getPendingUploadForAccount(accountIdentifier,
																  null, 
																  0, 
																  lastUpdateTime, 
																  -1);
			if(uploads != null && uploads.getCount() > 0) {
				// Runs on the AsyncTask's background thread; addFileToUploadQueue takes the lock
				// to share the map with upload threads.
				while (uploads.moveToNext()) {
					FileToUpload fileUpload = new FileToUpload();
					FileToUpload.mapUploadFileFromCursor(uploads, fileUpload);
					checkFileForUpload(fileUpload, accountIdentifier);
				}
				uploads.close();
			} else {
				if(uploads != null) {
					uploads.close();
				}
			}
			
			return null;
		}
		
		private void checkFileForUpload(FileToUpload fileUpload, String accountIdentifier) {
			String filePath = fileUpload.mSourcePath;
			
			// Content and resource URIs are sized through the content resolver, while file and
			// absolute paths use File; a path in any other form is neither queued nor removed.
			if(filePath.startsWith("content") || filePath.startsWith("android.resource")) {
				try {
					Uri uri = Uri.parse(filePath);
					AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r");
					// An unknown length is negative and a zero-length file is 0, so the size check
					// below skips both.
					fileUpload.mSize = fd.getLength();
					try {
						fd.close();
					} catch (IOException ioe) {
					}
					if(fileUpload.mSize > 0) { //skip over empty files.
						if (hasSpaceForFile(getApplicationContext(), fileUpload, mPrefs)) {
							addFileToUploadQueue(fileUpload);
						}
					}
				} catch (FileNotFoundException fnfe) {
					// An unopenable source removes the row from the pending uploads, so later
					// queries do not return it again.
					mDatabase.removeFileFromUpload(fileUpload, accountIdentifier);
				}
			} else if(filePath.startsWith("file") || filePath.startsWith("/")) {
				File file = new File(fileUpload.mSourcePath);
				if (file.exists()) {
					fileUpload.mSize = file.length();
					
					if(fileUpload.mSize > 0) { //skip over empty files.
						if (hasSpaceForFile(getApplicationContext(), fileUpload, mPrefs)) { 
							addFileToUploadQueue(fileUpload);
						}
					}
				} else {
					mDatabase.removeFileFromUpload(fileUpload, accountIdentifier);
				}
			}
		}

		@Override
		public void onPostExecute(Void result) {
			// Runs on the main thread; clearing the field lets checkForShutDown proceed and lets a
			// later query start.
			mCheckFilesForUploadTask = null;
			mHandler.sendEmptyMessage(MESSAGE_CHECK_FOR_SHUTDOWN);
		}
	}
	
	private class UploadFileTask implements Runnable, Comparable<UploadFileTask> {
		
		private UploadProgressListener mUploadProgressListener;
		private FileToUpload mFileToUpload;
		/**
		 * Fixed at creation and used as the notification time, so all of this task's updates share
		 * one timestamp.
		 */
		private long mTimeStamp = Calendar.getInstance().getTimeInMillis();
		
		public UploadFileTask(FileToUpload fileToUpload) {
			mFileToUpload = fileToUpload;
			
			mUploadProgressListener = new UploadProgressListener() {
	
				@Override
				public void onProgressUpdate(FileToUpload fileUpload, int progressPercent) {
					// Camera uploads only log their progress, with no notification, broadcast or
					// mCurrentFile update.
					if(fileUpload != null && !fileUpload.mbCameraUpload) {
						NotificationUtil.showNotificationWithProgress( 
								getApplicationContext(), 
								NotificationUtil.NOTIFICATION_UPLOAD, 
								getString(R.string.notification_uploading_title, getString(R.string.app_name)), 
								fileUpload.mName, 
								progressPercent, 
								true, 
								false, 
								mTimeStamp);
								
						Intent updateProgress = new Intent();
						updateProgress.setAction("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS");
						updateProgress.putExtra("upload_percentage_done", progressPercent);
						updateProgress.putExtra("upload_filetoupload", fileUpload);
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateProgress);
						
						mCurrentFile = fileUpload;
						mCurrentFile.mProgressPercent = progressPercent;			
					}
					LogUtil.d(TAG, "Upload progress: " + progressPercent);
				}
				
				@Override
				public void uploadCanceled() {
				}		
			};
		}
	
		@Override
		public void run() {
			// Stays null unless resumableUpload returns metadata, and the finally block reads it
			// to decide whether to show the completion notice.
			NewInfraFileMetaData newFileMetaData = null;
			// Taken now: mFileToUpload becomes null when no resume id can be had.
			String uploadKey = generateUploadKeyForFile(mFileToUpload);
			
			if (mPrefs != null && mPrefs.getAccessToken() != null) {
				NotificationUtil.showNotification(
						getApplicationContext(), 
						NotificationUtil.NOTIFICATION_UPLOAD,  
						getString(R.string.notification_uploading_title, getString(R.string.app_name)), 
						getString(R.string.notification_uploading_file, mFileToUpload.mName), 
						true, 
						false, 
						mTimeStamp);
				
				try {
					
					
					// check if there is a resume id if there isn't go get one.
					
					String resumeUploadId;
					resumeUploadId = mFileToUpload.mResumeId;
					LogUtil.d(TAG, "Does the file have a resume id: " + resumeUploadId);

					// -1 means the offset still has to be asked from the server
					int offset = -1;
					// With no stored resume id, a new one is requested, saved to the database and
					// the upload starts at offset 0.
					if (resumeUploadId == null || resumeUploadId.isEmpty()) {
						mFileToUpload = mApi.getResumableUploadId(mFileToUpload);
						mDatabase.setResumeUploadId(mFileToUpload, mPrefs.getEmail());
						
						offset = 0;
						resumeUploadId = mFileToUpload.mResumeId;	
					}
	
					// if resume id is good then upload the file.
					if (resumeUploadId != null && !resumeUploadId.isEmpty()) {
						
						if(offset == -1) {
							int resumableOffset = -2;
							// The code treats a returned -2 as needing a fresh resume id and a
							// restart from 0; any other value is used as the offset.
							resumableOffset = mApi.getResumableOffset(mFileToUpload.mResumeId);
							
							if(resumableOffset == -2) {
								mFileToUpload = mApi.getResumableUploadId(mFileToUpload);
								
								mDatabase.setResumeUploadId(mFileToUpload, mPrefs.getEmail());
								
								offset = 0;
							} else {
								offset = resumableOffset;
							}
						}
						mFileToUpload.mOffset = offset;
						
						// An offset at or past the size means nothing is left to send. For size
						// 500 and offset 500 no upload call is made, the row is still marked
						// complete, and newFileMetaData stays null, so no completion notice is
						// shown.
						if (mFileToUpload.mOffset < mFileToUpload.mSize) {
							newFileMetaData = mApi.resumableUpload(mFileToUpload, mUploadProgressListener);
						}
	
						if (newFileMetaData != null || mFileToUpload.mOffset >= mFileToUpload.mSize) {
							mDatabase.uploadComplete(
									 mFileToUpload.mName, 
									 mFileToUpload.mSourcePath, 
									 mFileToUpload.mDestinationPath,
									 mPrefs.getEmail(), 
									 false,
									 System.currentTimeMillis());
							
							// Sources staged under the app's cache directory are deleted once the
							// upload is recorded as complete.
							if(mFileToUpload.mSourcePath.contains(getCacheDir().getAbsolutePath())) {
								File mFileToDelete;
								mFileToDelete = new File(mFileToUpload.mSourcePath);
								mFileToDelete.delete();
							}
							
							if (newFileMetaData != null) {
								newFileMetaData.mAbsoluteParentPathId = mFileToUpload.mDestinationPath;
								// Stores the server's metadata in the local file table, with its
								// parent set to the destination path.
								mDatabase.bindNewInfraFileMetaData(mDatabase.getInsertFileSystemStatement(), newFileMetaData);
							}
						}
	
						mUploadProgressListener.onProgressUpdate(mFileToUpload, 100);
						if(mFileToUpload.mDestinationPath != null) {
							// Drops the cached listing for the destination directory so it is
							// fetched again.
							RequestCacheUtil.removeCache("directory" + mFileToUpload.mDestinationPath);
						}
					}
				} catch (SessionExpiredException e) {
					LogUtil.d(TAG, "Session has expired for upload manager");
					LorladorUtil.sessionExpired(getApplicationContext());

					// Posted shutdown interrupts every other upload and stops the service.
					mHandler.sendEmptyMessage(MESSAGE_SHUTDOWN);
				} catch (OTLException o) {
					LogUtil.d(TAG, "This account is over the limit no more upload for upload manager");
					accountIsOverTheLimit(o.getMessage());
				} catch (FileNotFoundException fnfe) {
				} catch (Exception e) {
					e.printStackTrace();
					// Any other failure marks the session for retry; the alarm is set in
					// onDestroy.
					mNeedToScheduleForRetry = true;
				} finally {
					refreshUploads();

					if(newFileMetaData != null) {

						updateNotificationForFile(getString(R.string.notification_upload_complete_title), 
							   					getString(R.string.notification_upload_completed, mFileToUpload.mName));
						mPrefs.resetUploadRetryTimer();
						LogUtil.d(TAG, "upload completed --- " + mFileToUpload.mName);
					}
					synchronized (PENDING_UPLOAD_LOCK) {
						// A local copy is taken because cleanUp can null the field; removal comes
						// before the posted check so that check sees this upload gone.
						HashMap<String, FutureTask> pendingUploads = mPendingUploads;
						if (pendingUploads != null) {
							pendingUploads.remove(uploadKey);
						}
					}
					mHandler.sendEmptyMessage(MESSAGE_CHECK_FOR_SHUTDOWN);
				}
			} else {
				// Without a token no upload is tried and the service is shut down.
				mHandler.sendEmptyMessage(MESSAGE_SHUTDOWN);
			}
		}

		/**
		 * Stops the service and flags the file as lacking space in the database. It then reports 0
		 * percent, clears the upload notification and broadcasts the server's message.
		 */
		private void accountIsOverTheLimit(String errorMessage) {
			mHandler.sendEmptyMessage(MESSAGE_SHUTDOWN);
			mFileToUpload.mIsNotEnoughSpaceToUpload = true;
			mDatabase.uploadSpaceNotEnough(mFileToUpload.mName, mFileToUpload.mSourcePath, 
										   mFileToUpload.mDestinationPath, mPrefs.getEmail(), 
										   mFileToUpload.mbCameraUpload, true);
			mUploadProgressListener.onProgressUpdate(mFileToUpload, 0);
		
			NotificationUtil.dismissNotification(getApplicationContext(), NotificationUtil.NOTIFICATION_UPLOAD);
			
			Intent overLimitMessageIntent = new Intent("com.lorlador.android.ACTION_OVER_THE_LIMIT_MESSAGE");
			overLimitMessageIntent.putExtra("over_the_limit_message", errorMessage);
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
			lbm.sendBroadcast(overLimitMessageIntent);
		}
		
		@Override
		public int compareTo(UploadFileTask otherFile) {
			// In the priority queue a negative result runs first, so smaller files are uploaded
			// first. For sizes 100 and 300 the result is negative, so the 100-byte file is taken
			// first.
			long size = mFileToUpload.mSize;
			long otherSize = otherFile.mFileToUpload.mSize;
			return (size < otherSize) ? -1 : ((size == otherSize) ? 0 : 1);
		}
		
	}
	
	/**
	 * Overrides both newTaskFor methods so every queued entry is a Comparable future the priority
	 * queue can order.
	 */
	private class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

		public PriorityThreadPoolExecutor(int corePoolSize,
				int maximumPoolSize, long keepAliveTime, TimeUnit unit,
				BlockingQueue<Runnable> workQueue) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		}

		@Override
		protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
			return new ComparableFutureTask<T>(runnable, value);
		}

		@Override
		protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
			return new ComparableFutureTask<T>(callable);
		}
		
		/**
		 * Keeps the wrapped runnable or callable so comparisons can be passed on to it.
		 */
		private class ComparableFutureTask<T> extends FutureTask<T> implements Comparable<ComparableFutureTask<T>> {
			private Object mObject;
			
			public ComparableFutureTask(Callable<T> callable) {
				super(callable);
				mObject = callable;
			}
			
			public ComparableFutureTask(Runnable runnable, T value) {
				super(runnable, value);
				mObject = runnable;
			}

			@SuppressWarnings("unchecked")
			@Override
			public int compareTo(ComparableFutureTask<T> other) {
				int result = 0;
				
				if (this == other) { //short circuit
					result = 0;
				} else if (other == null) {
					result = -1;
				} else if (mObject != null
						&& other.mObject != null
						&& mObject.getClass().equals(other.mObject.getClass())
						&& mObject instanceof Comparable<?>) {
					result = ((Comparable<Object>) mObject).compareTo(other.mObject);
				}
				return result;
			}
		}
	}
}
