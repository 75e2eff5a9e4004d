/*
 * Renames a file or folder through the API on a background thread, then writes the server's result
 * into the local database. For favorites, which keep a local copy, the original local path is
 * carried over and the file observer is stopped and re-added around the local rename.
 * onPostExecute dismisses the progress dialog, shows a toast and broadcasts a success or failure
 * action that carries the requested name.
 */
package com.lorlador.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.services.LorladorLocalFileObserverService;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

/**
 *
 * This task will rename a file or folder  
 *
 */
public class RenameTask extends LorladorBaseTask<Object, Void, Boolean>{
	private static final String TAG = DeleteTask.class.getSimpleName();
	
	private String mNewName;
	private Context mContext;
	private DialogFragment mDialog;
	private NewInfraFileMetaData mMeta;
	private String mErrorMessage = null;
	

	public RenameTask(Context context, DialogFragment dialog) {
		FlurryAgent.logEvent("rename_File");
		this.mContext = context;
		this.mDialog = dialog;
	}

	@Override
	protected void onPreExecute() {
			
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		boolean renameSuccessful = false;
		// Precondition: execute is called with the metadata first and the new name second.
		mMeta = ((NewInfraFileMetaData) params[0]);
		mNewName = (String) params[1];
		// The old name is captured before the request because renameFavoriteLocalfile takes it
		// alongside the renamed result.
		String oldname = mMeta.mName;
		
		NewInfraFileMetaData renameResult;
		try {
			renameResult = NewInfraLorladorApi.getInstance(mContext).renameFile(mMeta, mNewName);
			
			// A null result counts as failure with no message, so the generic rename_failed text
			// is shown.
			if (renameResult != null){
				// Update the DB file metadata information
				NewInfraLorladorDatabase.getInstance(mContext).renameItem(renameResult);
				renameSuccessful = true;
				//--- Be careful for favorite files
				//--- since favorites files are localized, so if local file name, local file path, mime might all be changed
				
				renameResult.mIsFavorite = mMeta.mIsFavorite;
				if (mMeta.mIsFavorite)
				{
					renameResult.mLocalPath = mMeta.mLocalPath;
					
					LorladorLocalFileObserverService lorladorObservService = LorladorLocalFileObserverService.getInstance();
					// The observer is stopped on the local path before the database rename and
					// re-added afterwards with the result's mime, which may have changed with the
					// new name.
					lorladorObservService.stopObserver(renameResult.mLocalPath);
					
					NewInfraLorladorDatabase.getInstance(mContext).renameFavoriteLocalfile(oldname, renameResult);
					
					lorladorObservService.addObserver(renameResult.mLocalPath, renameResult.mMime);
				}
			}
		} catch (RequestErrorException ree) {
			// The server's message is kept for the toast; any other exception leaves mErrorMessage
			// null.
			mErrorMessage = ree.getMessage();
		} catch (Exception e) {
			LogUtil.e(TAG, "Failed to rename: " + e.getMessage());
			e.printStackTrace();
		}

		return renameSuccessful;
	}

	@Override
	protected void onPostExecute(Boolean renameSuccessful) {
		// The dialog is dismissed only while it is attached to a FragmentManager; allowing state
		// loss avoids a throw after the host has saved its state.
		if (mDialog != null) {
			FragmentManager fgm = mDialog.getFragmentManager();
			if (fgm != null) {
				mDialog.dismissAllowingStateLoss();
			}
		}

		String broadcastActionResponse, msg;
		if (renameSuccessful) {
			broadcastActionResponse = "com.lorlador.android.ACTION_RENAME_SUCCESS";
			if ("folder".equalsIgnoreCase(mMeta.mType)) {
				msg = mContext.getString(R.string.rename_success, mContext.getString(R.string.rename_file_type_folder));
			} else {
				msg = mContext.getString(R.string.rename_success, mContext.getString(R.string.rename_file_type_file));
			}
		} else {
			broadcastActionResponse = "com.lorlador.android.ACTION_RENAME_FAILED";
			msg = mErrorMessage;
			if (msg == null) {
				msg = mContext.getString(R.string.rename_failed);
			}
		}

		Toast t = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();

		// Broadcast the rename result
		Intent response = new Intent(broadcastActionResponse);
		// The requested name is sent with both the success and the failure action.
		response.putExtra("renamed_filename", mNewName);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(response);
		
	}

}
