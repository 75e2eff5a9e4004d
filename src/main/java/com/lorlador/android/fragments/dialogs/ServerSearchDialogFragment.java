/*
 * Runs a server file search behind a non-cancelable progress dialog and reports the outcome to a
 * listener. newInstance puts the query and two ints in the arguments, and onCreate reads them
 * back, keeps the application context, and starts ServerSearchTask. Retaining the instance means
 * onCreate runs once, so a rotation does not start a second search. The task stores results in
 * mSearchResults and returns an error message. onPostExecute passes one of them to the listener
 * set through setServerSearchListener, then always dismisses. With no listener set, or once
 * onDestroy has cleared it, the outcome is dropped but the dialog still closes.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A simple DialogFragment to search files with a progress UI.
 * 
 */
public class ServerSearchDialogFragment extends DialogFragment {

	/**
	 * Stays null unless searchFiles returns; written on the background thread and read in
	 * onPostExecute.
	 */
	ArrayList<NewInfraFileMetaData> mSearchResults = null;
	private ServerSearchListener mServerSearchListener;
	private ServerSearchTask mSearchTask;
	private NewInfraLorladorDatabase mDB;
	/**
	 * The background thread uses this instead of getActivity(), which is null while the retained
	 * fragment is between activities.
	 */
	private Context mAppContext;
	private String mQueryString;

	private int mTop;
	private int mBottom;

	public static final String FRAGMENT_TAG = ServerSearchDialogFragment.class.getSimpleName();

	public static ServerSearchDialogFragment newInstance(String query, int top, int bottom) {
		ServerSearchDialogFragment serverSearchDialogFragment = new ServerSearchDialogFragment();

		Bundle args = new Bundle();
		args.putString("search_query", query);
		args.putInt("search_top", top);
		args.putInt("search_bottom", bottom);

		serverSearchDialogFragment.setArguments(args);
		return serverSearchDialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		Bundle args = getArguments();

		mQueryString = args.getString("search_query");
		mTop = args.getInt("search_top");
		mBottom = args.getInt("search_bottom");

		mDB = NewInfraLorladorDatabase.getInstance(getActivity());
		mAppContext = getActivity().getApplicationContext();

		// perform the search
		mSearchTask = new ServerSearchTask();
		mSearchTask.execute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		return new MaterialDialog.Builder(getActivity())
				.content(R.string.search_dialog_message)
				.progress(true, 0).cancelable(false).build();
	}

	/**
	 * The caller has to set this; nothing else in the fragment assigns it.
	 */
	public void setServerSearchListener(ServerSearchListener serverSearchListener) {
		mServerSearchListener = serverSearchListener;
	}

	@Override
	public void onDestroy() {
		mServerSearchListener = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	public interface ServerSearchListener {
		public void onSearchFinished(ArrayList<NewInfraFileMetaData> result);

		public void onError(String errorMsg);
	}

	private class ServerSearchTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Null stands for no error, and it stays null unless one of the four catch blocks
			// runs.
			String error = null;
			try {
				NewInfraLorladorApi api = NewInfraLorladorApi
						.getInstance(mAppContext);
				// Only the query and mBottom are passed to the search.
				mSearchResults = api.searchFiles(mQueryString, mBottom);
				LogUtil.d("Search", "There are " + mSearchResults + " results");
			}
			catch (IOException ioe) {
				error = ioe.getMessage();
				ioe.printStackTrace();
			}
			catch (RequestErrorException rme) {
				error = rme.getMessage();
				rme.printStackTrace();
			}
			catch (NetworkUnavailableException nue) {
				// This is the only case that builds a localized message; the others use
				// getMessage(), which can be null.
				error = nue.getLocalizedErrorMessage(mAppContext);
				nue.printStackTrace();
			}
			catch (InterruptedException ie) {
				error = ie.getMessage();
				ie.printStackTrace();
			}
			return error;
		}

		@Override
		protected void onPostExecute(String errMsg) {
			if (mServerSearchListener != null) {
				// Results take priority over errors. When results are null, onError fires even if
				// the message is null.
				if (mSearchResults != null) {
					mServerSearchListener.onSearchFinished(mSearchResults);
				}
				else {
					mServerSearchListener.onError(errMsg);
				}
			}

			// Dismissing with state loss allowed works even when the result arrives after the host
			// has saved its state.
			ServerSearchDialogFragment.this.dismissAllowingStateLoss();
		}
	}
}
