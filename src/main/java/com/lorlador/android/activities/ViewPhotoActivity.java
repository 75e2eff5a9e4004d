/*
 * A full-screen photo viewer hosts one ViewPhotoFragment and controls an auto-hiding toolbar and,
 * on API 19 and newer, immersive system bars. toggleActionBar shows the hidden bar and posts a
 * delayed message; its handler hides the bar and, on 19 and above, the system bars three seconds
 * later. Opening the options menu cancels that message, and closing the menu toggles again. Menu
 * actions look up the fragment by tag and act on its current item: favorite, share link, export
 * through a folder picker whose result starts the export service, and delete with confirmation.
 */
package com.lorlador.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.ViewPhotoFragment;
import com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.StorageUtil;

@SuppressLint("NewApi")
public class ViewPhotoActivity extends CheckPasscodeLockFragmentActivity {
    private static final String TAG = ViewPhotoActivity.class.getSimpleName();
    public static final String VIEW_ACTION = "view_action";
    public static final String EXTRA_CURRENT_PHOTO_POSITION = "extra_photo_position";
    public static final String EXTRA_CURRENT_ALBUM = "extra_album_name";
    private static final String TAG_VIEW_PHOTO_FRAGMENT = "view_photo_fragment";

    /**
     * The handler does not check m.what, so any message hides the bars; this code is the only one
     * sent and removed.
     */
    private static final int MESSAGE_HIDE_BAR = 1000;
    /**
     * Created without a Looper, it binds to the thread that builds the activity, so the hide runs
     * on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            getSupportActionBar().hide();
            if (LorladorUtil.getSDKVersion() >= 19) {
                hideSystemUI();
            }
        }
    };
    private ActionBar.OnMenuVisibilityListener mMenuVisibilityListener = new ActionBar.OnMenuVisibilityListener() {

        @Override
        public void onMenuVisibilityChanged(boolean isVisible) {
            if (isVisible) {
                // keep the action bar shown while the options menu is open
                mHandler.removeMessages(MESSAGE_HIDE_BAR);
            } else {
                // the menu was closed, toggle the action bar again
                toggleActionBar();
            }
        }
    };

    private View mDecorView;

    @SuppressLint("NewApi")
    public boolean isVisible() {
        // On 19 and above this reports whether HIDE_NAVIGATION is clear. Below 19 that flag is
        // never set by this class, so the method reports true.
        return LorladorUtil.getSDKVersion() >= 19 ? (mDecorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                : true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // turn on the full screen mode to close the status bar on older versions
        if (LorladorUtil.getSDKVersion() < 19) {
            // These calls come before super.onCreate and setContentView, because a window feature
            // has to be requested before content is added.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_photo_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDecorView = getWindow().getDecorView();
        // Keeps the toolbar in step with the system bars: when FULLSCREEN clears, for example
        // because the user swiped the bars in, the toolbar shows, and otherwise it hides. No
        // auto-hide message is posted from here.
        mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int flags) {
                LogUtil.d(TAG, "----onSystemUiVisibilityChange----=");
                if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    LogUtil.d(TAG, "----onSystemUiVisibilityChange----=VISIBLE");
                    getSupportActionBar().show();
                }else{
                    getSupportActionBar().hide();
                }
            }
        });

        Intent intent = getIntent();
        String action = intent.getAction();
        Album album = intent.getParcelableExtra(EXTRA_CURRENT_ALBUM);
        NewInfraFileMetaData file = intent.getParcelableExtra("file_metadata");
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores it under the same tag, which every findFragmentByTag here relies on; the
        // position passed is always 0.
        if (savedInstanceState == null) {
            ViewPhotoFragment viewPhoto = ViewPhotoFragment.newInstance(action, album, 0, file);
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, viewPhoto, TAG_VIEW_PHOTO_FRAGMENT);
            fragmentTransaction.commit();
        }

        toggleActionBar();
    }

    /**
     * Pending hides are removed first so repeated taps never stack timers. For example, showing
     * the bar starts a 3000 ms hide, a tap two seconds later hides it at once, and showing it
     * again restarts the full 3000 ms.
     */
    public void toggleActionBar() {
        mHandler.removeMessages(MESSAGE_HIDE_BAR);
        LogUtil.d(TAG, "----toggleActionBar----=");
        if (!getSupportActionBar().isShowing()) {
            getSupportActionBar().show();
            LogUtil.d(TAG, "----toggleActionBar----=VISIBLE");
            mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_BAR, 3 * 1000);
        } else {
            getSupportActionBar().hide();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_photo_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        setupCurrentItemInfo(menu);
        return true;
    }

    private void setupMenuVisibilityListener() {
        getSupportActionBar().addOnMenuVisibilityListener(mMenuVisibilityListener);
    }

    private void removeMenuVisibilityListener() {
        getSupportActionBar().removeOnMenuVisibilityListener(mMenuVisibilityListener);
    }

    private void setupCurrentItemInfo(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_favorite);
        MenuItem mDeleteItem = menu.findItem(R.id.menu_delete);
        ViewPhotoFragment f = (ViewPhotoFragment) mFragmentManager.findFragmentByTag(TAG_VIEW_PHOTO_FRAGMENT);
        Intent intent = getIntent();
        Album album = intent.getParcelableExtra(EXTRA_CURRENT_ALBUM);
        NewInfraFileMetaData file = intent.getParcelableExtra("file_metadata");

        // Without an album, the star reflects the file from the launch intent; with an album, it
        // reflects the fragment's current item. Delete visibility always comes from the intent's
        // file.
        if (album == null) {
            if (file.mIsFavorite) {
                item.setIcon(R.drawable.rate_star_med_on);
            } else {
                item.setIcon(R.drawable.rate_star_med_off);
            }
        } else {
            if (f.isCurrentFavorite()) {
                item.setIcon(R.drawable.rate_star_med_on);
            } else {
                item.setIcon(R.drawable.rate_star_med_off);
            }
        }

        if (file.mIsMirrored) {
            mDeleteItem.setVisible(false);
        } else {
            mDeleteItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_favorite:
            // The favorite state changes only when the storage check returns true; the event is
            // consumed either way.
            if (StorageUtil.checkExternalStorageWithMessage(getApplicationContext())) {
                updateFavoriteState();
            }
            return true;
        case R.id.menu_share: {
            ViewPhotoFragment f = (ViewPhotoFragment) mFragmentManager.findFragmentByTag(TAG_VIEW_PHOTO_FRAGMENT);
            NewInfraFileMetaData file = f.getPrimaryItem();
            GenerateShareLinkFragment fragment = GenerateShareLinkFragment.newInstance(file);
            fragment.show(mFragmentManager, null);
            return true;
        }
        case R.id.menu_export: {
            ViewPhotoFragment f = (ViewPhotoFragment) mFragmentManager.findFragmentByTag(TAG_VIEW_PHOTO_FRAGMENT);
            NewInfraFileMetaData file = f.getPrimaryItem();
            Intent intent = new Intent(this, FileExplorerActivity.class);
            intent.setAction("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY");
            intent.putExtra("file_metadata", file);
            // Request code 10000 is matched in onActivityResult, where result code 3006 triggers
            // the export.
            startActivityForResult(intent, 10000);
            return true;
        }
        case R.id.menu_delete: {
            ViewPhotoFragment f = (ViewPhotoFragment) mFragmentManager.findFragmentByTag(TAG_VIEW_PHOTO_FRAGMENT);
            NewInfraFileMetaData file = f.getPrimaryItem();
            DeleteConfirmationFragment confirm = DeleteConfirmationFragment.newInstance(file);
            // The dialog is added through the fragment's own manager with commitAllowingStateLoss,
            // so the commit does not throw if state has already been saved.
            f.getFragmentManager().beginTransaction().add(confirm, null).commitAllowingStateLoss();
            return true;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered here and removed in onPause, so it is attached only while the
        // activity is in the foreground and never twice.
        setupMenuVisibilityListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        removeMenuVisibilityListener();
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu re-read the favorite and delete state.
     */
    public void updateCurrentItemInfo() {
        supportInvalidateOptionsMenu();
    }

    public void updateFavoriteState() {
        ViewPhotoFragment f = (ViewPhotoFragment) mFragmentManager.findFragmentByTag(TAG_VIEW_PHOTO_FRAGMENT);
        f.updateFavoriteState();
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000) {
            LogUtil.v(TAG, "activityResult--CHOOSE_DESTINATION_DOWNLOAD_TO_REQUEST-");
            if (resultCode == 3006) {
                // The picker returns several files under "file_metadatas" and a single file under
                // "file_metadata"; whichever is present is sent to the export service.
                Parcelable[] p = data.getParcelableArrayExtra("file_metadatas");
                if (p == null) {
                    NewInfraFileMetaData afiletobedownloaded = (NewInfraFileMetaData) data
                            .getParcelableExtra("file_metadata");
                    LorladorExportService.exportService(this, afiletobedownloaded);
                } else {
                    NewInfraFileMetaData[] fileTobeDownloaded = FileUtil.convertParcelableArrayToFileMetaDataArray(p);
                    LorladorExportService.exportService(this, fileTobeDownloaded);
                }
            }
        }
    }
    
    @SuppressLint("NewApi")
    public void hideSystemUI(){
        if (LorladorUtil.getSDKVersion() >= 19) {
            if(mDecorView!=null){
                // IMMERSIVE_STICKY lets a swipe reveal the bars only briefly. The LAYOUT flags
                // keep content laid out behind the bars so it does not shift when they toggle.
                mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
            }
        }
    }

    @SuppressLint("NewApi")
    public void showSystemUI(){
        if (LorladorUtil.getSDKVersion() >= 19) {
            if(mDecorView!=null){
                // The same layout flags as hideSystemUI are kept and only the hide flags are
                // dropped, so the bars come back without the content being laid out again.
                mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The bars are hidden again whenever the window regains focus, for example after a dialog
        // closes or the user returns to the activity.
        if (hasFocus) { 
            hideSystemUI();
        }
    }
}
