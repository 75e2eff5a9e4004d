/*
 * Dismisses itself once mTask is null. If the fragment is resumed when taskFinished is called, it
 * is dismissed at once; otherwise it is dismissed at the next onResume. Subclasses assign mTask.
 */
package com.lorlador.android.fragments.dialogs;

import android.support.v4.app.DialogFragment;

import com.lorlador.android.tasks.LorladorBaseTask;

public class BaseTaskDialogFragment extends DialogFragment {

    protected LorladorBaseTask mTask;

    @Override
    public void onResume() {
        super.onResume();
        if (mTask == null) {
            dismissAllowingStateLoss();
        }
    }

    public void taskFinished() {
        if (isResumed()) {
            dismissAllowingStateLoss();
        }
        mTask = null;
    }
}
