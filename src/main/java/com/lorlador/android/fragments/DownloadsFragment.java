/*
 * Shows the pending entries of one download type, downloads or exports, from the local database in
 * a list, each row with its name, size, progress bar and a cancel toggle. A loader reads the rows
 * in the background using the sort stored in preferences, and the adapter builds each row from the
 * cursor it is given. Two local broadcast receivers, registered in onResume and removed in
 * onPause, drive updates: one restarts the loader and recounts items, the other keeps the latest
 * progress for one file and redraws the rows. The cancel toggle opens a confirmation dialog whose
 * result comes back through onActivityResult.
 */
package com.lorlador.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.data.NewInfraLorladorDatabase.DownloadType;
import com.lorlador.android.data.NewInfraLorladorDatabase.DownloadWhich;
import com.lorlador.android.fragments.dialogs.ConfirmUnfavoriteDialog;
import com.lorlador.android.tasks.GetDownloadCountTask;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.StorageUtil;

public class DownloadsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	// Request codes
	private static final int UNFAVORITE_DLG = 1;

	// Tags
	private static final String TAG = FavoritesFragment.class.getSimpleName();
	private static final String CONFIRM_UNFAVORITE_DLG_TAG = "confirmUnfavorite";

	// Loader constants
	private static final int LOADER_DOWNLOADS = 1;

	// UI variables
	private ListView mDownloadsList;
	/**
	 * Hidden when the view is created and on each progress broadcast; otherwise
	 * GetDownloadCountTask is handed the button on resume and on refresh.
	 */
	private Button mResumeButton;

	// Other variables
	private ApplicationPreferences mPrefs;
	/**
	 * Matches the refresh action and is used only with mRefreshReceiver.
	 */
	private IntentFilter mFilter;
	private DownloadsRefreshReceiver mRefreshReceiver;
	/**
	 * Chosen in onCreate from the download type, so export progress and download progress reach
	 * different fragments.
	 */
	private IntentFilter mDownloadFilter;
	private DownloadsAdapter mDownloadsAdapter;
	/**
	 * The adapter also reads this receiver while binding rows, to find the row that the last
	 * progress broadcast describes.
	 */
	private DownloadReceiver mDownloadReceiver;
	private ToggleButton mCurrentCancel = null; // The current item being
												// considered for cancellation
	private int mDownloadType;

	/**
	 * The type lives in a field and in the arguments, so it survives recreation of the
	 * fragment by the system.
	 */
	public static DownloadsFragment newInstance(int downloadType) {
		DownloadsFragment f = new DownloadsFragment();
		f.mDownloadType = downloadType;
		Bundle args = new Bundle();
		args.putInt("download_type", downloadType);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The argument wins over the field; the field value is used only when the key is
			// missing.
			mDownloadType = getArguments().getInt("download_type", mDownloadType);
		}

		mRefreshReceiver = new DownloadsRefreshReceiver();
		mFilter = new IntentFilter(
				"com.lorlador.android.ACTION_REFRESH_FAVORITES");
		mPrefs = new ApplicationPreferences(getActivity());

		mDownloadReceiver = new DownloadReceiver();

		// Download type 2 is an export
		if (mDownloadType == DownloadType.EXPORT) {
			mDownloadFilter = new IntentFilter(
					"com.lorlador.android.ACTION_EXPORT_IN_PROGRESS");
		} else {
			mDownloadFilter = new IntentFilter(
					"com.lorlador.android.ACTION_DOWNLOAD_IN_PROGRESS");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LogUtil.d(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.fragment_downloads, container,
				false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mDownloadsList = (ListView) view.findViewById(R.id.downloads_list);
		// Starts with no cursor; onLoadFinished swaps one in.
		mDownloadsAdapter = new DownloadsAdapter(getActivity(), null, 0);
		mDownloadsList.setAdapter(mDownloadsAdapter);

		mResumeButton = (Button) view.findViewById(R.id.downloads_resume);
		mResumeButton.setVisibility(View.GONE);

		// Set up the empty view

		View emptyView = view.findViewById(R.id.downloads_list_empty_view);
		TextView emptyTextView1 = (TextView) view
				.findViewById(R.id.downloads_empty_textview1);
		TextView emptyTextView2 = (TextView) view
				.findViewById(R.id.downloads_empty_textview2);
		if (mDownloadType == DownloadType.EXPORT) {
			emptyTextView1.setText(R.string.folder_empty_message);
			emptyTextView2.setVisibility(View.GONE);

		} else {
			emptyTextView1.setText(R.string.downloads_empty_message1);
			emptyTextView2.setText(Html
					.fromHtml(getString(R.string.downloads_empty_message2)));
		}

		// The empty view shows while the adapter has no rows, which includes the time before the
		// first load finishes.
		mDownloadsList.setEmptyView(emptyView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retaining the instance keeps the receivers, filters and adapter fields when the activity
		// is recreated.
		setRetainInstance(true);

		Bundle bundle = new Bundle();
		int sort = mPrefs.getDownloadsSortType();
		bundle.putInt("sort_by", sort);
		// initLoader reuses an existing loader with this id, so the stored sort applies only when
		// the loader is first created; requery and sortListBy restart it to change the sort.
		getLoaderManager().initLoader(LOADER_DOWNLOADS, bundle, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mRefreshReceiver, mFilter);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mDownloadReceiver, mDownloadFilter);
		
		// Recounts items of this type on every resume and passes the resume button to the task.
		GetDownloadCountTask getcountTask = new GetDownloadCountTask(
				getActivity(), mDownloadType, mResumeButton);
		getcountTask.execute();
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mRefreshReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mDownloadReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == UNFAVORITE_DLG) {
			if (resultCode == Activity.RESULT_OK) {
				// User has confirmed the dialog.

				String filename = data.getExtras().getString("file_name")
						.toString();
				Toast.makeText(
						getActivity(),
						getString(R.string.notification_downloads_cancel,
								filename), Toast.LENGTH_LONG).show();
			}
			// The toggle is unchecked on any result, confirmed or not, so it returns to its idle
			// state.
			if (mCurrentCancel != null) {
				mCurrentCancel.setChecked(false);
			}
		}
	}

	/**
	 * Call to refresh the view.
	 */
	public void requery() {
		Bundle bundle = new Bundle();
		int sort = mPrefs.getDownloadsSortType();
		bundle.putInt("sort_by", sort);
		// restartLoader drops the old loader, so the sort in the new bundle takes effect.
		getLoaderManager().restartLoader(LOADER_DOWNLOADS, bundle, this);
	}

	/**
	 * Returns list item count
	 * 
	 * @return int Size of list item count
	 */
	public int getListItemCount() {
		// Counts only the row views now attached to the list, minus header views, so the result
		// can be smaller than the number of rows the adapter holds.
		return mDownloadsList.getChildCount()
				- mDownloadsList.getHeaderViewsCount();
	}

	/**
	 * Given a NewInfraFileMetaData object with content, return the Intent that
	 * will load it.
	 * 
	 * @param file
	 *            NewInfraFileMetaData object
	 */
	private Intent getIntentForFile(NewInfraFileMetaData file) {
		Intent intent;
		Bundle b = null;

		// Image and audio files get an extra action string, and any other type passes a null
		// bundle; a mime such as image/jpeg contains "image" and takes the first branch.
		if (file.mMime.contains("image")) {
			b = new Bundle();
			b.putString("com.lorlador.android.ACTION",
					"com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FAVORITES");
		} else if (file.mMime.contains("audio")) {
			b = new Bundle();
			b.putString("com.lorlador.android.ACTION",
					"com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FAVORITES");
		}

		intent = LorladorUtil.getIntentForMime(getActivity(), file, b);
		return intent;
	}

	/**
	 * Sorts the list by the given sort parameter
	 */
	public void sortListBy(int sort) {
		Bundle bundle = new Bundle();
		bundle.putInt("sort_by", sort);
		getLoaderManager().restartLoader(LOADER_DOWNLOADS, bundle, this);

		// The choice is saved so that onActivityCreated and requery use it later.
		mPrefs.setDownloadsSortType(sort);
	}

	/**
	 * Local broadcast for updating the download progress of item being
	 * downloaded.
	 * 
	 */
	private class DownloadReceiver extends BroadcastReceiver {
		private int percentage = 0;
		private NewInfraFileMetaData file = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reset first, so an intent without the extra reports 0%; a null intent also gives 0%
			// and leaves the file from the previous broadcast in place.
			percentage = 0;
			if (intent != null) {
				percentage = intent.getIntExtra(
						"download_percentage_done", 0);
				file = (NewInfraFileMetaData) intent
						.getParcelableExtra("download_filemetadata");
			}
			// Update list with the new values!
			mDownloadsAdapter.notifyDataSetChanged();
			if (mResumeButton != null) {
				mResumeButton.setVisibility(View.GONE);
			}

		}

		public NewInfraFileMetaData getFile() {
			return file;
		}

		public int getPercentage() {
			return percentage;
		}
	}

	/**
	 * Local broadcast for updating the list.
	 * 
	 */
	private class DownloadsRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the list and recounts the items when a refresh is broadcast.
			requery();
			GetDownloadCountTask getcountTask = new GetDownloadCountTask(
					getActivity(), mDownloadType, mResumeButton);
			getcountTask.execute();

		}
	}

	/**
	 * CursorAdapter to display Downloads. Allows changing of views for each
	 * list item with a cursor as backend.
	 */
	private class DownloadsAdapter extends CursorAdapter {
		private LayoutInflater mInflater;

		public DownloadsAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Get the view items and set their values
			TextView name = (TextView) view
					.findViewById(R.id.list_download_item_title);
			TextView info = (TextView) view
					.findViewById(R.id.list_download_item_info);
			ProgressBar pb = (ProgressBar) view
					.findViewById(R.id.list_download_progressbar);
			final ToggleButton cancel = (ToggleButton) view
					.findViewById(R.id.list_download_cancel);
			TextView percentage = (TextView) view
					.findViewById(R.id.list_download_item_percentage);
			RelativeLayout pblayout = (RelativeLayout) view
					.findViewById(R.id.list_download_progress_layout);

			// Get the NewInfraFileMetaData provided by the cursor and display
			// it, set it as the tag for this view to refer back to later.
			final NewInfraFileMetaData download = new NewInfraFileMetaData();
			// Fills a new metadata object from the cursor's current row.
			NewInfraFileMetaData.mapMetaFromCursor(cursor, download);
			view.setTag(download);

			// Progress values are percentages from 0 to 100.
			pb.setMax(100);

			// A new listener is set on every bind, so a reused row's toggle always acts on the
			// file that row now shows.
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// launch confirm dialog
					mCurrentCancel = cancel;

					// Skips showing a second dialog while one with this tag is still attached.
					if (getFragmentManager().findFragmentByTag(
							CONFIRM_UNFAVORITE_DLG_TAG) == null) {

						ConfirmUnfavoriteDialog dlgFragment = ConfirmUnfavoriteDialog
								.newInstance(download, download.mIsFavorite);
						getFragmentManager().beginTransaction();
						// The target fragment and request code send the dialog's result to
						// onActivityResult with UNFAVORITE_DLG.
						dlgFragment.setTargetFragment(DownloadsFragment.this,
								UNFAVORITE_DLG);
						dlgFragment.show(getFragmentManager(),
								CONFIRM_UNFAVORITE_DLG_TAG);
					}
				}
			});

			name.setText(download.mName);
			// The size is stored as text. A non-numeric value clears the info text.
			try {
				// A null size also raises NumberFormatException and so also clears the text.
				info.setText(StorageUtil.humanReadableByteCount(
						Long.valueOf(download.mSize), true));
			} catch (NumberFormatException e) {
				info.setText("");
			}

			
			
			// Finished rows hide the whole progress area; unfinished rows show it.
			if (download.mDownloadComplete) {
				pb.setVisibility(View.INVISIBLE);
				percentage.setVisibility(View.INVISIBLE);
				pblayout.setVisibility(View.GONE);
			} else {
				pb.setVisibility(View.VISIBLE);
				percentage.setVisibility(View.VISIBLE);
				pblayout.setVisibility(View.VISIBLE);
			
				
				// Only the row whose name equals the file of the last progress broadcast shows
				// that percentage, and every other pending row shows 0%. For example, after a
				// broadcast of 40 for a file named a.mp3, that row reads 40% and the others read
				// 0%.
				if ((mDownloadReceiver != null)
						&& (mDownloadReceiver.getFile() != null)
						&& mDownloadReceiver.getFile().mName.equals(name
								.getText().toString())) {
					pb.setProgress(mDownloadReceiver.getPercentage());
					percentage.setText(Integer.toString(mDownloadReceiver.getPercentage()) + "%");

				} else {			
					pb.setProgress(0);
					percentage.setText("0%");
				}

			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without a parent; bindView fills it in afterwards.
			View view = mInflater.inflate(R.layout.list_downloads_item, null);

			return view;
		}
	}

	/**
	 * Returns a cursor of downloads based on the sort chosen.
	 */
	private static class DownloadsLoader extends AsyncLoader<Cursor> {
		private NewInfraLorladorDatabase mDb;
		private int mSort;
		private int mDownloadType;

		public DownloadsLoader(Context context, int sort, int downloadType) {
			super(context);
			mDb = NewInfraLorladorDatabase.getInstance(context);
			mSort = sort;
			mDownloadType = downloadType;
		}

		@Override
		public Cursor loadInBackground() {
			// Returns only the pending rows of this fragment's download type, in the order given
			// by mSort.
			return mDb
					.getDownloads(mDownloadType, DownloadWhich.PendingOnly, null,
							mSort);
		}
	}

	/**
	 * LoaderCallback<Cursor> methods
	 */

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		// Without args, the sort defaults to 0.
		int sort = 0;
		if (args != null) {
			sort = args.getInt("sort_by");
		}

		// Any other id returns a null loader.
		switch (id) {
		case LOADER_DOWNLOADS:
			loader = new DownloadsLoader(getActivity(), sort, mDownloadType);
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mDownloadsAdapter != null) {
			// Called for every finished load, including after restartLoader, and replaces all
			// rows.
			mDownloadsAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mDownloadsAdapter != null) {
			// Drops the cursor when the loader resets, so the adapter keeps no reference to it.
			mDownloadsAdapter.swapCursor(null);
		}
	}
}
