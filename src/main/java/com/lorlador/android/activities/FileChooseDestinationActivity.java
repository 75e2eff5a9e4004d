/*
 * Hosts a FileChooseDestinationFragment and holds the files that the chosen destination will
 * receive, read from the launching intent. These are either files shared for upload or files being
 * moved. prepare() fills both lists and sets the action bar, and it runs again when request 2002
 * returns result 2003 or 2001. The fragment reads the lists through the getters and uses
 * isCurrentMetaFilesToMove to recognise folders that are themselves being moved.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.fragments.FileChooseDestinationFragment;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class FileChooseDestinationActivity extends CheckPasscodeLockFragmentActivity {

    private static final String TAG = FileChooseDestinationActivity.class.getSimpleName();

    private ArrayList<NewInfraFileMetaData> mFileListToMove;
    private ArrayList<FileToUpload> mFileListToUpload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent mIntent = getIntent();
        if (mIntent != null) {
            prepare();
        }

        // The fragment is added only on a fresh start, because after recreation the
        // FragmentManager restores it and adding again would stack a second copy.
        if (savedInstanceState == null) {
            FileChooseDestinationFragment fragment;
            fragment = FileChooseDestinationFragment.newInstance(null);
            FragmentTransaction fragmentTransaction = mFragmentManager
                    .beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, fragment,
                    FileChooseDestinationFragment.FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2002) {
            if (resultCode == 2003
                    || resultCode == 2001) {
                prepare();
            }
        }
    }

    /**
     * The upload list is read for every action. The move list is read only for the move action,
     * and a missing move list ends the activity.
     */
    private void prepare() {
        Intent intent = getIntent();
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        mFileListToUpload = intent.getParcelableArrayListExtra("share_file_list");

        // For the upload action, mFileListToMove is left unchanged.
        if (!action
                .equals("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION")) {
            if (action.equals("com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION")) {
                FlurryAgent.logEvent("Move_v1");
                mFileListToMove = extras
                        .getParcelableArrayList("files_to_be_moved");
                if (mFileListToMove == null) {
                    // finish() does not stop this method, so the action bar setup below still
                    // runs.
                    finish();
                }
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.action_bar_title_choose_destination);
    }

    public ArrayList<FileToUpload> getFilesToUpload() {
        return mFileListToUpload;
    }

    public ArrayList<NewInfraFileMetaData> getFilesToMove() {
        return mFileListToMove;
    }

    /**
     * Matches by mId with a linear scan, so each moved entry needs a non-null mId. If the moved
     * list is null or has no equal id, it returns false.
     */
    public boolean isCurrentMetaFilesToMove(NewInfraFileMetaData meta) {
        if (mFileListToMove != null) {
            for (int i = 0; i < mFileListToMove.size(); i++) {
                if (mFileListToMove.get(i).mId.equals(meta.mId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
