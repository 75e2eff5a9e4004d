/*
 * Creates a folder on the server in the background, records the returned entries in the local
 * database, and reports the outcome on the main thread. doInBackground takes the folder name and
 * the parent path id as its first two parameters and checks the over-the-limit account flag before
 * calling the API. Each failure becomes a message held in mResultMessage. onPostExecute shows that
 * message as a toast, broadcasts a success or failed action depending on whether a result list
 * came back, and dismisses the progress dialog.
 */
package com.lorlador.android.tasks;

import android.content.Context;
import android.content.Intent;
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
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;

import java.io.IOException;
import java.util.List;

public class CreateFolderTask extends AsyncTask<String, Void, List<NewInfraFileMetaData>> {
	
	private Context mContext;
	private String mFolderName;
	private String mAbsoluteParentPathId;
	private ApplicationPreferences mPrefs;
	/**
	 * Progress dialog dismissed in onPostExecute; it may be null, in which case nothing is
	 * dismissed.
	 */
	private DialogFragment mDialog = null;
	/**
	 * Set by the catch blocks on the background thread. It stays null for an expired session, so
	 * that case shows no toast. On success onPostExecute overwrites it with the success text.
	 */
	private String mResultMessage;
	
	public CreateFolderTask(Context context, DialogFragment dialog) {
		mContext = context;
		mDialog = dialog;
		mPrefs = new ApplicationPreferences(mContext);
	}
	
	@Override
	protected List<NewInfraFileMetaData> doInBackground(String... params) {
		List<NewInfraFileMetaData> result = null;
		
		// Parameter order is fixed: index 0 is the folder name and index 1 the parent id. Fewer
		// than two parameters throws ArrayIndexOutOfBoundsException.
		mFolderName = params[0];
		mAbsoluteParentPathId = params[1];
		
		try {
			// An account flagged as over the limit never reaches the API; the OTLException thrown
			// here is handled by the last catch below.
			if(mPrefs.getAccountOTL())
				throw new OTLException();
			result = NewInfraLorladorApi.getInstance(mContext).createFolder(
				mAbsoluteParentPathId,
				mFolderName, null);
			// Runs only when createFolder returned without throwing, so the local file system gets
			// only what the server reported as created.
			NewInfraLorladorDatabase.getInstance(mContext).addItemsToFileSystem(result);
		} catch (IOException ioe) {
			mResultMessage = mContext.getString(R.string.create_folder_failed, mFolderName);
			ioe.printStackTrace();
		} catch (RequestErrorException ree) {
			mResultMessage = ree.getMessage();
			ree.printStackTrace();
		} catch (NetworkUnavailableException nue) {
			mResultMessage = nue.getLocalizedErrorMessage(mContext.getApplicationContext());
			nue.printStackTrace();
		} catch (SessionExpiredException see) {
			see.printStackTrace();
			// No message is set here; session-expiry handling takes over and the task finishes
			// with a null result and the failed action.
			LorladorUtil.sessionExpired(mContext.getApplicationContext());
		} catch (OTLException oe) {
			mResultMessage = oe.getMessage();
			oe.printStackTrace();
			// Besides the toast, the over-the-limit text is broadcast locally so a registered
			// receiver can show it as well.
			Intent liveBroadcastIntent = new Intent("com.lorlador.android.ACTION_OVER_THE_LIMIT_MESSAGE");
			liveBroadcastIntent.putExtra("over_the_limit_message", oe.getMessage());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(liveBroadcastIntent);
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(List<NewInfraFileMetaData> files){
		
		String action = "com.lorlador.android.ACTION_FOLDER_CREATE_FAILED";
		// A non-null list is the only success signal. For example, an IOException leaves result
		// null, so the failed action is sent with the create_folder_failed text.
		if(files != null) {
			mResultMessage = mContext.getString(R.string.create_folder_success, mFolderName);
			action = "com.lorlador.android.ACTION_FOLDER_CREATE_SUCCESS";
		}
		if(mResultMessage != null) {
			Toast toast = Toast.makeText(mContext, mResultMessage, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		Intent createFolderResult = new Intent(action);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(createFolderResult);
		
		// getFragmentManager returns null once the fragment is detached, so a detached dialog is
		// skipped. dismissAllowingStateLoss still works after the activity has saved its state.
		if(mDialog != null && mDialog.getFragmentManager() != null) {

			LogUtil.i("CreateFolderTask", "mDialog.isCancelable() " + mDialog.isCancelable() 
					+ "mDialog.isHidden() " +  mDialog.isHidden()
					+ "mDialog.isVisible() "+ mDialog.isVisible()
					+ "mDialog.isResumed()" + mDialog.isResumed()
					+ "mDialog.isRemoving()" + mDialog.isRemoving());
			
			mDialog.dismissAllowingStateLoss(); 
		}
	}
}
