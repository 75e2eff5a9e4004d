package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;

/**
 * Asks the user to confirm cancelling all file transfers. A framework DialogFragment, because
 * TransfersActivity shows it with getFragmentManager(). On "yes" the host activity, which must
 * implement TransferDialogListener, is told to cancel.
 */
public class FileTransfersDialogFragment extends DialogFragment {
    private static final String TAG = FileTransfersDialogFragment.class.getSimpleName();

    public static FileTransfersDialogFragment newInstance() {
        FileTransfersDialogFragment f = new FileTransfersDialogFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.file_transfer_cancel_all_title)
                .content(R.string.file_transfer_cancel_all_message)
                .positiveText(R.string.confirm_yes)
                .negativeText(R.string.confirm_no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The host is looked up at click time, so after a rotation the new
                        // activity instance is told.
                        ((TransferDialogListener) getActivity()).onTransferCancelled();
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
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public interface TransferDialogListener {
        public void onTransferCancelled();
    }
}
