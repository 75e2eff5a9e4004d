/*
 * Hosts the device file explorer, collects the files the user picks for upload, and queues them.
 * The fragment fills mFilesToUpload and mCheckBoxesMap through the getters. Those two, plus the
 * upload destination, are written in onSaveInstanceState and read back in onCreate so selections
 * survive recreation. upload() writes one queue entry per picked path on a background thread and
 * then starts the upload service.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.FileExplorerFragment;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.utils.SparseBooleanArrayParcelable;
import com.lorlador.android.utils.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This activity displays the Phones explorer fragment view and passes the
 * selected file's paths to be uploaded.
 */
public class FileExplorerActivity extends CheckPasscodeLockFragmentActivity {

    private static final String TAG = FileExplorerActivity.class
            .getSimpleName();
    /**
     * Checkbox states stored per string key, so checkbox states can be restored per key.
     */
    private HashMap<String, SparseBooleanArrayParcelable> mCheckBoxesMap;
    private ArrayList<String> mFilesToUpload;
    private static final String EXTRA_FILES_TO_UPLOAD_LIST = "files_to_upload_list";
    private static final String EXTRA_CHECK_BOXES_MAP = "check_boxes_map";
    private String mFileUploadDestination;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout_with_drawer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String action = getIntent().getAction();
        // An intent without an action ends the activity, but the rest of onCreate still runs.
        if(action == null) {
            finish();
        }

        if (savedInstanceState == null) {
            FileExplorerFragment fragment;
            // The explorer opens at the root path "/". Its tag is the fragment tag plus that path,
            // so each path gets its own tag.
            if(StorageUtil.externalStorageWritable()) {
                fragment = FileExplorerFragment.newInstance("/");
                FragmentTransaction fragmentTransaction = mFragmentManager
                        .beginTransaction();
                fragmentTransaction.add(R.id.general_fragment_container,
                        fragment, FileExplorerFragment.FRAGMENT_TAG + "/");
                fragmentTransaction.commit();
            } else {
                // When external storage is not writable, the activity shows a message and closes
                // instead of adding the fragment.
                Snackbar.make(findViewById(R.id.drawer_layout),
                        R.string.upload_unable_to_upload_in_directory_message, Snackbar.LENGTH_SHORT).show();
                finish();
            }

            // A fresh start begins with empty selections and takes the destination from the intent
            // extra.
            mFilesToUpload = new ArrayList<String>();
            mCheckBoxesMap = new HashMap<String, SparseBooleanArrayParcelable>();
            mFileUploadDestination = getIntent().getStringExtra("upload_destination");
        } else {
            // These casts assume the bundle holds the same types that onSaveInstanceState stored
            // under these keys.
            mFilesToUpload = (ArrayList<String>) savedInstanceState
                    .getSerializable(EXTRA_FILES_TO_UPLOAD_LIST);
            mCheckBoxesMap = (HashMap<String, SparseBooleanArrayParcelable>) savedInstanceState
                    .getSerializable(EXTRA_CHECK_BOXES_MAP);
            // The key "upload_destination" is used both for the intent extra and for the saved
            // state.
            mFileUploadDestination = savedInstanceState
                    .getString("upload_destination");
        }

        // The action bar is set up and then hidden.
        getSupportActionBar().hide();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_CHECK_BOXES_MAP, mCheckBoxesMap);
        outState.putSerializable(EXTRA_FILES_TO_UPLOAD_LIST, mFilesToUpload);
        outState.putString("upload_destination",
                mFileUploadDestination);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public ArrayList<String> getFilesToUploadList() {
        return mFilesToUpload;
    }

    public HashMap<String, SparseBooleanArrayParcelable> getCheckBoxesMap() {
        return mCheckBoxesMap;
    }

    public void upload() {
        // Runs on a new thread so the database writes and service start stay off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(getApplicationContext());

                ApplicationPreferences pref = new ApplicationPreferences(getApplicationContext());

                for (String filePath : mFilesToUpload) {
                    // The file name is the last path segment, so "/sdcard/DCIM/a.jpg" gives
                    // "a.jpg". String.split drops trailing empty strings, so "/a/b/" gives "b".
                    String[] segments = filePath.split("/");
                    String fileName = segments[segments.length - 1];

                    // With a null destination nothing is queued, but the upload service is still
                    // started below.
                    if (fileName != null && filePath != null && mFileUploadDestination != null) {
                        db.queueForUpload(fileName, filePath, mFileUploadDestination,
                                pref.getEmail(), false, false);
                    }
                }

                // Started once after every path has been queued, not once per file.
                UploadManager.startUploadService(getApplicationContext(), false);
            }
        }).start();
    }
}
