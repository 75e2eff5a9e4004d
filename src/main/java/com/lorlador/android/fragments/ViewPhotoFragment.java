/*
 * Shows photos full screen in a swipeable pager. onViewCreated reads the intent action and the
 * primary file (saved state first, else the intent), then LoadPhotosTask queries the database off
 * the main thread for the rows matching the action and finds the primary file's row. onPostExecute
 * swaps in the new cursor and builds a fresh ViewPhotoPagerAdapter, whose pages either read the
 * shared cursor or show the single intent file. Each page change updates mPrimaryFile, the
 * favorite array, the action bar and the host activity. A local broadcast receiver, live only
 * between onResume and onPause, reloads everything after a rename or delete; the fragment owns
 * mCursor and closes each replaced cursor.
 */
package com.lorlador.android.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.ViewPhotoActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.ImageUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.views.LorladorViewPager;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.TouchView.TouchImageView;

@SuppressLint("NewApi")
public class ViewPhotoFragment extends Fragment {

	private static final String TAG = ViewPhotoFragment.class.getSimpleName();

	/**
	 * Rebuilt on every load, so references to an older adapter go stale after reload.
	 */
	private ViewPhotoPagerAdapter mAdapter;
	private FileModificationReceiver mFileModificationReceiver;
	private LorladorViewPager mViewPager;
	private LoadPhotosTask mLoadPhotosTask;
	/**
	 * Rows behind the pager; null in single-photo mode, where the page reads the intent extra
	 * instead.
	 */
	private Cursor mCursor;
	private LayoutInflater mInflater;
	private NewInfraLorladorDatabase mDb;
	private ApplicationPreferences mPrefs;
	/**
	 * Starts as the launched or saved file, then follows the page shown via setPrimaryItem.
	 */
	private NewInfraFileMetaData mPrimaryFile;
	private FileModificationReceiver.OnFileRenameListener mFileRenamedListener;
	private FileModificationReceiver.OnFileDeleteListener mFileDeleteListener;
	/**
	 * Written by the page listener and by the load task, and read as the key into mFavoriteArray.
	 */
	private int mCurrentPosition = 0;
	/**
	 * Favorite state per pager position; a position with no entry reads as false.
	 */
	private SparseBooleanArray mFavoriteArray = new SparseBooleanArray();

	
	private ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			mCurrentPosition = position;
		}
	};
	
	public static ViewPhotoFragment newInstance(String action,Album album, int position, NewInfraFileMetaData file) {
		ViewPhotoFragment fragment = new ViewPhotoFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance, with its cursor and adapter fields, is kept across configuration changes
		// instead of being recreated.
		setRetainInstance(true);
	}

	@SuppressLint("InlinedApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_view_photo, container,
				false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		mPrefs = new ApplicationPreferences(getActivity());
		mInflater = getActivity().getLayoutInflater();
		mDb = NewInfraLorladorDatabase.getInstance(getActivity());
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		Intent activityIntent = getActivity().getIntent();
		String action = activityIntent.getAction();
		mViewPager = (LorladorViewPager) view
				.findViewById(R.id.view_photo_viewpager);

		mPrimaryFile = null;

		if (action != null) {
			
			// After recreation the file saved in onSaveInstanceState wins, so the last viewed
			// photo is shown rather than the one that launched the screen.
			if (savedInstanceState != null) {
				mPrimaryFile = savedInstanceState.getParcelable("file_metadata");
			}
			else {
				mPrimaryFile = activityIntent.getParcelableExtra("file_metadata");
			}
			
			// Without a primary file the pager gets no adapter and nothing is loaded.
			if (mPrimaryFile != null) {
				mViewPager
						.setPageMargin((int) ImageUtil.dipToPixel(getResources(), 5));
				mViewPager
					.setOnPageChangeListener(mPageChangeListener);
				mLoadPhotosTask = new LoadPhotosTask();
				mLoadPhotosTask.execute(action);
			}
		} else {
			LogUtil.v(TAG, "NO FILE FOR ACTION");
		}
		FlurryAgent.logEvent("openphoto_v1");

		// Both success callbacks re-run the query so the pager reflects renamed or removed files;
		// failures leave the current pages as they are.
		mFileModificationReceiver = new FileModificationReceiver();
		mFileRenamedListener = new FileModificationReceiver.OnFileRenameListener() {

			@Override
			public void onFileRenamed() {
				reload();
			}

			@Override
			public void onFileRenameFailed() {
				// do nothing
			}
		}; 

		mFileDeleteListener = new FileModificationReceiver.OnFileDeleteListener() {
			@Override
			public void onFileDeletedSuccess() {
				reload();					
			}
			
			@Override
			public void onFileDeletedFailed() {
				// do nothing
			}
		};
		
		mFileModificationReceiver.setFileRenameListener(mFileRenamedListener);
		mFileModificationReceiver.setFileDeleteListener(mFileDeleteListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("file_metadata", mPrimaryFile);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Broadcasts are only handled while the fragment is resumed, which keeps reload from
		// running on a paused screen.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mFileModificationReceiver,
				mFileModificationReceiver.getIntentFilter());
		
		// Restores the title after resume, since setPrimaryItem only sets it when the file
		// changes.
		if (mPrimaryFile != null) {
			((AppCompatActivity)getActivity()).getSupportActionBar()
			.setTitle(mPrimaryFile.mName);
		}
	
	}


	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mFileModificationReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The retained fragment closes the last cursor here; earlier ones are closed by
		// LoadPhotosTask.
		if (mCursor != null) {
			mCursor.close();
		}
	}
	
	public NewInfraFileMetaData getPrimaryItem() {
		return mPrimaryFile;
	}

	/**
	 * Toggles the favorite state of the current file through the adapter,
	 * then puts the current primary item into the activity's intent and lets
	 * the activity update its info for the current item.
	 */
	public void updateFavoriteState() {
		// The adapter toggles the state first, so the file put into the intent already carries the
		// new favorite flag when the activity refreshes.
		mAdapter.updateFavoriteState();
		Intent intent = getActivity().getIntent();
		NewInfraFileMetaData metadataFromActivity = intent.getParcelableExtra("file_metadata");
		NewInfraFileMetaData file = getPrimaryItem();
		intent.putExtra("file_metadata", file);
		((ViewPhotoActivity) getActivity()).updateCurrentItemInfo();
	}

	/**
	 * Re-runs the query for the intent's action; the position of mPrimaryFile is searched again,
	 * so the pager stays on the same file if it still exists.
	 */
	public void reload() {
		Intent activityIntent = getActivity().getIntent();
		String action = activityIntent.getAction();
		mLoadPhotosTask = new LoadPhotosTask();
		mLoadPhotosTask.execute(action);
	}
	
	public boolean isCurrentFavorite() {
		// SparseBooleanArray returns false for a missing key, so an unvisited position counts as
		// not favorite.
		Boolean favorite = mFavoriteArray.get(mCurrentPosition);
		return favorite != null ? favorite.booleanValue(): false;
	}

	private class LoadPhotosTask extends AsyncTask<String, Void, Integer> {

		private Cursor mLoadedCursor;

		@Override
		protected Integer doInBackground(String... arg) {
			String action = arg[0];
			Cursor cursor = null;
			// Each list action maps to one database query; ACTION_VIEW_PHOTO and any action not
			// listed leave the cursor null, which puts the adapter in single-photo mode.
			if (action.equals("com.lorlador.android.activities.ACTION_VIEW_ALBUM")) {
				cursor = mDb.getPhotos(mPrimaryFile.mParent, null, 1);
			} else if (action
					.equals("com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FOLDER")) {
				cursor = mDb.getItemsInPathAsCursor(mPrimaryFile.mParent,
						null, mPrefs.getMyInfiniteDriveSortType(), "%image%");

			} else if (action
					.equals("com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FAVORITES")) {
				cursor = mDb.getFileFromFavorites("%image%",
						null, mPrefs.getFavoritesSortType());
			} else if (action
					.equals("com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_RECENTLY_ADDED")) {
				cursor = mDb.getRecentlyAddedFiles("highlight/photo");

			} else if (action
					.equals("com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FAVORITES_RECENTLY_ADDED")) {
				cursor = mDb.getTenFavorites("image");
			} else if (action
					.equals("com.lorlador.android.activities.ACTION_VIEW_PHOTO")) {
			
				cursor = null;
			}

			// set selected position
			int count = 0;
			// The search runs only with more than one row. Example: the primary file in the third
			// row stops the loop at count 2 and sets mCurrentPosition to 2; if it is not found,
			// mCurrentPosition keeps its old value.
			if (getActivity() != null && cursor != null) {
				if (cursor.getCount() > 1 && cursor.moveToFirst()) {
					do {
						// Rows are matched by their "id" column against the primary file's mId.
						int columnIndex = cursor
								.getColumnIndex("id");
						String fileId = cursor.getString(columnIndex);
						if (fileId != null
								&& fileId.equals(mPrimaryFile.mId)) {
							mCurrentPosition = count;
							break;
						}
						count++;
					} while (cursor.moveToNext());
				}
			}
			// The cursor stays with the task until onPostExecute hands it over on the main thread.
			mLoadedCursor = cursor;
			return count;
		}

		@Override
		protected void onPostExecute(Integer count) {
			// If the fragment is no longer attached the fresh cursor is closed at once; otherwise
			// it replaces mCursor, and the old one is closed only after the new adapter is set so
			// no page still reads from it.
			if (getActivity() != null) {
				Cursor oldCursor = mCursor;
				mCursor = mLoadedCursor;
				mAdapter = new ViewPhotoPagerAdapter(getActivity()
						.getIntent().getAction());
				mViewPager.setAdapter(mAdapter);
				mViewPager.setCurrentItem(mCurrentPosition);
				if (oldCursor != null && oldCursor != mCursor) {
					oldCursor.close();
				}
			} else if (mLoadedCursor != null) {
				mLoadedCursor.close();
			}
		}
	}

	/**
	 * A tap on a photo toggles the action bar; on API 19 and above it then hides the system UI
	 * when isVisible reports true and shows it otherwise.
	 */
	private View.OnClickListener mToggleActionBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LogUtil.d(TAG, "---clicked on image---");
			if (getActivity() != null) {
				
				ViewPhotoActivity act = (ViewPhotoActivity) getActivity();
				act.toggleActionBar();
				if (LorladorUtil.getSDKVersion() >= 19) {
					boolean visible = act.isVisible();
					if (visible)
						act.hideSystemUI();
					else
						act.showSystemUI();
				}
			}
		}
	};

	/**
	 * Pages are whole inflated views, each tagged with its file so the pager can map the selected
	 * page back to metadata.
	 */
	private class ViewPhotoPagerAdapter extends PagerAdapter {

		private String mAction;
		private DisplayImageOptions mDisplayImageOptions;

		public ViewPhotoPagerAdapter(String action) {
			mAction = action;
			buildImageDisplayOptions();
		}

		public void buildImageDisplayOptions() {
			// Images are cached on disk only, decoded as RGB_565 (2 bytes per pixel instead of 4),
			// scaled to the exact view size, and replaced by a placeholder on failure or an empty
			// URI.
			mDisplayImageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(false).cacheOnDisk(true)
					.showImageOnFail(R.drawable.ic_photo_view_no_image)
					.showImageForEmptyUri(R.drawable.ic_photo_view_no_image)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY).build();
		}

		@Override
		public int getCount() {
			int count = 0;
			// List actions give the cursor's row count, or 0 with no cursor; the single-photo
			// action gives 1; any other action gives 0.
			if (mAction.equals("com.lorlador.android.activities.ACTION_VIEW_ALBUM")
					|| mAction
							.equals("com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FOLDER")
					|| mAction
							.equals("com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FAVORITES")
					|| mAction
							.equals("com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_RECENTLY_ADDED")
					|| mAction
							.equals("com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_RECENTLY_VIEWED")
					|| mAction
							.equals("com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FAVORITES_RECENTLY_ADDED")
					|| mAction
							.equals("com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FAVORITES_RECENTLY_VIEWED")) {
				count = mCursor != null ? mCursor.getCount() : 0;
			} 
			else if (mAction.equals("com.lorlador.android.activities.ACTION_VIEW_PHOTO")) {
				count = 1;
			}
			
			return count;
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v.equals(obj);
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			// Inflated without a parent because the view is attached by addView below.
			View view = mInflater.inflate(R.layout.fragment_view_photo_page,
					null);
			NewInfraFileMetaData photo;
			if (mCursor == null) {
				Intent intent = getActivity().getIntent();
				photo = intent.getParcelableExtra("file_metadata");
			} else {
				// The shared cursor is moved to the page's row and copied into a new metadata
				// object, so each page keeps its own file after the cursor moves on.
				mCursor.moveToPosition(position);
				photo = new NewInfraFileMetaData();
				NewInfraFileMetaData.mapMetaFromCursor(mCursor, photo);
			}
			// setPrimaryItem reads this tag to know which file the selected page shows.
			view.setTag(photo);
			String thumbnailUrl = NewInfraLorladorApi.getInstance(getActivity())
					.getPreviewUrl(photo);

			ImageView iv = (ImageView) view.findViewById(R.id.view_photo_image);
			final ProgressBar spinner = (ProgressBar) view
					.findViewById(R.id.view_photo_progress);
			container.addView(view, 0);
			// Downloaded files load from their local path through Picasso; the rest load the
			// preview URL through the image loader, which shows the spinner while fetching.
			if (photo.mDownloadComplete) {
				File localfile = new File(photo.mLocalPath);
				thumbnailUrl = Uri.fromFile(localfile).toString();
				loadUsingPicasso(thumbnailUrl, iv, spinner);
			} else {
				loadUsingImageLoader(spinner, thumbnailUrl, iv);
			}
			view.findViewById(R.id.view_photo_image).setOnClickListener(
					mToggleActionBarListener);
			return view;
		}

		public void loadUsingPicasso(String fileUrl, ImageView imageview,
				final ProgressBar spinner) {
			// The image is fitted inside the view; the spinner is hidden on both success and
			// error, and an error shows the placeholder drawable.
			Picasso.with(getActivity()).load(fileUrl).fit().centerInside()
					.error(R.drawable.ic_photo_view_no_image).into(imageview, new Callback() {
						
						@Override
						public void onSuccess() {
							spinner.setVisibility(View.GONE);
						}
						
						@Override
						public void onError() {
							spinner.setVisibility(View.GONE);
						}
					});
		}

		public void loadUsingImageLoader(final ProgressBar spinner,
				String fileUrl, ImageView imageview) {

			// The spinner is shown when loading starts and hidden when it fails or completes.
			ImageLoader.getInstance().displayImage(fileUrl, imageview,
					mDisplayImageOptions, new SimpleImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			// The container must be a GalleryViewPager, whose mCurrentView tracks the zoomable
			// image so the previous page's zoom is reset before switching.
			GalleryViewPager galleryContainer = (GalleryViewPager)container;
			if (galleryContainer.mCurrentView != null) {
				galleryContainer.mCurrentView.resetScale();
			}
			if (object == null) {
				LogUtil.e(TAG, "object is null");
			} else {
				galleryContainer.mCurrentView = (TouchImageView)((View) object).findViewById(R.id.view_photo_image);
				NewInfraFileMetaData currentFile =  (NewInfraFileMetaData) ((View) object).getTag();
				// The pager calls this repeatedly for the same page, so title, favorite and
				// activity updates run only when the file actually changes.
				if (mPrimaryFile == null || !mPrimaryFile.equals(currentFile)) {
					mPrimaryFile = currentFile;
					((AppCompatActivity) getActivity()).getSupportActionBar()
					.setTitle(mPrimaryFile.mName);

					// Initializes the favorite state at the current position from
					// the file, keeping a favorite already recorded in the array.
					mFavoriteArray.put(position, currentFile.mIsFavorite || mFavoriteArray.get(position));
					
					// Puts the current file into the activity's intent so that the
					// activity can use it for the action bar.
					Intent intent = getActivity().getIntent();
					NewInfraFileMetaData metadataFromActivity = intent.getParcelableExtra("file_metadata");
					NewInfraFileMetaData file = getPrimaryItem();
					intent.putExtra("file_metadata", file);
					((ViewPhotoActivity) getActivity()).updateCurrentItemInfo();
					LogUtil.e(TAG, "++mPrimaryFile----" + mPrimaryFile.mName);
				}
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			((ViewPager) container).removeView((View) object);
		}

		public void updateFavoriteState() {
			// A stored false, including a position never recorded, makes the file a favorite;
			// otherwise it is unfavorited. Example: position 3 stored true becomes false and the
			// unfavorite service runs for mPrimaryFile.
			Boolean isFavorite = mFavoriteArray.get(mCurrentPosition);
			if (isFavorite != null && !isFavorite) {
				mFavoriteArray.put(mCurrentPosition, true);
				LorladorFavoriteService.favoriteService(getActivity(),
						mPrimaryFile);
				mPrimaryFile.mIsFavorite = true;
			} else {
				mFavoriteArray.put(mCurrentPosition, false);
				LorladorFavoriteService.unfavoriteService(
						getActivity(), mPrimaryFile);
				mPrimaryFile.mIsFavorite = false;
			}
		}
	}
}
