/*
 * Runs camera-backup uploads as an Android background service. A start command launches an
 * AsyncTask that reads the account's pending uploads from the database and submits each one as an
 * UploadFile task to a pool of three threads, recording its FutureTask in a static map keyed by
 * upload key. Each task gets or resumes a server upload id and offset, uploads the rest of the
 * file, records the outcome in the database, and posts notifications and local broadcasts;
 * failures set a retry alarm. The map and the service's own monitor decide when the service stops:
 * after the last task ends with no database scan running or requested. A partial wake lock is held
 * while uploads are queued.
 */
package com.lorlador.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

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
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NetworkUtil;
import com.lorlador.android.utils.NotificationUtil;
import com.lorlador.android.utils.RequestCacheUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service runs unbound (onBind returns null), and a running instance is published through a
 * static reference so other code can query or cancel its uploads.
 */
public class LorladorCameraUploader extends Service {
	
	private static final String TAG = LorladorCameraUploader.class.getSimpleName();
	private static final String LOCK_NAME = LorladorCameraUploader.class.getName();
	private static volatile LorladorCameraUploader sInstance;
	/**
	 * One process-wide lock, created lazily by getLock. Because it is not reference counted, a
	 * single release undoes any number of acquires.
	 */
	private static volatile PowerManager.WakeLock sWakeLock = null;
	/**
	 * Once true, user-resumed scans skip files that fail the space check. It is set on the first
	 * file of such a scan and on an over-the-limit error, and nothing in this class sets it back
	 * to false.
	 */
	private static boolean sbFirstAttemptForNotEnoughSpace = false;
	
	private NewInfraLorladorDatabase mDb;
	private ApplicationPreferences mPrefs;
	private NewInfraLorladorApi mApi;
	
	/**
	 * With the core size equal to the maximum and an unbounded queue, at most three uploads run at
	 * once and the rest wait in mWorksQueue.
	 */
	private final int POOL_SIZE = 3;
	private final long KEEP_ALIVE_TIME = 10;
	
	/**
	 * Upload key to task, for queued and running uploads alike. Every reader and writer locks on
	 * the map itself. It is created in onCreate and set to null in onDestroy, so code that runs
	 * after destruction finds it null.
	 */
	private static HashMap<String, FutureTask> sCameraRunningThreads;
	private FileToUpload mCurrentFile = new FileToUpload();
	BlockingQueue<Runnable> mWorksQueue;
	RejectedExecutionHandler mExecutionHandler;
	/**
	 * Non-null while a database scan is in flight. It is guarded, together with mbPendingRequest,
	 * by the service's monitor.
	 */
	private GetCameraFilesToUploadTask mObtainCameraFileFromDBTask = null;
	/**
	 * Records that a scan was requested while another was running. The request is replayed once
	 * the current scan or the last upload finishes.
	 */
	private boolean mbPendingRequest = false;
	
	private ThreadPoolExecutor mExecutor;
	
	/**
	 * Synchronized so that concurrent first callers cannot each create their own lock.
	 */
	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (sWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			sWakeLock.setReferenceCounted(false);
		}

		return sWakeLock;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mDb = NewInfraLorladorDatabase.getInstance(getApplicationContext());
		mPrefs = new ApplicationPreferences(getApplicationContext());
		mApi = NewInfraLorladorApi.getInstance(getApplicationContext());
		mWorksQueue = new LinkedBlockingQueue<Runnable>();
	    mExecutionHandler = new MyRejectedExecutionHandelerImpl();
	    sCameraRunningThreads = new HashMap<String, FutureTask>();

	    // The rejection handler is reached only after shutdown, because the unbounded queue
	    // accepts every task before then.
	    mExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, mWorksQueue, mExecutionHandler);
	    
	    // core threads stay alive while idle
	    mExecutor.allowCoreThreadTimeOut(false);
	    
	    sInstance = this;
	}

	/**
	 * Order matters here. The lock is released first, shutdownNow interrupts running uploads, and
	 * the map is cleared and set to null under its own lock so that later queue additions and
	 * finished scans see null and stop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		PowerManager.WakeLock lock = getLock(this.getApplicationContext());
		if (lock.isHeld()) {
			lock.release();
			LogUtil.d(TAG, "----onDestroy-----release wake---");
		}
		mExecutor.shutdownNow();
		mWorksQueue.clear();
		synchronized (sCameraRunningThreads) {
			sCameraRunningThreads.clear();
			sCameraRunningThreads = null;
		}
		mExecutor = null;
		mWorksQueue = null;
		LogUtil.d(TAG, "Upload OnDestroy! Lock is still held? " + lock.isHeld());
		sInstance = null;
	}
	
	public static LorladorCameraUploader getInstance() {
		return sInstance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ApplicationPreferences pref = new ApplicationPreferences(this);
		if (pref.getAccessToken() != null) {
			if (intent != null) {
				// START_STICKY restarts arrive with a null intent, which the else branch treats as
				// a scan that is not user-resumed.
				boolean userResumed = intent.getBooleanExtra("user_resumed", false);
				getFilesToUploadFromDB(userResumed);
			} else {
				getFilesToUploadFromDB(false);
			}
		} else {
			stopSelf();
		}
		return START_STICKY;
	}
	
	/**
	 * Starts the service only when the current network is allowed for uploads. Otherwise it leaves
	 * the service stopped and, on a side thread, tells the user why pending uploads are waiting.
	 */
	public static synchronized void startUploadService(final Context context, boolean userResumed) {
		ApplicationPreferences pref = new ApplicationPreferences(context);
		if (pref.getAccessToken() != null ) {
			if (NetworkUtil.shouldUploadWithCurrentNetwork(context)) {
				LogUtil.d(TAG, "Starting upload service");
				Intent i = new Intent(context, LorladorCameraUploader.class);
		        i.putExtra("user_resumed", userResumed);
				i.setAction("com.lorlador.android.ACTION_START_UPLOAD");
				context.startService(i);
			} else {
				Thread t = new Thread(){
					@Override
					public void run() {
						NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(context);
						ApplicationPreferences pref = new ApplicationPreferences(context);
						String account = pref.getEmail();
						Cursor cameraupload = db.getPendingUploadForAccount(account, null, 1, -1L, 2);
						// The notice is shown only if pending uploads exist and there is no
						// connection at all. With a connection present but not an allowed one, the
						// method shows nothing.
						if (cameraupload != null && cameraupload.getCount() > 0 && !NetworkUtil.checkNetwork(context)) {
							String msg = "";
							// Chooses the message: the Wi-Fi wording when the user limits uploads
							// to Wi-Fi and Wi-Fi is down, the general network wording otherwise.
							if (pref.onlyUploadOnWifi() && !NetworkUtil.wifiAvailable(context)) {
								msg = context.getString(R.string.notification_upload_will_continue_wifi);
							} else {
								msg = context.getString(R.string.notification_upload_will_continue_network);
							}
							NotificationUtil.showNotification(context, NotificationUtil.NOTIFICATION_AUTO_UPLOAD, context
									.getString(R.string.notificaiton_upload_retry_title), msg, false,
									true, Calendar.getInstance().getTimeInMillis());
							cameraupload.close();
							cameraupload = null;
						}
						// The cursor is closed on every path. It is already null here when the
						// branch above closed it.
						if (cameraupload != null) {
							cameraupload.close();
							
						}
					}
				};
				t.start();
			}
		} else {
			LogUtil.d(TAG, "No access token, see ya");
		}
	}
	
	/**
	 * Stopping the service triggers onDestroy, but the lock is also released here directly because
	 * that release happens in this caller's context.
	 */
	public static void stopUploadService(Context context) {
		LogUtil.v(TAG, "STOP upload service----");
		Intent i = new Intent(context, LorladorCameraUploader.class);
		i.setAction("com.lorlador.android.ACTION_STOP_UPLOAD");
		context.stopService(i);
		
		PowerManager.WakeLock lock = getLock(context);
		if (lock.isHeld()) {
			lock.release();
			LogUtil.d(TAG, "----stopUploadService-----release wake---");
		}
		NotificationUtil.dismissNotification(context, NotificationUtil.NOTIFICATION_AUTO_UPLOAD);
		
	}
	
	/**
	 * Counts both waiting and running uploads, since entries leave the map only when a task
	 * finishes or is cancelled.
	 */
	public int getUploadThreadsCount(){
		synchronized(sCameraRunningThreads) {
			return sCameraRunningThreads.size();
		}
	}
	
	public void cancelUploadFile(FileToUpload file) {
		LogUtil.d(TAG, " ---------upload cancel called.................");
		String key = UploadManager.generateUploadKeyForFile(file);
		synchronized (sCameraRunningThreads) { 
			if (sCameraRunningThreads.size() > 0 && sCameraRunningThreads.get(key) != null) {
				FutureTask f = sCameraRunningThreads.get(key);
				// cancel(true) interrupts a running upload. The remove call then drops the task
				// from the executor's queue if it had not started yet.
				f.cancel(true);
				mExecutor.remove(f);
				sCameraRunningThreads.remove(key);
				sCameraRunningThreads.notify();
			} else {
				LogUtil.d(TAG, "no camera upload running thread to delete...." + "poolsize: " + sCameraRunningThreads.size() + " filename: "
						+ file.mName + " source: " + file.mSourcePath);
			}
		}
		NotificationUtil.dismissNotification(getApplicationContext(), NotificationUtil.NOTIFICATION_AUTO_UPLOAD);
		
		// Stops the service once nothing is left, so cancelling the last file also ends the
		// service.
		synchronized(sCameraRunningThreads){
			if (sCameraRunningThreads.size() == 0){
				stopSelf();
			}
		}
	}
	
	/**
	 * Each entry is cancelled and removed through the iterator, so the map is empty when stopSelf
	 * runs.
	 */
	public void cancelAllUploads(){
		synchronized(sCameraRunningThreads){
			Iterator<Map.Entry<String, FutureTask>> it = sCameraRunningThreads.entrySet().iterator();
			while (it != null && it.hasNext()){
				Map.Entry<String, FutureTask> item = it.next();
				if (item != null){
					String key = item.getKey();
					FutureTask f = item.getValue();
					f.cancel(true);
					this.mExecutor.remove(f);
					it.remove();
					LogUtil.i(TAG, "cancel camera upload");
					sCameraRunningThreads.remove(key);
				}
			}
		}
		NotificationUtil.dismissNotification(getApplicationContext(), NotificationUtil.NOTIFICATION_AUTO_UPLOAD);
		stopSelf();
	}
	
	public class MyRejectedExecutionHandelerImpl implements RejectedExecutionHandler {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			System.out.println(r.toString() + " : I've been rejected to upload ! ");
		}
	}
	
	/**
	 * Scans the database off the main thread and queues uploads. onPostExecute runs on the main
	 * thread and decides whether to hold the wake lock, rerun a pending scan or stop.
	 */
	private class GetCameraFilesToUploadTask extends AsyncTask<Void, Void, Void> {
		private boolean mbUserResumed = false;
		
		public GetCameraFilesToUploadTask(boolean isUserResumed) {
			mbUserResumed = isUserResumed;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String account = mPrefs.getEmail();
			Cursor uploads = mDb.getPendingUploadForAccount(account, null, 1, -1L, 2);
			
			if (uploads != null) {
				LogUtil.d(TAG, "uploads count: " + uploads.getCount());
				// In the user-resumed branch, a file that fails the space check is still queued as
				// long as the static flag is false. Example: flag false, first file fails the
				// check, so it is queued and the flag turns true, and later failing files are then
				// skipped.
				if (this.mbUserResumed) {
					while (uploads.moveToNext()) {
						FileToUpload u = new FileToUpload();
						FileToUpload.mapUploadFileFromCursor(uploads, u);
						boolean isSmartUploadCheckPass = UploadManager.hasSpaceForFile(getApplicationContext(), u, mPrefs);
						if (!isSmartUploadCheckPass && !isSmartUploadCheckPass && sbFirstAttemptForNotEnoughSpace) {
							continue;
						}
						addFileToUploadQueue(u);
						sbFirstAttemptForNotEnoughSpace = true;
					}
				} else { 
					// In the automatic branch, only files that pass the space check are queued.
					while (uploads.moveToNext()) {
						FileToUpload u = new FileToUpload();
						FileToUpload.mapUploadFileFromCursor(uploads, u);
						boolean isSmartUploadCheckPass = UploadManager.hasSpaceForFile(getApplicationContext(), u, mPrefs);
						if (isSmartUploadCheckPass) {
							addFileToUploadQueue(u);
						}
					}
				}
				uploads.close();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// A null map means onDestroy already ran while the scan was in flight.
			if (sCameraRunningThreads == null) {
				stopSelf();
				return ;
			}
			
			// If anything was queued, the wake lock is taken and any pending request is left for
			// the last upload to replay. If nothing was queued, a pending request starts a fresh
			// scan and the method returns early; otherwise the service stops.
			synchronized (sCameraRunningThreads) {
				if (sCameraRunningThreads.size() > 0) {
					PowerManager.WakeLock lock = getLock(getApplicationContext());
					if (!lock.isHeld()) {
						lock.acquire();
						LogUtil.d(TAG, "----getFilesToUploadFromDB-----acquire wake---");
					}
				} else {
					synchronized (LorladorCameraUploader.this) {
						if (!mbPendingRequest) {
							mObtainCameraFileFromDBTask = null;
							stopSelf();
						} else {
							mbPendingRequest = false;
							mObtainCameraFileFromDBTask = null;
							getFilesToUploadFromDB(false);
							return;
						}
					}
				}
			}
			// Frees the slot so the next getFilesToUploadFromDB call starts a new scan instead of
			// only setting the pending flag.
			synchronized (LorladorCameraUploader.this) {
				mObtainCameraFileFromDBTask = null;
			}
		}
	}
	
	/**
	 * Adds nothing when the map is gone or already holds the key, so a file seen again by a later
	 * scan is not uploaded twice.
	 */
	private void addFileToUploadQueue(FileToUpload u) {
		String key = UploadManager.generateUploadKeyForFile(u);
		// The reference is taken once and compared again under the lock. A map that was nulled or
		// replaced by onDestroy and onCreate in between is not written to.
		HashMap<String, FutureTask> running = sCameraRunningThreads;
		if (running == null)
			return;
		synchronized (running) {
			if (sCameraRunningThreads == running && !sCameraRunningThreads.containsKey(key)) {
				UploadFile df = new UploadFile(u, getApplicationContext(), mPrefs, mApi);
				FutureTask f = (FutureTask) mExecutor.submit(df);
				sCameraRunningThreads.put(key, f);
				LogUtil.d(TAG, " ---------add upload thread pool count:....." + sCameraRunningThreads.size());
			}
		}
	}
	
	/**
	 * Synchronized on the service so that the check of the task slot and the pending flag cannot
	 * interleave with onPostExecute or an upload's clean-up.
	 */
	public synchronized void getFilesToUploadFromDB(boolean bUserResumed) {
		if (mObtainCameraFileFromDBTask == null) {
			mObtainCameraFileFromDBTask = new GetCameraFilesToUploadTask(bUserResumed);
			mObtainCameraFileFromDBTask.execute();
		} else {
			mbPendingRequest = true;
		}
	}
	
	/**
	 * Uploads one file. The try block chooses the outcome (done, retry, session end or over the
	 * limit), and finally reports it and, for the last task, decides whether the service stops.
	 */
	public class UploadFile implements Runnable {
		private NewInfraLorladorApi mApi;
		private ApplicationPreferences mPrefs;
		private FileToUpload mFileToUpload;
		private Context mContext;
		/**
		 * Read in finally: when true, a retry notification and a back-off alarm are set instead of
		 * a completion notice.
		 */
		private boolean mNeedToScheduleRetry = false;
		private long mTimestamp;

		public UploadFile(FileToUpload file, Context context, ApplicationPreferences pref, NewInfraLorladorApi api) {
			mFileToUpload = file;
			mContext = context;
			mPrefs = pref;
			mTimestamp = Calendar.getInstance().getTimeInMillis();
			mApi = api;
		}
		
		private void refresh() {
			Intent intent = new Intent("com.lorlador.android.ACTION_REFRESH_UPLOADS");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		}
		
		/**
		 * Returning early inside try still runs finally, so every exit removes the key from the
		 * map.
		 */
		@Override
		public void run() {

			NewInfraFileMetaData result = null;
			// Taken now: mFileToUpload becomes null when no resume id can be had.
			String key = UploadManager.generateUploadKeyForFile(mFileToUpload);
			
			try {
				if (mPrefs.getEmail() == null) {
					return;
				}
				
				// A network that is not allowed counts as a retry, not a failure.
				if (!NetworkUtil.shouldUploadWithCurrentNetwork(mContext)) {

					mNeedToScheduleRetry = true;
					
					LogUtil.d(TAG, "-----NetworkUnavailableException");
					return ;
				}
				
				
					try {
						File fileToUpload = new File(mFileToUpload.mSourcePath);
						
						mNeedToScheduleRetry = false;
						
						// A file deleted after it was queued is dropped from the upload list with
						// no retry.
						if (!fileToUpload.exists()) {
							// in case the file has been deleted since get
							// added to the queue
							LogUtil.d(TAG, "File doesn't exists any more, will be removed");
							mDb.removeFileFromUpload(mFileToUpload, mPrefs.getEmail());
							result = null;
							mNeedToScheduleRetry = false;
							refresh();
							return;
						}
						
						// check camera backup folder exist
						if(!cameraBackupEntryPointExist()){
							// A missing backup folder is handled as a retry rather than an error.
							mNeedToScheduleRetry = true;
							return;
						}
						

						mProgressListener.onProgressUpdate(mFileToUpload, 0);
						mFileToUpload.mSize = fileToUpload.length();
		
							LogUtil.d(TAG, "File needs to be uploaded: " + fileToUpload.getAbsolutePath());
							LogUtil.d(TAG, "File size: " + fileToUpload.length());
							// A zero-length file skips the whole upload block. It gets no retry,
							// no completion record and no notification, and its database entry is
							// left as it was.
							if (fileToUpload.length() > 0) {
								NotificationUtil.showNotification(mContext, NotificationUtil.NOTIFICATION_AUTO_UPLOAD,
							            mContext.getString(R.string.notification_auto_uploading_title, mContext.getString(R.string.app_name)),
							        		mContext.getString(R.string.notification_uploading_file, mFileToUpload.mName), true, false,
							            mTimestamp);
							    String resumeId = mFileToUpload.mResumeId;
							    LogUtil.d(TAG, "Does the file have a resume id: " + resumeId);
							    // -1 stands for an offset not known yet. A fresh upload id starts
							    // at 0, while a stored id asks the server.
							    int initOffset = -1;
								if (resumeId == null || resumeId.isEmpty()) {
									mFileToUpload = mApi.getEntrypointResumableUploadId(mFileToUpload);
		
									mDb.setResumeUploadId(mFileToUpload, mPrefs.getEmail());
									resumeId = mFileToUpload.mResumeId;
									initOffset = 0;
								}
								if (resumeId != null && !resumeId.isEmpty()) {
									// The server's answer of -2 is handled by getting and storing
									// a new upload id and starting again from offset 0.
									if (initOffset == -1) {
										initOffset = mApi.getEntrypointResumableOffset(mFileToUpload.mResumeId);
										
										if (initOffset == -2) {
											mFileToUpload = mApi.getEntrypointResumableUploadId(mFileToUpload);
											mDb.setResumeUploadId(mFileToUpload, mPrefs.getEmail());
											initOffset = 0;
										}
									}
									
									mFileToUpload.mOffset = initOffset;
									// Example: size 1000 and server offset 1000, so no upload is
									// sent and result stays null. Because the offset is not below
									// the size, the file is still marked complete with 100 percent
									// progress, but finally shows no completion notice because
									// result is null.
									if (mFileToUpload.mOffset < mFileToUpload.mSize) {
										result = mApi.entrypointResumableUpload(mFileToUpload, mProgressListener);
					
									}
									// This test uses mOffset as it stands after the upload call.
									if (result == null && mFileToUpload.mOffset < mFileToUpload.mSize) {
										mNeedToScheduleRetry = true;
									} else {
										mDb.uploadComplete(mFileToUpload.mName, mFileToUpload.mSourcePath, mFileToUpload.mDestinationPath, mPrefs.getEmail(),
											    true, System.currentTimeMillis());
										mProgressListener.onProgressUpdate(mFileToUpload, 100);
										
									}
									// Tells listeners to reload the upload list whether the file
									// finished or will be retried.
									refresh();
									LogUtil.d(TAG, "The destination path of the uploaded file is: " + mFileToUpload.mDestinationPath);
									if (mFileToUpload.mDestinationPath != null) {
										RequestCacheUtil.removeCache("directory" + mFileToUpload.mDestinationPath);
									}
								}
							}
				} catch (RequestErrorException re) {
					re.printStackTrace();
					mNeedToScheduleRetry = true;
					LogUtil.d(TAG, "-----RequestErrorException");
				} catch (NetworkUnavailableException e) {
					e.printStackTrace();
					mNeedToScheduleRetry = true;
					LogUtil.d(TAG, "-----NetworkUnavailableException");
				} catch (SessionExpiredException see) {
					// The interrupt makes finally skip all notifications. stopSelf ends the
					// service after the session has been reported.
					see.printStackTrace();
					LorladorUtil.sessionExpired(getApplicationContext());
					LogUtil.d(TAG, "-----SessionExpiredException----Exception");
					stopSelf();
					Thread.currentThread().interrupt();
				} catch (OTLException otl) {
					otl.printStackTrace();
					LogUtil.d(TAG, "-----Over the limit----Exception");
					// Marks the file as lacking space in the database and in the object, and does
					// not retry. The broadcast passes the server's message on to the interface.
					mFileToUpload.mIsNotEnoughSpaceToUpload = true;
					mDb.uploadSpaceNotEnough(mFileToUpload.mName, mFileToUpload.mSourcePath, mFileToUpload.mDestinationPath, mPrefs.getEmail(),
							mFileToUpload.mbCameraUpload, true);
					mProgressListener.onProgressUpdate(mFileToUpload, 0);
					mNeedToScheduleRetry = false;
					NotificationUtil.dismissNotification(mContext, NotificationUtil.NOTIFICATION_AUTO_UPLOAD);
					Intent intent = new Intent("com.lorlador.android.ACTION_OVER_THE_LIMIT_MESSAGE");
					intent.putExtra("over_the_limit_message", otl.getMessage());
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
					// Makes later user-resumed scans skip files that fail the space check.
					sbFirstAttemptForNotEnoughSpace = true;
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.d(TAG, "-----Exception message: " + e.getMessage());
					mNeedToScheduleRetry = true;
				}
			} finally {
				// Interrupted threads come from cancellation, shutdownNow or an expired session,
				// and they post nothing.
				if (Thread.currentThread().isInterrupted()) {
					LogUtil.d(TAG, "Upload thread has been interrupted!!!!!!");
				} else if (mNeedToScheduleRetry) {
					NotificationUtil.showNotification(mContext, NotificationUtil.NOTIFICATION_AUTO_UPLOAD, mContext
							.getString(R.string.notificaiton_upload_retry_title), mContext.getString(R.string.notification_upload_retry_msg), false,
							true, Calendar.getInstance().getTimeInMillis());
					// The alarm restarts uploads later with a growing delay. A success resets that
					// delay through resetUploadRetryTimer.
					ServiceRetryReceiver.setRetryUploadAlarmWithBackOff(mContext, true);
					LogUtil.d(TAG, "need schedule to retry");
				} else {
					if (result != null) {
						NotificationUtil.showNotification(mContext, NotificationUtil.NOTIFICATION_AUTO_UPLOAD, mContext
								.getString(R.string.notification_auto_upload_complete_title), mContext.getString(
								R.string.notification_upload_completed, mFileToUpload.mName), false, true, Calendar.getInstance().getTimeInMillis());
						mPrefs.resetUploadRetryTimer();
						LogUtil.d(TAG, "upload completed --- " + mFileToUpload.mName);
					}
				}

				// Clean up
				synchronized (sCameraRunningThreads) {
					// The key was taken before the try, so it is still the right one even if
					// mFileToUpload was replaced during the upload.
					sCameraRunningThreads.remove(key);
					if (sCameraRunningThreads.size() == 0) {
						synchronized (LorladorCameraUploader.this) {
							// An active count of 1 means this thread is the only worker still
							// running. With no scan in flight, the last task either replays a
							// pending scan or stops the service.
							if (mExecutor.getActiveCount() == 1 && mObtainCameraFileFromDBTask == null) {
								if (mbPendingRequest) {
									mbPendingRequest = false;
									getFilesToUploadFromDB(false);
								} else {
									stopSelf();
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Asks the API whether the backup folder entry exists. The request carries the fixed id,
		 * the localized folder name and metadata of the form
		 * {"_lorlador":{"icon":"camera_backup"}}, and the method returns the first value of the
		 * result pair.
		 */
		private boolean cameraBackupEntryPointExist() throws SessionExpiredException, OTLException, NetworkUnavailableException, RequestErrorException, IOException{
			JSONObject folder = new JSONObject();
			JSONObject metaData = new JSONObject();
			try {
				folder.put("icon", "camera_backup");
				metaData.put("_lorlador", folder);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return mApi.entryPointExistWithId("015199f04c044c5fa95fc69556cf723e", true, getString(R.string.camera_backup), metaData).first;
			
		}

		/**
		 * Notifications and broadcasts are sent only for camera uploads, while progress is logged
		 * for every file.
		 */
		private UploadManager.UploadProgressListener mProgressListener = new UploadManager.UploadProgressListener() {

			@Override
			public void uploadCanceled() {
				LogUtil.d(TAG, "Upload cancelled: " + mFileToUpload.mName);
			}

			@Override
			public void onProgressUpdate(FileToUpload currentFile, int progress) {
				if (currentFile != null && currentFile.mbCameraUpload == true) {
					NotificationUtil.showNotificationWithProgress(mContext, NotificationUtil.NOTIFICATION_AUTO_UPLOAD,
							mContext.getString(R.string.notification_auto_uploading_title, mContext.getString(R.string.app_name)), currentFile.mName,
							progress, true, false, mTimestamp);
					Intent intent = new Intent();
					intent.setAction("com.lorlador.android.ACTION_AUTO_UPLOAD_IN_PROGRESS");
					intent.putExtra("upload_percentage_done", progress);
					intent.putExtra("upload_filetoupload", currentFile);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
					// Updated under the service's monitor because up to three workers report
					// progress at the same time.
					synchronized (LorladorCameraUploader.this) {
						mCurrentFile = currentFile;
						mCurrentFile.mProgressPercent = progress;
					}
				}
				LogUtil.d(TAG, "Upload progress: " + progress);
			}

		};

	}
	
	/**
	 * Returns the file that most recently reported progress among all running workers.
	 */
	public FileToUpload getCurrentUploadingFile() {
		return mCurrentFile;
	}
}
