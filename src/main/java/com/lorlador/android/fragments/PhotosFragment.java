/*
 * Shows the user's photos in a grid fed by a local database cursor, and keeps that grid in step
 * with the server. Each reload restarts a background loader, which queries the photos and stores
 * the metadata-history version in a static field. When the load finishes, an empty grid starts a
 * full fetch and a filled grid starts an incremental history request, at most once until the user
 * refreshes again. Broadcasts from the fetch service and from favorite or delete events reload the
 * grid. A floating menu starts the camera or a file picker, and their activity results pass files,
 * a destination and an upload through one shared UploadUtility.
 */
package com.lorlador.android.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.LorladorDebug;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.activities.ViewPhotoActivity;
import com.lorlador.android.adapters.GridViewAdapter;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.LorladorInAppMessage;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.services.PhotosFetchService;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.UploadUtility;
import com.flurry.android.FlurryAgent;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Photos Fragment
 */
public class PhotosFragment extends ChromecastListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                        BaseListFragment.NetworkRefreshListener,
                                                                        View.OnClickListener {

    public static final String FRAGMENT_TAG = PhotosFragment.class.getSimpleName();

    private static final String TAG = PhotosFragment.class.getSimpleName();

    private static final int PHOTOS_LOADER = 1;

    /**
     * Last known metadata-history version, where -1 means none is known. Because it is static,
     * every instance shares it. PhotosLoader writes it on its background thread, and photosRefresh
     * raises it to the preference value when that value is higher.
     */
    private static int mActionHistVersion = -1;

    private IntentFilter mRefreshFilter;

    private PhotosRefreshReceiver mRefreshReceiver;

    private FileModificationReceiver mFileModificationReceiver;

    private FileModificationReceiver.OnFilesFavoritedListener mFilesFavoritedLisener;

    private FileModificationReceiver.OnFileDeleteListener mFileDeleteListener;

    /**
     * Stops a refresh loop. It is set once photosRefresh runs, so the reloads caused by the
     * fetch's own broadcasts do not start another fetch. Only onNetworkRefresh clears it.
     */
    private boolean photosRefreshed = false;

    private ApplicationPreferences mPrefs;

    private UploadUtility mUploadUtility;

    /**
     * Path where the camera is told to write the photo. It is set when the take-photo button is
     * pressed and used by the 6000 activity result.
     */
    private String mImageLocalPath;

    private FloatingActionMenu mFabMenu;

    ViewGroup mParentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = new ApplicationPreferences(getActivity());
        mUploadUtility = new UploadUtility();

        mFileModificationReceiver = new FileModificationReceiver();
        // Favorite and delete events both just reload the grid so that the cursor shows the
        // changed rows. A failed delete leaves the grid as it is.
        mFilesFavoritedLisener = new FileModificationReceiver.OnFilesFavoritedListener() {
            @Override
            public void onFilesFavorited() {
                PhotosFragment.this.reload();

            }
        };

        mFileDeleteListener = new FileModificationReceiver.OnFileDeleteListener() {

            @Override
            public void onFileDeletedSuccess() {
                PhotosFragment.this.reload();

            }

            @Override
            public void onFileDeletedFailed() {

            }

        };

        mFileModificationReceiver.setFilesFavoritedListener(mFilesFavoritedLisener);
        mFileModificationReceiver.setFileDeleteListener(mFileDeleteListener);

        mRefreshReceiver = new PhotosRefreshReceiver();
        // PhotosRefreshReceiver handles only the fetch service's progress and finish actions.
        mRefreshFilter = new IntentFilter();
        mRefreshFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_PROGRESS");
        mRefreshFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");

    }

    @Override
    public void onResume() {
        super.onResume();
        // Both receivers exist only between onResume and onPause, so broadcasts sent while the
        // fragment is paused are not delivered here.
        LocalBroadcastManager.getInstance(getActivity())
                             .registerReceiver(mFileModificationReceiver,
                                                       mFileModificationReceiver.getIntentFilter());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver, mRefreshFilter);

        // The camera-backup reminder stays hidden whenever the free-trial banner is present.
        showCameraBackupReminder((!hasFreeTrailBanner) &&
                                LorladorUtil.shouldShowCameraBackupReminder(getActivity()));


    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner here because, once the receiver is unregistered, the finish broadcast
        // that would normally stop it can no longer arrive.
        mSwipeRefreshLayout.setRefreshing(false);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFileModificationReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The event bus delivers banner messages to receivedBannerMessage only between onStart and
        // onStop. The reload refreshes the grid each time the fragment becomes visible.
        LorladorApplication.getEventBus().register(this);
        reload();
    }

    @Override
    public void onStop() {
        super.onStop();
        LorladorApplication.getEventBus().unregister(this);
        if (mFabMenu != null) {
            // Closes the menu without animation so that it is collapsed when the fragment returns.
            mFabMenu.close(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_album_browser, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout =
                (SwipeRefreshLayout)view.findViewById(R.id.refresh_photo_grid_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary,
                                                    R.color.secondary);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mParentLayout = (ViewGroup)view.findViewById(R.id.parent_photos_layout);
        // The alert and reminder views are added only when no free-trial banner is in the layout.
        if (!hasFreeTrailBanner && mParentLayout != null) {
            addOTLAlertView(mParentLayout);
            addCameraBackupReminder(mParentLayout);
            addAutoBackupReminderListeners();
        }

        setUpFabMenu(view);

        setRefreshListener(this);
        setSwipeOffsetPosition();

        mItemsView =
            (GridView)view.findViewById(R.id.photo_grid);
        // The adapter starts with no cursor, and onLoadFinished supplies one.
        mItemsAdapter = new GridViewAdapter(getActivity(), null, 0);

        mItemsView.setAdapter(mItemsAdapter);
        // Image loading continues during normal scrolls and pauses during flings. Every scroll
        // event is also passed on to mListScrollListener, which shows or hides the floating menu.
        mImageLoaderScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), false,
                true, mListScrollListener);
        mItemsView.setOnScrollListener(mImageLoaderScrollListener);

        mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                FlurryAgent.logEvent("photos_viewPhoto");

                Intent viewPhoto =
                        new Intent(getActivity(), ViewPhotoActivity.class);
                viewPhoto.setAction("com.lorlador.android.activities.ACTION_VIEW_ALBUM");
                // The clicked cell's tag is cast to the file metadata and passed whole to the
                // viewer as an extra.
                final NewInfraFileMetaData file =
                        (NewInfraFileMetaData)view.getTag();
                viewPhoto.putExtra("file_metadata", file);
                getActivity().startActivity(viewPhoto);
            }

        });
        ViewGroup mEmptyView = (ViewGroup)view.findViewById(R.id.empty_parent_layout);
        // The grid shows this layout whenever the adapter has no items, including before the first
        // load finishes.
        mItemsView.setEmptyView(mEmptyView);
        setShowContextualMenu(true);
    }

    private void setUpFabMenu(View view) {
        mFabMenu = (FloatingActionMenu)view.findViewById(R.id.fabMenu);

        FloatingActionButton mChooseExistingFab = (FloatingActionButton)view
                .findViewById(R.id.choose_existing_fab);

        FloatingActionButton mTakePhotoButton = (FloatingActionButton)view
                .findViewById(R.id.take_photo_fab);
        mChooseExistingFab.setOnClickListener(this);
        mTakePhotoButton.setOnClickListener(this);
        // Tapping outside the open menu closes it.
        mFabMenu.setClosedOnTouchOutside(true);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.album_activity_sort_menu, menu);
        createSearchView(menu);
        // While a refresh is running the menu stays hidden. PhotosRefreshReceiver shows it again
        // when the fetch finishes.
        if (getRefreshLayout().isRefreshing()) {
            setMenuVisibility(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the sort entry that the shared menu resource adds.
        MenuItem menuItem = menu.findItem(R.id.menu_sort_list);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemClicked = false;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The menu refresh takes the same path as swipe-to-refresh: it clears
                // photosRefreshed and reloads, and onLoadFinished then decides what to fetch.
                onNetworkRefresh(false, null);
                itemClicked = true;
                break;
            default:
                itemClicked = super.onOptionsItemSelected(item);
                break;
        }
        return itemClicked;
    }

    @Override
    public void reload() {
        super.reload();

        Bundle bundle = new Bundle();
        int sort = mPrefs.getPhotoSortType();
        bundle.putInt("sort_by", sort);

        Loader albumLoader =
                getLoaderManager().getLoader(PHOTOS_LOADER);
        // initLoader creates the loader the first time. restartLoader then always drops any
        // earlier result and runs a new query, so each reload reads fresh rows.
        if (albumLoader == null) {
            getLoaderManager().initLoader(PHOTOS_LOADER, bundle,
                    this);
        }
        getLoaderManager().restartLoader(PHOTOS_LOADER, bundle, this);
    }

    @Override
    public void onNetworkRefresh(boolean forceRefresh, SwipeRefreshLayout refreshLayout) {
        // Both parameters are ignored. Clearing the flag lets the next onLoadFinished choose
        // between a full fetch and an incremental one.
        photosRefreshed = false;
        reload();
    }

    /**
     * With forceRefresh it starts the full photo fetch service. Otherwise it requests the action
     * history from the newer of the stored and preference versions, or stops the spinner when
     * neither version is known. Each branch sets photosRefreshed, so onLoadFinished will not call
     * this again until the flag is cleared.
     */
    public void photosRefresh(boolean forceRefresh) {
        LogUtil.d(TAG, "Refreshing Photos : Grabbing all : "
                + forceRefresh);
        if (forceRefresh) {
            mSwipeRefreshLayout.setRefreshing(true);
            setMenuVisibility(false);
            PhotosFetchService.startFetchPhotosAction(getActivity().getApplicationContext());
        } else {
            int prefHistVersion = mPrefs.getMetaHistVersion();
            LogUtil.d(TAG, " Hist version " + mActionHistVersion + " pref hist version " + prefHistVersion);
            // Keeps the higher of the two versions. With the field at 5 and the preference at 7
            // the request uses 7; with the preference at -1 and the field at 5 it uses 5.
            mActionHistVersion = (prefHistVersion > mActionHistVersion) ? prefHistVersion : mActionHistVersion;
            // Both sources being -1 means there is no version to ask the server for, so only the
            // spinner and menu are reset.
            if (mActionHistVersion != -1) {
                LogUtil.d(TAG, "Grabbing action history items  with version "
                        + mActionHistVersion);
                mSwipeRefreshLayout.setRefreshing(true);
                setMenuVisibility(false);
                VolleyRequestManager.getInstance(getActivity()).getMetaActionHistory(String.valueOf(mActionHistVersion));
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                setMenuVisibility(true);
            }
        }
        photosRefreshed = true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LorladorDebug.beginTimer("Photos");
        // Only PHOTOS_LOADER is handled, and any other id returns null. The timer started above is
        // ended in onLoadFinished.
        Loader<Cursor> loader = null;
        switch (id) {
            case PHOTOS_LOADER:
                loader = new PhotosLoader(getActivity());
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        LogUtil.d(TAG, "The load finished and the cursor count is " + cursor.getCount());
        if (mItemsAdapter != null) {
            ((GridViewAdapter)mItemsAdapter).changeCursorData(cursor);
        }
        // An empty grid means nothing is stored locally, so a full fetch starts. A filled grid
        // gets only an incremental request, and only when no paged fetch is running and a version
        // is known. The version was just written by PhotosLoader.
        if (mItemsAdapter != null) {
            if (mItemsAdapter.getCount() == 0) {
                if (!photosRefreshed) {
                    photosRefresh(true);
                }
            } else if (!PhotosFetchService.isPaginationRunning) {
                if (mActionHistVersion != -1 && !photosRefreshed) {
                    photosRefresh(false);
                }
            }
        }

        // Reports the item count to the timer begun in onCreateLoader.
        LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
        info.put("items", Integer.valueOf(cursor.getCount()).toString());
        LorladorDebug.endTimer("Photos", info);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader's data is reset.
        if (mItemsAdapter != null) {
            ((GridViewAdapter)mItemsAdapter).changeCursor(null);
        }

    }

    /**
     * A progress action reloads the grid so rows appear as they are fetched. A finish action shows
     * any meta_history_error extra as a toast, stops the spinner, restores the menu and reloads.
     */
    private class PhotosRefreshReceiver extends BroadcastReceiver {

        @Override
        @SuppressLint("NewApi")
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_PROGRESS")) {
                    LogUtil.d(TAG, "Reloading loader " + photosRefreshed);
                    reload();
                } else if (action.equals("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH")) {
                    final String error = intent.getStringExtra("meta_history_error");
                    if (error != null) {
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    setMenuVisibility(true);
                    reload();
                }
            }
        }

    }

    /**
     * Static, so the background task holds no reference to the fragment. On the background thread
     * it copies the database's metadata-history version into mActionHistVersion before the cursor
     * is delivered to onLoadFinished.
     */
    private static class PhotosLoader extends AsyncLoader<Cursor> {
        NewInfraLorladorDatabase mDb;

        public PhotosLoader(Context context) {
            super(context);
            mDb = NewInfraLorladorDatabase.getInstance(context);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = mDb.getPhotos(null, null, 1);
            mActionHistVersion = mDb.getMetaHistoryVersion();
            return c;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.take_photo_fab:
                // Keeps the returned path so that the 6000 result can find the captured file.
                mImageLocalPath = FileUtil.uploadPhotoFromCamera(getActivity());
                mFabMenu.close(false);
                break;

            case R.id.choose_existing_fab:
                // User selected to add a file, so display the file picker
                final Intent fileExplorer = new Intent(getActivity(),
                        FileExplorerActivity.class);
                fileExplorer
                        .setAction("com.lorlador.android.ACTION_SELECT_FILES_FOR_UPLOAD");
                fileExplorer.setAction("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION");
                // Request code 9000 is matched in onActivityResult, where result code 3004 carries
                // the chosen file paths.
                getActivity().startActivityForResult(fileExplorer,
                        9000);
                mFabMenu.close(false);
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The upload takes several steps. The 9000 (picker) and 6000 (camera) branches fill the
        // shared UploadUtility's file list and ask for a destination. The 8000 branch then reads
        // destination_path and uploads that list. Any other request code is ignored.
        if (requestCode == 9000) {
            // The files to upload were selected
            if (resultCode == 3004) {
                ArrayList<String> filesToUpload = data.getExtras().getStringArrayList(
                        "files_to_be_uploaded");
                mUploadUtility.setFilesToBeUploaded(filesToUpload);
                mUploadUtility.chooseUploadDestination(getActivity());
            }
        } else if (requestCode == 8000) {
            // The upload destination was selected
            if (resultCode == 3005 &&
                    mUploadUtility != null) {
                String uploadPath = data.getExtras().getString(
                        "destination_path");
                mUploadUtility.setUploadPath(uploadPath);
                mUploadUtility.upload(getActivity(), false);
            }
        } else if (requestCode == 6000) {
            // The path is cleared whether or not the file exists, so a later result cannot upload
            // a stale path.
            if (mImageLocalPath != null && mImageLocalPath.length() > 0) {
                File f = new File(mImageLocalPath);
                if (f != null && f.exists()) {
                    LogUtil.d(TAG, mImageLocalPath);
                    // Resets the list so that files left over from an earlier picker selection are
                    // not uploaded with the photo.
                    mUploadUtility.resetFileList();
                    mUploadUtility.addFileToUpload(mImageLocalPath);
                    mUploadUtility.chooseUploadDestination(getActivity());
                    mImageLocalPath = null;
                } else {
                    mImageLocalPath = null;
                }
            }
        }
    }

    @Subscribe
    public void receivedBannerMessage(LorladorInAppMessage message) {
        LogUtil.d(TAG, "Banner message was received " + message);
        // Only the first action that has a URI becomes the banner's button, and a visible message
        // with no such action adds nothing. A hidden message removes the banner.
        if (message.isVisible()) {
            LorladorInAppMessage.Action mAction = null;
            for (LorladorInAppMessage.Action action : message.getActions()) {
                if (action.getUri() != null) {
                    mAction = action;
                    break;
                }
            }
            if (mAction != null) {
                addFreeTrailBanner(mParentLayout, message.getBody(), mAction.getText(), mAction.getUri());
            }
        } else {
            showFreeTrailBanner(false);
        }
    }

    /**
     * Hides the floating menu when a grid that can scroll reaches its last item, so the menu does
     * not cover that item. It shows the menu again in any other state.
     */
    private AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener() {
        private boolean viewScrolls = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Do nothing
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

            // viewScrolls becomes true when there are more items than fit on screen and false when
            // they fit exactly. When fewer items than that are reported, it keeps its previous
            // value.
            if (totalItemCount > visibleItemCount) {
                viewScrolls = true;
            } else if (totalItemCount == visibleItemCount) {
                viewScrolls = false;
            }

            if (mFabMenu != null) {
                // For example, 40 items with 12 visible and a last visible position of 39 hides
                // the menu. Scrolling back until the last visible position is 30 shows it again.
                if(viewScrolls && (view.getLastVisiblePosition() == totalItemCount - 1) ) {
                    mFabMenu.setVisibility(View.GONE);
                } else if(mFabMenu.getVisibility() == View.GONE) {
                    mFabMenu.setVisibility(View.VISIBLE);
                }
            }
        }
    };
}
