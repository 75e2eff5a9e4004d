/*
 * Runs a DeleteTask on the given file metadata while a non-cancelable, indeterminate progress
 * dialog is shown. The task starts in onCreate, and the fragment is retained, so rotation does not
 * start a second deletion. The task receives the activity and this fragment.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.tasks.DeleteTask;
import com.flurry.android.FlurryAgent;

public class DeleteTaskDialogFragment extends DialogFragment {

    private static final String TAG = DeleteTaskDialogFragment.class
            .getSimpleName();

    private DeleteTask mDeleteTask;
    private NewInfraFileMetaData[] mFiles;

    public static DeleteTaskDialogFragment newInstance(
            NewInfraFileMetaData... files) {
        // Logged on construction, before the fragment is shown.
        FlurryAgent.logEvent("deleteFile");
        Bundle args = new Bundle();
        args.putParcelableArray("file_metadatas", files);

        DeleteTaskDialogFragment f = new DeleteTaskDialogFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        Parcelable[] parcelables = getArguments().getParcelableArray(
                "file_metadatas");
        // A missing argument array becomes null here, and that null is still handed to the task.
        mFiles = parcelables == null ? null
                : FileUtil.convertParcelableArrayToFileMetaDataArray(parcelables);

        mDeleteTask = new DeleteTask(getActivity(), this);
        // The whole selection is wrapped as one element of a two-dimensional array, matching the
        // task's array-of-arrays parameter type.
        mDeleteTask.execute(new NewInfraFileMetaData[][] { mFiles });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the fragment and the dialog are non-cancelable, so the progress view cannot be
        // dismissed while the task runs.
        setCancelable(false);
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.delete_confirmation_title)
                .content(R.string.delete_file_process)
                .progress(true, 0).cancelable(false).build();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
