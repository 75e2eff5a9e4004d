/*
 * Renames one file or folder through a RenameTask and shows a non-cancelable, indeterminate
 * progress dialog meanwhile. The metadata and new name come from the arguments set by newInstance.
 * onCreate reads them and starts the task with this fragment, or calls dismiss when either is
 * missing. Retaining the instance keeps the task to a single start per fragment.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.tasks.RenameTask;

public class RenameTaskDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = RenameTaskDialogFragment.class.getSimpleName();

    private RenameTask mRenameTask;

    private NewInfraFileMetaData mMeta;
    private String mNewName;

    public static RenameTaskDialogFragment newInstance(NewInfraFileMetaData meta, String newName) {
        RenameTaskDialogFragment f = new RenameTaskDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("file_metadata", meta);
        args.putString("file_name", newName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        Bundle args = getArguments();
        mMeta = (NewInfraFileMetaData) args.getParcelable("file_metadata");
        mNewName = args.getString("file_name");

        // Both values are needed by the task; with either one missing, no task is created.
        if (mMeta == null || mNewName == null) {
            dismiss();
            return;
        }

        // The task is given this fragment together with the activity.
        mRenameTask = new RenameTask(getActivity(), this);
        mRenameTask.execute(mMeta, mNewName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.rename_title);

        String fileType = getString(R.string.rename_file_type_file);
        // The comparison ignores case, and any type other than "folder" is labelled as a file.
        if ("folder".equalsIgnoreCase(mMeta.mType)) {
            fileType = getString(R.string.rename_file_type_folder);
        }

        // Set on the fragment as well as on the dialog, so Back cannot dismiss it while the rename
        // runs.
        setCancelable(false);
        return new MaterialDialog.Builder(getActivity())
                        .title(R.string.rename_title)
                        .content(getString(R.string.rename_progress, fileType))
                        .progress(true, 0)
                        .cancelable(false)
                        .build();
    }

    @Override
    public void onDestroyView() {
        // mitigate weirdness around orientation changes.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
