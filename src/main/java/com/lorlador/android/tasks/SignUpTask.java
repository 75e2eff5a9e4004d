/*
 * Creates an account through the API on a background thread; on success it clears local tables,
 * then fetches the profile, the user content URL and analytic IDs. Errors become a message in
 * mErrorMessage, while session expiry is passed to LorladorUtil.sessionExpired instead.
 * onPostExecute dismisses the dialog and finishes the activity with result 2002 on error or 2001
 * on success. When there is neither, as after session expiry or when newAccount returns false, the
 * activity stays open.
 */
package com.lorlador.android.tasks;

import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.utils.LorladorUtil;

import java.io.IOException;

public class SignUpTask extends AsyncTask<Void, Void, Void> {
	private FragmentActivity mActivity;
	private AuthenticationFields mAuth;

	private DialogFragment mDialog;
	private String mErrorMessage = null;

	private boolean mSignUpSuccess = false;

	public SignUpTask(FragmentActivity activity, 
						AuthenticationFields auth,
						String accessToken,
						DialogFragment dialog) {
		this.mActivity = activity;
		this.mAuth = auth;
		
		if (dialog != null) {
			if (dialog instanceof DialogFragment) {
				this.mDialog = dialog;
			}
		}

	}

	@Override
	protected Void doInBackground(Void... params) {
		NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(mActivity);
		try {
			mSignUpSuccess = api.newAccount(mAuth);

			if (mSignUpSuccess) {
				LorladorDatabase dbz = LorladorDatabase.getInstance(mActivity);
				// Clean up Tables
				dbz.signOutClearTables();
				dbz.deleteFileStructureTable();
				// Fetch the profile and the user content URL
				VolleyRequestManager.getInstance(mActivity).getProfile();
				VolleyRequestManager.getInstance(mActivity).getUserContentUrl();
				LorladorUtil.getAnalyticIDs(mActivity);
			}

		} catch (SessionExpiredException see) {
			LorladorUtil.sessionExpired(mActivity);
		} catch (RequestErrorException ree) {
			mErrorMessage = ree.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			mErrorMessage = mActivity.getString(R.string.general_network_error);
		} catch (Exception e) {
			e.printStackTrace();
			// An exception without a message falls back to its description, so the failure is
			// still reported even when newAccount already succeeded.
			mErrorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mDialog != null) {
			FragmentManager fgm = mDialog.getFragmentManager();
			if (fgm != null) {
				mDialog.dismissAllowingStateLoss();
			}
		}

		if (mErrorMessage != null) {
			Toast.makeText(mActivity.getApplicationContext(),
					mErrorMessage,
					Toast.LENGTH_LONG).show();
			// The error branch is checked first, so a failure after a successful newAccount still
			// finishes with 2002.
			mActivity.setResult(2002);
			mActivity.finish();
		} else if (mSignUpSuccess) {
			mActivity.setResult(2001);
			mActivity.finish();
		}
	}
}
