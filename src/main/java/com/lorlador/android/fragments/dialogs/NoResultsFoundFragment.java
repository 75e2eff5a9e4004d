/*
 * Shows a one-button notice whose OK only dismisses it. The instance is retained, so the notice
 * comes back after a rotation.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;

/**
 * Tells the user that a search found nothing, with a single OK button.
 */
public class NoResultsFoundFragment extends DialogFragment {
    private static final String TAG = NoResultsFoundFragment.class.getSimpleName();

    public static NoResultsFoundFragment newInstance() {
        NoResultsFoundFragment f = new NoResultsFoundFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so after a configuration change the same instance rebuilds the dialog instead
        // of a new one being made.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // There is no setCancelable(false) here, so with the default setting back or an outside
        // touch also closes the notice.
        return new MaterialDialog.Builder(getActivity())
                .content(R.string.search_no_results_found)
                .neutralText(R.string.general_error_dialog_response_ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        dialog.dismiss();
                    }
                })
                .build();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Without this, the dialog's dismissal during rotation would remove the retained
            // fragment.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
