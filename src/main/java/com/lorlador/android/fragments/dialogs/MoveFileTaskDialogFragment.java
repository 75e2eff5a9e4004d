package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.tasks.MoveFileTask;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

/**
 * Non-cancelable progress dialog that owns the MoveFileTask moving the files to the destination
 * path.
 */
public class MoveFileTaskDialogFragment extends DialogFragment {
	private static final String TAG = MoveFileTaskDialogFragment.class.getSimpleName();

	public static final String FRAGMENT_TAG = MoveFileTaskDialogFragment.class.getSimpleName();

	private MaterialDialog mDialog;

	private ArrayList<NewInfraFileMetaData> mFilesToMove;
	private String mDestination;

	private MoveFileTask mMoveFileTask = null;

	/**
	 * Store the files and destination path in the fragment arguments
	 *
	 * @param filesToMove
	 *            List of files to move
	 * @param destination
	 *            Destination path
	 * @return Fragment that is being created
	 */
	public static MoveFileTaskDialogFragment newInstance(
            ArrayList<NewInfraFileMetaData> filesToMove, String destination) {
		// log analytics event before the move starts
		FlurryAgent.logEvent("deleteFile");

		Bundle args = new Bundle();
		args.putParcelableArrayList("files_to_be_moved", filesToMove);
		args.putString("destination_path", destination);
		MoveFileTaskDialogFragment f = new MoveFileTaskDialogFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		Bundle args = getArguments();
		mFilesToMove = args.getParcelableArrayList("files_to_be_moved");
		mDestination = args.getString("destination_path");

		// Execute move file operation
		mMoveFileTask = new MoveFileTask(getActivity().getApplicationContext(), this, mFilesToMove, mDestination);
		mMoveFileTask.execute();
	}

	@Override
	public void onResume() {
		// if there is no move file task, dismiss this dialog
		super.onResume();

		if (mMoveFileTask == null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both the fragment and the dialog are non-cancelable, so the move cannot be abandoned
		// with back.
		setCancelable(false);
		mDialog = new MaterialDialog.Builder(getActivity())
				.title(R.string.move_file_dialog_title)
				.content(R.string.move_file_dialog_process).progress(true, 0).cancelable(false).build();

		return mDialog;
	}

	/**
	 * Valid only after onCreateDialog has built mDialog. Before that, mDialog is null.
	 */
	public void setProgressMessage(String progressMessage) {
		mDialog.setContent(progressMessage);
	}

	@Override
	public void onDestroyView() {
		// mitigate weirdness around orientation changes.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clear the task when the fragment itself is destroyed
		mMoveFileTask = null;
	}
}
