/*
 * Shows the contents of one drive folder, read from the local database by a loader and kept
 * current by broadcasts and network refreshes. onCreate builds the folder's id path and readable
 * path from the "parent_file_meta" argument and creates the receivers. onViewCreated wires the
 * list, header and floating menu. onResume registers the receivers, starts a directory request and
 * attaches the loader; onPause unregisters them. The receivers share the `loader` field and call
 * onContentChanged on it so the cursor is queried again: on file changes, upload progress, and the
 * refresh-finished broadcast that also ends the spinner. Tapping a folder pushes a new instance of
 * this fragment onto the back stack.
 */
package com.lorlador.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.LorladorDebug;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.adapters.LorladorBaseCursorAdapter;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.LorladorInAppMessage;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.fragments.dialogs.ConfirmRemoveAfileUploadDialog;
import com.lorlador.android.fragments.dialogs.CreateFolderFragment;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.tasks.QueryDBforQuickActionTask;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.ContextMenuUtils;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.StorageUtil;
import com.lorlador.android.utils.ViewUtils;
import com.lorlador.android.views.FileIconView;
import com.flurry.android.FlurryAgent;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.samsung.spen.lib.multiwindow.SMultiWindowManager;
import com.samsung.spensdk.multiwindow_applistener.SMultiWindowDropListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.LinkedHashMap;

/**
 *
 * Displays a list of all files matching the user's folder within their InfiniteDrive (folder structure).
 *
 */
public class FileStructureFragment extends ChromecastListFragment implements
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>,
        BaseListFragment.NetworkRefreshListener {
    /**
     * Tag given to the child fragment when onFolderClicked replaces the container contents.
     */
    public static final String FRAGMENT_TAG = FileStructureFragment.class.getSimpleName();

    private static final String TAG = FileStructureFragment.class.getSimpleName();

    /**
     * Created in setupReceivers. Its five listeners are attached in onCreate, and it is registered
     * with its own intent filter only between onResume and onPause.
     */
    private FileModificationReceiver mFileModificationReceiver;

    // Receivers that handle callbacks
    private FileModificationReceiver.OnFileDeleteListener mFileDeleteListener;
    private FileModificationReceiver.OnFilesFavoritedListener mFilesFavoritedListener;
    private FileModificationReceiver.OnFolderCreatedListener mFolderCreatedListener;
    private FileModificationReceiver.OnFileMovedListener mFileMovedListener;
    private FileModificationReceiver.OnFileRenameListener mFileRenamedListener;

    /**
     * Listens for the two file structure refresh actions. Only the finish action does any work, in
     * FileStructureRefreshReceiver.
     */
    private FileStructureRefreshReceiver mRefreshReceiver;
    private IntentFilter mRefreshFilter;

    private ViewGroup fileStructureLayout;

    /**
     * The folder being shown. Null means the top level: the header is hidden, the loader queries a
     * null parent id, and canUploadHere is true.
     */
    protected NewInfraFileMetaData mParentFileMeta;

    /**
     * Built in onCreate as the parent's path id, a slash, then the folder's own id, and left as ""
     * at the top level. It is the value sent to getDirectory, the new-folder dialog, the
     * upload-here intent and drag-and-drop queuing.
     */
    protected String mCurrentAbsolutePathId = "";
    /**
     * Same shape as the id path but built from names. It is shown in the header and copied into a
     * child folder's mAbsoluteParentPath when that folder is opened.
     */
    protected String mCurrentHumanReadableAbsolutePath = "";
    
	/**
	 * Id of the single loader, shared by reload, onCreateLoader and sortListBy.
	 */
	private static final int NORMAL_FILES_LOADER = 1;

    private View mFileListHeaderView;

    protected ApplicationPreferences mPrefs;
    protected boolean mHideMirroredFolder = false;
    
    /**
     * Read only once, in setupViews, so a subclass must set it before onViewCreated for it to
     * decide whether the list gets a context menu.
     */
    protected boolean mContextMenuEnabled = true;
    
    /**
     * Gates both the visibility of each row's quick action button and the attaching of its click
     * listener in bindView.
     */
    protected boolean mQuickActionEnabled = true;
    /**
     * Set to the cancel button of the row whose upload cancel was last tapped.
     */
    private Button mCurrentCancel = null;
    /**
     * Built only when the multi window manager reports support, in onCreate. It stays null
     * otherwise, and then no drag listener is set on the root view.
     */
    private SMultiWindowDropListener mMultiWindowdl = null;

    // Controls the floating action button
    private FloatingActionMenu mFabMenu;

    /**
     * The receiver handles both actions added to the filter in onCreate: per-file progress and a
     * general upload refresh.
     */
    private ManualUploadProgressReceiver mUploadReceiver;
    private IntentFilter mUploadFilter;

    // Keeps track of the last loader since only one of them will be active
    // at any time
    private Loader<Object> loader;

    // Hides the floating action menu once a scrolling list reaches its last item
    private AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener() {
        // Whether the list holds more items than fit on screen. It is updated only when the total
        // and visible counts are compared, so it keeps its last value between calls.
        private boolean viewScrolls = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: 30 items with 10 visible sets viewScrolls. When the last visible position
            // reaches 29, the menu is hidden. If all 10 items fit, viewScrolls is false and the
            // menu is never hidden by scrolling.
            if (totalItemCount > visibleItemCount) {
                viewScrolls = true;
            } else if (totalItemCount == visibleItemCount) {
                viewScrolls = false;
            }

            if (mFabMenu != null) {
                if (viewScrolls && view.getLastVisiblePosition() == totalItemCount - 1) {
                    mFabMenu.setVisibility(View.GONE);
                } else if (mFabMenu.getVisibility() == View.GONE && canUploadHere()) {
                    mFabMenu.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Called by the swipe gesture. mRefreshListener is set to this fragment in setupViews, so it
     * ends in onNetworkRefresh with a forced refresh.
     */
    public void onRefresh() {
        if(mRefreshListener != null){
            mRefreshListener.onNetworkRefresh(true, mSwipeRefreshLayout);
        }
    }

    /**
     * The meta travels under "parent_file_meta" and is read back in onCreate. A null meta gives
     * the top-level view.
     */
    public static FileStructureFragment newInstance(NewInfraFileMetaData meta) {
        FileStructureFragment f = new FileStructureFragment();
        Bundle args = new Bundle();
        args.putParcelable("parent_file_meta", meta);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null here, so the fragment has to be created through
        // newInstance.
        mParentFileMeta = getArguments().getParcelable("parent_file_meta");
        LogUtil.d(TAG, "The parent file meta is " + mParentFileMeta);

        mPrefs = new ApplicationPreferences(getActivity());

        // Set the upload intent for receiving upload messages
        mUploadReceiver = new ManualUploadProgressReceiver();
        mUploadFilter = new IntentFilter();
        mUploadFilter.addAction("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS");
        mUploadFilter.addAction("com.lorlador.android.ACTION_REFRESH_UPLOADS");

        // Has to run before the listener setters at the end of onCreate, because it creates
        // mFileModificationReceiver and the listeners they attach.
        setupReceivers();

        if (isInMultiWindowMode()) {
            setMultiWindowMode();
        } else {
            LogUtil.d(TAG, "----multi window is NOT on, it's OFF");
        }

        if (mParentFileMeta != null) {
            // Example: parent path id "/x" and id "y" give "/x/y". A null parent path id gives
            // "/y".
            StringBuilder pathId = new StringBuilder();
            
            if (mParentFileMeta.mAbsoluteParentPathId != null) {
                pathId.append(mParentFileMeta.mAbsoluteParentPathId)
                .append("/");
            } else {
                pathId.append("/");
            }

            pathId.append(mParentFileMeta.mId);
            
            mCurrentAbsolutePathId = pathId.toString();
            
            StringBuilder path = new StringBuilder();

            // Example: parent path "/Docs" and name "Work" give "/Docs/Work", which the header
            // displays.
            if (mParentFileMeta.mAbsoluteParentPath != null) {
                path.append(mParentFileMeta.mAbsoluteParentPath)
                    .append("/");
            } else {
                path.append("/");
            }
            
            path.append(mParentFileMeta.mName);
            mCurrentHumanReadableAbsolutePath = path.toString();
            LogUtil.d(TAG, "The path is " + mCurrentHumanReadableAbsolutePath);
        }

        // Setup listeners from modification receiver
        mFileModificationReceiver.setFileDeleteListener(mFileDeleteListener);
        mFileModificationReceiver.setFilesFavoritedListener(mFilesFavoritedListener);
        mFileModificationReceiver.setFolderCreatedListener(mFolderCreatedListener);
        mFileModificationReceiver.setFileMovedListener(mFileMovedListener);
        mFileModificationReceiver.setFileRenameListener(mFileRenamedListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_structure, container, false);
        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The alert views below are added only if the layout has this container.
        fileStructureLayout = (ViewGroup) view.findViewById(R.id.parent_drive_layout);

        setupViews(view);

        LogUtil.d(TAG, "Has Free Trail Banner" + hasFreeTrailBanner);
        if (fileStructureLayout != null) {
            //Add the Alerts on top of everything
            addOTLAlertView(fileStructureLayout);
            addCameraBackupReminder(fileStructureLayout);

            addAutoBackupReminderListeners();
        }

        setShowContextualMenu(true);
    }

    @Override
    public void reload() {
        super.reload();

        // getLoaderManager needs an attached fragment, so a reload before attachment or after
        // detachment does nothing.
        if (!isAdded()) {
            return;
        }

        // The saved sort is passed as "sort_by" and read back in onCreateLoader.
        int sort = mPrefs.getMyInfiniteDriveSortType();

        Bundle bundle = new Bundle();
        bundle.putInt("sort_by", sort);

        // The field is refreshed here because the listeners and receivers call onContentChanged on
        // it. initLoader runs only when no loader exists yet, so a sort change has to go through
        // sortListBy instead.
        loader = getLoaderManager().getLoader(NORMAL_FILES_LOADER);
        if (loader == null) {
            loader = getLoaderManager().initLoader(NORMAL_FILES_LOADER, bundle, this);
        }
    }

    @SuppressLint("NewApi")
    protected void setupViews(View view) {
        mFileListHeaderView = view.findViewById(R.id.file_list_header_view);

        // The swipe layout must be set here before onResume, whose onNetworkRefresh turns its
        // spinner on.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.file_list_swipe_refresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.secondary);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mFabMenu = (FloatingActionMenu) view.findViewById(R.id.fabMenu);

        // The menu is wired only if the inflated layout contains it. Code elsewhere null-checks
        // mFabMenu for the same reason.
        if(mFabMenu != null) setUpFabMenu(view);

        setRefreshListener(this);
        setSwipeOffsetPosition();

        // At the top level there is no path to show. Otherwise, tapping the header goes back
        // through the activity, which pops the entry onFolderClicked put on the back stack.
        if(mParentFileMeta == null) {
            mFileListHeaderView.setVisibility(View.GONE);          
        } else {
            ((TextView)mFileListHeaderView.findViewById(R.id.file_level_name)).setText(mCurrentHumanReadableAbsolutePath);
            mFileListHeaderView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	
                    getActivity().onBackPressed();
                    
                }
            });
        }

        mItemsView = (ListView) view.findViewById(R.id.file_list);
        LogUtil.d(TAG, "List view's id is: " + mItemsView.getId());
        // A long press starts the multi-select action bar; a row's context menu (a secondary
        // click) holds the single-item actions, rename among them.
        if (mContextMenuEnabled) {
            registerForContextMenu(mItemsView);
        }

        // The adapter starts with no cursor. onLoadFinished swaps one in once the loader delivers.
        mItemsAdapter = getNewNormalFileAdapter(getActivity(), null, 0);
        mItemsView.setAdapter(mItemsAdapter);
        mItemsView.setOnScrollListener(mListScrollListener);

        mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // bindView stores each row's parsed meta as its tag. The type check ignores case,
                // and a null type falls through to onFileClicked.
                NewInfraFileMetaData file = (NewInfraFileMetaData) view.getTag();
                if ("mirror_folder".equalsIgnoreCase(file.mType) || "folder".equalsIgnoreCase(file.mType)) {
                    onFolderClicked(file);
                } else {
                        onFileClicked(file);
                }
            }

        }
        );

        if (mMultiWindowdl != null) {
            // Route drag events dropped on this view to the multi window drop listener
            getView().setOnDragListener(mMultiWindowdl);
        }

        ViewGroup mFolderEmptyView = (ViewGroup) view.findViewById(R.id.empty_parent_layout);
        // The ListView shows this layout whenever the adapter has no rows.
        mItemsView.setEmptyView(mFolderEmptyView);
    }

    /**
     * Both buttons route to this fragment's onClick. In a mirrored folder the whole menu is
     * hidden. The new-folder button is hidden when getAccountOTL returns true.
     */
    private void setUpFabMenu(View view) {
        mFabMenu = (FloatingActionMenu) view.findViewById(R.id.fabMenu);
        FloatingActionButton mUploadHereButton = (FloatingActionButton) view.findViewById(R.id.upload_here_fab);
        FloatingActionButton mNewFolderButton = (FloatingActionButton) view.findViewById(R.id.new_folder_fab);
        
        mUploadHereButton.setOnClickListener(this);
        mNewFolderButton.setOnClickListener(this);       
        
        // A touch outside the open menu closes it.
        mFabMenu.setClosedOnTouchOutside(true);

        if (!canUploadHere()) {
            mFabMenu.setVisibility(View.GONE);
        } else {
            mFabMenu.setVisibility(View.VISIBLE);

            if (mPrefs.getAccountOTL()) {
                mNewFolderButton.setVisibility(View.GONE);
            } else {
                mNewFolderButton.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "receivers registered");

        // Register receivers to listen for responses
        LocalBroadcastManager.getInstance(getActivity())
            .registerReceiver(mFileModificationReceiver, mFileModificationReceiver.getIntentFilter());
        LocalBroadcastManager.getInstance(getActivity())
            .registerReceiver(mUploadReceiver, mUploadFilter);
        LocalBroadcastManager.getInstance(getActivity())
            .registerReceiver(mRefreshReceiver, mRefreshFilter);

        // The camera backup reminder is shown only when no free trial banner is showing and the
        // utility check allows it.
        showCameraBackupReminder(!hasFreeTrailBanner
                && LorladorUtil.shouldShowCameraBackupReminder(getActivity()));
        
        // A non-forced refresh runs first, then reload attaches the loader, which reads what the
        // database already holds.
        onNetworkRefresh(false, mSwipeRefreshLayout);
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "receivers unregistered");

        // Stop listening when not on top
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFileModificationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered from onStart to onStop, so receivedBannerMessage runs only while the fragment
        // is started.
        LorladorApplication.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        LorladorApplication.getEventBus().unregister(this);
        
        if (mFabMenu != null) {
            // Closes the menu without animation so it is not left open when the fragment returns.
            mFabMenu.close(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4000 is the request code the remove-upload dialog gets as its target in bindView. Only a
        // confirmed result is handled, and its "file_name" extra fills the snackbar text.
        if((requestCode == 4000)&&(resultCode == Activity.RESULT_OK)){
            String filename = (data.getExtras().getString("file_name")).toString();
            // disable actual cancel action, refresh trick to update item lists
            onNetworkRefresh(false, mSwipeRefreshLayout);
            Snackbar.make(getView(), getString(R.string.notification_upload_cancel, filename),
                    Snackbar.LENGTH_SHORT).show();
            
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated first, so that ChromecastListFragment finds the media route item to bind.
        inflater.inflate(R.menu.file_structure_activity_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        createSearchView(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh and sort items report handled. Any other id defers to the parent class.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                FlurryAgent.logEvent("MyDrive_filter_refresh_v1");
                onNetworkRefresh(true, mSwipeRefreshLayout);
                break;
            case R.id.menu_sort_list: {
                showSortListDialog();
                break;
            }

            default:
               handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void showSortListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_sort_by_title);
        builder.setItems(R.array.sort_by, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The fragment shown in the container is looked up rather than using this, so the
                // sort applies to the folder on screen. `which` is the index picked from the
                // sort_by array.
                FileStructureFragment fragment = (FileStructureFragment) mFragmentManager
                        .findFragmentById(R.id.general_fragment_container);
                fragment.sortListBy(which);
            }
        });
        builder.show();
    }

    protected void onFolderClicked(NewInfraFileMetaData file) {
        FlurryAgent.logEvent("openfolder_v1");
        // The child gets this folder's readable path as its parent path, so its onCreate builds
        // the full path. Example: here "/a/b" and child "c" give "/a/b/c".
        file.mAbsoluteParentPath = mCurrentHumanReadableAbsolutePath;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        FileStructureFragment fragment = FileStructureFragment.newInstance(file);
        transaction.replace(R.id.general_fragment_container, fragment, FRAGMENT_TAG);
        // Being on the back stack lets Back, or a header tap, return to this folder.
        transaction.addToBackStack(null);
        transaction.commit();
        LogUtil.d(TAG, "Transaction committed" + mCurrentHumanReadableAbsolutePath);
    }

    protected void onFileClicked(NewInfraFileMetaData file) {
        FlurryAgent.logEvent("folders_viewFile");

        Bundle b = null;

        // The extra bundle is made only when the mime contains "image" or "audio", so a viewer can
        // work on the whole folder. Other types pass null. When no intent is returned, the tap
        // does nothing.
        String mime = file.mMime;
        if (mime != null) {
            if (mime.contains("image")) {
                b = new Bundle();
                b.putString("com.lorlador.android.ACTION", "com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FOLDER");
            } else if (mime.contains("audio")) {
                b = new Bundle();
                b.putString("com.lorlador.android.ACTION", "com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FOLDER");
            }
        }

        Intent action = LorladorUtil.getIntentForMime(getActivity(), file, b);
        if (action != null) {
            startActivity(action);
        }
    }

    /**
     * A hook a subclass can override to supply its own adapter. setupViews calls it with a null
     * cursor.
     */
    protected NormalFileAdapter getNewNormalFileAdapter(Context context, Cursor c, int flags) {
        return new NormalFileAdapter(context, c, flags);
    }

    public void onNetworkRefresh(boolean forceRefresh, SwipeRefreshLayout refreshLayout) {
        // Hide context menu during refresh, since it won't be valid
        setMenuVisibility(false);

        if (mFabMenu != null) {
            mFabMenu.setVisibility(View.GONE);
        }

        // A null layout argument falls back to the base class's refresh layout.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        } else {
            getRefreshLayout().setRefreshing(true);
        }
        // The request returns nothing here. The result arrives later as a local broadcast, and the
        // loader then queries the database again.
        VolleyRequestManager.getInstance(getActivity())
            .getDirectory(forceRefresh, mCurrentAbsolutePathId, System.currentTimeMillis());
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The timer is ended in onLoadFinished with the row count.
        LorladorDebug.beginTimer("My Drive");

        // Without args the sort defaults to 0.
        int sort = 0;

        if (args != null) {
            sort = args.getInt("sort_by");
        }

        // Any other id leaves the field as it was and returns it unchanged.
        switch (id) {
            case NORMAL_FILES_LOADER: {
                String parentId = null;
                if (mParentFileMeta != null) {
                    parentId = mParentFileMeta.mId;
                }

                // The parent id is null at the top level. The filter is always null from this
                // fragment.
                loader = new NormalFileLoader(getActivity(), parentId, null, sort);
                break;
            }
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        LogUtil.d(TAG, "Loader is finished");
        if (mItemsAdapter != null) {
            ((CursorAdapter) mItemsAdapter).swapCursor((Cursor) data);
        }

        if (data != null) {
            // Example: a cursor with 12 rows reports "items" = "12" to the debug timer.
            LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
            info.put("items", Integer.valueOf(((Cursor) data).getCount()).toString());

            LorladorDebug.endTimer("My Drive", info);
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        // Detaches the cursor so the adapter stops reading one the loader is releasing.
        if (mItemsAdapter != null && mItemsAdapter instanceof NormalFileAdapter) {
            ((CursorAdapter) mItemsAdapter).swapCursor(null);
        }
    }

    /**
     * Delegates the context menu selected item to the utility class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // Each of the seven listed ids is passed with this fragment to ContextMenuUtils and
        // reported as handled. Every other id goes to the parent class.
        switch (item.getItemId()) {
            case 1000:
                ContextMenuUtils.menuSelected(this, item);
                break;
            case 1001:
                ContextMenuUtils.menuSelected(this, item);
                break;
            case 1002:
                ContextMenuUtils.menuSelected(this, item);
                break;
            case 1003:
                ContextMenuUtils.menuSelected(this, item);
                break;
            case 1004:
                ContextMenuUtils.menuSelected(this, item);
                break;
            case 1008:
                ContextMenuUtils.menuSelected(this, item);
                break;
            case 1010:
                ContextMenuUtils.menuSelected(this, item);
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    public boolean canUploadHere() {
        // True at the top level or in a folder that is not mirrored. It is checked by the scroll
        // listener, the floating menu setup and the refresh receiver.
        return mParentFileMeta == null || !mParentFileMeta.mIsMirrored;
    }

    public String getCurrentAbsolutePathId() {
        return mCurrentAbsolutePathId;
    }

    public String getAbsoluteParentPath(){
        // Built from the meta's parent path and name each time it is called. At the top level it
        // returns null.
        return mParentFileMeta != null? mParentFileMeta.mAbsoluteParentPath + "/" + mParentFileMeta.mName : null;
    }

    /**
     * Returns the adapter that is being used, used mostly from fragments that are using this
     * as a singleton
     *
     * @return The item view adapter currently being used
     */
    public BaseAdapter getCurrentAdapter() {
        return mItemsAdapter;
    }

    public void sortListBy(int sort) {
        Bundle bundle = new Bundle();
        bundle.putInt("sort_by", sort);
        // restartLoader drops the current loader and calls onCreateLoader again, which also
        // replaces the `loader` field the listeners use. The saved preference makes later reloads
        // keep the sort.
        getLoaderManager().restartLoader(NORMAL_FILES_LOADER, bundle, this);

        mPrefs.setMyInfiniteDriveSortType(sort);
    }

    /**
     * Updates a file item in the UI list with a new progress percentage
     *
     * @param view The view to update
     * @param meta The meta object that was just modified
     */
    private void updateUploadInProgressItem(View view, NewInfraFileMetaData meta) {
        // The upload key is built from the same four meta fields the cancel handler in bindView
        // uses. Progress is written only when this key equals the key of the file UploadManager is
        // uploading now. Other rows show the bar without changing its value.
        String key;
        FileToUpload filetoUpload = new FileToUpload();
        filetoUpload.mName = meta.mName;
        filetoUpload.mSourcePath = meta.mLocalPath;
        filetoUpload.mDestinationPath = meta.mAbsoluteParentPathId;
        filetoUpload.mbCameraUpload = meta.mCameraUpload;
        key = UploadManager.generateUploadKeyForFile(filetoUpload);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_file_structure_upload_layout);
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.list_file_structure_item_progressbar);
        TextView percentage = (TextView) view.findViewById(R.id.list_file_structure_item_percentage);
        Button cancel = (Button) view.findViewById(R.id.list_file_structure_item_cancel);
        TextView uploaderrorMessage = (TextView) view.findViewById(R.id.list_upload_error_message);

        TextView name = (TextView) view.findViewById(R.id.list_file_structure_item_title);
        TextView info = (TextView) view.findViewById(R.id.list_file_structure_item_info);

        // When there is not enough space, the row shows the error text and cancel button instead
        // of the progress bar and percentage.
        if (meta.mNotEnoughSpaceToUpload) {
            uploaderrorMessage.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
            percentage.setVisibility(View.GONE);
            cancel.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
        } else {
            uploaderrorMessage.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
            percentage.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            // A maximum of 100 lets the progress percent be used directly as the bar value.
            pb.setMax(100);
            name.setTextColor(getResources().getColor(R.color.list_view_item_text_color));
            info.setTextColor(getResources().getColor(R.color.list_view_item_text_color));

            UploadManager uploader = UploadManager.getInstance();
            FileToUpload currentfile = null;
            if (uploader != null) {
                currentfile = uploader.getCurrentUploadingFile();
            }
            String currentUploadingkey = null;
            if (currentfile != null) {
                currentUploadingkey = UploadManager.generateUploadKeyForFile(currentfile);
            }
            if ((currentfile != null) && (key.equals(currentUploadingkey))) {
                pb.setProgress(currentfile.mProgressPercent);
                percentage.setText(Integer.toString(currentfile.mProgressPercent) + "%");
            }
        }


    }

    /**
     * File/folder structure listener - generally used for all network callbacks
     */
    private void setupReceivers() {
        // Each listener that does anything calls onContentChanged on the current loader, which
        // reloads the cursor. A failed folder create or a failed rename changes nothing in the
        // list.
        mFileModificationReceiver = new FileModificationReceiver();

        // Every async change will reload the current loader to re-render the list
        mFileDeleteListener = new FileModificationReceiver.OnFileDeleteListener() {
            @Override
            public void onFileDeletedSuccess() {
                loader.onContentChanged();
            }

            @Override
            public void onFileDeletedFailed() {
                loader.onContentChanged();
            }
        };

        mFilesFavoritedListener = new FileModificationReceiver.OnFilesFavoritedListener() {
            @Override
            public void onFilesFavorited() {
                loader.onContentChanged();
            }
        };

        mFolderCreatedListener = new FileModificationReceiver.OnFolderCreatedListener() {
            @Override
            public void onFolderCreatedSuccess() {
                loader.onContentChanged();
            }

            @Override
            public void onFolderCreatedFailed() {

            }
        };

        mFileMovedListener = new FileModificationReceiver.OnFileMovedListener() {
            @Override
            public void onFileMoved(String fileName) {
                LogUtil.d("Move", "Received broadcast that file moved");
                // Only refresh if 'this' is the activity displaying currently
                if (getActivity() instanceof FileStructureActivity) {
                    loader.onContentChanged();
                }
            }
        };

        mFileRenamedListener = new FileModificationReceiver.OnFileRenameListener() {
            @Override
            public void onFileRenamed() {
                loader.onContentChanged();
            }

            @Override
            public void onFileRenameFailed() {
            }
        };

        // Its actions are registered in onResume alongside the other two receivers.
        mRefreshReceiver = new FileStructureRefreshReceiver();
        mRefreshFilter = new IntentFilter();
        mRefreshFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_PROGRESS");
        mRefreshFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
    }

    private void setMultiWindowMode() {
        LogUtil.d(TAG, "multi window is on");
        // onDrop passes the drop's ClipData to uploadClipData. setupViews attaches this listener
        // to the root view.
        mMultiWindowdl = new SMultiWindowDropListener() {

            // Holds the path of the clip item being processed, overwritten for each item.
            private String mFilepathname = null;

            @TargetApi(11)
            @Override
            public void onDrop(DragEvent event) {
                ClipData clipData = event.getClipData();
                uploadClipData(clipData);
            }


            // With no cursor, no row or no DATA column, the URI's own path is used. Otherwise the
            // DATA column of the first row is used.
            private String getRealPathFromURI(Uri contentURI) {
                String path;
                Cursor cursor = getActivity().getContentResolver().query(contentURI,
                        null, null, null, null);
                if (cursor == null) {
                    path = contentURI.getPath();
                } else {
                    // The cursor is closed in the finally block even when reading the column
                    // throws.
                    try {
                        boolean hasRow = cursor.moveToFirst();
                        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        path = (hasRow && idx >= 0) ? cursor.getString(idx) : contentURI.getPath();
                    } finally {
                        cursor.close();
                    }
                }
                return path;
            }


            @TargetApi(11)
            public void uploadClipData(final ClipData data) {
                // A null clip is ignored. The work runs on a new thread because each item needs a
                // content resolver query and a database write.
                if (data != null) {
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            int count = data.getItemCount();
                            ApplicationPreferences pref = new ApplicationPreferences(getActivity().getApplicationContext());
                            
                            for (int i = 0; i < count; i++) 
                            {
                                ClipData.Item item = data.getItemAt(i);

                                if (item.getText() != null) 
                                {
                                    LogUtil.i(TAG, "SMultiWindowDropListener text : " + item.getText());
                                }

                                // Only URI items are queued. Text and intent items are only
                                // logged.
                                if (item.getUri() != null) 
                                {
                                    Uri uri = item.getUri();
                                    String s = getRealPathFromURI(uri);
                                    mFilepathname = s;                            
                                    File f = new File(mFilepathname);

                                    // Folders are skipped with a toast, which has to be posted to
                                    // the UI thread from this worker.
                                    if(f.isDirectory())
                                    {
                                        // On UI Thread
                                        getActivity().runOnUiThread(new Runnable(){
                                            public void run() {
                                                Toast.makeText(getActivity(), R.string.drag_and_drop_folder_not_allowed, Toast.LENGTH_LONG).show();
                                            }
                                        });

                                        continue;
                                    }

                                    LogUtil.i(TAG, "SMultiWindowDropListener getUri : " + item.getUri() + "path: " + mFilepathname);

                                    
                                    // The file name is the last path segment. Example:
                                    // "/sdcard/DCIM/a.jpg" gives "a.jpg".
                                    String []segments = mFilepathname.split("/");
                                    String fileName = segments[segments.length - 1];
                                    
                                    if (fileName != null && mFilepathname != null
                                            && FileStructureFragment.this.getCurrentAbsolutePathId() != null) 
                                    {
                                        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(getActivity());
                                        // Each file is queued with this folder's path id as its
                                        // destination and the account email from preferences.
                                        db.queueForUpload(fileName, mFilepathname,
                                                FileStructureFragment.this.getCurrentAbsolutePathId(),
                                                pref.getEmail(),
                                                 false,
                                                  false);
                                    }
                                }

                                if (item.getIntent() != null) 
                                {
                                    LogUtil.i(TAG, "SMultiWindowDropListener getIntent : " + item.getIntent().getAction());
                                }
                            }
                            // Runs once after the loop, whether or not any item was queued.
                            UploadManager.startUploadService(getActivity(), false);
                        }
                    });
                    thread.start();

                }
            }


        };
    }

    private boolean isInMultiWindowMode() {
        // Reports whether the device supports multi window. onCreate uses this alone to decide
        // whether to build the drop listener.
        boolean bMultiWindow = SMultiWindowManager.isMultiWindowSupport(getActivity());
        return bMultiWindow;
    }


    /**
     * Manager to receiver upload messages from the upload service
     */
    private class ManualUploadProgressReceiver extends BroadcastReceiver {

        /**
         * The last percent and file seen. A repeat broadcast with the same file and percent is
         * dropped before any view work.
         */
        private int percentage = 0;

        private FileToUpload file = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("Progress", "upload progress receiver with action: " + intent.getAction());
            // Get extra data included in the Intent
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS")) {
                    int p = intent.getIntExtra("upload_percentage_done", 0);
                    FileToUpload f = intent.getParcelableExtra("upload_filetoupload");

                    LogUtil.d("Progress", "progress is: " + p);
                    // Example: two broadcasts for the same file at 40 percent update the row once.
                    // The second returns here.
                    if ((f == null) || (mItemsView == null) || 
                            (file != null && p == percentage && file.equals(f))) {
                        return;
                    }

                    file = f;
                    percentage = p;
                    int position = -1;
                    NewInfraFileMetaData fs = null;
                    // Only rows currently attached to the list are searched. A row matches on
                    // destination path id, name and source path, so an upload whose row is
                    // scrolled off screen updates nothing.
                    for (int i = 0; i < mItemsView.getChildCount(); i++) {
                        fs = (NewInfraFileMetaData) mItemsView.getChildAt(i).getTag();
                        String destpath = file.mDestinationPath;
                        
                        if (destpath.equals(fs.mAbsoluteParentPathId) && file.mName.equals(fs.mName)
                                && file.mSourcePath.equals(fs.mLocalPath)) {
                            position = i;
                            break;
                        }
                    }
                    if (position < 0) {
                        return;
                    }
                    // The error flag is copied onto the row's meta before rendering, so
                    // updateUploadInProgressItem chooses the error layout.
                    fs.mNotEnoughSpaceToUpload = file.mIsNotEnoughSpaceToUpload;

                    View view = mItemsView.getChildAt(position);
                    if (view != null && ViewUtils.isFragmentUIActive(FileStructureFragment.this)) {
                        updateUploadInProgressItem(view, fs);

                        // At 100 percent, and only when hosted by FileStructureActivity with a
                        // refresh listener set, the loader reloads so the row shows its uploaded
                        // state.
                        if ((percentage == 100)
                                && getActivity() instanceof FileStructureActivity
                                && mRefreshListener != null) {
                            loader.onContentChanged();
                        }
                    }
                } else if (action.equals("com.lorlador.android.ACTION_REFRESH_UPLOADS")) {
                    loader.onContentChanged();
                }
            }
        }
    }

    /**
     * Binds each row from the cursor and stores the parsed meta as the row's tag, which the item
     * click handler and the upload receiver read. With mFileSelectable false, files and mirrored
     * items are drawn grey.
     */
    protected class NormalFileAdapter extends LorladorBaseCursorAdapter {

        private LayoutInflater mInflater;

        private boolean mFileSelectable = true;

        /**
         * A listener that triggers the promotional plans window on an OTL error
         */
        private View.OnClickListener mOTLErrorOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                promptForUpgrade();
            }

        };

        public NormalFileAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public NormalFileAdapter(Context context, Cursor c, int flags, boolean fileSelectable) {
            super(context, c, flags);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mFileSelectable = fileSelectable;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.list_file_structure_item, null);
            return view;
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            FileIconView icon = (FileIconView) view.findViewById(R.id.list_file_structure_item_icon);
            TextView name = (TextView) view.findViewById(R.id.list_file_structure_item_title);
            TextView info = (TextView) view.findViewById(R.id.list_file_structure_item_info);
            Button quickaction = (Button) view.findViewById(R.id.list_file_structure_item_quickaction);


            LinearLayout uploadInfoLayout = (LinearLayout) view.findViewById(R.id.list_file_structure_upload_layout);
            final Button uploadCancel = (Button) view.findViewById(R.id.list_file_structure_item_cancel);
            TextView uploadErrorMessage = (TextView) view.findViewById(R.id.list_upload_error_message);

            final NewInfraFileMetaData meta = NewInfraFileMetaData.getMetaFromCursor(cursor);
            view.setTag(meta);

            icon.setFileMetaData(meta);

            cursor.getPosition();
            // The quick action button shows only for an uploaded item that is not a mirror folder,
            // while no action mode is active and quick actions are enabled.
            if (meta.mIsUploaded && mQuickActionEnabled && mActionMode == null && !"mirror_folder".equals(meta.mType)) {
                quickaction.setVisibility(View.VISIBLE);
            } else {
                quickaction.setVisibility(View.GONE);
            }

            if (mQuickActionEnabled && quickaction.isEnabled()) {
                quickaction.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        QueryDBforQuickActionTask quickActionTask = new QueryDBforQuickActionTask(view, getActivity(), meta, true, FileStructureFragment.this);
                        // The task runs on the thread pool executor, so it can run in parallel
                        // with other async tasks.
                        quickActionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                });
            }

            // Add listener to the Cancel Button
            uploadCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentCancel = uploadCancel;
                    FragmentManager fm = getFragmentManager();
                    ConfirmRemoveAfileUploadDialog dlgFragment;

                    // The tag check keeps a second tap from opening a second dialog. The dialog
                    // targets this fragment with 4000, so a confirmed result reaches
                    // onActivityResult.
                    if (fm.findFragmentByTag("confirm_remove_a_upload") == null) {
                        FileToUpload filetoUpload = new FileToUpload();
                        filetoUpload.mName = meta.mName;
                        filetoUpload.mSourcePath = meta.mLocalPath;
                        filetoUpload.mDestinationPath = meta.mAbsoluteParentPathId;
                        filetoUpload.mbCameraUpload = meta.mCameraUpload;

                        if (filetoUpload != null) {
                            dlgFragment = ConfirmRemoveAfileUploadDialog.newInstance(filetoUpload);
                            dlgFragment.setTargetFragment(FileStructureFragment.this, 4000);
                            dlgFragment.show(fm, "confirm_remove_a_upload");
                        }
                    }
                }
            });

            // For a pending upload, the info line shows the source folder: every occurrence of the
            // name is removed from the local path. Example: "/sdcard/Pics/a.jpg" named "a.jpg"
            // gives "/sdcard/Pics/".
            if (isPendingUploadItem(meta)) {
                String sourceText = meta.mLocalPath;
                sourceText = sourceText.replace(meta.mName, "");
                uploadCancel.setVisibility(View.VISIBLE);
                info.setText(sourceText);

                // Check if this is an OTL error
                if (meta.mNotEnoughSpaceToUpload) {
                    uploadErrorMessage.setVisibility(View.VISIBLE);
                    uploadErrorMessage.setOnClickListener(mOTLErrorOnClickListener);
                    uploadInfoLayout.setVisibility(View.GONE);
                } else {
                    uploadInfoLayout.setVisibility(View.VISIBLE);
                    uploadErrorMessage.setVisibility(View.GONE);
                }

            } else {
                // Rows are recycled, so the upload views and colors are reset for rows that are
                // not pending.
                uploadInfoLayout.setVisibility(View.GONE);
                uploadCancel.setVisibility(View.GONE);
                uploadErrorMessage.setVisibility(View.GONE);
                name.setTextColor(getResources().getColor(R.color.list_view_item_text_color));
                info.setTextColor(getResources().getColor(R.color.list_view_item_text_color));
            }

            // Inside the destination chooser, a folder that is among the items being moved is
            // drawn grey so it stands out as a target.
            boolean bIsMovingFolder = false;

            // This call back is only for FileChooseDestinationActivity
            if (getActivity() instanceof FileChooseDestinationActivity) {
                if ((meta.mType != null) && (meta.mType.equals("folder"))) {
                    bIsMovingFolder = ((FileChooseDestinationActivity) getActivity()).isCurrentMetaFilesToMove(meta);
                }
            }

            // && binds tighter than ||, so a folder being moved is greyed even when rows are
            // selectable.
            if ((mFileSelectable == false) && ((meta.mType == null) || (meta.mType.equals("file")) || (meta.mIsMirrored))
                    || bIsMovingFolder) {
                name.setTextColor(Color.GRAY);
                info.setTextColor(Color.GRAY);
            } else {
                name.setTextColor(getResources().getColor(R.color.list_view_item_text_color));
                info.setTextColor(getResources().getColor(R.color.list_view_item_text_color));
            }

            // Runs last, so for an uploaded item its size text replaces the text set above.
            setFileInfo(name, info, meta);
        }

        private void setFileInfo(TextView fileName,
                TextView fileInfo, NewInfraFileMetaData meta) {
            fileName.setText(meta.mName);

            String fileType = meta.mType;
            // Folders and mirror folders hide the info line. A null type keeps it visible.
            if (fileType != null && (fileType.equals("folder") || fileType.equals("mirror_folder"))) {
                fileInfo.setVisibility(View.GONE);
            } else {
                fileInfo.setVisibility(View.VISIBLE);
            }

            // Size text is set only for uploaded items. A pending upload therefore keeps the
            // source folder written above, and a size that is not a number clears the text.
            if(meta.mSize != null && meta.mIsUploaded) {
                try {
                    fileInfo.setText(StorageUtil.humanReadableByteCount(Long.valueOf(meta.mSize), true));
                } catch(NumberFormatException nfe) {
                    nfe.printStackTrace();
                    fileInfo.setText("");
                }
            }
        }

        private boolean isPendingUploadItem(NewInfraFileMetaData meta) {
            // Pending means a non-empty local path, not yet uploaded, and a type other than
            // "folder". A null type also counts.
            return ((meta.mLocalPath != null) && !meta.mLocalPath.isEmpty() && (meta.mType == null || !meta.mType.equals("folder"))
                    && !meta.mIsUploaded);
        }

        @Override
        public boolean isEnabled(int position) {
            // Only uploaded rows are clickable, so pending uploads ignore taps. A null meta leaves
            // the row enabled.
            boolean enabled = true;

            final Cursor cursor = (Cursor) getItem(position);
            NewInfraFileMetaData meta = NewInfraFileMetaData.getMetaFromCursor(cursor);

            if (meta != null) {
                enabled = meta.mIsUploaded;
            }

            return enabled;
        }
    }

    private class FileStructureRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "Refresh receiver called " + intent.getAction());
            // Only the finish action is acted on. It reloads the list, stops the spinner, shows
            // the floating menu where uploads are allowed, and restores the menu hidden by
            // onNetworkRefresh.
            if (intent.getAction().equals("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH")) {
                loader.onContentChanged();
                getRefreshLayout().setRefreshing(false);

                if (mFabMenu != null && canUploadHere()) {
                    mFabMenu.setVisibility(View.VISIBLE);
                }

                setMenuVisibility(true);
            }
        }
    }

    /**
     * Being static, it holds no reference to the fragment. Its parent, filter and sort are fixed
     * when it is built, so a new sort needs a new loader from restartLoader.
     */
    private static class NormalFileLoader extends AsyncLoader<Object> {
        private NewInfraLorladorDatabase mDb;
        private String mParentId;
        private String mFilter;
        private int mSort;

        public NormalFileLoader(Context context, String parentId, String filter, int sort) {
            super(context);

            mDb = NewInfraLorladorDatabase.getInstance(context);
            mParentId = parentId;
            mFilter = filter;
            mSort = sort;
        }

        @Override
        public Cursor loadInBackground() {
            LogUtil.d(TAG, "Get content with parent id: " + mParentId);
            // The database query runs on the loader's background thread. The returned cursor goes
            // to onLoadFinished.
            Cursor c = mDb.getItemsInPathAsCursor(mParentId, mFilter, mSort);
            LogUtil.d(TAG, "The cursor count is " + c.getCount());
            return c;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.new_folder_fab:
                FlurryAgent.logEvent("MyDrive_plusicon_newfolder_v1");
                // The create-folder dialog gets this folder's path id as the place for the new
                // folder. It is committed with state loss allowed.
                CreateFolderFragment createFolder = CreateFolderFragment.newInstance(FileStructureFragment.this.getCurrentAbsolutePathId());
                mFragmentManager.beginTransaction().add(createFolder, null).commitAllowingStateLoss();
                mFabMenu.close(false);
                break;

            case R.id.upload_here_fab:
                FlurryAgent.logEvent("MyDrive_plusicon_uploadhere_v1");
                Intent fileExplorer = new Intent(getActivity(),
                        FileExplorerActivity.class);

                fileExplorer.setAction("com.lorlador.android.ACTION_SELECT_FILES_FOR_UPLOAD");

                fileExplorer.putExtra("upload_destination",
                        FileStructureFragment.this.getCurrentAbsolutePathId());

                // The activity starts the explorer with request code 5000, so the result is
                // delivered to the activity, not to this fragment's onActivityResult.
                getActivity().startActivityForResult(fileExplorer,
                        5000);
                mFabMenu.close(false);
                break;

            default:
                break;
        }
    }

    @Subscribe
    public void receivedBannerMessage(LorladorInAppMessage message) {
        LogUtil.d(TAG, "Banner message was received " + message);
        if (message.isVisible()) {
            LorladorInAppMessage.Action mAction = null;


            // The first action with a URI is used. If none has one, a visible message adds no
            // banner. A message that is not visible hides the banner.
            for (LorladorInAppMessage.Action action : message.getActions()) {
                if (action.getUri() != null) {
                    mAction = action;
                    break;
                }
            }

            if (mAction != null) {
                addFreeTrailBanner(fileStructureLayout, message.getBody(), mAction.getText(), mAction.getUri());
            }
        } else {
            showFreeTrailBanner(false);
        }
    }
}
