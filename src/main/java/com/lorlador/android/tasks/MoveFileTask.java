/*
 * Moves a list of entries into one destination folder through the API, one at a time, reporting
 * each name as progress. For every item it invalidates the cached listings of both the old and the
 * new parent. It updates the local database only when the server returned new metadata. The
 * outcome is a single toast text (success, the server's error or a generic failure), followed by a
 * local broadcast that a move finished.
 */
package com.lorlador.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.fragments.dialogs.MoveFileTaskDialogFragment;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.RequestCacheUtil;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class MoveFileTask extends LorladorBaseTask<Void, String, String> {
	private static final String TAG = DeleteTask.class.getSimpleName();
	private Context mContext;
	private ArrayList<NewInfraFileMetaData> mFilesToMove;
	private String mAbsoluteParentPathId;
	private DialogFragment mDialog;

	public MoveFileTask(Context context, DialogFragment dialog, ArrayList<NewInfraFileMetaData> filesToMove, String absoluteParentPathId) {
		FlurryAgent.logEvent("deleteFile");
		mContext = context;
		mFilesToMove = filesToMove;
		mAbsoluteParentPathId = absoluteParentPathId;
		mDialog = dialog;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected String doInBackground(Void... params) {
		NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(mContext);
		String toastMessage;
		try {
			// A null list skips the loop and still reports the success text.
			if (mFilesToMove != null) {

				int count = mFilesToMove.size();
				int dirsMoved = 0;
				int filesMoved = 0;
				for (int i = 0; i < count; i++) {
					NewInfraFileMetaData meta = mFilesToMove.get(i);
					// Progress is delivered to onProgressUpdate on the main thread, where the name
					// fills the dialog's progress text.
					publishProgress(meta.mName);
					NewInfraFileMetaData newMeta = null;
					newMeta = api.moveItem(meta, mAbsoluteParentPathId);
					// Cache keys are the directory prefix plus a parent id, so both the source
					// listing and the destination listing are dropped after each move that
					// returns.
					RequestCacheUtil.removeCache("directory" + meta.mAbsoluteParentPathId);
					RequestCacheUtil.removeCache("directory" + mAbsoluteParentPathId);

					// A null return leaves the local database unchanged for that item, yet the
					// loop continues and the final message is still the success text.
					if (newMeta != null) {
						NewInfraLorladorDatabase.getInstance(mContext).moveItemTo(meta, mAbsoluteParentPathId);
					}

					if ("file".equals(meta.mType)) {
						filesMoved++;
					} else {
						dirsMoved++;
					}
				}
			}

			toastMessage = mContext.getString(R.string.move_file_dialog_success);
		} catch (RequestErrorException ree) {
			toastMessage = ree.getMessage();
		} catch (Exception e) {
			LogUtil.e(TAG, "Failed to move: " + e.getMessage());
			e.printStackTrace();

			toastMessage = mContext.getString(R.string.error_message_failed_move);
		}

		return toastMessage;
	}
	
	@Override
	protected void onProgressUpdate(String... fileName) {
		// The text changes only while the dialog is resumed, and the cast requires mDialog to be a
		// MoveFileTaskDialogFragment. The name array is passed as the format arguments.
		if (mDialog.isResumed()) {
			((MoveFileTaskDialogFragment)mDialog).setProgressMessage(mContext.getString(R.string.move_file_dialog_process, fileName));
		}
    }

	@Override
	protected void onPostExecute(String toastMessage) {

		// Need to dismiss the progress dialog always, no matter what quit.
		if (mDialog != null && mDialog.getFragmentManager() != null) {
			mDialog.dismissAllowingStateLoss();
		}

		Toast toast = Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // The broadcast carries no extras and is sent for success and failure alike, so receivers
        // need to reload to see the result.
        Intent fileMoved = new Intent();
        fileMoved.setAction("com.lorlador.android.ACTION_FILE_MOVED");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(fileMoved);
        
	}
}
