/*
 * Shows an indeterminate progress dialog whose title, message and cancelability are stored as
 * arguments in newInstance. onCreate copies them into fields, and onCreateDialog reads those
 * fields afterwards. A caller can register a listener. When the user cancels, onCancel forwards
 * the event to the listener's onCancel after the fragment's own handling.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

public class BaseProgressDialogFragment extends DialogFragment {

    public static String PROGRESS_DIALOG_FRAGMENT_TAG = "BaseProgressDialogFragment";
    private static final String PROGRESS_DIALOG_TITLE = "progress_dialog_title";
    private static final String PROGRESS_DIALOG_MESSAGE = "progress_dialog_message";
    private static final String PROGRESS_DIALOG_CANCELABLE = "progress_dialog_cancelable";

    private String mTitle;
    private String mMessage;
    private boolean mCancelable;
    private OnProgressDialogCancelListener mOnCancelListener;

    public static BaseProgressDialogFragment newInstance(String title, String message,
            boolean cancelable) {
        // Each call logs an analytics event named "deleteFile", whatever the dialog is used for.
        FlurryAgent.logEvent("deleteFile");
        BaseProgressDialogFragment f = new BaseProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(PROGRESS_DIALOG_TITLE, title);
        args.putString(PROGRESS_DIALOG_MESSAGE, message);
        args.putBoolean(PROGRESS_DIALOG_CANCELABLE, cancelable);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        final Bundle args = getArguments();
        // Without arguments the fields keep their defaults: null title and message, and not
        // cancelable.
        if (args != null) {
            mTitle = args.getString(PROGRESS_DIALOG_TITLE);
            mMessage = args.getString(PROGRESS_DIALOG_MESSAGE);
            mCancelable = args.getBoolean(PROGRESS_DIALOG_CANCELABLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancelability is set both on the fragment and on the built dialog, so back presses and
        // the dialog's own cancel handling agree.
        setCancelable(mCancelable);
        return new MaterialDialog.Builder(getActivity())
                .title(mTitle)
                .content(mMessage)
                .progress(true, 0)
                .cancelable(mCancelable)
                .build();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * The listener lives in the retained fragment, so it persists across configuration changes
     * until replaced.
     */
    public void setOnCancleListener(OnProgressDialogCancelListener cancelListener) {
        mOnCancelListener = cancelListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        LogUtil.d("cancel", "cancel dialog");
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    /**
     * Only onCancel is invoked by this class.
     */
    public interface OnProgressDialogCancelListener {
        public void onDismiss(DialogInterface dialog);
        public void onCancel(DialogInterface dialog);
    }
}
