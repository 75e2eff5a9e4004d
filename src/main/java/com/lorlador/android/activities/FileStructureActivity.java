/*
 * Main drive screen that hosts FileStructureFragment for browsing the user's files and folders. On
 * a fresh start only, it may launch the onboarding tour or, if no tour starts, the app rater. It
 * also starts the file observers and schedules in-app messages. onActivityResult routes results by
 * request code: reload the listing, export files, or prepare a move dialog, and any other code is
 * passed to the fragment. The move dialog is shown in onPostResume because the flag and dialog are
 * set there.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.FileStructureFragment;
import com.lorlador.android.fragments.dialogs.AppRaterDialog;
import com.lorlador.android.fragments.dialogs.MoveFileTaskDialogFragment;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.services.LorladorLocalFileObserverService;
import com.lorlador.android.services.PollInAppMessageService;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;

import java.util.ArrayList;

/**
 * Handles the display of the Drive fragment, the NewInfra file/folder listing.
 */
public class FileStructureActivity extends BaseLorladorSearchActivity {

    private static final String TAG = FileStructureActivity.class.getSimpleName();
    /**
     * Set together with mDialogFragment in onActivityResult and cleared once the dialog is shown
     * in onPostResume. Showing a DialogFragment that late avoids committing a fragment transaction
     * before the activity's state is restored.
     */
    protected boolean mShowDialogPostResume = false;
    private DialogFragment mDialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout_with_drawer);

        createNavigationDrawer();

        // mPrefs must be set before checkToRunTour, runAutoUploadObserver and
        // scheduleInAppMessages read it.
        mPrefs = new ApplicationPreferences(this);

        // All of this runs only on a fresh start; after recreation the fragment is restored and
        // the tour, rater and services are not triggered again.
        if (savedInstanceState == null) {
            FileStructureFragment fileStructureFragment = FileStructureFragment.newInstance(null);
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, fileStructureFragment,
                    FileStructureFragment.FRAGMENT_TAG);
            fragmentTransaction.commit();

            // The app rater is considered only when no tour was started, so both never appear on
            // one launch.
            if (!checkToRunTour()) {
                checkToRunAppRater();
            }

            runAutoUploadObserver();
            scheduleInAppMessages();
        }

        getSupportActionBar().setTitle(getString(R.string.drawer_mydrive));
    }

    @Override
    public void onResume() {
        super.onResume();
        setNavSelection(R.id.nav_drive);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        if (mShowDialogPostResume && mDialogFragment != null) {
            mDialogFragment.show(mFragmentManager, MoveFileTaskDialogFragment.FRAGMENT_TAG);
            mShowDialogPostResume = false;
        }
    }

    /**
     * Check for the first time tour!
     */
    public boolean checkToRunTour() {
        final NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(this);
        final String email = mPrefs.getEmail();

        // If onboarding was not shown, the tour starts with camera setup. If only the v2 tour is
        // pending, it skips camera setup. If both were shown, no intent is built and the method
        // returns false.
        final boolean onboardShown = db.hasOnboardShownFor(email);
        final boolean v2TourShown = db.hasV2TourShownFor(email);
        Intent intent = null;

        if (!onboardShown) {
            intent = new Intent(this, NewVersionTourActivity.class);
            intent.setAction("show_camera_setup");
        } else if (!v2TourShown) {
            intent = new Intent(this, NewVersionTourActivity.class);
            intent.setAction("skip_camera_setup");
        }

        boolean wasTourStarted = false;
        if (intent != null) {
            startActivity(intent);
            wasTourStarted = true;
        }

        return wasTourStarted;
    }

    public void checkToRunAppRater() {
        if (TurnkeyConfig.allowRateApp(this)) {
            AppRaterDialog.appLaunched(this);
        }
    }

    public void runAutoUploadObserver() {
        // The auto-upload observer starts only when the camera is connected, while the local file
        // observer starts every time.
        if (mPrefs.isCameraConnected()) {
            LorladorAutoUploadObserverService.startObserving(this);
        }
        LorladorLocalFileObserverService.startObserving(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 5000 with result 3004 reloads the listing, and this assumes the fragment is
        // present under its tag.
        if (requestCode == 5000
                && resultCode == 3004) {
            FileStructureFragment fragment = (FileStructureFragment)
                    mFragmentManager.findFragmentByTag(FileStructureFragment.FRAGMENT_TAG);
            fragment.reload();
        } else if (requestCode == 10000) {
            if (resultCode == 3006) {
                // A multi-file export comes as a parcelable array; when it is absent, a single
                // file_metadata extra is exported instead.
                Parcelable[] parArrayFileToExport = data.
                        getParcelableArrayExtra("file_metadatas");
                if (parArrayFileToExport == null) {
                    NewInfraFileMetaData afiletobedownloaded = data
                            .getParcelableExtra("file_metadata");
                    LorladorExportService.exportService(this, afiletobedownloaded);
                } else {
                    NewInfraFileMetaData[] fileTobeDownloaded
                            = FileUtil.convertParcelableArrayToFileMetaDataArray(parArrayFileToExport);
                    LorladorExportService.exportService(this, fileTobeDownloaded);
                }
            }
        } else if (requestCode == 8001) {
            if (resultCode == 3007) {
                String destination = data.getStringExtra("destination_path");
                // A missing or empty destination means the root "/".
                if (destination == null || destination.isEmpty()) {
                    destination = "/";
                }
                ArrayList<NewInfraFileMetaData> filesToMove = data.getParcelableArrayListExtra("files_to_be_moved");
                // Only the first file's parent is compared with the destination; when they match,
                // no move dialog is prepared.
                if (filesToMove.size() > 0) {
                    if (!isMoveDestinationSameAsSource(destination, filesToMove.get(0))) {
                        mDialogFragment = MoveFileTaskDialogFragment.newInstance(
                                filesToMove, destination);
                        mShowDialogPostResume = true;
                    }
                }
            }
        } else {
            ((FileStructureFragment) mFragmentManager
                    .findFragmentByTag(FileStructureFragment.FRAGMENT_TAG))
                    .onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isMoveDestinationSameAsSource(String destination, NewInfraFileMetaData sourceFile) {
        // The last path segment is compared with the file's mParent ignoring case. For example,
        // "/Docs/Work" gives "Work", and the root "/" gives an empty string.
        return getPathLastSegment(destination).equalsIgnoreCase(sourceFile.mParent);
    }

    private String getPathLastSegment(String fullPath) {
        // Without a slash, lastIndexOf returns -1, so the whole string is returned.
        final int indexOfSlash = fullPath.lastIndexOf("/");
        final String lastSegment = fullPath.substring(indexOfSlash + 1, fullPath.length());
        return lastSegment;
    }

    /**
     * Schedules the in app message service unless it is already active.
     */
    private void scheduleInAppMessages() {
        // The flag is set right after scheduling, so later launches skip scheduling until
        // something clears it.
        if (!mPrefs.isInAppMsgActive()) {
            LogUtil.d(TAG, "Scheduling in app message service");
            PollInAppMessageService.scheduleMessageDisplay(getApplicationContext());
            mPrefs.setPrefsInAppMsgActive(true);
        }
    }
}
