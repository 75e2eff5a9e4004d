/*
 * Shows the user's favorite files in a RecyclerView fed by a background cursor loader, and draws
 * download progress into rows that are still downloading. A title string from the caller picks the
 * query: the first entry of the favorites_fragment_titles array lists all favorite downloads, the
 * second lists favorite images, and any other value gives no cursor. The sort type travels to the
 * loader in the bundle under "sort_by" and is persisted through ApplicationPreferences by
 * sortListBy. Progress comes from local broadcasts stored in DownloadReceiver and read back by the
 * adapter on each rebind. Unfavoriting goes through a confirmation dialog whose result returns to
 * onActivityResult.
 */
package com.lorlador.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorDebug;
import com.lorlador.android.R;
import com.lorlador.android.adapters.CursorRecyclerViewAdapter;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.data.NewInfraLorladorDatabase.DownloadType;
import com.lorlador.android.data.NewInfraLorladorDatabase.DownloadWhich;
import com.lorlador.android.fragments.dialogs.ConfirmUnfavoriteDialog;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.tasks.GetDownloadCountTask;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.StorageUtil;
import com.lorlador.android.views.FileIconView;
import com.lorlador.android.views.RecyclerEmptyView;

import java.util.LinkedHashMap;

/**
 * FavoritesFragment lists favorite files, including <br>
 * downloading or favorite files and pictures<br>
 */
public class FavoritesFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = FavoritesFragment.class.getSimpleName();

    // LOADERS
    private static final int LOADER_FAVORITES = 1;

    // RESULTS
    private static final int UNFAVORITE_DLG = 1;

    // DIALOG TAGS
    private static final String CONFIRM_UNFAVORITE_DLG_TAG = "confirmUnfavorite";

    // Current filter string
    protected String mCurrentFilter;

    private FavAdapter mFavAdapter;
    private RecyclerEmptyView mFavRecyclerView;

    // Receiver
    private IntentFilter mDownloadFilter;
    /**
     * Created in onCreate and also read by FavAdapter to find the row whose download is in
     * progress.
     */
    private DownloadReceiver mDownloadReceiver;

    // Resume button for resume all
    private Button mResumeButton;
    private ApplicationPreferences mPrefs;

    /**
     * Held in a plain field rather than in fragment arguments. requery and sortListBy replace it,
     * and the loader reads whatever value is current when it is created.
     */
    private String mFavoriteTitle;

    public FavoritesFragment() {

    }

    /**
     * The title is set directly on the new instance before the fragment is attached.
     */
    public static FavoritesFragment newInstance(String favoriteTitle) {
        FavoritesFragment favoritesFragment = new FavoritesFragment();
        favoritesFragment.mFavoriteTitle = favoriteTitle;
        return favoritesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = new ApplicationPreferences(getActivity());

        // Instantiate a download refresh receiver
        mDownloadReceiver = new DownloadReceiver();

        // Create a intent filter
        mDownloadFilter = new IntentFilter("com.lorlador.android.ACTION_DOWNLOAD_IN_PROGRESS");

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resume button
        mResumeButton = (Button) view.findViewById(R.id.favorites_resume);
        // Starts hidden. refreshResumeButton then hands the button to GetDownloadCountTask for
        // favorite downloads.
        mResumeButton.setVisibility(View.GONE);

        mFavRecyclerView = (RecyclerEmptyView) view.findViewById(R.id.favorites_recyclerview);


        refreshResumeButton();

        View emptyView = view.findViewById(R.id.favorites_list_empty_view);
        mFavRecyclerView.setEmptyView(emptyView);

        mFavRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter starts with no cursor, so the list stays empty until onLoadFinished swaps in
        // the loader's result.
        mFavAdapter = new FavAdapter(getActivity(), null);
        mFavRecyclerView.setAdapter(mFavAdapter);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Bundle bundle = new Bundle();

        // initLoader reuses an existing loader with this id and then ignores the bundle, so the
        // saved sort applies only when the loader is first created.
        int sort = this.mPrefs.getFavoritesSortType();
        bundle.putInt("sort_by", sort);

        // Initialize Loaders
        getLoaderManager().initLoader(LOADER_FAVORITES, bundle, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress updates arrive only while the fragment is resumed; onPause removes the same
        // receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadReceiver, mDownloadFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code matches the one set with setTargetFragment in the cancel handler. data
        // is expected to carry extras with "file_name", which is inserted into the snackbar
        // message.
        if (requestCode == UNFAVORITE_DLG && resultCode == Activity.RESULT_OK) {
            String filename = data.getExtras().getString("file_name").toString();
            Snackbar.make(getView(), getString(R.string.notification_favorites_cancel, filename), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Requery database for list.
     */
    public void requery(String favoriteTitle) {
        System.out.println("The title is " + favoriteTitle);
        // A null title is ignored and nothing reloads. The timer started here is ended in
        // onLoadFinished, which also records the item count.
        if (favoriteTitle != null) {
            LorladorDebug.beginTimer("Favorites");
            this.mFavoriteTitle = favoriteTitle;
            Bundle bundle = new Bundle();
            int sort = this.mPrefs.getFavoritesSortType();
            bundle.putInt("sort_by", sort);
            // restartLoader drops the current loader and builds a new one through onCreateLoader,
            // which picks up the new title and sort.
            getLoaderManager().restartLoader(LOADER_FAVORITES, bundle, this);
        }
    }

    /**
     * Only image and audio MIME types get an action bundle; any other type passes a null bundle.
     * The returned intent may be null, and the row click handler checks for that before starting
     * an activity.
     */
    private Intent getIntentForFile(NewInfraFileMetaData file) {
        Bundle b = null;
        // photo
        if (file.mMime.contains("image")) {
            b = new Bundle();
            b.putString("com.lorlador.android.ACTION", "com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FAVORITES");
        }

        // music
        else if (file.mMime.contains("audio")) {
            b = new Bundle();
            b.putString("com.lorlador.android.ACTION", "com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FAVORITES");
        }

        return LorladorUtil.getIntentForMime(getActivity(), file, b);
    }

    public void sortListBy(int sort, String favoriteTitle) {

        if (favoriteTitle != null) {
            this.mFavoriteTitle = favoriteTitle;
            // Unlike requery, the sort comes from the caller rather than from preferences.
            Bundle bundle = new Bundle();
            bundle.putInt("sort_by", sort);
            getLoaderManager().restartLoader(LOADER_FAVORITES, bundle, this);
            // Stored after the restart so later requery and onActivityCreated calls reuse this
            // sort.
            mPrefs.setFavoritesSortType(sort);
        }
    }

    // ========================================
    // LOADERS
    // ========================================

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Missing args leave the sort at 0.
        int sort = 0;
        if (args != null) {
            sort = args.getInt("sort_by");
        }
        // Any id other than LOADER_FAVORITES returns a null loader.
        switch (id) {
            case LOADER_FAVORITES:
                // mCurrentFilter and mFavoriteTitle are read at this point, so later changes take
                // effect only on the next restart.
                loader = new FavoritesLoader(getActivity(), mCurrentFilter,
                        sort, this.mFavoriteTitle);
                break;

            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        System.out.println("The favorite adapter is " + this.mFavAdapter);
        // swapCursor hands the new rows to the adapter. The timing entry is logged only for a
        // non-null cursor; for example, 12 rows give {"items": "12"}.
        if (this.mFavAdapter != null)
            this.mFavAdapter.swapCursor(cursor);
        LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
        if (cursor != null) {
            info.put("items", Integer.valueOf(cursor.getCount()).toString());
            LorladorDebug.endTimer("Favorites", info);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Runs when the loader's data is about to become invalid. Swapping in null stops the
        // adapter from reading that cursor.
        if (this.mFavAdapter != null)
            this.mFavAdapter.swapCursor(null);
    }

    // ======================================
    // DATA REFRESH
    // ======================================

    public void refreshResumeButton() {
        // The task receives DownloadType.FAVORITE and the resume button; what the button shows is
        // decided by that task.
        GetDownloadCountTask getcountTask = new GetDownloadCountTask(getActivity(), DownloadType.FAVORITE,
                mResumeButton);
        getcountTask.execute();
    }

    // =======================================
    // DOWNLOAD_REFRESH BROADCAST RECEIVER
    // =======================================

    /**
     * Broadcast receiver sent to this fragment when a download is in progress
     */
    private class DownloadReceiver extends BroadcastReceiver {

        /**
         * Reset to 0 on every broadcast, so an intent without the extra reports 0.
         */
        private int percentage = 0;

        /**
         * Holds the file from the most recent broadcast. Only one file and one percentage are kept
         * at a time.
         */
        private NewInfraFileMetaData file = null;

        public DownloadReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            percentage = 0;
            if (intent != null) {
                percentage = intent.getIntExtra("download_percentage_done", 0);
                file = intent.getParcelableExtra("download_filemetadata");
            }

            // Rebinds every row. Only an incomplete row whose name equals this file's mName shows
            // the stored percentage. Example: a broadcast of 45 for "song.mp3" sets that row's bar
            // to 45 and its text to "45%", while other incomplete rows show 0%.
            mFavAdapter.notifyDataSetChanged();

        }

        public NewInfraFileMetaData getFile() {
            return file;
        }

        public int getPercentage() {
            return percentage;
        }
    }

    // =====================================
    // LOADERS
    // =====================================

    private static class FavoritesLoader extends AsyncLoader<Cursor> {

        private Context mContext;

        private NewInfraLorladorDatabase mDb;

        private String mFilter;

        private int mSort;

        private String mFavoriteTitle;

        public FavoritesLoader(Context context, String filter, int sort, String favoriteTitle) {
            super(context);
            this.mDb = NewInfraLorladorDatabase.getInstance(context);
            this.mFilter = filter;
            this.mSort = sort;
            this.mFavoriteTitle = favoriteTitle;
            this.mContext = context;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = null;

            // Precondition: the array must hold at least two entries, because a title that does
            // not equal the first entry is compared with the second.
            String[] mTitles = mContext.getResources().getStringArray(R.array.favorites_fragment_titles);
            // A null title yields a null cursor, which onLoadFinished swaps into the adapter
            // without logging a count.
            if (mFavoriteTitle == null) {
                c = null;
            } else if (mFavoriteTitle.equals(mTitles[0])) {
                c = this.mDb.getDownloads(DownloadType.FAVORITE, DownloadWhich.ALL, this.mFilter, this.mSort);
            } else if (mFavoriteTitle.equals(mTitles[1])) {
                // Favorites are narrowed by the "%image%" argument, with the same filter and sort
                // as the first case.
                c = this.mDb.getFileFromFavorites("%image%", this.mFilter, this.mSort);
            }

            return c;

        }
    }

    // =====================================
    // LIST ADAPTER
    // =====================================
    private class FavAdapter extends CursorRecyclerViewAdapter<FavoritesFragment.FavAdapter.ViewHolder> {

        public FavAdapter(Context context, Cursor mCursor) {
            super(context, mCursor);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor, int position) {

            // A fresh object is built for each bind. It is final so the click listeners below
            // capture this row's file rather than wherever the cursor points later.
            final NewInfraFileMetaData favFile = new NewInfraFileMetaData();
            NewInfraFileMetaData.mapMetaFromCursor(cursor, favFile);

            viewHolder.icon.setFileMetaData(favFile);
            viewHolder.name.setText(favFile.mName);

            // If mSize does not parse as a long, the info text is cleared, so a recycled row
            // does not keep the previous file's size.
            try {
                viewHolder.info.setText(StorageUtil.humanReadableByteCount(Long.valueOf(favFile.mSize), true));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                viewHolder.info.setText("");
            }

            // PROGRESS
            if (favFile.mDownloadComplete) {
                // Completed rows hide the bar and the percentage text and collapse their progress
                // layout with GONE.
                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                viewHolder.percentage.setVisibility(View.INVISIBLE);
                viewHolder.progressBarLayout.setVisibility(View.GONE);
            } else {
                // PROGRESSBAR
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.percentage.setVisibility(View.VISIBLE);
                viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
                // The downloading file is matched by comparing its mName with the text just set on
                // this row, which is favFile.mName.
                if (mDownloadReceiver != null && mDownloadReceiver.getFile() != null && mDownloadReceiver.getFile().mName.equals(viewHolder.name.getText().toString())) {
                    viewHolder.progressBar.setProgress(mDownloadReceiver.getPercentage());
                    viewHolder.percentage.setText(Integer.toString(mDownloadReceiver.getPercentage()) + "%");
                } else {
                    viewHolder.progressBar.setProgress(0);
                    viewHolder.percentage.setText("0%");
                }

            }

            // The tag lookup prevents a second confirmation dialog while one is already showing.
            // The dialog targets this fragment with UNFAVORITE_DLG, so its result arrives in
            // onActivityResult.
            viewHolder.cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Make sure to have one off dialogs
                    if (getFragmentManager().findFragmentByTag(CONFIRM_UNFAVORITE_DLG_TAG) == null)
                    {
                        // Create an instance of ConfirmUnfavoriteDialog
                        ConfirmUnfavoriteDialog dlgFragment = ConfirmUnfavoriteDialog.newInstance(favFile, favFile.mIsFavorite);

                        getFragmentManager().beginTransaction();
                        dlgFragment.setTargetFragment(FavoritesFragment.this, UNFAVORITE_DLG);

                        // Show ConfirmUnfavoriteDialog.
                        dlgFragment.show(getFragmentManager(), CONFIRM_UNFAVORITE_DLG_TAG);
                    }


                }
            });

            // Completed files open through getIntentForFile, and nothing happens when no intent is
            // found. Files still downloading show an error dialog with the downloading message
            // instead.
            viewHolder.view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // download done, open it
                    if (favFile.mDownloadComplete) {
                        Intent action = getIntentForFile(favFile);
                        if (action == null)
                            return;
                        startActivity(action);

                        // still downloading
                    } else {
                        ErrorAlertDialogFragment f = ErrorAlertDialogFragment.newInstance(null, getActivity().getString(R.string.favorite_downloading_message),false);
                        f.show(getFragmentManager(), null);
                    }
                }
            });

        }

        @Override
        public FavoritesFragment.FavAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated detached from the parent, because RecyclerView attaches the row view
            // itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_favorites_item, parent, false);
            FavoritesFragment.FavAdapter.ViewHolder vh = new FavoritesFragment.FavAdapter.ViewHolder(v);
            return vh;
        }


        // Creates the holder pattern
        public class ViewHolder extends RecyclerView.ViewHolder   {

            public FileIconView icon;
            public TextView name;
            public TextView info;
            public ProgressBar progressBar;
            public ToggleButton cancel;
            public TextView percentage;
            public RelativeLayout progressBarLayout;
            public View view;


            public ViewHolder(View itemView) {
                super(itemView);

                icon = (FileIconView) itemView
                        .findViewById(R.id.list_favorites_item_icon);
                name = (TextView) itemView
                        .findViewById(R.id.list_favorite_item_title);
                info = (TextView) itemView
                        .findViewById(R.id.list_favorite_item_info);
                progressBar = (ProgressBar) itemView
                        .findViewById(R.id.list_favorite_progressbar);
                cancel = (ToggleButton) itemView
                        .findViewById(R.id.list_favorite_cancel);
                percentage = (TextView) itemView
                        .findViewById(R.id.list_favorite_item_percentage);
                progressBarLayout = (RelativeLayout) itemView.findViewById(R.id.list_favorite_progress_layout);
                view = (View) itemView.findViewById(R.id.list_item_view);


                // The bar's range is 0 to 100, matching the percentage carried by the download
                // broadcast.
                progressBar.setMax(100);

            }

        }

    }

    /**
     * getChildCount counts the row views currently attached to the RecyclerView. It can be lower
     * than the number of cursor rows when the list is longer than the screen.
     */
    public int getListItemCount(){
        return this.mFavRecyclerView.getChildCount();

    }

}
