/*
 * Logs a logout analytics event and performs the logout on a background thread, then dismisses the
 * optional progress dialog.
 */
package com.lorlador.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.analytics.AnalyticsManager;
import com.lorlador.android.utils.LorladorUtil;

public class LogOutTask extends AsyncTask<Void, Void, Void> {

	private Activity mActivity;
	private DialogFragment mDialog = null;
	
	public LogOutTask(Activity activity, DialogFragment dialog) {
		mActivity = activity;
		if (dialog !=null && dialog instanceof DialogFragment) {
			mDialog = dialog;
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		AnalyticsManager.getInstance(mActivity.getApplication().getApplicationContext()).logEvent("logout", null);
		LorladorUtil.logout(mActivity, null);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// This uses plain dismiss, and only while the dialog is visible; a hidden or detached
		// dialog is left untouched.
		if(mDialog != null && mDialog.isVisible() == true){
			mDialog.dismiss();
		}
	}
}
