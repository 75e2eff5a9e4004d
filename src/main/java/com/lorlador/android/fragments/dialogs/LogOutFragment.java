/*
 * Starts the logout task once, when the fragment is first created, and shows a spinning progress
 * dialog that the user cannot close. Retaining the instance keeps the same fragment and task
 * across a configuration change.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.tasks.LogOutTask;

/**
 * Retained progress dialog that runs LogOutTask, which logs out and then closes this dialog.
 */
public class LogOutFragment extends DialogFragment {
    private static final String TAG = LogOutFragment.class.getSimpleName();

    private LogOutTask mLogOutTask;

    public static LogOutFragment newInstance() {
        LogOutFragment f = new LogOutFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained so a configuration change does not start a second logout.
        setRetainInstance(true);

        // The task gets the activity and this fragment as they are at first creation; a retained
        // instance does not run onCreate again.
        mLogOutTask = new LogOutTask(getActivity(), this);
        mLogOutTask.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Neither back nor a touch outside closes the dialog, so it stays up until the task ends
        // it.
        setCancelable(false);
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.log_out_dialog_title)
                .content(R.string.log_out_dialog_message)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message, so destroying the retained fragment's view on rotation does
        // not also dismiss the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
