/*
 * The host activity must implement ShareFileListener, which onAttach checks; the field is replaced
 * on every attach and cleared on detach. onCreate starts the task once, and retaining the instance
 * keeps that from happening again. The task is given a forwarding listener instead of the
 * activity, and that listener drops the Intent while no activity is attached.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.tasks.LorladorShareTask;

/**
 * Retained progress dialog shown while LorladorShareTask prepares a share; the Intent goes to
 * ShareFileListener.
 */
public class ShareDialogFragment extends DialogFragment {
    private static final String TAG = ShareDialogFragment.class.getSimpleName();

    private LorladorShareTask mShareTask;

    private ShareFileListener mShareListener;

    public static ShareDialogFragment newInstance() {
        Bundle args = new Bundle();

        ShareDialogFragment f = new ShareDialogFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate so it is already in effect when onCreateDialog builds the dialog.
        setCancelable(false);
        setRetainInstance(true);
        // The task reports through the fragment's listener, which onAttach sets to the current
        // host, so a result that arrives after a rotation reaches the new activity.
        mShareTask = new LorladorShareTask(this, getActivity(), new ShareFileListener() {
            @Override
            public void onShareCompleted(Intent share) {
                if (mShareListener != null) {
                    mShareListener.onShareCompleted(share);
                }
            }
        });
        mShareTask.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog mShareDialog = new MaterialDialog.Builder(getActivity())
                .progress(true, 0)
                .content(R.string.dialog_document_download_title)
                .cancelable(false)
                .build();
        // A touch outside the dialog must not close it while the share is still being prepared.
        mShareDialog.setCanceledOnTouchOutside(false);
        return mShareDialog;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops a rotation from dismissing the retained fragment
        // along with its old dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails with a ClassCastException that names the
            // activity.
            mShareListener = (ShareFileListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ShareListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Between detach and the next attach this stays null, so the forwarding listener in
        // onCreate skips delivery.
        mShareListener = null;
    }

    public interface ShareFileListener {
        void onShareCompleted(Intent share);
    }
}
