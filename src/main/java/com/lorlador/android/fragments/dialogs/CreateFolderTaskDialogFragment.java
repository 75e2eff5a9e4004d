/*
 * Shows a non-cancelable, indeterminate progress dialog while a CreateFolderTask creates the named
 * folder under the given parent path id. The task starts in onCreate with both strings and is
 * given this fragment. Because the instance is retained, onCreate does not run again on rotation,
 * so the task is not restarted. If either argument is missing, the fragment dismisses itself
 * without starting a task.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.tasks.CreateFolderTask;
import com.flurry.android.FlurryAgent;

public class CreateFolderTaskDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = CreateFolderTaskDialogFragment.class
            .getSimpleName();

    private CreateFolderTask mCreateFolderTask;
    private String mFolderName;
    private String mAbsoluteParentPathId;

    public static CreateFolderTaskDialogFragment newInstance(String folderName,
            String absoluteParentPathId) {
        // Logged each time a fragment is constructed, before it is shown.
        FlurryAgent.logEvent("create_folder");
        Bundle args = new Bundle();
        args.putString("folder_name", folderName);
        args.putString("absolute_parent_path_id", absoluteParentPathId);

        CreateFolderTaskDialogFragment f = new CreateFolderTaskDialogFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        Bundle args = getArguments();
        mFolderName = args.getString("folder_name");
        mAbsoluteParentPathId = args.getString("absolute_parent_path_id");

        // Both strings are required; a missing one ends the fragment early, and no task is
        // created.
        if (mFolderName == null || mAbsoluteParentPathId == null) {
            dismiss();
            return;
        }

        mCreateFolderTask = new CreateFolderTask(getActivity(), this);
        // The arguments are passed in a fixed order: folder name first, then parent path id.
        mCreateFolderTask.execute(new String[] { mFolderName,
                mAbsoluteParentPathId });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the fragment and the built dialog are non-cancelable, so back presses and outside
        // taps cannot close the progress display.
        setCancelable(false);
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.create_folder_title)
                .content(R.string.create_folder_progress)
                .progress(true, 0).cancelable(false).build();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
