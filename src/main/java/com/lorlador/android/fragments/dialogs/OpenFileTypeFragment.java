package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.utils.LorladorUtil;

/**
 * Asked for a file that has no mime type. The user picks a type, the file takes that mime type,
 * and it is opened the way LorladorUtil.getIntentForMime opens such a file.
 */
public class OpenFileTypeFragment extends DialogFragment {
    private static final String TAG = OpenFileTypeFragment.class.getSimpleName();

    /**
     * One mime type per entry of R.array.open_file_types, in the same order: image, audio, video,
     * document. A document goes to DownloadDocumentFragment, which lets any viewer take it.
     */
    private static final String[] FILE_TYPE_MIMES = { "image/*", "audio/*", "video/*", "*/*" };

    private NewInfraFileMetaData mFile;

    public static OpenFileTypeFragment newInstance(NewInfraFileMetaData file) {
        Bundle args = new Bundle();
        args.putParcelable("file_metadata", file);

        OpenFileTypeFragment f = new OpenFileTypeFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mFile = getArguments().getParcelable("file_metadata");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.open_file_type_title)
                .items(R.array.open_file_types)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position,
                            CharSequence text) {
                        mFile.mMime = FILE_TYPE_MIMES[position];
                        Intent intent = LorladorUtil.getIntentForMime(getActivity(), mFile, null);
                        // Image, audio and video come back as an intent; a document shows its
                        // download dialog instead and returns null.
                        if (intent != null) {
                            startActivity(intent);
                        }
                        dismissAllowingStateLoss();
                    }
                })
                .build();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
