/*
 * Pages through the account's photos with repeated API calls on an IntentService worker thread. It
 * sends a local progress broadcast after each call and a finish broadcast on success or failure.
 * After a full run it starts the thumbnail download service. The loop ends only when the
 * pagination-complete preference reads true; this service sets that preference only to false,
 * before paging starts. Intent redelivery covers a process death mid-fetch. onTaskRemoved
 * schedules a restart one second later when pagination is incomplete.
 */
package com.lorlador.android.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.utils.LogUtil;

public class PhotosFetchService extends IntentService {
	
	private static final String TAG = PhotosFetchService.class.getSimpleName();
	/**
	 * Returned from onBind so clients in the same process can reach the service instance through
	 * LocalBinder.
	 */
	private final IBinder mBinder = new LocalBinder();

	public static final String ACTION_FETCH_PHOTOS = "com.lorlador.android.services.action.FETCH_PHOTOS";
	
	/**
	 * Flag to check whether the pagination is running currently.
	 */
    public static volatile boolean isPaginationRunning = false;
	
	/**
	 * Creates the service with a named worker thread.
	 */
	public PhotosFetchService() {
		super("PhotosFetchService");
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Makes onStartCommand return redelivery mode. If the process dies before onHandleIntent
		// returns, the system delivers the fetch intent again.
		setIntentRedelivery(true);
	}
	
	public static void startFetchPhotosAction(Context context){
		context.startService(makeServiceIntent(context, ACTION_FETCH_PHOTOS));
	}
	
	public static Intent makeServiceIntent(Context context, String action) {
        Intent serviceIntent = new Intent(context, PhotosFetchService.class);
        serviceIntent.setAction(action);
        return serviceIntent;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        setIntentRedelivery(true);
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_FETCH_PHOTOS.equals(action)) {
                handleActionFetchPhotos();
            }
        }
    }
	
	/*
	 * sizes the pagination requests's get limit. We start with a small chunk
	 * and increase it progressively to 100000 later. 
	 */
	private int getPhotoLimit(int mApiRequestCount){
		int mLimit;
		
		switch (mApiRequestCount) {
			case 0:
				mLimit = 300;
			break;
			case 1:
				mLimit = 500;
			break;
			case 2:
				mLimit = 600;
			break;
			default:
				mLimit = 100000;
			break;
		}
		
		return mLimit;
		
	}

	/**
	 * This method handles the photo pagination logic and perform all the get 
	 * photos api requests in background.
	 */
	private void handleActionFetchPhotos() {

		// Set before any API work so pollers see the fetch as running from the start.
		isPaginationRunning = true;
		NewInfraLorladorApi mApi = NewInfraLorladorApi.getInstance(getApplicationContext());
		ApplicationPreferences mPrefs = new ApplicationPreferences(getApplicationContext());
        int mApiRequestCount = 0;
        
        /*
         * Prior to pagination make sure that pagination completion flag is
         * reset.
         */
        mPrefs.putPhotosPaginationComplete(false);

        try {
        	
        	// Each pass reads the current start id from preferences, so the next page begins where
        	// the stored position left off. The do-while issues at least one request.
        	do {
        		int limit = getPhotoLimit(mApiRequestCount);
        		mApi.getPhotos(mPrefs.getPhotosStartId(), String.valueOf(limit));
        		Intent refreshView = new Intent("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_PROGRESS");
        		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refreshView);
        		LogUtil.d(TAG, "Photo api request issued with limit " + limit);
        		mApiRequestCount++;
        	}while(!mPrefs.isPhotosPaginationComplete());
        	// The account's photos are stored: prefetch their thumbnails.
        	ThumbnailDownloadService.startThumbnailDownload(getApplicationContext());
        	
        	Intent refreshView = new Intent("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");
        	LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refreshView);
        	LogUtil.d(TAG, mApiRequestCount + " get photos requests were made");
			
		} catch (Exception e) {
			e.printStackTrace();
			Intent refreshView = new Intent("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refreshView);
		}
        // Reached after both the success and the failure path.
        isPaginationRunning = false;
	}
	
	/**
	 * When the task is removed, schedules a restart of the service shortly
	 * afterwards if not all the pages are fetched for photos.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		
		ApplicationPreferences mPrefs = new ApplicationPreferences(getApplicationContext());
		
		Intent restartServiceIntent = new Intent(getApplicationContext(),
		        this.getClass());
		
		restartServiceIntent.setPackage(getPackageName());
		
		// The action is set only while pagination is incomplete. When it is complete the intent
		// has no action, and no alarm is scheduled.
		if(!mPrefs.isPhotosPaginationComplete()){
			restartServiceIntent.setAction(ACTION_FETCH_PHOTOS);
		}

		String mActionIntent = restartServiceIntent.getAction();
		if(mActionIntent != null && mActionIntent.equals(ACTION_FETCH_PHOTOS)){
			// Request code 1 and FLAG_ONE_SHOT give a PendingIntent that fires once. The
			// non-waking elapsed-time alarm goes off 1000 ms after the task is removed.
			PendingIntent restartServicePendingIntent = PendingIntent
					.getService(getApplicationContext(), 1, restartServiceIntent,
							PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getApplicationContext()
					.getSystemService(Context.ALARM_SERVICE);
			alarmService.set(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
		}

		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "The Photo service getting destroyed");
		// Clears the flag even when the worker did not reach the end of handleActionFetchPhotos.
		isPaginationRunning = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * getService is package-private, so only same-package code bound in this process can obtain
	 * the instance.
	 */
	public class LocalBinder extends Binder {
		PhotosFetchService getService() {
			return PhotosFetchService.this;
		}
	}

}
