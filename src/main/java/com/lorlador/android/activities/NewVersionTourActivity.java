/*
 * Hosts the camera backup step of the new-version tour. Every time the activity is destroyed, it
 * records that the onboarding and version-two tours were shown, and starts auto-upload watching if
 * a camera backup is connected. Only the show_camera_setup action puts a fragment on screen; any
 * other launch finishes at once.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.TourCameraSetupFragment;
import com.lorlador.android.services.LorladorAutoUploadObserverService;

/**
 * Tour activity that shows the camera backup setup and marks the tour as seen.
 */

public class NewVersionTourActivity extends AppCompatActivity {

    private static final String TAG = NewVersionTourActivity.class.getSimpleName();

    public static final String ACTION_SHOW_CAMERA_SETUP = "show_camera_setup";
    public static final String ACTION_SHOW_SKIP_CAMERA = "skip_camera_setup";
    public static final String EXTRA_CAN_GO_TO_CAMERA_SETTING = "can_go_to_camera_setting";

    private FragmentManager mFragmentManager;
    private ApplicationPreferences mPrefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_screen);
        setTitle(R.string.camera_backup);
        mFragmentManager = getSupportFragmentManager();
        mPrefs = new ApplicationPreferences(this);
        // On recreation the fragment manager restores the setup fragment itself, so it is added
        // only on first creation.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            // Without a fragment to show (no action, or skip_camera_setup) the activity closes at
            // once, but onDestroy still marks the tour as seen.
            if(ACTION_SHOW_CAMERA_SETUP.equals(action)) {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.add(R.id.tour_fragment_container, TourCameraSetupFragment.newInstance(),
                        TourCameraSetupFragment.FRAGMENT_TAG);
                transaction.commitAllowingStateLoss();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy also runs when the activity is recreated after a configuration change, so
        // these writes may repeat. Both set true, so repeating them changes nothing.
        super.onDestroy();

        // set up tour seen
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(this);
        ApplicationPreferences prefs = new ApplicationPreferences(this);
        prefs.getEmail();
        db.onBoardShownFor(true);
        db.v2TourShownFor(true);
        if (prefs.isCameraConnected()) {
            LorladorAutoUploadObserverService.startObserving(this);
        }
    }

    public void goHome() {
        // Leaving goes through finish, so the bookkeeping in onDestroy still runs.
        finish();
    }

    public void showCameraSetting() {
        TourCameraSetupFragment f = TourCameraSetupFragment.newInstance();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Replace swaps whatever fragment is in the container for a new setup fragment under the
        // same tag, so the tag finds only one.
        transaction.replace(R.id.tour_fragment_container, f, TourCameraSetupFragment.FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
    }
}
