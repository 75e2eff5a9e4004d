/*
 * Shows a non-cancelable, indeterminate progress dialog while a share-link task runs for one or
 * more files. newInstance logs an analytics event and stores the files as a parcelable array.
 * onCreate converts that array back and starts the task immediately, passing this fragment to it.
 * Because the fragment is retained, onCreate and the task run once per instance, while the dialog
 * can be rebuilt.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.tasks.GenerateShareLinkTask;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

public class GenerateShareLinkFragment extends DialogFragment {
    private static final String TAG = GenerateShareLinkFragment.class.getSimpleName();
    public static final String FRAGMENT_TAG = GenerateShareLinkFragment.class.getSimpleName();

    private GenerateShareLinkTask mShareLinkTask;
    private NewInfraFileMetaData[] mFiles;

    /**
     * Varargs: called with no files, this stores an empty array, and the dialog then takes the
     * plural branch with a count of 0.
     */
    public static GenerateShareLinkFragment newInstance(NewInfraFileMetaData... files) {
        // log the share event
        FlurryAgent.logEvent("shareFile");

        Bundle args = new Bundle();
        args.putParcelableArray("file_metadatas", files);
        GenerateShareLinkFragment f = new GenerateShareLinkFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        Bundle args = getArguments();
        // The Bundle returns a Parcelable[], which is converted back to typed metadata before
        // being passed to the task.
        mFiles = FileUtil.convertParcelableArrayToFileMetaDataArray(
                args.getParcelableArray("file_metadatas"));

        mShareLinkTask = new GenerateShareLinkTask(getActivity(), this);
        LogUtil.d(TAG, "The meta: " + mFiles);
        mShareLinkTask.execute(mFiles);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // For example, with one file its name is shown alone; with 3 files the plural for 3 is
        // formatted together with the count into the message.
        int selectedTotal = mFiles.length;
        String content;
        if (selectedTotal == 1) {
            content = mFiles[0].mName;
        } else {
            // Create selected items message.
            content =
                    getActivity().getResources().getQuantityString(
                            R.plurals.items, selectedTotal);
            content =
                    getActivity().getString(R.string.dialog_generate_share_link_message,
                            selectedTotal, content);
        }

        // Both the fragment and the dialog are made non-cancelable, so Back or an outside touch
        // cannot close it while the task runs.
        setCancelable(false);

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_generate_share_link)
                .content(content)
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
