/*
 * Looks up a single file through a content URI on a background thread, then opens it or reports
 * that nothing matched. The query result becomes a NewInfraFileMetaData only when it holds exactly
 * one row. onPostExecute dismisses the dialog and then either launches the activity that
 * LorladorUtil picks for the file's MIME type or shows NoResultsFoundFragment.
 */
package com.lorlador.android.tasks;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.dialogs.NoResultsFoundFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;

public class LorladorSearchTask extends AsyncTask<Uri, Void, NewInfraFileMetaData> {


    private final static String TAG = LorladorSearchTask.class.getSimpleName();
    private DialogFragment mDialog;

    private final static String[] PROJECTION = new String[] {
            "name",
            "id",
            "path",
            "mime",
            "size",
            "album"};


    public LorladorSearchTask(DialogFragment mDialog) {
        this.mDialog = mDialog;
    }

    @Override
    protected NewInfraFileMetaData doInBackground(Uri... uri) {
        NewInfraFileMetaData f = null;
        // Needs the dialog to be attached while the task runs, since its activity supplies the
        // content resolver.
        Cursor c = mDialog.getActivity().getContentResolver()
                .query(uri[0], PROJECTION, null, null, null);
        // Zero rows and several rows both yield null and lead to the no-results dialog; the path
        // and album columns (indexes 2 and 5) are not read.
        if (c.getCount() == 1) {
            c.moveToFirst();
            f = new NewInfraFileMetaData();
            f.mName = c.getString(0);
            f.mId = c.getString(1);
            f.mMime = c.getString(3);
            f.mSize = c.getString(4);
            f.mType = NewInfraFileMetaData.FileType.FILE;
        }
        c.close();
        return f;
    }

    @Override
    protected void onPostExecute(NewInfraFileMetaData file) {
        LogUtil.d(TAG, "Finished executing search");
        if (mDialog != null && mDialog.getFragmentManager() != null) {
            mDialog.dismissAllowingStateLoss();
        }
        // A null file or a detached activity falls through to the no-results branch, which runs
        // only while a fragment manager is still reachable.
        if (file != null && mDialog.getActivity() != null) {
            Intent intent = LorladorUtil.getIntentForMime(mDialog.getActivity(),
                    file, null);
            if (intent != null) {
                mDialog.getActivity().startActivity(intent);
            }
        } else if (mDialog.getFragmentManager() != null) {
            NoResultsFoundFragment noResults = NoResultsFoundFragment.newInstance();
            mDialog.getFragmentManager().beginTransaction().add(noResults, null).commitAllowingStateLoss();
        }
    }
}
