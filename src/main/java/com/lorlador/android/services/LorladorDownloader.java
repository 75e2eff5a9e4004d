/*
 * Runs file downloads and exports in the background as an Android service, one at a time on a
 * single-thread executor. On creation an AsyncTask reads pending files from the database and
 * queues each as a FutureTask in a static map keyed by file id, or by id plus local path for
 * exports. The map is shared by the queueing code, the cancel methods and each worker, and all of
 * them synchronize on it. Each DownloadFile run checks the network policy, downloads the file and
 * records it, then posts a notification and removes its own key. When the map empties and no
 * database fetch is running, the worker either starts a fetch that was requested meanwhile or
 * stops the service. onDestroy sets the map to null, so code on other threads rechecks it after
 * taking the lock.
 */
package com.lorlador.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.data.NewInfraLorladorDatabase.DownloadType;
import com.lorlador.android.exceptions.DownloadCancelledException;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NetworkUtil;
import com.lorlador.android.utils.NotificationUtil;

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

public class LorladorDownloader extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while the service is
	 * not alive.
	 */
	private static volatile LorladorDownloader sInstance;
	/**
	 * Holds the queued and running tasks, and its monitor guards every change to them. onCreate
	 * replaces it and onDestroy sets it to null, so worker code reads it into a local first and
	 * compares identity after locking.
	 */
	private static HashMap<String, FutureTask> sRunningThreads;
	/**
	 * Core and maximum size are both 1, so only one download runs; further tasks wait in
	 * mWorksQueue.
	 */
	private final int POOL_SIZE = 1; // Max pool size
    private final long KEEP_ALIVE_TIME = 10;  
    private static final String TAG = LorladorDownloader.class.getSimpleName();
    private ThreadPoolExecutor mExecutor;
    /**
     * The LinkedBlockingQueue has no bound, so execute never rejects while the executor is
     * running; rejection happens only after shutdown.
     */
    private BlockingQueue<Runnable> mWorksQueue;                        // the task queue
    private RejectedExecutionHandler mExecutionHandler;
	private NewInfraLorladorDatabase mDb;
	/**
	 * Non-null while a database fetch is in flight; mbPendingRequest records that another fetch
	 * was asked for meanwhile, and several such requests collapse into one.
	 */
	private GetFilesToDownloadTask mObtainFileFromDBTask = null;
    private boolean mbPendingRequest = false;
    private static final String LOCK_NAME = LorladorDownloader.class
			.getName();
	private static volatile PowerManager.WakeLock sWakeLock = null;

	/**
	 * Creates the lock lazily and shares it across the service and the static stop method. It is
	 * not reference counted, so a single release undoes any number of acquires.
	 */
	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (sWakeLock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					LOCK_NAME);
			sWakeLock.setReferenceCounted(false);
		}
		return sWakeLock;
	}
    @Override
    public void onCreate() {
        super.onCreate();
        mDb = NewInfraLorladorDatabase.getInstance(getApplicationContext());
		mWorksQueue = new LinkedBlockingQueue<Runnable>();
        mExecutionHandler = new MyRejectedExecutionHandelerImpl();
    	
		sRunningThreads = new HashMap<String, FutureTask>();
        mExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, mWorksQueue, mExecutionHandler);
		// Keeps the single worker thread alive between tasks for as long as the executor lives.
		mExecutor.allowCoreThreadTimeOut(false);
        sInstance = this;
        // Creating the service is enough to start pending downloads, because onStartCommand does
        // no work per intent.
        getFilesToDownloadFromDB();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may recreate the service after killing it, which runs onCreate and the
        // database fetch again.
        return START_STICKY;
    }
    public static LorladorDownloader getInstance() {
    	return sInstance;
    }
    
	/**
	 * Counts queued and running tasks together, since an entry leaves the map only on cancel, at
	 * the end of its run, or in onDestroy.
	 */
	public int getDownloadThreadsCount(){
		synchronized (sRunningThreads) {
			return sRunningThreads.size();
		}
	}
	/**
	 * Cancels the running download of the given file. The task is keyed by the file id,
	 * followed by the local path for exports.
	 * @param file
	 * @param context 
	 */
	public void cancelDownloadFile(NewInfraFileMetaData file,Context context){
		LogUtil.d(TAG," ---------cancel called.................");
		synchronized (sRunningThreads) {
			String key = null;
			// A non-empty local path marks an export. For example, id "a" with path "/x" gives key
			// "a/x", while a plain download of "a" has key "a", so both can be queued at once.
			boolean bExport = file.mLocalPath==null||file.mLocalPath.length()<=0?false:true;
			if(bExport)
				key = file.mId + file.mLocalPath;
			else
				key = file.mId;
			// An unknown or already finished key only logs, and neither the notification nor the
			// service is touched.
			if(sRunningThreads.size()>0&&sRunningThreads.get(key)!=null){
				FutureTask task = sRunningThreads.get(key);
				//Cancel the task
				task.cancel(true);
				// remove the task from the executor
				mExecutor.remove(task);
				// remove the task from List
				sRunningThreads.remove(key);
				// Wakes one thread waiting on the map monitor, if there is one.
				sRunningThreads.notify();
				NotificationUtil.dismissDownloadNotification(context, bExport?NotificationUtil.NOTIFICATION_EXPORT:NotificationUtil.NOTIFICATION_DOWNLOAD, file.mName);
				// Stops the service once nothing is left. A running task that was interrupted
				// still reaches its cleanup, but its key is already gone by then.
				if(sRunningThreads.size() == 0)
					stopSelf();
				
			}
			else
				LogUtil.d(TAG, "no running thread to delete....");
		}
	}
		
	/**
	 * Cancels every entry, clears both notifications and stops the service even when the map was
	 * already empty.
	 */
	public void cancelAllDownloads() {
		synchronized (sRunningThreads) {
			Iterator<Map.Entry<String, FutureTask>> it = sRunningThreads.entrySet()
					.iterator();
			while (it != null && it.hasNext()) {
				Map.Entry<String, FutureTask> obj = it.next();
				if (obj != null) {
					String key = obj.getKey();
					FutureTask task = obj.getValue();
					// Cancel the task
					task.cancel(true);
					// remove the task from the executor
					mExecutor.remove(task);
					// remove the task from List
					it.remove();
					LogUtil.i(TAG, "cancel download");
					sRunningThreads.remove(key);
				}
			}
		}
		NotificationUtil.dismissNotification(
				getApplicationContext(), NotificationUtil.NOTIFICATION_EXPORT);
		NotificationUtil.dismissNotification(
				getApplicationContext(), NotificationUtil.NOTIFICATION_DOWNLOAD);
		stopSelf();
	}
	
	
	/**
	 * Skips files whose key is already queued or running. It also returns quietly if the service
	 * was destroyed or recreated between reading the map and locking it.
	 */
	private void addFavoriteToDownloadQueue(NewInfraFileMetaData file) {
		boolean bExport = file.mLocalPath == null || file.mLocalPath.length() <= 0 ? false : true;
		String key = null;
		if (bExport)
			key = file.mId + file.mLocalPath;
		else
			key = file.mId;
		HashMap<String, FutureTask> running = sRunningThreads;
		if (running == null)
			return;
		synchronized (running) {
			// The identity check catches a map that onDestroy or onCreate swapped in while this
			// thread waited for the lock.
			if (sRunningThreads != running || sRunningThreads.containsKey(key))
				return;
			DownloadFile df = new DownloadFile(
					getApplicationContext(), file);
			// A FutureTask is wrapped around the runnable so the cancel methods can interrupt it
			// and take it out of the executor's queue.
			FutureTask ft = new FutureTask<Void>(df, null);
			sRunningThreads.put(key, ft);
			// The put and the execute both happen under the map lock, so the worker cannot reach
			// its own removal before the key exists.
			mExecutor.execute(ft);
			LogUtil.d(TAG," ---------add thread pool count:....."+sRunningThreads.size());
		}
	}
	public void downloadFile(NewInfraFileMetaData f){
		// Only the name, MIME type, id and size are copied. The export state therefore follows the
		// new object's default local path rather than the one in f.
		NewInfraFileMetaData file = new NewInfraFileMetaData();
		file.mName = f.mName;
		file.mMime = f.mMime;
		file.mId = f.mId;
		file.mSize = f.mSize;
		addFavoriteToDownloadQueue(file);
	}
	/**
	 * Synchronized on the service. If a fetch is already running, this call only sets the pending
	 * flag, so one more fetch runs after the current one ends.
	 */
	public synchronized void getFilesToDownloadFromDB(){
		if(mObtainFileFromDBTask == null){
			mObtainFileFromDBTask = new GetFilesToDownloadTask();
			mObtainFileFromDBTask.execute();
		}else{
			mbPendingRequest = true;
		}
	}
	private class GetFilesToDownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... filesToDownload) {
			// Both cursors are handled the same way. A file that appears in both is queued once,
			// because addFavoriteToDownloadQueue drops duplicate keys.
			Cursor c = mDb.getFileToDownload(0) ;
			if(c!=null){
				while(c.moveToNext()){
					NewInfraFileMetaData file = new NewInfraFileMetaData();
					NewInfraFileMetaData.mapMetaFromCursor(c, file);
					addFavoriteToDownloadQueue(file);
				}
				c.close();
			}
			c = mDb.getFileToDownload(1);
			if(c!=null){
				while(c.moveToNext()){
					NewInfraFileMetaData file = new NewInfraFileMetaData();
					NewInfraFileMetaData.mapMetaFromCursor(c, file);
					addFavoriteToDownloadQueue(file);
				}
				c.close();
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null map means the service was destroyed while the fetch ran.
			if(sRunningThreads==null){
				stopSelf();
			}else{
				synchronized (sRunningThreads) {
					// The wake lock is taken only when something was queued, and it stays held
					// until onDestroy or stopDownloadService releases it.
					if(sRunningThreads.size()>0){
			        	PowerManager.WakeLock lock = getLock(getApplicationContext());
						if(!lock.isHeld()){
							lock.acquire();
							LogUtil.d(TAG, "----getFilesToDownloadFromDB-----acquire wake---");
						}
			        }else{
			        	// The map monitor is taken before the service monitor, the same order
			        	// run() uses, so the two paths cannot deadlock on these locks.
			        	synchronized (LorladorDownloader.this) {
			        	if(!mbPendingRequest){
			        		mObtainFileFromDBTask = null;
			        		stopSelf();
			        	}else{
			        		mbPendingRequest = false;
			        		mObtainFileFromDBTask = null;
			        		// Runs the deferred fetch instead of stopping. The return skips the
			        		// clear below, because this call has already stored the new task.
			        		getFilesToDownloadFromDB();
			        		return;
			        	}
			        	}
			        }
				}
				// Clears the in-flight marker, so a later request starts a new fetch. The pending
				// flag stays set for the last worker to act on.
				synchronized (LorladorDownloader.this) {
					mObtainFileFromDBTask = null;
				}
			}
		}
	}
	
    public class DownloadFile implements Runnable {
        private Context mContext;
        public DownloadFile(Context context,NewInfraFileMetaData f){            
            file=f;
            mContext=context;
            mPrefs=new ApplicationPreferences(mContext);
            // Fixed once per task, so every progress update for this file reuses the same
            // notification time.
            mTimestamp= Calendar.getInstance().getTimeInMillis();
        }

        private NewInfraFileMetaData file;
        /**
         * Chooses the retry branch in finally. Stays false on success, cancel or session expiry.
         */
        private boolean mNeedToScheduleRetry=false;
        private ApplicationPreferences mPrefs;
        private long mTimestamp;
        private boolean mbCancelled = false;
        private void refresh(){
    		Intent refreshFavorites = new Intent("com.lorlador.android.ACTION_REFRESH_FAVORITES");
    		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refreshFavorites);
        }
        /**
         * Each update refreshes the progress notification for the export or download channel and
         * sends a local broadcast with the percentage and the metadata.
         */
        private DownloadProgressListener mProgressListener=new DownloadProgressListener() {
    		@Override
    		public void onProgressUpdate(NewInfraFileMetaData file,int percentage,boolean bExport) {
    			if(file!=null){
    				if(bExport){
    					NotificationUtil.showNotificationWithProgress(
    							mContext,NotificationUtil.NOTIFICATION_EXPORT,
    							mContext.getString(R.string.notification_exporting_title, mContext.getString(R.string.app_name)),
    							file.mName, percentage, true,false,mTimestamp);
    				}
    				else{
    					NotificationUtil.showNotificationWithProgress(
    							mContext,NotificationUtil.NOTIFICATION_DOWNLOAD,
    							mContext.getString(R.string.notification_downloading_title, getString(R.string.app_name)),
    							file.mName, percentage, true,false,mTimestamp);
    				}
    				Intent downloadprogress = new Intent();
    				if(bExport)
    					downloadprogress.setAction("com.lorlador.android.ACTION_EXPORT_IN_PROGRESS");
    				else
    					downloadprogress.setAction("com.lorlador.android.ACTION_DOWNLOAD_IN_PROGRESS");
    				downloadprogress.putExtra("download_percentage_done", percentage);
    				downloadprogress.putExtra("download_filemetadata", file);
    				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(downloadprogress);
    			}
    			LogUtil.d(TAG,"Download progress: "+percentage);
    		}
    		@Override
    		public void downloadCanceled() {
    			
    		}
    	};
        /*
		 * The task is keyed by the file id, followed by the local path for exports.
		 */
		@Override
		public void run() {
			String localPath = null;
			// Must use the same key rule as addFavoriteToDownloadQueue so that the cleanup below
			// removes this task's own entry.
			boolean bExport = file.mLocalPath==null||file.mLocalPath.length()<=0?false:true;
			// The key is built before mLocalPath is overwritten below, so an export still removes
			// the entry it was queued under.
			String key = null;
			if(bExport)
				key = file.mId + file.mLocalPath;
			else
				key = file.mId;
			try {
				if (NetworkUtil.shouldDownloadWithCurrentNetwork(mContext)) {
					if(bExport)
						mProgressListener.onProgressUpdate(file, 1,true);
					else
						mProgressListener.onProgressUpdate(file, 1,false);
					localPath = DownloadUtil.downloadLorladorFile(mContext,file, mPrefs.getAccessToken(),
							mProgressListener);
					// Update file record in database to reflect how to find the
					// local copy
					file.mLocalPath = localPath;
					LogUtil.d("Download", "Download file: " + file.mName
							+ " at local path: " + file.mLocalPath);
					// The database record, file observer and media scan happen only when the
					// download returned a path.
					if (localPath != null) {
						File f = new File(file.mLocalPath);
						// The file's last-modified time is stored along with the record.
						long lModified = f.lastModified();
						NewInfraLorladorDatabase.getInstance(mContext).fileDownloaded(file,
								bExport?DownloadType.EXPORT:DownloadType.FAVORITE,lModified);
						refresh();
						// Only plain downloads are watched for local changes; exports are not.
						if(!bExport)
							LorladorLocalFileObserverService.getInstance().addObserver(localPath,file.mMime);
						// Tell media that a file exists, so it updates most
						// recent data.
						MediaScannerConnection.scanFile(mContext,
								new String[] { localPath },
								new String[] { file.mMime },
								new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path,
											Uri uri) {
									}
								});
					}
				} else {
					mNeedToScheduleRetry = true;
					LogUtil.d(TAG,"currently under not allowed network");
				}
			} catch (DownloadCancelledException dce) {
				dce.printStackTrace();
				LogUtil.d(TAG,"CANCEL EXception!");
				mbCancelled = true;
			} catch (IOException e) {
				e.printStackTrace();
				// A permission failure is recorded as downloaded with the current time and gets no
				// retry. Any other I/O error is retried.
				if(e.getMessage() != null && e.getMessage().contains("Permission denied")){
					//Do not retry
					mNeedToScheduleRetry = false;
					NewInfraLorladorDatabase.getInstance(mContext).fileDownloaded(file,
							bExport?DownloadType.EXPORT:DownloadType.FAVORITE,System.currentTimeMillis());
					refresh();
					NotificationUtil.dismissNotification(getApplicationContext(), 
							bExport?NotificationUtil.NOTIFICATION_EXPORT:NotificationUtil.NOTIFICATION_DOWNLOAD);
				}
				else{
					//Retry 
					mNeedToScheduleRetry = true;
				}
				LogUtil.d(TAG,"IOException");
			} catch (SessionExpiredException e) {
				LorladorUtil.sessionExpired(getApplicationContext());
				e.printStackTrace();
				LogUtil.d(TAG,"SessionExpiredException");
				stopSelf();
			} catch (NetworkUnavailableException e) {
				e.printStackTrace();
				mNeedToScheduleRetry =true;
				LogUtil.d(TAG,"NetworkUnavailableException");
			} finally {
				// The retry notice is posted and an alarm with back-off is set for a later
				// attempt.
				if(mNeedToScheduleRetry){
					if(bExport){
						NotificationUtil.showNotification(mContext, NotificationUtil.NOTIFICATION_EXPORT,
								mContext.getString(R.string.notification_export_retry_title),
								mContext.getString(R.string.notification_export_file_retry_message, file.mName),
								false,true,Calendar.getInstance().getTimeInMillis());
					}else{
						NotificationUtil.showNotification(mContext,
								NotificationUtil.NOTIFICATION_DOWNLOAD,
								mContext.getString(R.string.notification_download_retry_title),
								mContext.getString(R.string.notification_download_file_retry_message, file.mName),
								false,true,Calendar.getInstance().getTimeInMillis());
					}
	                // Set an alarm to retry the download
	                ServiceRetryReceiver.setRetryDownloadAlarmWithBackOff(mContext);             
	            }
				else if(!mbCancelled && localPath!=null){
					if(bExport){
						NotificationUtil.showNotification(mContext, NotificationUtil.NOTIFICATION_EXPORT,
								mContext.getString(R.string.notification_export_complete_title),
								mContext.getString(R.string.notification_export_file_completed, file.mName),
								false,true,Calendar.getInstance().getTimeInMillis());
					}else{
						NotificationUtil.showNotification(mContext,NotificationUtil.NOTIFICATION_DOWNLOAD,
								mContext.getString(R.string.notification_download_complete_title),
								mContext.getString(R.string.notification_download_file_completed, file.mName),
								false,true,Calendar.getInstance().getTimeInMillis());
					}
					 mPrefs.resetDownloadRetryTimer();
				}
	        }
			// Read into a local because onDestroy may set the field to null while this task runs.
			HashMap<String, FutureTask> running = sRunningThreads;
			if (running == null)
				return;
			synchronized (running) {
				if (sRunningThreads != running)
					return;
				sRunningThreads.remove(key);
				 if(sRunningThreads.size() == 0)
		        {
		        	synchronized (LorladorDownloader.this) {
		        	// An active count of 1 means only this finishing worker is busy, and a null
		        	// fetch task means no fetch is in flight. Only then does it run a deferred
		        	// fetch or stop the service.
		        	if((mExecutor.getActiveCount() == 1) && (mObtainFileFromDBTask == null))
        {
	        		if(mbPendingRequest){
	        			mbPendingRequest = false;	
	        			getFilesToDownloadFromDB();
	        		}
	        		else
	        			stopSelf();
        }
		        	}
		    }
			}
	    }
	}
    /**
     * Only logs the rejected task. With the unbounded queue, this happens only for execute calls
     * made after shutdownNow.
     */
    public class MyRejectedExecutionHandelerImpl implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            System.out.println(runnable.toString() + " : I've been rejected to download ! ");
        }
    }     
	public static void startDownloadService(Context context) {
		// Without an access token the service is not started. The action string is never read,
		// because onStartCommand ignores the intent.
		if(new ApplicationPreferences(context).getAccessToken() != null){
			LogUtil.d(TAG, "Starting download service");
			Intent download = new Intent(context, LorladorDownloader.class);
			download.setAction("com.lorlador.android.ACTION_START_DOWNLOAD");
			context.startService(download);
		}else{
			LogUtil.d(TAG, "No access token, see ya");
		}
	}
	
	public static void stopDownloadService(Context context) {	
		LogUtil.v(TAG, "STOP download service----");
		Intent stopDownload = new Intent(context, LorladorDownloader.class);
		stopDownload.setAction("com.lorlador.android.ACTION_STOP_DOWNLOAD");
		context.stopService(stopDownload);
		// Releases the shared wake lock and clears both notifications here too, even if the
		// service was not running.
		PowerManager.WakeLock lock = getLock(context);
        if(lock.isHeld()){
        	lock.release();
        	LogUtil.d(TAG, "----stopDownloadService-----release wake---");
        }
		NotificationUtil.dismissNotification(context,NotificationUtil.NOTIFICATION_EXPORT);
		NotificationUtil.dismissNotification(context,NotificationUtil.NOTIFICATION_DOWNLOAD);
	}
    /** Releases the wake lock and shuts down the download executor. */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	LogUtil.d(TAG, "Done with downloading for now, shutting down");
    	PowerManager.WakeLock lock = getLock(getApplicationContext());
        if(lock.isHeld()){
        	lock.release();
        	LogUtil.d(TAG, "----onDestroy-----release wake---");
        }
        // shutdownNow interrupts the running worker and drains the executor's queue, then the
        // queue is cleared as well.
        mExecutor.shutdownNow();
        mWorksQueue.clear();
        // The map is cleared and set to null under its own lock, so threads already inside a
        // locked block finish first and later ones see the null.
        synchronized (sRunningThreads) {
            sRunningThreads.clear();
            mWorksQueue=null;
            sRunningThreads=null;
        }
        mExecutor = null;
        LogUtil.d(TAG, "Download OnDestroy! Lock is still held? "+lock.isHeld());
        sInstance = null;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Progress callbacks from DownloadUtil. The third argument to onProgressUpdate is true when
     * the task is an export.
     */
    public interface DownloadProgressListener {
    	void downloadCanceled();
    	/*
    	 * true for exporting
    	 */
    	void onProgressUpdate(NewInfraFileMetaData f, int progress,boolean isExporting);	
    }
}
