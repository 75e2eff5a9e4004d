/*
 * Runs an Android service that uploads an account's pending files one at a time and reports
 * progress through notifications and local broadcasts. startUploadService checks for an access
 * token and a suitable network before it starts the service; each start command runs
 * GetFilesToUploadTask, which reads pending uploads from the database, checks them against the
 * account quota and queues them through addFileToUploadQueue. Each queued file becomes an
 * UploadFile runnable on a single-thread executor, tracked in the static sRunningThreads map under
 * the key from generateUploadKeyForFile. That map also serves as the lock for all queue
 * bookkeeping. When the last upload finishes, it either runs a deferred database scan or stops the
 * service. A shared partial wake lock is taken while uploads are queued and released on stop or
 * destroy.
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
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NetworkUtil;
import com.lorlador.android.utils.NotificationUtil;
import com.lorlador.android.utils.RequestCacheUtil;

import java.io.File;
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

public class LorladorUploader extends Service {
	
    private static final String TAG = LorladorUploader.class.getSimpleName();
    private static final String LOCK_NAME = LorladorUploader.class.getName();
    /**
     * Used as both core and maximum pool size, so uploads run strictly one after another.
     */
    private final int POOL_SIZE = 1;
    private final long KEEP_ALIVE_TIME = 10; // how long is a thread going to live without work?
    /**
     * Created lazily by getLock and shared by every instance and by the static stop method.
     */
    private volatile static PowerManager.WakeLock sWakeLock = null;
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null whenever
     * the service is not alive.
     */
    private volatile static LorladorUploader sInstance;
    /**
     * Maps each upload key to its FutureTask and is the monitor for all queue bookkeeping; it is
     * rebuilt in onCreate and set to null in onDestroy.
     */
    private static HashMap<String, FutureTask> sRunningThreads;
    /**
     * Static, so it outlives a single service instance; while false, the user-resumed scan still
     * queues a file that fails the quota check, and it becomes true after any file is queued in
     * that scan or after an over-the-limit response.
     */
    private static boolean sbFirstAttemptForNotEnoughSpace = false;

    private NewInfraLorladorDatabase mDb;
    private NewInfraLorladorApi mApi;
    private ApplicationPreferences mPrefs;
    /**
     * Starts as a blank FileToUpload and is replaced by the progress listener, so
     * getCurrentUploadingFile does not return null.
     */
    private FileToUpload mCurrentFile = new FileToUpload();
    private ThreadPoolExecutor mExecutor; // executes threads in the pool
    /**
     * Non-null while a database scan is running; a second scan request during that time only sets
     * mbPendingRequest.
     */
    private GetFilesToUploadTask mObtainFileFromDBTask = null;
    /**
     * A deferred scan request, consumed either in GetFilesToUploadTask.onPostExecute or at the end
     * of UploadFile.run once no uploads remain.
     */
    private boolean mbPendingRequest = false;
    BlockingQueue<Runnable> mWorksQueue; // list of waiting tasks
    RejectedExecutionHandler mExecutionHandler; // selected when a task cannot be executed(maximum thread pool size has been reached or the pool has been shut down)

    /**
     * Static synchronized, so concurrent callers get the same lock; it is not reference counted,
     * so a single release frees it no matter how many acquires came before.
     */
    private synchronized static PowerManager.WakeLock getLock(Context context) {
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
        mPrefs = new ApplicationPreferences(getApplicationContext());
        mDb = NewInfraLorladorDatabase.getInstance(getApplicationContext());
        mApi = NewInfraLorladorApi.getInstance(getApplicationContext());
        mWorksQueue = new LinkedBlockingQueue<Runnable>();
        // The work queue is unbounded, so this handler is reached mainly after the executor has
        // been shut down; it only logs the rejected task.
        mExecutionHandler = (RejectedExecutionHandler) new MyRejectedExecutionHandelerImpl();
        sRunningThreads = new HashMap<String, FutureTask>();
        // We have only one worker thread running at a time.
        mExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, mWorksQueue, mExecutionHandler);
        // Keeps the single core thread alive when idle, so KEEP_ALIVE_TIME has no effect with a
        // core size equal to the maximum.
        mExecutor.allowCoreThreadTimeOut(false);
        sInstance = this;

   }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// With START_STICKY the system may restart the service with a null intent, which is why
    	// the extra defaults to false.
    	boolean bUserResumed = false;
    	if(intent != null)  bUserResumed = intent.getBooleanExtra("user_resumed", false);
    	// Every start command asks for a scan; if one is already running, the request is deferred
    	// instead.
    	getFilesToUploadFromDB(bUserResumed);
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The same static lock that onPostExecute acquires; the isHeld check avoids releasing a
        // lock that is not held.
        PowerManager.WakeLock lock = getLock(this.getApplicationContext());
        
        if (lock.isHeld()) {
            lock.release();
            LogUtil.d(TAG,"----onDestroy-----release wake---");
        }
        
        // shutdownNow interrupts the running upload thread, so its finally block takes the
        // interrupted branch and dismisses the notification.
        mExecutor.shutdownNow();
        mWorksQueue.clear();
        sRunningThreads.clear();
        mExecutor = null;
        mWorksQueue = null;
        // GetFilesToUploadTask.onPostExecute checks for this null when a scan finishes after the
        // service has been destroyed.
        sRunningThreads = null;
        
        LogUtil.d(TAG, "Upload OnDestroy! Lock is still held? " + lock.isHeld());
        sInstance = null;
    }

    public static LorladorUploader getInstance() {
        return sInstance;
    }
    
	/**
	 * Start UploadService when perform uploading new file or resume upload
     * check network availability before start the service
	 * @param context
     * @param bUserResumed true if the user resumed the uploads
	 */
    public static synchronized void startUploadService(final Context context, final boolean bUserResumed) { 
        ApplicationPreferences prefs = new ApplicationPreferences(context);

        // Without a token, nothing is started and no notification is shown.
        if (prefs.getAccessToken() == null) { // no token, see ya
            LogUtil.d(TAG, "No access token, see ya");
            return;
        }
        
        // When the current network may not be used for uploads, the service is not started; a
        // background thread queries the database instead, so the caller's thread is not blocked.
        if (!NetworkUtil.shouldUploadWithCurrentNetwork(context)) { 
        	new Thread() {
        		@Override
        		public void run() {

        			NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(context);
        			ApplicationPreferences pref = new ApplicationPreferences(context);
        			String email = pref.getEmail();
        			Cursor uploads = db.getPendingUploadForAccount(email, null, 0, -1, 0);
        			if (uploads != null && uploads.getCount() > 0) {
        				// There are pending uploads
        				if (!NetworkUtil.checkNetwork(context)) { // and no net
        					String message;
        					// A wifi-only preference with wifi down gets the wifi wording; every
        					// other case gets the generic network wording.
        					if (pref.onlyUploadOnWifi() && !NetworkUtil.wifiAvailable(context)) { // wanna wifi but not now
        						message = context.getString(R.string.notification_upload_will_continue_wifi);
        					} else {
        						message = context.getString(R.string.notification_upload_will_continue_network);
        					}

        					NotificationUtil.showNotification(
        							context
        							, NotificationUtil.NOTIFICATION_UPLOAD
        							, context.getString(R.string.notificaiton_upload_retry_title)
        							, message
        							, false
        							, true
        							, Calendar.getInstance().getTimeInMillis()
        							);

        					// Setting the cursor to null after closing it makes the check below
        					// skip a second close.
        					uploads.close();
        					uploads = null;
        				}
        			}
        			if (uploads != null) {
        				uploads.close();
        			}
        		}
        	}.start();
            return;
        }
        
        LogUtil.d(TAG, "Starting upload service");

        Intent startUpload = new Intent(context, LorladorUploader.class);
        // onStartCommand reads this extra to choose between the user-resumed scan and the default
        // scan.
        startUpload.putExtra("user_resumed", bUserResumed);
        startUpload.setAction("com.lorlador.android.ACTION_START_UPLOAD");
        context.startService(startUpload);
    }

    /**
     * Stop upload service
     */
    public static void stopUploadService(Context context) {
        LogUtil.v(TAG, "STOP upload service----");
        Intent stopUpload = new Intent(context, LorladorUploader.class);
        stopUpload.setAction("com.lorlador.android.ACTION_STOP_UPLOAD");
        // The lock is static, so it can be released here even if onDestroy has already run; the
        // isHeld guard makes a second release a no-op.
        context.stopService(stopUpload);
        
        PowerManager.WakeLock lock = getLock(context);
        
        if (lock.isHeld()) {
            lock.release();
            LogUtil.d(TAG,"----stopUploadService-----release wake---");
        }
        
        NotificationUtil.dismissNotification(context, NotificationUtil.NOTIFICATION_UPLOAD);
    }
    
	/**
	 * Counts uploads that are queued or running, since entries leave the map only when their run
	 * ends or they are cancelled.
	 */
	public int getUploadThreadsCount() {
		synchronized (sRunningThreads) {
			return sRunningThreads.size();
		}
	}
	
	public void cancelUploadFile(FileToUpload fileToUpload) {
		LogUtil.d(TAG, " ---------upload cancel called.................");
		// Rebuilds the same key used when the file was queued, so the FileToUpload must carry the
		// same name, paths and camera flag.
		String key = generateUploadKeyForFile(fileToUpload);
		synchronized (sRunningThreads) {
			if (sRunningThreads.size() > 0 && sRunningThreads.get(key) != null) {
				FutureTask futureTask = sRunningThreads.get(key);
	            //Cancel the future task
	            futureTask.cancel(true);
	            mExecutor.remove(futureTask);
	            sRunningThreads.remove(key);
	            sRunningThreads.notify();
			} else {
				LogUtil.d(TAG, "no upload running thread to delete....poolsize: " + sRunningThreads.size() + " filename: " + fileToUpload.mName + " source: " + fileToUpload.mSourcePath + " destination: " +  fileToUpload.mDestinationPath);
			}
		}
		
		NotificationUtil.dismissNotification(getApplicationContext(), NotificationUtil.NOTIFICATION_UPLOAD);
		
    	// Stops the service only when the cancelled upload was the last one tracked.
    	synchronized(sRunningThreads) {
    		if (sRunningThreads.size() == 0) {
    			this.stopSelf();
    		}
    	}
	}
	
	public void cancelAllUploads() {
		synchronized (sRunningThreads) {
			// Removing through the iterator lets the map be emptied while it is being walked.
			Iterator<Map.Entry<String, FutureTask>> it = sRunningThreads.entrySet().iterator();
			while (it != null && it.hasNext()) {
				Map.Entry<String, FutureTask> entry = it.next();
				if (entry != null) {
					String key = entry.getKey();
					FutureTask futureTask = entry.getValue();
		            //Cancel the future task
		            futureTask.cancel(true);
		            mExecutor.remove(futureTask);
		            it.remove();
		            LogUtil.i(TAG, "cancel upload");
		            sRunningThreads.remove(key);
				}
			}
		}

		
		NotificationUtil.dismissNotification(getApplicationContext(), NotificationUtil.NOTIFICATION_UPLOAD);
		
    	// Stops the service unconditionally; if onDestroy runs, shutdownNow interrupts anything
    	// still running.
    	this.stopSelf();
	}
	
    /**
     * Add files need to upload into this service's list.
     * @param name : filename
     * @param localPath : local path of the file which needs to be uploaded
     * @param destPath : destination path of the file 
     * @param accountName: account that does this upload
     * @param bAutoUpload : true, camera upload.
     */
    public void uploadFile(String name, String localPath, String destPath, String accountName, boolean bAutoUpload, boolean bOverwrite) {
    	LogUtil.d(TAG, "---uploadFile--name-"+ name + "---localPath-"+ localPath + "--destPath-"+destPath + "---");
    	// A call with a null name or path is ignored without any logging or error.
    	if (name != null && localPath != null && destPath != null) {
			FileToUpload fileInfo = new FileToUpload();
			fileInfo.mName = name;
			fileInfo.mSourcePath = localPath;
			fileInfo.mDestinationPath = destPath;
            fileInfo.mbCameraUpload = bAutoUpload;
            fileInfo.mbOverwrite = bOverwrite;
                        
            // A file that does not fit is recorded in the database as lacking space and is not
            // queued.
            boolean isSmartUploadCheckPass = hasSpaceForFile(getApplicationContext(), fileInfo, mPrefs);
        	if (isSmartUploadCheckPass) {
        		addFileToUploadQueue(fileInfo);
        	}
    	}

    }
    
	public void getFilesToUploadFromDB(boolean bUserResumed) {
		// Only one scan runs at a time; a call during a scan is folded into a single pending flag,
		// so several calls collapse into one rescan, and that rescan uses the default flow.
		if (mObtainFileFromDBTask == null) {
			mObtainFileFromDBTask = new GetFilesToUploadTask(bUserResumed);
			mObtainFileFromDBTask.execute();
		} else {
			mbPendingRequest = true;
		}
	}

	public FileToUpload getCurrentUploadingFile() {
		return mCurrentFile;
	}
	
	/**
	 * The key concatenates name, source, optional destination and camera flag; for example,
	 * "a.jpg", "/sd/a.jpg", "/Photos" and false give "a.jpg/sd/a.jpg/Photosfalse", and an empty
	 * destination gives "a.jpg/sd/a.jpgfalse"; equal keys are treated as the same upload.
	 */
	public static String generateUploadKeyForFile(FileToUpload fileToUpload) {
		return ((fileToUpload.mDestinationPath != null && !fileToUpload.mDestinationPath.isEmpty()) ? 
				(fileToUpload.mName + fileToUpload.mSourcePath + fileToUpload.mDestinationPath + fileToUpload.mbCameraUpload)
				:
				(fileToUpload.mName + fileToUpload.mSourcePath + fileToUpload.mbCameraUpload));
	}

	public static boolean hasSpaceForFile(Context context, FileToUpload fileToUpload, ApplicationPreferences prefs) {
		boolean hasSpace = true;
		long quota = prefs.getAccountQuotaInLong();
		long used = prefs.getAccountUsageInLong();
		// For example, a quota of 1000 with 900 used leaves 100, so a 150-byte file fails and is
		// recorded as lacking space.
		long spaceleft = quota - used;
		NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(context);
		File localfile = new File(fileToUpload.mSourcePath);
		long filesize = 0;
		if (localfile != null) {
			// File.length returns 0 for a file that does not exist, so a missing file passes
			// whenever some quota remains.
			filesize = localfile.length();
		}
		if (spaceleft < filesize) {
			hasSpace = false;
			db.uploadSpaceNotEnough(fileToUpload.mName, fileToUpload.mSourcePath, fileToUpload.mDestinationPath, prefs.getEmail(), fileToUpload.mbCameraUpload, true);
		}
		
		return hasSpace;
	}
	/**************************** Local Class  ***********************************/
	private class GetFilesToUploadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Chooses between the user-resumed flow and the default flow in doInBackground.
		 */
		private boolean mbUserResumed = false;
		
		public GetFilesToUploadTask(boolean isUserResumed) {
			mbUserResumed = isUserResumed;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
	        String email = mPrefs.getEmail();
	        // Runs on the AsyncTask background thread; queueing from here only submits work to the
	        // executor.
	        Cursor uploads = mDb.getPendingUploadForAccount(email, null, 0, -1, -1);
	        
	        if (uploads != null) {
	        	if (mbUserResumed) {
	        		// the flow is user resume upload
			        while (uploads.moveToNext()) {
			            FileToUpload file = new FileToUpload();
			            FileToUpload.mapUploadFileFromCursor(uploads, file);	
			            
				          
			            boolean isSmartUploadCheckPass = hasSpaceForFile(getApplicationContext(), file, mPrefs);
			            
			        	// For example, with the flag false and a first file that fails the quota
			        	// check, that file is still queued and sets the flag, so later failing
			        	// files in the same scan are skipped.
			        	if (isSmartUploadCheckPass || !isSmartUploadCheckPass && sbFirstAttemptForNotEnoughSpace == false) {
			        		//if smart check pass, we do uploading 
			        		//if smart check fail, we still need to do the upload because it's needed to trigger the upload call  
			        		//when calling over the limit during one round upload to show over the limit UI message, 
			        		//whether there is files in the upload review list or not
				            addFileToUploadQueue(file);
				        	// Set after any queued file, including one that passed the check.
				        	sbFirstAttemptForNotEnoughSpace = true;
			        	}
			        }
	        		
	        	} else {
	        		// default upload flow
			        while (uploads.moveToNext()) {
			            FileToUpload file = new FileToUpload();
			            FileToUpload.mapUploadFileFromCursor(uploads, file);	
                          
				        boolean isSmartUploadCheckPass = hasSpaceForFile(getApplicationContext(), file, mPrefs);
				        if (isSmartUploadCheckPass) {
				            addFileToUploadQueue(file);
					   }
			        }
	        	}
		        // Only a non-null cursor is closed; with a null cursor nothing is queued, and
		        // onPostExecute decides whether to stop.
		        uploads.close();
	        }
	        
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after the scan, so the counts checked here include every
			// file queued by the scan.
			super.onPostExecute(result);
			if (sRunningThreads ==  null) {
				// if get reset from background and this AsyncTask does its job, then sRunningThreads might be null
				LorladorUploader.this.stopSelf();
			} else {
				synchronized(sRunningThreads) {
					// With uploads queued, the wake lock keeps the CPU running until
					// stopUploadService or onDestroy releases it.
					if (sRunningThreads.size() > 0) {
				        PowerManager.WakeLock lock = getLock(LorladorUploader.this.getApplicationContext());
				        if (!lock.isHeld()) {
				        	lock.acquire();
				            LogUtil.d(TAG,"----getFilesToUploadFromDB-----acquire wake---");
				        }
					} else if (mbPendingRequest == false) {
						mObtainFileFromDBTask = null;
						LorladorUploader.this.stopSelf();
					}
				}
				
				// Cleared before the pending check so that getFilesToUploadFromDB below can start
				// a fresh task.
				mObtainFileFromDBTask = null;
				synchronized(sRunningThreads) {
					// A deferred request is handled here only when nothing is queued; otherwise
					// the last finishing UploadFile.run handles it.
					if (mbPendingRequest && sRunningThreads.size() == 0) {
						mbPendingRequest = false;
						getFilesToUploadFromDB(false);
					}
				}
			}
		}
	}
    
	/**
	 * Uploads one FileToUpload on the executor thread, then records success, over-quota or retry
	 * state, and updates the shared queue bookkeeping when it finishes.
	 */
	public class UploadFile implements Runnable {
		private FileToUpload mFileToUpload;
		private Context mContext;
		private ApplicationPreferences mPrefs;
		private long mTimestamp;
		private NewInfraLorladorApi mApi;
		/**
		 * Read in the finally block to decide between a retry notice with a back-off alarm and a
		 * completion notice.
		 */
		private boolean mNeedToScheduleRetry = false;

		public UploadFile(FileToUpload f, Context context, ApplicationPreferences pref, NewInfraLorladorApi api) {
			this.mFileToUpload = f;
			this.mContext = context;
			this.mPrefs = pref;
			// Fixed when the task is created, so every progress notification for this file carries
			// the same time.
			this.mTimestamp = Calendar.getInstance().getTimeInMillis();
			this.mApi = api;
		}
		
		private UploadManager.UploadProgressListener mProgressListener = new UploadManager.UploadProgressListener() {

			@Override
			public void onProgressUpdate(FileToUpload file, int percentage) {
				
				if(file != null) {
                    // Camera uploads get no notification, no broadcast and no mCurrentFile update;
                    // only the log line below is written for them.
                    if (!file.mbCameraUpload) {
					    NotificationUtil.showNotificationWithProgress(mContext
							, NotificationUtil.NOTIFICATION_UPLOAD
							, mContext.getString(R.string.notification_uploading_title, getString(R.string.app_name))
							, file.mName
							, percentage
							, true
							, false
							, mTimestamp
							);
                    
					    Intent uploadprogress = new Intent();
				        uploadprogress.setAction("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS");
				        uploadprogress.putExtra("upload_percentage_done", percentage);
				        uploadprogress.putExtra("upload_filetoupload", file);
				        LocalBroadcastManager.getInstance(LorladorUploader.this.getApplicationContext()).sendBroadcast(uploadprogress);
				        
				        synchronized(mCurrentFile) {
				        	// The field is replaced, then its percent is set, so readers of
				        	// getCurrentUploadingFile see the latest file with its percentage.
				        	mCurrentFile = file;
				        	mCurrentFile.mProgressPercent = percentage;
				        }
                    }
				}

				LogUtil.d(TAG, "Upload progress: "+percentage);
			}

			@Override
			public void uploadCanceled() {
				LogUtil.d(TAG, "Upload cancelled: "+mFileToUpload.mName);
			}
			
		};
		
        private void refresh() {
            // Sent after a successful upload so listeners can reload the upload list.
            Intent refreshUploads = new Intent("com.lorlador.android.ACTION_REFRESH_UPLOADS");
            LocalBroadcastManager.getInstance(LorladorUploader.this.getApplicationContext()).sendBroadcast(refreshUploads);
        }

		
		public void run() {
		    NewInfraFileMetaData result = null;
			try {
				if (mPrefs.getEmail() != null) {
					// An unsuitable network skips the attempt entirely and goes straight to the
					// retry path in finally.
					if (!NetworkUtil.shouldUploadWithCurrentNetwork(mContext)) {
						mNeedToScheduleRetry = true;
                        LogUtil.d(TAG,"-----NetworkUnavailableException");
					} else {					
						// Every path through the body ends in break, so the loop runs at most
						// once; an interrupt before it starts skips the upload.
						while (!Thread.currentThread().isInterrupted()) {
							try {
								this.mProgressListener.onProgressUpdate(this.mFileToUpload, 0);
								File file = new File(mFileToUpload.mSourcePath);
								if (!file.exists()) {
									LogUtil.d(TAG, "File doesn't exists any more, will be removed");
									// A vanished source file is dropped from the database; result
									// stays null, so finally shows neither a retry notice nor a
									// completion notice.
									mDb.removeFileFromUpload(mFileToUpload, mPrefs.getEmail());
									break;
								} else {
									LogUtil.d(TAG, "File needs to be uploaded: " + file.getAbsolutePath());
									LogUtil.d(TAG,"File size: "+file.length());
								}
	
								if (file.length() >= 0) {
									NotificationUtil.showNotification(
											mContext
											, NotificationUtil.NOTIFICATION_UPLOAD
											, mContext.getString(R.string.notification_uploading_title, mContext.getString(R.string.app_name))
											, mContext.getString(R.string.notification_uploading_file, mFileToUpload.mName)
											, true
											, false
											, mTimestamp
											);

									Log.d(TAG, "FileUpload: " + mFileToUpload.mName + " overwrite: " + mFileToUpload.mbOverwrite);
									// Blocks until the upload ends and reports percentages through
									// mProgressListener along the way.
									result = mApi.upload(mFileToUpload, file.length(), this.mProgressListener, mFileToUpload.mbOverwrite);
									
									mDb.uploadComplete(
										mFileToUpload.mName
										,mFileToUpload.mSourcePath
										,mFileToUpload.mDestinationPath
										,mPrefs.getEmail()
										, false
										, System.currentTimeMillis());
									this.mProgressListener.onProgressUpdate(this.mFileToUpload, 100);

									refresh();
									LogUtil.d(TAG, "The destination path of the uploaded file is: "
												+ mFileToUpload.mDestinationPath);
									// remove the cache of item list of the parent container.
									if (mFileToUpload.mDestinationPath != null) {
										// Clears the cached listing of the destination folder so
										// that the next listing is fetched again.
										RequestCacheUtil.removeCache("directory" + mFileToUpload.mDestinationPath);
									}
									break;
								}
							} catch (RequestErrorException re) {
								re.printStackTrace();
								// Request and network failures both end this attempt and leave the
								// retry to the alarm set in finally.
								mNeedToScheduleRetry = true;
			                    LogUtil.d(TAG,"-----RequestErrorException");
								break;
							} catch (NetworkUnavailableException e) {
								e.printStackTrace();
			                    mNeedToScheduleRetry = true;
			                    LogUtil.d(TAG,"-----NetworkUnavailableException");
								break;
							}  catch (SessionExpiredException e) {
		                        LorladorUtil.sessionExpired(getApplicationContext());
			                    LogUtil.d(TAG,"-----SessionExpiredException----Exception");
								
								//as session expired, we don't need to move forward
								//since all the following uploads in the queue will have
								//session expired too, so let's just stop the whole process
								LorladorUploader.this.stopSelf();
								// Interrupting its own thread makes finally dismiss the
								// notification instead of scheduling a retry.
								Thread.currentThread().interrupt();
								break;
	                        } catch (OTLException otl) {
	                        	otl.printStackTrace();
	                        	LogUtil.d(TAG, "-----Over the limit----Exception");
	                        	mFileToUpload.mIsNotEnoughSpaceToUpload = true;
	                        	mDb.uploadSpaceNotEnough(mFileToUpload.mName, mFileToUpload.mSourcePath, mFileToUpload.mDestinationPath, mPrefs.getEmail(), mFileToUpload.mbCameraUpload, true);
	                        	this.mProgressListener.onProgressUpdate(this.mFileToUpload, 0);
	                        	// With the retry flag false and no result, finally shows neither a
	                        	// retry notice nor a completion notice.
	                        	mNeedToScheduleRetry = false; // since we handle the over the limit situation in this thread, 
	                        		// we don't need scheduler to retry in this situation, here we need to make sure 
	                        		// the code: "NotificationUtil.showNotification(...Retry" doesn't get the chance to run
	                    				NotificationUtil.dismissNotification(mContext, NotificationUtil.NOTIFICATION_UPLOAD);
	                    				// add notification to indicate the upload is over the limit.
	                    				Intent otlMessage = new Intent("com.lorlador.android.ACTION_OVER_THE_LIMIT_MESSAGE");
	                    				otlMessage.putExtra("over_the_limit_message", otl.getMessage());
	                    		        LocalBroadcastManager.getInstance(LorladorUploader.this.getApplicationContext()).sendBroadcast(otlMessage);
	                    		        
	                    		        // Makes the next user-resumed scan skip files that fail
	                    		        // the local quota check.
	                    		        sbFirstAttemptForNotEnoughSpace = true;
								break;
							} catch (Exception e) {
								e.printStackTrace();
								LogUtil.d(TAG, "-----Exception message: " + e.getMessage());
								// An exception with the message "Thread Interrupted" is treated as
								// a cancellation and schedules no retry.
								if (!"Thread Interrupted".equals(e.getMessage())) {
									mNeedToScheduleRetry = true;
								}
								break;
							}
						}
					}
				}
			} finally {
				// The interrupted check comes first, so a cancelled upload never shows a retry or
				// completion notice.
				if (Thread.currentThread().isInterrupted()) {
					LogUtil.d(TAG, "Upload thread has been interrupted!!!!!!");
					NotificationUtil.dismissNotification(getApplicationContext(), NotificationUtil.NOTIFICATION_UPLOAD);
				} else if (mNeedToScheduleRetry) {
					// Display notification and set alarm for retry
					NotificationUtil.showNotification(
						mContext
						, NotificationUtil.NOTIFICATION_UPLOAD
						, mContext.getString(R.string.notificaiton_upload_retry_title)
						, mContext.getString(R.string.notification_upload_retry_msg)
						, false
						, true
						, Calendar.getInstance().getTimeInMillis()
						);
					// The alarm is set through ServiceRetryReceiver with back-off, so repeated
					// failures are spread out over time.
					ServiceRetryReceiver.setRetryUploadAlarmWithBackOff(mContext, false);
					LogUtil.d(TAG, "need schedule to retry");
				} else if (result != null) { // don't get ideal about upload completed when file get removed. 
					NotificationUtil.showNotification(
						mContext
						, NotificationUtil.NOTIFICATION_UPLOAD
						, mContext.getString(R.string.notification_upload_complete_title)
						, mContext.getString(R.string.notification_upload_completed, mFileToUpload.mName)
						, false
						, true
						, Calendar.getInstance().getTimeInMillis()
						);
					// A successful upload resets the retry timer used by the back-off schedule.
					mPrefs.resetUploadRetryTimer();
					LogUtil.d(TAG, "upload completed --- "+mFileToUpload.mName);
				} 
			}
			// Runs after finally on every path, so the entry is removed whether the upload
			// succeeded, failed or was cancelled.
			synchronized (sRunningThreads) {
				// When task is finished, then remove the entry from the sRunningThreads list
				// also, this will make sure we also stop the task that was removed manually and
				// the list size of the running tasks also accurate
				String key = generateUploadKeyForFile(mFileToUpload);
				sRunningThreads.remove(key);
				if (sRunningThreads.size() == 0) {
					// it's possible the current upload remove get called before the thread dies and finishes 
					// call the AsyncTask getFilesToUpload
					if (mExecutor.getActiveCount() == 1 && mObtainFileFromDBTask == null ) {
						if (mbPendingRequest) {
							mbPendingRequest = false;
							getFilesToUploadFromDB(false);
						} else {
            				LorladorUploader.this.stopSelf();
						}
					}
				}					
			}					
		}
	}

    /**
     * Add files need to upload into this service's list.
     * @param f : the file which needs to be uploaded
     */
    private void addFileToUploadQueue(FileToUpload f) {
    	// Check if the current file is already in the queue
    	String key = generateUploadKeyForFile(f);
    	// A file whose key is already tracked is not queued a second time.
    	synchronized(LorladorUploader.sRunningThreads) {
	    	if (LorladorUploader.sRunningThreads.containsKey(key)) {
	    		return;
	    	}
    	}
        Runnable run = new UploadFile(f, getApplicationContext(), mPrefs, mApi);
        // The cast works because ThreadPoolExecutor.submit wraps the runnable in a FutureTask.
        FutureTask futureTask = (FutureTask) mExecutor.submit(run);
        synchronized(LorladorUploader.sRunningThreads) {
        	// The map entry is what cancelUploadFile, cancelAllUploads and the duplicate check
        	// above look up.
        	LorladorUploader.sRunningThreads.put(key, futureTask);
        	mExecutor.execute(futureTask); // method executes the given command at some time in the future
        	LogUtil.d(TAG, " ---------add upload thread pool count:....." + LorladorUploader.sRunningThreads.size());
        }
    }

	
	/**
	 * Only logs the rejected task; it is neither retried nor recorded in sRunningThreads.
	 */
	public class MyRejectedExecutionHandelerImpl implements RejectedExecutionHandler {
		@Override
		public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
			System.out.println(runnable.toString() + " : I've been rejected to upload ! ");
		}
	}
}
