/*
 * Asks the user to confirm deleting one or more files or folders. On confirm, it opens
 * DeleteTaskDialogFragment with the same metadata array. The message depends on the count: a
 * single item is named and worded as a file or a folder by its type, while other counts show the
 * number. The array travels through the arguments as parcelables and is converted back in
 * onCreate.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.utils.FileUtil;

public class DeleteConfirmationFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = DeleteConfirmationFragment.class
            .getSimpleName();

    private static final String TAG = DeleteConfirmationFragment.class
            .getSimpleName();

    /**
     * Rebuilt from the parcelable arguments in onCreate; onCreateDialog reads its length, so it
     * must not be null.
     */
    private NewInfraFileMetaData[] mFiles;

    public static DeleteConfirmationFragment newInstance(
            NewInfraFileMetaData... files) {
        Bundle args = new Bundle();
        args.putParcelableArray("file_metadatas", files);

        DeleteConfirmationFragment f = new DeleteConfirmationFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        mFiles = FileUtil.convertParcelableArrayToFileMetaDataArray(getArguments().getParcelableArray(
                "file_metadatas"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int quantity = mFiles.length;
        String message;
        // With one item, a type of "file" in any case, such as "FILE", uses the file wording; any
        // other type, including null, uses the folder wording. With 3 items, the plural message is
        // formatted with 3, and an empty array gives it 0.
        if (quantity == 1) {
            NewInfraFileMetaData file = mFiles[0];
            if ("file".equalsIgnoreCase(file.mType)) {
                message = getString(R.string.delete_confirmration_message_file,
                        file.mName);
            } else {
                message = getString(
                        R.string.delete_confirmration_message_folder, file.mName);
            }
        } else {
            message = getString(R.string.delete_confirmation_message_plural,
                    quantity);
        }

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.delete_confirmation_title).content(message)
                .cancelable(true).positiveText(R.string.delete_confirmation_positive)
                .negativeText(R.string.delete_confirmation_negative)
                .callback(new MaterialDialog.ButtonCallback() {
                    
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        
                        DeleteTaskDialogFragment deleteFragment = DeleteTaskDialogFragment
                                .newInstance(mFiles);
                        // The delete fragment is shown without a tag before this dialog is
                        // dismissed, so the progress dialog replaces the confirmation.
                        deleteFragment.show(getFragmentManager(), null);
                        dialog.dismiss();
                    }
                    
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        
                        dialog.dismiss();
                    }
                })
                .build();
    }

    @Override
    public void onDestroyView() {
        // Prevents the retained dialog from being dismissed when its view is destroyed on
        // rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
