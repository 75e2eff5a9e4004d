package com.lorlador.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.fragments.dialogs.CreateFolderFragment;
import com.lorlador.android.services.UploadManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment that allows a user to browse for a destination location for an uploaded file.
 *
 * This fragment is generally used in conjunction with <code>FileChooseDestinationActivity</code>.
 */
public class FileChooseDestinationFragment extends FileStructureFragment {

	public static final String FRAGMENT_TAG = FileChooseDestinationFragment.class.getSimpleName();
	private static final String TAG = FileChooseDestinationFragment.class.getSimpleName();

	private Button mCancel;
	private Button mUpload;
	
	private ArrayList<NewInfraFileMetaData> mFilesToMove;

	/**
	 *	Static constructor for new instances of this fragment. Set up the
	 *	<code>NewInfraFileMetaData</code> as a parcelable in the arguments bundle
	 *	
	 *	@param fileMetaData	the parent <code>NewInfraFileMetaData</code> object
	 */
	public static FileChooseDestinationFragment newInstance(NewInfraFileMetaData fileMetaData) {
		FileChooseDestinationFragment fragment = new FileChooseDestinationFragment();

		// Set up args
		Bundle args = new Bundle();
		// The folder travels in the arguments bundle, which the fragment manager restores on
		// recreation, so each level keeps its folder.
		args.putParcelable("parent_file_meta", fileMetaData);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Turn off quick actions
		mQuickActionEnabled = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_upload_file_browser, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		//Set HideMirror flag
		mHideMirroredFolder = true;

		// Disable context menu
		mContextMenuEnabled = false;

		// Both flags are set before super.onViewCreated so they are already in place when the base
		// class builds the view.
		super.onViewCreated(view, savedInstanceState);

		//Get list of files to be moved
		if (getActivity() instanceof FileChooseDestinationActivity) {
			// Stays null when hosted by any other activity; onFolderClicked relies on that null to
			// skip the move check.
			mFilesToMove = ((FileChooseDestinationActivity) getActivity()).getFilesToMove();
		}
	}

	@Override
	protected void setupViews(View view) {
		super.setupViews(view);

		// Handle the "cancel" button
		mCancel = (Button) view.findViewById(R.id.file_upload_cancel_button);
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Get the list of files to upload
				ArrayList<FileToUpload> filesForUpload = ((FileChooseDestinationActivity) getActivity()).getFilesToUpload();

				// Loop over the list of files to upload and delete their source files
				if (filesForUpload != null) {
					for (FileToUpload fileName : filesForUpload) {
						File mFile = new File(fileName.mSourcePath);
						// Cancelling removes the local source files of the pending uploads; the
						// return value of delete is ignored, so a failed delete is silent.
						mFile.delete();
					}
				}

				// Cancel the activity
				getActivity().finish();
			}
		});

		// Handle the "upload" button and it's text
		mUpload = (Button) view.findViewById(R.id.file_upload_upload_button);

		// Check caller to determine the text of the upload button
		Intent intent = getActivity().getIntent();
		String action = intent.getAction();
		// Comparing from the literal side keeps a null action, such as an intent with no action
		// set, from throwing; it falls through to the default label.
		if ("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION".equals(action)) {
			mUpload.setText(R.string.upload_choose_location_here);
		} else if ("com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION".equals(action)) {
			mUpload.setText(R.string.button_move_file);
		} else {
			mUpload.setText(R.string.upload_choose_location_upload_button);
		}

		//Define button behavior
		mUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Get the list of files to upload
				ArrayList<FileToUpload> filesForUpload = ((FileChooseDestinationActivity) getActivity()).getFilesToUpload();

				// Upload the file(s)
				if (filesForUpload != null) {
					// When there are files to upload, the action is ignored and no result is set;
					// the files are queued directly.
					queueFilesForUpload(filesForUpload);
				} 

				//Determine which action is being called
				else if (action != null) {
					if (action.equals("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION")){
						Intent data = new Intent();
						data.putExtra("destination_path", mCurrentAbsolutePathId);
						// The caller reads the chosen folder id from the "destination_path" extra.
						getActivity().setResult(3005, data);
					}
					else if (action.equals("com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION")) {
						Intent MoveFiles = new Intent();
						MoveFiles.putExtra("destination_path", mCurrentAbsolutePathId);
						// mFilesToMove is passed through unchanged; it may be null if the activity
						// is not a FileChooseDestinationActivity.
						MoveFiles.putExtra("files_to_be_moved", mFilesToMove);
						getActivity().setResult(3007, MoveFiles);
					}
				}

				// Cancel the activity, since we've uploaded the file(s), (or set the destination)
				getActivity().finish();
			}

		});

		setShowContextualMenu(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.file_upload_activity_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem createFolder = menu.findItem(R.id.menu_create_folder);

		if (createFolder != null) {
			// Folder creation is disabled for OTL accounts
			if (mPrefs.getAccountOTL()) {
				createFolder.setEnabled(false);
			} else {
				createFolder.setEnabled(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// The user is creating a new folder
		case R.id.menu_create_folder:
			CreateFolderFragment createFolder = CreateFolderFragment.newInstance(getCurrentAbsolutePathId());
			// commitAllowingStateLoss lets the dialog be added even after state has been saved, at
			// the cost of the dialog being dropped on restore.
			mFragmentManager.beginTransaction().add(createFolder, null).commitAllowingStateLoss();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
			
		}

		return handled;
	}
	
	private void upload() {}
	
	private void move() {}

	@Override
	protected void onFileClicked(NewInfraFileMetaData fileMetaData) {

	}

	/**
	 * Sends the file for upload
	 * 
	 * @param sourcePath
	 */
	private void shareFileForUpload(String filename, String sourcePath) {
		// No filename, nothing to upload
		if (filename == null) {
			return;
		}

		// Create an instance of the application preferences
		ApplicationPreferences pref = new ApplicationPreferences(
				getActivity());

		// filename is known to be non-null here; nothing is queued if sourcePath or the current
		// folder id is null, and no error is reported.
		if (filename != null && sourcePath != null
				&& mCurrentAbsolutePathId != null) {

			NewInfraLorladorDatabase db = NewInfraLorladorDatabase
					.getInstance(getActivity());

			db.queueForUpload(filename, sourcePath, mCurrentAbsolutePathId,
					pref.getEmail(), false, false);
		}
	}

	/**
	 * Loops over a list of files to upload and queues them
	 *
	 * @param filesForUpload
	 */
	private void queueFilesForUpload(ArrayList<FileToUpload> filesForUpload) {
		// Loop over the list of files to upload
		for (FileToUpload fileForUpload : filesForUpload) {
			shareFileForUpload(fileForUpload.mName, fileForUpload.mSourcePath);
		}

		// Fire off an Intent to upload the files
		UploadManager.startUploadService(getActivity(), false);
	}

	@Override
	protected void onFolderClicked(NewInfraFileMetaData fileMetaData) {
		// If the user clicks a folder being moved, don't open up that folder
		if (mFilesToMove != null) {
			// Stops the user from opening a folder that is itself among the items being moved.
			if (fileNeedsToBeMoved(fileMetaData.mId)) {
				return;
			}
		}
		// A mirrored folder can't be selected
		if (fileMetaData.mIsMirrored) {
			return;
		}
		
		FragmentTransaction mFragmentTransaction = getFragmentManager()
				.beginTransaction();
		// Each level is a new fragment on the back stack, so Back returns to the parent folder.
		FileChooseDestinationFragment fileChooseDestinationFragment = newInstance(fileMetaData);

		// Replace the current view with a new one
		mFragmentTransaction.replace(
				R.id.general_fragment_container,
				fileChooseDestinationFragment, FRAGMENT_TAG);

		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commit();
	}

	@Override
	protected NormalFileAdapter getNewNormalFileAdapter(Context context, Cursor c, int flags) {
		return new NormalFileAdapter(context, c, flags, false);
	}

	/**
	 * Check if a file needs to be moved
	 *
	 * @param id id of the file in question
	 * @return boolean value which tells whether or not the file needs to be moved
	 */
	protected boolean fileNeedsToBeMoved(String id) {
		boolean fileNeedsToBeMoved = false;

		int count = mFilesToMove.size();
		for (int i = 0; i < count; i++) {
			// A linear scan that stops at the first matching id, so each folder click costs up to
			// one pass over the list.
			if (mFilesToMove.get(i).mId.equals(id)) {
				fileNeedsToBeMoved = true;
				break;
			}
		}

		return fileNeedsToBeMoved;
	}


}
