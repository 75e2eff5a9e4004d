/*
 * Shows pending downloads, manual uploads and camera uploads in one ListView, and lets the user
 * resume or cancel them all at once. A MergeAdapter stacks three header views and three cursor
 * adapters; three loaders query the database in the background and swap their cursors into the
 * adapters in onLoadFinished. Local broadcasts registered in onResume and removed in onPause carry
 * progress updates, refresh requests and wifi changes. Progress reaches the rows in two ways:
 * DownloadReceiver keeps the last download percentage that DownloadsAdapter reads on rebind, while
 * UploadsReceiver finds the matching visible row by upload key. The header texts change to show
 * when the OTL checkpoint check is true or wifi is missing.
 */
package com.lorlador.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.data.NewInfraLorladorDatabase.DownloadType;
import com.lorlador.android.data.NewInfraLorladorDatabase.DownloadWhich;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.fragments.dialogs.ConfirmRemoveAfileUploadDialog;
import com.lorlador.android.fragments.dialogs.ConfirmUnfavoriteDialog;
import com.lorlador.android.fragments.dialogs.FileTransfersDialogFragment;
import com.lorlador.android.services.LorladorCameraUploader;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;
import com.lorlador.android.utils.StorageUtil;
import com.lorlador.android.utils.UploadUtility;
import com.commonsware.cwac.merge.MergeAdapter;

import java.io.File;

/**
 * Also acts as the listener for the cancel-all confirmation dialog, which calls
 * onTransferCancelled when the user confirms.
 */
public class TransfersActivity extends NavMenuActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, FileTransfersDialogFragment.TransferDialogListener {

	private static final String TAG = TransfersActivity.class.getSimpleName();
	/**
	 * Loader ids; onLoadFinished, onLoaderReset and reQuery all use them to decide which adapter
	 * and header to update.
	 */
	private static final int LOADER_DOWNLOADS = 0;
	private static final int LOADER_MANUAL_UPLOADS = 1;
	private static final int LOADER_CAMERA_UPLOADS = 2;

	/**
	 * Manual and camera uploads use the same adapter class and differ only in which loader's
	 * cursor is swapped into them.
	 */
	private UploadsAdapter mManualUploadsAdapter;
	private UploadsAdapter mCameraUploadsAdapter;
	private NewInfraLorladorDatabase mDb;

	private ListView mListView;
	private DownloadsAdapter mDownloadsAdapter;

	private BroadcastReceiver mUploadsRefreshReceiver;
	private BroadcastReceiver mDownloadRefreshReceiver;
	/**
	 * Besides drawing rows, mDownloadReceiver keeps the last download file and percentage, which
	 * DownloadsAdapter.bindView reads.
	 */
	private UploadsReceiver mUploadsReceiver;
	private DownloadReceiver mDownloadReceiver;

	private IntentFilter mUploadsFilter;
	private IntentFilter mUploadRefreshFilter;
	private IntentFilter mDownloadFilter;
	/**
	 * Favorites-refresh filter; it is paired with mDownloadRefreshReceiver in onResume, so a
	 * favorites change reloads the downloads section.
	 */
	private IntentFilter mFilter;
	private ApplicationPreferences mPrefs;
	private MergeAdapter mMergeAdapter;

	/**
	 * ShowResumeButtonTask sets these two flags; the retry button's click handler reads them to
	 * decide which transfers to restart.
	 */
	private boolean mResumeDownloads = false;
	private boolean mResumeUploads = false;

	private View mDownloadHeader;
	private View mManualUploadHeader;
	private View mCameraUploadHeader;

	private Button retryAllButton;
	private Button cancelAll;

	private BroadcastReceiver mWifiChangedReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_transfers_layout);
		createNavigationDrawer();
		mPrefs = new ApplicationPreferences(this);
		getSupportActionBar().setTitle(R.string.action_bar_title_file_activity);
		mMergeAdapter = new MergeAdapter();
		mDb = NewInfraLorladorDatabase.getInstance(this);

		retryAllButton = (Button) findViewById(R.id.retry_all_button);
		// Stays hidden until ShowResumeButtonTask finds pending work that has no running threads.
		retryAllButton.setVisibility(View.INVISIBLE);

		cancelAll = (Button) findViewById(R.id.cancel_all_button);

		// The three headers are inflated from the same layout, each with its own headerTitle view;
		// the header-text methods look these views up again later.
		mDownloadHeader = LayoutInflater.from(this).inflate(
				R.layout.file_activity_header, null);
		TextView mDownloadText = (TextView) mDownloadHeader
				.findViewById(R.id.headerTitle);
		mManualUploadHeader = LayoutInflater.from(this).inflate(
				R.layout.file_activity_header, null);
		TextView mManualUploadText = (TextView) mManualUploadHeader
				.findViewById(R.id.headerTitle);
		mCameraUploadHeader = LayoutInflater.from(this).inflate(
				R.layout.file_activity_header, null);
		TextView mCameraUploadText = (TextView) mCameraUploadHeader
				.findViewById(R.id.headerTitle);

		mDownloadText.setText(getString(R.string.action_bar_title_downloads));
		mManualUploadText.setText(getString(R.string.action_bar_title_uploads));
		mCameraUploadText.setText(getString(R.string.file_transfer_camera_backup));

		// All adapters start without a cursor; the loaders supply cursors once their queries
		// finish.
		mDownloadsAdapter = new DownloadsAdapter(TransfersActivity.this, null,
				0);
		mManualUploadsAdapter = new UploadsAdapter(this, null, 0);
		mCameraUploadsAdapter = new UploadsAdapter(this, null, 0);

		// Order of addition fixes the list order: each header sits directly above its own section,
		// and onLoadFinished hides a header when its section is empty.
		mMergeAdapter.addView(mDownloadHeader);
		mMergeAdapter.addAdapter(mDownloadsAdapter);
		mMergeAdapter.addView(mManualUploadHeader);
		mMergeAdapter.addAdapter(mManualUploadsAdapter);
		mMergeAdapter.addView(mCameraUploadHeader);
		mMergeAdapter.addAdapter(mCameraUploadsAdapter);

		mListView = (ListView) findViewById(R.id.uploads_list);
		mListView.setAdapter(mMergeAdapter);

		mFilter = new IntentFilter("com.lorlador.android.ACTION_REFRESH_FAVORITES");

		mDownloadReceiver = new DownloadReceiver();
		mDownloadFilter = new IntentFilter(
				"com.lorlador.android.ACTION_DOWNLOAD_IN_PROGRESS");

		// Uploads Filter to listen for UPLOAD_IN_PROGRESS
		mUploadsFilter = new IntentFilter();
		mUploadsFilter.addAction("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS");
		mUploadsFilter.addAction("com.lorlador.android.ACTION_AUTO_UPLOAD_IN_PROGRESS");
		mUploadsReceiver = new UploadsReceiver();

		// Restarts both upload loaders, then reapplies the header text because the account-full
		// state may have changed.
		mUploadsRefreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reQuery(true);
				setUploadHeaderTexts();
			}
		};

		// Paired with the favorites-refresh filter, so it restarts only the downloads loader.
		mDownloadRefreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reQuery(false);
				setUploadHeaderTexts();
			}
		};
		
		// The extra defaults to true, so a broadcast without it restores the plain titles. Headers
		// change only when the wifi-only preference is on and the OTL checkpoint check is false,
		// which keeps the account-full text set by setUploadHeaderTexts from being overwritten.
		mWifiChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean isConnected = intent.getBooleanExtra("wifi_connection_status", true);
				
				if (mPrefs.onlyUploadOnWifi()) {
					if (!LorladorUtil.isOverOTLCheckPoint(context)) {
						setWifiHeaderTexts(isConnected);
					}
				}
			}
		};

		// Add an upload refresh filter to refresh the upload and auto upload
		// file lists
		mUploadRefreshFilter = new IntentFilter(
				"com.lorlador.android.ACTION_REFRESH_UPLOADS");

		// Each loader's cursor arrives later in onLoadFinished, tagged with the same id.
		getSupportLoaderManager().initLoader(LOADER_DOWNLOADS, null, this);
		getSupportLoaderManager().initLoader(LOADER_MANUAL_UPLOADS, null, this);
		getSupportLoaderManager().initLoader(LOADER_CAMERA_UPLOADS, null, this);

		// Cancelling needs confirmation: the dialog calls back onTransferCancelled only when the
		// user accepts.
		cancelAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ask the user to confirm before cancelling all transfers
				FileTransfersDialogFragment mFileTransferFragment = FileTransfersDialogFragment
						.newInstance();
				getFragmentManager().beginTransaction();
				mFileTransferFragment.show(getFragmentManager(),
						"File Transfer");
			}
		});

		// Restarts only the kinds of transfer that the last ShowResumeButtonTask flagged, then
		// hides the button until the next onResume checks again.
		retryAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mResumeDownloads) {
					// Resume the downloads
					DownloadUtil.startDownload(v.getContext());
				}
				if (mResumeUploads) {
					// Resume the uploads
					UploadUtility.startUploads(v.getContext(), -1, true);
				}
				// Finally hide the ResumeButton
				retryAllButton.setVisibility(View.INVISIBLE);
			}
		});

		// The empty view appears once the merged adapter has no items, meaning every header is
		// inactive and every cursor is empty.
		mListView.setEmptyView(findViewById(R.id.transfers_empty_view));
	}

	@Override
	public void onResume() {
		super.onResume();
		setNavSelection(R.id.nav_file_activity);

		// Add the broadcast receivers to handle these intents
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mDownloadRefreshReceiver, mFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mDownloadReceiver, mDownloadFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mUploadsRefreshReceiver, mUploadRefreshFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mUploadsReceiver, mUploadsFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mWifiChangedReceiver, 
				new IntentFilter("com.lorlador.android.ACTION_WIFI_STATE_CHANGED"));

		// Resume flags are recomputed on every resume, because transfers may have stopped while
		// the screen was hidden.
		new ShowResumeButtonTask().execute();
		// Account-full text is applied first, and the wifi check below may overwrite it only when
		// the OTL checkpoint check is false.
		setUploadHeaderTexts();
		
		// Check the network type for wifi
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// On a device that reports no wifi network the headers keep the text set just above.
		if (mNetworkInfo != null) {
			if (mPrefs.onlyUploadOnWifi() && !LorladorUtil.isOverOTLCheckPoint(this)) {
				setWifiHeaderTexts(mNetworkInfo.isConnected());
			}
		}		
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister all the local broadcast receivers
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mDownloadRefreshReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mDownloadReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mUploadsRefreshReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mUploadsReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mWifiChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The action bar's home button behaves like the back key.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Fills download rows from the pending-favorites cursor; the progress shown comes from the
	 * last DownloadReceiver broadcast, not from the cursor.
	 */
	private class DownloadsAdapter extends CursorAdapter {

		public DownloadsAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView mFileName = (TextView) view
					.findViewById(R.id.list_download_item_title);
			TextView mFileInfo = (TextView) view
					.findViewById(R.id.list_download_item_info);
			ProgressBar mProgressBar = (ProgressBar) view
					.findViewById(R.id.list_download_progressbar);
			ImageView mThumbnail = (ImageView) view
					.findViewById(R.id.thumbnail);
			ToggleButton cancel = (ToggleButton) view
					.findViewById(R.id.list_download_cancel);

			// Each bind maps the current cursor row into a fresh object, so the click handler and
			// the view tag refer to this row's data and not to the moving cursor.
			final NewInfraFileMetaData download = new NewInfraFileMetaData();
			NewInfraFileMetaData.mapMetaFromCursor(cursor, download);
			FileUtil.setMetaFileIcon(context, mThumbnail, download);

			view.setTag(download);

			// The cancel toggle opens the unfavorite confirmation for this file, passing its
			// current favorite state.
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ConfirmUnfavoriteDialog dlgFragment = ConfirmUnfavoriteDialog
							.newInstance(download, download.mIsFavorite);
					getFragmentManager().beginTransaction();
					dlgFragment.show(getSupportFragmentManager(),
							"Download Cancel");
				}

			});

			mFileName.setText(download.mName);

			// mSize is stored as text. If parsing fails, the info text is cleared.
			try {
				mFileInfo.setText(StorageUtil.humanReadableByteCount(
						Long.valueOf(download.mSize), true));
			} catch (NumberFormatException nfe) {
				LogUtil.d(TAG,
						"Number format exception while determining file size "
								+ nfe.getMessage());
				mFileInfo.setText("");
			}

			// Completed rows hide the bar. A pending row shows the receiver's percentage only if
			// its name equals the broadcast file's name, so two pending files with the same name
			// both show that percentage, and all others show 0.
			if (download.mDownloadComplete) {
				mProgressBar.setVisibility(View.INVISIBLE);
			} else {
				mProgressBar.setVisibility(View.VISIBLE);
				if (mDownloadReceiver != null
						&& mDownloadReceiver.getFile() != null
						&& mDownloadReceiver.getFile().mName.equals(mFileName
								.getText().toString())) {
					mProgressBar.setProgress(mDownloadReceiver.getPercentage());
				} else {
					mProgressBar.setProgress(0);
				}
			}

		}

		/**
		 * Inflated without a parent; bindView fills every field, so recycled views are fully
		 * rewritten.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.downloads_list_item, null);

			return view;
		}
	}

	/**
	 * Fills upload rows; the FileToUpload tag set here is what UploadsReceiver uses to find a row
	 * from a progress broadcast.
	 */
	private class UploadsAdapter extends CursorAdapter {

		public UploadsAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView mName = (TextView) view
					.findViewById(R.id.list_upload_item_title);
			TextView mSize = (TextView) view.findViewById(R.id.upload_item_size);
			ImageView mThumbnail = (ImageView) view
					.findViewById(R.id.thumbnail);
			ProgressBar mProgressBar = (ProgressBar) view
					.findViewById(R.id.list_upload_progressbar);
			Button cancel = (Button) view.findViewById(R.id.list_upload_cancel);

			// A fresh object per bind, so the cancel dialog and the tag keep this row's data after
			// the cursor moves.
			final FileToUpload file = new FileToUpload();
			FileToUpload.mapUploadFileFromCursor(cursor, file);

			view.setTag(file);

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ConfirmRemoveAfileUploadDialog dlgFragment = ConfirmRemoveAfileUploadDialog
							.newInstance(file);
					getFragmentManager().beginTransaction();
					dlgFragment.show(getSupportFragmentManager(),
							"confirm_remove_a_upload");
				}

			});

			// Recycled views may still show another file's progress, so the bar is reset before
			// updateUploadInProgressItem sets the real value.
			mProgressBar.setProgress(0);

			mName.setText(file.mName);

			// Size comes from the local source file; File.length returns 0 for a missing file, so
			// a moved source shows a zero size instead of failing.
			File mFile = new File(file.mSourcePath);
			long size = (long) 0;
			if (mFile != null) {
				size = mFile.length();
				FileUtil.setLocalFileIcon(context, mThumbnail, mFile);
			}
			try {
				mSize.setText(StorageUtil.humanReadableByteCount(size, true));
			} catch (NumberFormatException nfe) {
				LogUtil.d(TAG,
						"Number format exception while determining file size "
								+ nfe.getMessage());
			}

			// Update the UI manually if the file is in upload progress
			if (!file.mIsUploaded) {
				// Percent 0 here means a file flagged as lacking space to upload gets its bar
				// hidden, while other pending files show the uploader's current progress.
				updateUploadInProgressItem(view, file, 0);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_uploads_item, null);
			return view;
		}
	}

	/**
	 * Manual and camera uploads use the same loader class with a flag; an unknown id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> mLoader = null;
		switch (id) {
		case LOADER_DOWNLOADS:
			mLoader = new DownloadsLoader(this);

			break;
		case LOADER_MANUAL_UPLOADS:
			mLoader = new UploadsLoader(this, false);

			break;
		case LOADER_CAMERA_UPLOADS:
			mLoader = new UploadsLoader(this, true);

			break;
		default:
			break;
		}
		return mLoader;
	}

	/**
	 * Swaps in the new cursor and turns the section header on only when rows exist. For example, 0
	 * downloads, 2 manual and 0 camera uploads leave one active header and two rows, so the merged
	 * count is 3 and cancel-all shows.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case LOADER_DOWNLOADS:
			mDownloadsAdapter.swapCursor(data);
			if (data != null && data.getCount() > 0) {
				mMergeAdapter.setActive(mDownloadHeader, true);
			} else {
				mMergeAdapter.setActive(mDownloadHeader, false);
			}
			break;
		case LOADER_MANUAL_UPLOADS:
			mManualUploadsAdapter.swapCursor(data);
			if (data != null && data.getCount() > 0) {
				mMergeAdapter.setActive(mManualUploadHeader, true);
			} else {
				mMergeAdapter.setActive(mManualUploadHeader, false);
			}
			break;
		case LOADER_CAMERA_UPLOADS:
			mCameraUploadsAdapter.swapCursor(data);
			if (data != null && data.getCount() > 0) {
				mMergeAdapter.setActive(mCameraUploadHeader, true);
			} else {
				mMergeAdapter.setActive(mCameraUploadHeader, false);
			}
			break;
		default:
			break;
		}

		// When every section is empty, both buttons are hidden; otherwise only cancel-all is
		// forced visible, since retry visibility is left to ShowResumeButtonTask.
		if (mMergeAdapter.getCount() > 0) {
			cancelAll.setVisibility(View.VISIBLE);
		} else {
			retryAllButton.setVisibility(View.GONE);
			cancelAll.setVisibility(View.GONE);
		}
	}

	/**
	 * Drops the cursors so the adapters no longer hold data the loader is about to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_DOWNLOADS:
			mDownloadsAdapter.swapCursor(null);
			break;
		case LOADER_MANUAL_UPLOADS:
			mManualUploadsAdapter.swapCursor(null);
			break;
		case LOADER_CAMERA_UPLOADS:
			mCameraUploadsAdapter.swapCursor(null);
			break;
		default:
			break;
		}
	}

	/**
	 * Queries pending favorite downloads; the null and 1 arguments are passed to the database as
	 * they stand.
	 */
	private static class DownloadsLoader extends AsyncLoader<Cursor> {

		private NewInfraLorladorDatabase mDb;

		public DownloadsLoader(Context context) {
			super(context);
			mDb = NewInfraLorladorDatabase.getInstance(context);
		}

		@Override
		public Cursor loadInBackground() {
			return mDb.getDownloads(DownloadType.FAVORITE, DownloadWhich.PendingOnly, null, 1);
		}
	}

	/**
	 * Queries pending uploads for the account's email; the only difference between camera and
	 * manual mode is the third argument, 1 or 0.
	 */
	private static class UploadsLoader extends AsyncLoader<Cursor> {
		private NewInfraLorladorDatabase mDb;
		private ApplicationPreferences mPrefs;
		private boolean isCameraUploads = false;

		public UploadsLoader(Context context, boolean isCameraUploads) {
			super(context);
			mDb = NewInfraLorladorDatabase.getInstance(context);
			mPrefs = new ApplicationPreferences(context);
			this.isCameraUploads = isCameraUploads;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor mCursor = null;
			if (isCameraUploads) {
				mCursor = mDb.getPendingUploadForAccount(mPrefs.getEmail(),
						null, 1, -1L, 1);
			} else {
				mCursor = mDb.getPendingUploadForAccount(mPrefs.getEmail(),
						null, 0, -1L, 1);
			}
			return mCursor;
		}
	}

	/**
	 * restartLoader throws away the old result and queries again; an uploads refresh restarts both
	 * upload loaders, because one broadcast covers both lists.
	 */
	public void reQuery(boolean isUploads) {
		if (isUploads) {
			getSupportLoaderManager().restartLoader(LOADER_CAMERA_UPLOADS,
					null, this);
			getSupportLoaderManager().restartLoader(LOADER_MANUAL_UPLOADS,
					null, this);
		} else {
			getSupportLoaderManager().restartLoader(LOADER_DOWNLOADS, null,
					this);
		}
	}

	/**
	 * Caches the last file and percentage so repeated identical broadcasts don't trigger a view
	 * search. Only rows currently attached to the ListView are searched, so off-screen files are
	 * picked up later by bindView.
	 */
	private class UploadsReceiver extends BroadcastReceiver {
		private int percentage = 0;
		private FileToUpload file = null;

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			if ((action != "com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS")
					&& (action != "com.lorlador.android.ACTION_AUTO_UPLOAD_IN_PROGRESS")) {
				return;
			}

			int p = intent.getIntExtra("upload_percentage_done", 0);
			FileToUpload f = (FileToUpload) intent
					.getParcelableExtra("upload_filetoupload");

			LogUtil.v("Uploads", "-------ACTION_UPLOAD_IN_PROGRESS p="
					+ Integer.toString(p));

			if (f != null) {
				// Check if the values really changed since last run
				if (file == null || p != percentage || !file.equals(f)) {
					file = f;
					percentage = p;
					String key = UploadManager.generateUploadKeyForFile(file);

					// Get all items and find the matching one
					View mTargetView = null;
					View childView = null;
					Object mFileObj = null;
					FileToUpload mFile = null;

					// Loop through the listview children and get the uiFileView
					for (int i = 0; i < mListView.getChildCount(); i++) {
						mTargetView = mListView.getChildAt(i);
						if (mTargetView != null) {
							mFileObj = mListView.getChildAt(i).getTag();
						} else {
							mFileObj = null;
						}

						if (mFileObj != null && mFileObj instanceof FileToUpload) {
							mFile = (FileToUpload) mFileObj;
						} else {
							mFile = null;
						}

						if (mFile != null) {
							// Get the generated key
							String uiKey = UploadManager
									.generateUploadKeyForFile(mFile);

							if (key.equals(uiKey)) {
								childView = mListView.getChildAt(i);
								break;
							}
						}
					}

					// Key matches update the UI with percentage progress
					if (childView != null) {
						updateUploadInProgressItem(childView, file, percentage);
					}
				}
			}
		}
	}

	/**
	 * Stores the broadcast's file and percentage, then asks the downloads adapter to rebind so
	 * bindView can read them through the getters.
	 */
	private class DownloadReceiver extends BroadcastReceiver {
		private int percentage = 0;
		private NewInfraFileMetaData file = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reset before reading, so a null intent yields 0 percent while the previously stored
			// file stays in place.
			percentage = 0;
			if (intent != null) {
				percentage = intent.getIntExtra(
						"download_percentage_done", 0);
				file = (NewInfraFileMetaData) intent
						.getParcelableExtra("download_filemetadata");
			}

			mDownloadsAdapter.notifyDataSetChanged();
		}

		public NewInfraFileMetaData getFile() {
			return file;
		}

		public int getPercentage() {
			return percentage;
		}
	}

	/**
	 * The percent argument only decides whether the bar is hidden; the value shown comes from the
	 * running uploader's current file, and only when its key matches this row's key.
	 */
	private void updateUploadInProgressItem(View view, FileToUpload file,
			int percent) {

		// Get the uploading file's key
		String key = UploadManager.generateUploadKeyForFile(file);

		// Hide the progress bar if there is not enough space to upload
		ProgressBar mProgressBar = (ProgressBar) view
				.findViewById(R.id.list_upload_progressbar);
		// A file flagged as lacking space hides its bar only while percent is 0; a nonzero percent
		// from a broadcast makes it visible again.
		if (file.mIsNotEnoughSpaceToUpload && percent == 0) {
			mProgressBar.setVisibility(View.GONE);
		} else {
			// Make the progress bar visible
			mProgressBar.setVisibility(View.VISIBLE);

			// Get the current uploading file (currently simple upload)
			UploadManager mUploader = UploadManager.getInstance();
			FileToUpload mCurrentFile = null;
			if (mUploader != null) {
				mCurrentFile = mUploader.getCurrentUploadingFile();
			}

			// If the current file is camera upload
			if (file.mbCameraUpload) {
				mCurrentFile = null;
				LorladorCameraUploader cameraUploader = LorladorCameraUploader
						.getInstance();
				if (cameraUploader != null) {
					mCurrentFile = cameraUploader.getCurrentUploadingFile();
				}
			}

			// Get key for the current uploading file
			String mCurrentUploadKey = null;
			if (mCurrentFile != null) {
				mCurrentUploadKey = UploadManager
						.generateUploadKeyForFile(mCurrentFile);
			}

			// Show the progress if this is the file currently uploading
			if (mCurrentFile != null && key.equals(mCurrentUploadKey)) {
				mProgressBar.setProgress(mCurrentFile.mProgressPercent);
			}
		}

	}

	/**
	 * Marks every transfer for the account as cancelled in the database first, then stops the
	 * running workers; the reQuery calls inside reload the lists from the updated database.
	 */
	@Override
	public void onTransferCancelled() {
		// Cancel all transfers for the account and stop the running ones
		mDb.cancelAllTransfers(mPrefs.getEmail());
		cancelAllUploads();
		cancelAllDownloads();
	}

	/**
	 * If no downloader instance exists, it starts the service and fetches the instance again; if
	 * it is still null, cancelling is skipped, but the download notification is dismissed in every
	 * case.
	 */
	private void cancelAllDownloads() {
		reQuery(false);

		// Get a downloader instance
		LorladorDownloader downloader = LorladorDownloader.getInstance();
		if (downloader == null) {
			LorladorDownloader.startDownloadService(this);
			downloader = LorladorDownloader.getInstance();
		}
		if (downloader != null) {
			// Cancel all downloads
			downloader.cancelAllDownloads();

			// Kill the downloader service
			downloader.stopService(new Intent(this, LorladorDownloader.class));
		}

		// Finally dismiss the notification if there is any
		NotificationUtil.dismissNotification(this, NotificationUtil.NOTIFICATION_DOWNLOAD);

	}

	/**
	 * Database counts are read off the UI thread; thread counts and button visibility are handled
	 * on the UI thread in onPostExecute.
	 */
	private class ShowResumeButtonTask extends
			AsyncTask<Void, Void, Pair<Integer, Integer>> {

		@Override
		protected Pair<Integer, Integer> doInBackground(Void... params) {
			int mUploadCount = mDb.getUploadCountInFolderForAccount(
					mPrefs.getEmail(), null);
			int mDownloadCount = mDb.getFileToDownloadCount(0);

			return new Pair<Integer, Integer>(mUploadCount, mDownloadCount);
		}

		@Override
		protected void onPostExecute(Pair<Integer, Integer> results) {
			int uploadCount = results.first;
			int downloadCount = results.second;
			int uploadThread = 0;
			int cameraUploadThread = 0;
			int downloadThreads = 0;

			// Get to know the number of uploads
			UploadManager uploader = UploadManager.getInstance();
			LorladorCameraUploader cameraUploader = LorladorCameraUploader
					.getInstance();
			if (uploader != null) {
				uploadThread = uploader.getUploadThreadsCount();
			}

			if (cameraUploader != null) {
				cameraUploadThread = cameraUploader.getUploadThreadsCount();
			}

			// Uploads need resuming when some are pending but neither uploader has a running
			// thread. For example, 3 pending with 0 manual and 0 camera threads sets the flag; 3
			// pending with 1 camera thread does not.
			if (uploadCount > 0 && (uploadThread + cameraUploadThread) <= 0) {
				mResumeUploads = true;
			} else {
				mResumeUploads = false;
			}

			// Get to know the number of downloads
			LorladorDownloader downloader = LorladorDownloader.getInstance();
			if (downloader != null) {
				downloadThreads = downloader.getDownloadThreadsCount();
			}

			// Downloads follow the same rule: pending count above zero and no running download
			// thread.
			if (downloadCount > 0 && downloadThreads == 0) {
				mResumeDownloads = true;
			} else {
				mResumeDownloads = false;
			}

			if (mResumeDownloads || mResumeUploads) {
				retryAllButton.setVisibility(View.VISIBLE);
			} else {
				retryAllButton.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Camera uploads are cancelled in bulk by the camera uploader, which is started first if it
	 * has no instance. Manual uploads are cancelled one file at a time from the rows currently in
	 * the manual adapter, then the upload service is stopped and both upload notifications are
	 * dismissed.
	 */
	private void cancelAllUploads() {
		reQuery(true);

		// Get a LorladorCameraUploader instance if it is not yet
		// started
		LorladorCameraUploader cameraUploader = LorladorCameraUploader
				.getInstance();
		if (cameraUploader == null) {
			LorladorCameraUploader.startUploadService(this, false);
			cameraUploader = LorladorCameraUploader.getInstance();
		}
		if (cameraUploader != null) {
			// Cancel all uploads
			cameraUploader.cancelAllUploads();

		}

		UploadManager mUploader = UploadManager.getInstance();
		// Now loop on the manual upload list and cancel each file
		for (int x = 0; x < mManualUploadsAdapter.getCount(); x++) {

			// CursorAdapter.getItem returns the shared cursor moved to position x, so each row is
			// mapped into a new object before the cursor moves again.
			Cursor cursor = (Cursor) mManualUploadsAdapter.getItem(x);
			if (cursor != null) {
				FileToUpload mFileToUpload = new FileToUpload();
				FileToUpload.mapUploadFileFromCursor(cursor, mFileToUpload);
				if (mUploader != null) {
					mUploader.cancelUploadFile(mFileToUpload);
				}
			}
		}

		// Finally kill the upload service
		UploadManager.stopUploadService(this);

		// Finally dismiss the upload notifications if there are any
		NotificationUtil.dismissNotification(this, NotificationUtil.NOTIFICATION_AUTO_UPLOAD);
		NotificationUtil.dismissNotification(this, NotificationUtil.NOTIFICATION_UPLOAD);
	}
	
	/**
	 * Writes only the two upload headers; the downloads header is left as it is. When the OTL
	 * checkpoint check is true, the bracketed account-full text is appended and colored red.
	 */
	private void setUploadHeaderTexts() {
		TextView mManualUploadText = (TextView) mManualUploadHeader
				.findViewById(R.id.headerTitle);
		TextView mCameraUploadText = (TextView) mCameraUploadHeader
				.findViewById(R.id.headerTitle);
		
		// Set the account full text if the user goes over the OTL
		if (LorladorUtil.isOverOTLCheckPoint(this)) {			
			
			String mAccountFullString = "(" + getString(R.string.file_transfer_account_full) + ")";
			String mUploadString = getString(R.string.action_bar_title_uploads);
			String mCameraBackupString = getString(R.string.camera_backup);

			SpannableString mUploadSpannable = new SpannableString(
					mUploadString + " " + mAccountFullString);
			// The span starts after the title and its separating space and runs to the end. For
			// example, a 7-character title and 6-character suffix give text of length 14 and a
			// span from 8 to 14.
			mUploadSpannable.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.red)), mUploadString.length() + 1,
					mUploadString.length() + mAccountFullString.length() + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			SpannableString mCameraUploadSpannable = new SpannableString(
					mCameraBackupString + " " + mAccountFullString);
			mCameraUploadSpannable.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.red)), mCameraBackupString.length() + 1,
					mCameraBackupString.length() + mAccountFullString.length() + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
			mManualUploadText.setText(mUploadSpannable);
			mCameraUploadText.setText(mCameraUploadSpannable);
		} else {
			mManualUploadText.setText(getString(R.string.action_bar_title_uploads));
			mCameraUploadText.setText(getString(R.string.file_transfer_camera_backup));
		}
	}
	
	/**
	 * Rewrites all three headers at once: if wifi is missing, " (" plus the awaiting-wifi text
	 * plus ")" is appended to each title; if connected, the plain titles are restored.
	 */
	private void setWifiHeaderTexts(boolean isConnected) {
		TextView mManualUploadText = (TextView) mManualUploadHeader
				.findViewById(R.id.headerTitle);
		TextView mCameraUploadText = (TextView) mCameraUploadHeader
				.findViewById(R.id.headerTitle);
		TextView mDownloadText = (TextView) mDownloadHeader
				.findViewById(R.id.headerTitle);
		
		if (!isConnected) {

			String mAwaitingWifiString = " (" + getString(R.string.file_transfer_awaiting_wifi) + ")";
			mManualUploadText.setText(getString(R.string.action_bar_title_uploads) + mAwaitingWifiString);
			mCameraUploadText.setText(getString(R.string.file_transfer_camera_backup) + mAwaitingWifiString);
			mDownloadText.setText(getString(R.string.action_bar_title_downloads) + mAwaitingWifiString);
		} else {
			mManualUploadText.setText(getString(R.string.action_bar_title_uploads));
			mCameraUploadText.setText(getString(R.string.file_transfer_camera_backup));
			mDownloadText.setText(getString(R.string.action_bar_title_downloads));
		}
	}
}
