/*
 * Builds a URL for the file passed in and, in onCreate, starts an ACTION_VIEW intent whose type is
 * the file's broad media category. It then shows a non-cancelable spinner titled with a string
 * resource, with the file name as its content. The intent is launched before the dialog is built.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;

public class ApplicationSelectionFragment extends DialogFragment {

    private static final String TAG = ApplicationSelectionFragment.class.getSimpleName();
    /**
     * Read from the arguments in onCreate and used by onCreateDialog, which the lifecycle runs
     * afterwards.
     */
    private NewInfraFileMetaData mFile;

    public static ApplicationSelectionFragment newInstance(NewInfraFileMetaData file) {
        Bundle args = new Bundle();
        args.putParcelable("file_metadata", file);
        ApplicationSelectionFragment f = new ApplicationSelectionFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate, and with it the intent launch, runs once
        // rather than again on each configuration change.
        setRetainInstance(true);

        mFile = getArguments().getParcelable("file_metadata");

        ApplicationPreferences mPrefs = new ApplicationPreferences(getActivity());
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(getActivity());
        String fileUrl = api.fileUrlBuilderUtil(mFile);
        // No intent is sent unless the file has a MIME type and a URL could be built.
        if (mFile.mMime != null && fileUrl != null) {
            Intent intentViewFile = new Intent(android.content.Intent.ACTION_VIEW);
            String fileMime = mFile.mMime;
            String ofType = null;
            if (fileMime.startsWith("audio")) {
                ofType = "audio/*";
            } else if (fileMime.startsWith("video")) {
                ofType = "video/*";
            } else if (fileMime.startsWith("image")) {
                ofType = "image/*";
            }
            intentViewFile.setDataAndType(Uri.parse(fileUrl), ofType);
            // The intent is started only when LorladorUtil.isIntentSafe returns true; otherwise it
            // is logged and nothing opens.
            if (LorladorUtil.isIntentSafe(getActivity(), intentViewFile)) {
                getActivity().startActivity(intentViewFile);
            } else {
                LogUtil.d(TAG, "No application can handle that intent: " + intentViewFile);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .progress(true, 0)
                .title(R.string.dialog_generate_share_link)
                .content(mFile.mName)
                .cancelable(false)
                .build();
    }

    @Override
    public void onDestroyView() {
        // This keeps the retained dialog from being dismissed when the view is torn down for a
        // configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
