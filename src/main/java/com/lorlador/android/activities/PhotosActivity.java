/*
 * Hosts PhotosFragment inside the navigation-drawer layout, titles the action bar and marks the
 * photos drawer entry on each resume. It also routes activity results: request code 10000 with
 * result code 3006 starts an export of one or several files, and every other request code is
 * forwarded to the fragment.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.PhotosFragment;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;

/**
 * Photos activity would show all the images in the space
 *
 */
public class PhotosActivity extends BaseLorladorSearchActivity {

    private static final String TAG = PhotosActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout_with_drawer);
        createNavigationDrawer();
        // add your fragment if this activity is newly created
        if (savedInstanceState == null) {
            // The fragment is added only on a fresh start, because after recreation the fragment
            // manager restores it under the same tag. Adding it again would stack a second copy.
            PhotosFragment albumFragment = new PhotosFragment();
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, albumFragment, PhotosFragment.FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
        getSupportActionBar().setTitle(getString(R.string.drawer_photos));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume so the drawer highlights photos again when the user returns from
        // another screen.
        setNavSelection(R.id.nav_photos);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000) {
            LogUtil.v(TAG, "activityResult--CHOOSE_DESTINATION_DOWNLOAD_TO_REQUEST-");
            if (resultCode == 3006) {
                NewInfraFileMetaData afiletobedownloaded = null;
                // multiple metadata
                Parcelable[] p = data.getParcelableArrayExtra("file_metadatas");
                NewInfraFileMetaData[] fileTobeDownloaded;
                if (p == null) {
                    afiletobedownloaded = (NewInfraFileMetaData) data.getParcelableExtra("file_metadata");
                    LorladorExportService.exportService(this, afiletobedownloaded);
                } else {
                    fileTobeDownloaded = FileUtil.convertParcelableArrayToFileMetaDataArray(p);
                    LorladorExportService.exportService(this, fileTobeDownloaded);
                }
            }
        } else {
            // Any other request code is passed to the fragment looked up by the tag it was added
            // under in onCreate.
            mFragmentManager.findFragmentByTag(PhotosFragment.FRAGMENT_TAG).onActivityResult(requestCode, resultCode, data);
        }
    }
}
