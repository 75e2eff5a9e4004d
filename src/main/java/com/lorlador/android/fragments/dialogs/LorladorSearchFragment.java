package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.tasks.LorladorSearchTask;

/**
 * Retained progress dialog for a clicked search suggestion. It runs LorladorSearchTask on the
 * suggestion's Uri; the task closes this dialog and opens the file or reports no results.
 */
public class LorladorSearchFragment extends DialogFragment {
    private static final String TAG = LorladorSearchFragment.class.getSimpleName();

    private LorladorSearchTask mSearchTask;

    public static LorladorSearchFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable("search_uri", uri);

        LorladorSearchFragment f = new LorladorSearchFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained so the search runs once and is not restarted on rotation.
        setRetainInstance(true);
        Uri uri = getArguments().getParcelable("search_uri");

        mSearchTask = new LorladorSearchTask(this);
        mSearchTask.execute(uri);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new MaterialDialog.Builder(getActivity())
                .content(R.string.search_dialog_message)
                .progress(true, 0).cancelable(false).build();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
