/*
 * Fetches the list of security questions in the background and hands it, together with any error
 * text, to a listener. doInBackground returns null on success or an error message on failure.
 * onPostExecute dismisses the dialog and then calls the listener with both values.
 */
package com.lorlador.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.SecurityQuestion;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.fragments.dialogs.SecurityQuestionDialogFragment;

import java.io.IOException;
import java.util.List;

public class GetSecurityQuestionsTask extends AsyncTask<Void, Void, String> {

	/**
	 * Written on the background thread and read in onPostExecute; it stays null when the request
	 * fails.
	 */
	List<SecurityQuestion> mQuestions;
	Activity mActivity;
	SecurityQuestionDialogFragment.QuestionListener mListener;
	DialogFragment mDialogFragment;
	
	public GetSecurityQuestionsTask(DialogFragment dialogFragment, SecurityQuestionDialogFragment.QuestionListener mListener){
		super();
		// The activity is read from the fragment at construction, so the fragment must already be
		// attached. It is then used for the API instance and the error strings.
		mActivity = dialogFragment.getActivity();
		this.mListener = mListener;
		mDialogFragment = dialogFragment;
	}

	@Override
	protected String doInBackground(Void... params) {
		String message = null;
		try {
			mQuestions = NewInfraLorladorApi.getInstance(mActivity).getSecurityQuestions();
		} catch (NetworkUnavailableException e) {
			e.printStackTrace();
			message = mActivity.getString(R.string.general_network_error);
		} catch (IOException e) {
			e.printStackTrace();
			message = e.getMessage();
		}
		return message;
	}

	@Override
	protected void onPostExecute(String message) {
		super.onPostExecute(message);
		if (mDialogFragment !=null && mDialogFragment.getFragmentManager() != null) {
			mDialogFragment.dismissAllowingStateLoss(); 
		}
		if ( mListener != null) {
			mListener.onQuestionsCompleted(message, mQuestions);
		}
	}
}
