/*
 * Deletes one or more server entries in the background and mirrors each success locally. For every
 * metadata item the API delete is tried. On success the entry is removed from the database,
 * unfavorited if it was a favorite and counted, and uploads held back for lack of space are
 * checked again. onPostExecute dismisses the progress dialog and toasts the single deleted name,
 * the count or the error. It broadcasts a success or failed action carrying the original array
 * and, on success, starts a second background task over that array.
 */
package com.lorlador.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.UploadUtility;
import com.flurry.android.FlurryAgent;

public class DeleteTask extends LorladorBaseTask<NewInfraFileMetaData[], Void, Integer> {

    private static final String TAG = DeleteTask.class.getSimpleName();
    private Context mContext;
    private DialogFragment mDialog;
    /**
     * The full array passed to execute, including items that failed to delete; onPostExecute
     * broadcasts it and hands it to the follow-up task.
     */
    private NewInfraFileMetaData[] mMetas;
    private String mErrorMessage = null;
    /**
     * Last item deleted successfully; with exactly one success it supplies the name shown in the
     * toast.
     */
    private NewInfraFileMetaData mDeletedMeta = null;

    public DeleteTask(Context context, DialogFragment dialog) {
        // The analytics event is logged on construction, so it is recorded even if the task is
        // never executed.
        FlurryAgent.logEvent("deleteFile");
        mContext = context;
        mDialog = dialog;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Integer doInBackground(NewInfraFileMetaData[]... args) {
        // Only the first array argument is used; any further arrays passed to execute are ignored.
        mMetas = args[0];

        int delete_count = 0;
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(mContext);
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(mContext);
        try {
            boolean singleSuccessfulDelete = false; //flag to keep track if ANY successful deletes have taken place
            for (NewInfraFileMetaData meta : mMetas) {
                // A false return skips the local cleanup for that item and moves on. A
                // RequestErrorException instead ends the loop, and earlier deletions stay in
                // place.
                boolean success = api.deleteItem(meta);
                if (success) {
                    singleSuccessfulDelete = true;
                    db.deleteItemFromFileSystem(meta);
                    if(meta.mIsFavorite) {
						LorladorFavoriteService.unfavoriteService(mContext, meta);
					}
                    delete_count++;
                    mDeletedMeta = meta;
                }
                // Once any delete has succeeded this flag stays true, so pending uploads are
                // checked after that item and after every later item too. With three items where
                // only the first succeeds, the check runs three times.
                if (singleSuccessfulDelete) {
                    // Starts any pending uploads that may be waiting on space in the user's account
                    resumePendingUploads(db);
                }
            }
        } catch (RequestErrorException ree) {
            mErrorMessage = ree.getMessage();
        } catch (Exception e) {
            // Other exceptions are only logged; the count of deletions made before the failure is
            // still returned.
            e.printStackTrace();
        }
        return Integer.valueOf(delete_count);
    }

    @Override
    protected void onPostExecute(Integer deletecount) {

        // Need to dismiss the progress dialog always, no matter what quit.
        if (mDialog != null && mDialog.getFragmentManager() != null) {
            mDialog.dismissAllowingStateLoss();
        }

        String toastMessage = null;
        String action = null;
        // Example: deleting three items where two succeed gives a count of 2 and the
        // delete_multiple_success text. Zero successes fall to the failed branch.
        if (deletecount.intValue() > 0) {
            action = "com.lorlador.android.ACTION_DELETE_SUCCESS";
            if (deletecount.intValue() == 1) {
                // A count of one shows the deleted entry's name.
                NewInfraFileMetaData file = mDeletedMeta;
                toastMessage = mContext.getString(R.string.delete_file_success, file.mName);
            } else {
                toastMessage = mContext.getString(R.string.delete_multiple_success, deletecount);
            }

            //remove all pending actions, if any, to delete folder.
            RemoveAllPendingActionsToDeleteFolderTask task = new RemoveAllPendingActionsToDeleteFolderTask(mContext, mMetas);
            task.execute();

        } else {
            action = "com.lorlador.android.ACTION_DELETE_FAILED";
            if (mErrorMessage != null) {
                toastMessage = mErrorMessage;
            } else {
                // Reached only when no server error text was captured; deletecount is 0 here.
                toastMessage = mContext.getString(R.string.delete_multiple_failed, deletecount);
            }
        }
        Toast toast = Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        Intent deleteResult = new Intent(action);
        deleteResult.putExtra("file_metadatas", mMetas);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(deleteResult);

    }

    /**
     * Walks the uploads marked as lacking space for the current account's email and clears that
     * mark on each one that now fits. Uploads are started once if at least one fits. A null cursor
     * does nothing.
     */
    private void resumePendingUploads(NewInfraLorladorDatabase db) {
        ApplicationPreferences preferences = new ApplicationPreferences(mContext);
        FileToUpload fileToUpload;
        Cursor fileUploadCursor = db.getNotEnoughSpaceUploads(preferences.getEmail());
        boolean hasSpace = false;
        if (fileUploadCursor != null) {
            while (fileUploadCursor.moveToNext()) {
                fileToUpload = new FileToUpload();
                FileToUpload.mapUploadFileFromCursor(fileUploadCursor, fileToUpload);
                if (UploadManager.hasSpaceForFile(mContext, fileToUpload, preferences)) {
                    hasSpace = true;
                    // Clear the not-enough-space flag so the upload can be resumed
                    db.uploadSpaceNotEnough(fileToUpload.mName, fileToUpload.mSourcePath, fileToUpload.mDestinationPath,
                            preferences.getEmail(), fileToUpload.mbCameraUpload, false);
                }
            }
            // The cursor is closed before uploads are started, and only in the non-null branch.
            fileUploadCursor.close();
            if (hasSpace) {
                UploadUtility.startUploads(mContext, -1, true);
            }
        }
    }

    /**
     * Follow-up task started after a successful delete, given the whole original array; it logs
     * how many entries it received.
     */
    private class RemoveAllPendingActionsToDeleteFolderTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;
        private NewInfraFileMetaData[] mdeletedFiles;

        public RemoveAllPendingActionsToDeleteFolderTask(Context context, NewInfraFileMetaData... deletedFile) {
            mContext = context;
            mdeletedFiles = deletedFile;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (mdeletedFiles != null && mdeletedFiles.length > 0) {
                LogUtil.d(TAG, "RemoveAllPendingActionsToDeleteFolderTask: " + mdeletedFiles.length);
                for (NewInfraFileMetaData deletedFile : mdeletedFiles) {
                    if (deletedFile.mType.equals("folder")) {
                    }
                }
            }

            return null;
        }

    }
}
