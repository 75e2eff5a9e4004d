/*
 * Starts SignUpTask once with the parceled AuthenticationFields and the stored access token, and
 * shows a titled, non-cancelable progress dialog while it runs. Retaining the instance means
 * onCreate does not run again after a rotation, so the sign-up request is not sent twice.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.tasks.SignUpTask;

public class SignUpFragment extends DialogFragment {
    private static final String TAG = SignUpFragment.class.getSimpleName();

    private SignUpTask mSignUpTask;

    private AuthenticationFields mAuth;

    /**
     * The fields go under "auth_fields", the key that onCreate reads back.
     */
    public static SignUpFragment newInstance(AuthenticationFields auth) {
        Bundle args = new Bundle();
        args.putParcelable("auth_fields", auth);

        SignUpFragment f = new SignUpFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        mAuth = getArguments().getParcelable("auth_fields");

        // The access token is read once, when the task is created.
        ApplicationPreferences pref = new ApplicationPreferences(getActivity());
        mSignUpTask = new SignUpTask(getActivity(), mAuth, pref.getAccessToken(), this);
        mSignUpTask.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.sign_up_dialog_title)
                .content(R.string.sign_up_dialog_message)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the old dialog's teardown during rotation from
        // dismissing this retained fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
