/*
 * Runs a long-lived service that watches the folders of downloaded files. When a watched file is
 * modified, moved or deleted, the service unfavorites it in the database and drops it from the
 * watch list. On creation it loads local paths and MIME types from the database and registers each
 * one. It keeps an in-memory list of exact file paths plus up to four directory observers, one per
 * category: image, video, audio and other. Each category observer watches the parent folder of the
 * first file added in that category. FileObserver callbacks arrive on their own thread, so list
 * access goes through synchronized methods.
 */
package com.lorlador.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.FileObserver;
import android.os.IBinder;

import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class LorladorLocalFileObserverService extends Service {

	private NewInfraLorladorDatabase mDb;

	/**
	 * Set at the end of onCreate, after the observers are started, and cleared in onDestroy. It is
	 * volatile so other threads see the change; it is null while the service is not running.
	 */
	private static volatile LorladorLocalFileObserverService sInstance;

	private SingleFileObserver mPhotosObserver;
	private SingleFileObserver mMusicObserver;
	private SingleFileObserver mVideosObserver;
	private SingleFileObserver mDocumentsObserver;

	/**
	 * Holds exact watched paths. addFile creates it lazily and stopAllObservers sets it to null,
	 * so every reader checks for null.
	 */
	private ArrayList<String> mPathList;

	private final static String TAG = LorladorLocalFileObserverService.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		mDb = NewInfraLorladorDatabase.getInstance(getApplicationContext());
		startAllObservers();
		sInstance = this;
	}

	public static LorladorLocalFileObserverService getInstance() {
		return sInstance;
	}

	/**
	 * Watches one directory. Event paths are relative to it and are joined to mPath before they
	 * are looked up in the watch list.
	 */
	class SingleFileObserver extends FileObserver {
		private String mPath = null;

		public SingleFileObserver(String path, int mask) {
			super(path, mask);
			mPath = path;
		}

		public SingleFileObserver(String path) {
			this(path, FileObserver.ALL_EVENTS);
			mPath = path;
		}

		@Override
		public void onEvent(int event, String path) {
			// Events that carry no relative path are ignored.
			if (path != null) {
				String filepath = mPath + File.separator + path;
				// Masking drops flag bits such as the directory flag, so the switch compares plain
				// event constants.
				event = event & FileObserver.ALL_EVENTS;
				switch (event) {
				case FileObserver.MODIFY:
				case FileObserver.MOVED_FROM:
				case FileObserver.MOVED_TO:
				case FileObserver.DELETE:
				case FileObserver.DELETE_SELF:
				case FileObserver.MOVE_SELF:
					// Only files on the watching list are favorites; others are ignored
					if (getIndexfromWatchingList(filepath) >= 0) {
						// Both database updates run before the path is removed. A later event for
						// the same path then finds no match and does nothing.
						mDb.unfavoriteFile(filepath);
						mDb.favoriteFileDeleted(filepath);
						
						// Only the path is removed; the directory observer keeps running for the
						// other files in that folder.
						stopObserver(filepath);
						LogUtil.d(TAG, "observer event: " + event + " removed file: " + filepath);
					}
					break;
				}
			}
		}
	}

	/**
	 * Sticky restart makes the system recreate the service after it is killed. onCreate then
	 * reloads the watch list from the database; the intent itself is not used.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	/**
	 * Starting again while the service is running only calls onStartCommand; onCreate runs once
	 * per instance.
	 */
	public static void startObserving(Context context) {
		Intent observer = new Intent(context, LorladorLocalFileObserverService.class);
		context.startService(observer);
	}

	public static void stopObserving(Context context) {
		Intent observer = new Intent(context, LorladorLocalFileObserverService.class);
		context.stopService(observer);
	}

	@Override
	public void onDestroy() {
		sInstance = null;
		stopAllObservers();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A path that is already on the list is ignored, so adding it twice watches it once.
	 */
	public synchronized void addObserver(String filePath, String mimetype) {
		if (getIndexfromWatchingList(filePath) == -1) {
			addFile(filePath, mimetype);
		}
	}

	/**
	 * Column 0 is the local path and column 1 the MIME type. Rows where either value is null are
	 * skipped.
	 */
	private void startAllObservers() {
		Cursor c = mDb.getDownloadedLocalPath();

		while (c.moveToNext()) {
			String localpath = c.getString(0);
			String mime = c.getString(1);
			if (localpath != null && mime != null) {
				addObserver(localpath, mime);
			}
		}
		c.close();
	}

	/**
	 * Stop observing the file's events.
	 * 
	 * @param filePath The parameter that needs to be stopped from observing.
	 */
	public synchronized void stopObserver(String filePath) {
		int index = getIndexfromWatchingList(filePath);
		if (index >= 0) {
			mPathList.remove(index);
		}
		LogUtil.d(TAG, "stopObserver: " + filePath);
	}

	/**
	 * Stops and nulls every observer and the list, so a later addFile builds them again from
	 * scratch.
	 */
	private synchronized void stopAllObservers() {
		if (mPhotosObserver != null) {
			mPhotosObserver.stopWatching();
			mPhotosObserver = null;
		}

		if (mMusicObserver != null) {
			mMusicObserver.stopWatching();
			mMusicObserver = null;
		}

		if (mVideosObserver != null) {
			mVideosObserver.stopWatching();
			mVideosObserver = null;
		}

		if (mDocumentsObserver != null) {
			mDocumentsObserver.stopWatching();
			mDocumentsObserver = null;
		}

		if (mPathList != null) {
			mPathList.clear();
			mPathList = null;
		}
	}

	/**
	 * Get the index of the file from the watching list.
	 * 
	 * @param filePath The path to look up.
	 * @return The index of the specified file path, or -1 if it is not watched.
	 */
	private synchronized int getIndexfromWatchingList(String filePath) {
		int index = -1;
		if (mPathList != null) {
			for (int i = 0; i < mPathList.size(); i++) {
				String path = mPathList.get(i);
				if (path.equals(filePath)) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Picks the category by MIME prefix. "image/jpeg" goes to the photos observer on the file's
	 * parent folder, and "application/pdf" falls through to documents. If that category already
	 * has an observer, only the path is added.
	 */
	private void addFile(String filePath, String mime) {
		if (mPathList == null) {
			mPathList = new ArrayList<String>();
		}

		File file = new File(filePath);
		String parent = file.getParent();

		mPathList.add(filePath);
		if (mime.startsWith("image")) { // photo
			if (mPhotosObserver == null) {
				mPhotosObserver = new SingleFileObserver(parent);
				mPhotosObserver.startWatching();
			}
		} else if (mime.startsWith("video")) {// video
			if (mVideosObserver == null) {
				mVideosObserver = new SingleFileObserver(parent);
				mVideosObserver.startWatching();
			}
		} else if (mime.startsWith("audio")) { // music
			if (mMusicObserver == null) {
				mMusicObserver = new SingleFileObserver(parent);
				mMusicObserver.startWatching();
			}
		} else { // document
			if (mDocumentsObserver == null) {
				mDocumentsObserver = new SingleFileObserver(parent);
				mDocumentsObserver.startWatching();
			}
		}
	}
}
