/*
 * Starts a sign-in task in onCreate and shows a non-cancelable spinner while it runs. The task
 * reports through loginSuccess or loginFailed. If the fragment is attached, those methods dismiss
 * the dialog and forward the result to the hosting activity, which must implement LoginListener.
 * If it is not attached, the result is kept in fields and replayed in the next onResume. Because
 * the instance is retained, the task and any pending result survive activity recreation.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.tasks.LorladorSignInTask;

/**
 * Shows the login progress dialog that will display the spinner while the user is signing in.
 * 
 */
public class LorladorSignInFragment extends DialogFragment {

    private static final String TAG = LorladorSignInFragment.class.getSimpleName();

    public interface LoginListener {
        public void loginSuccess(boolean socialSignin);
        public void loginFailed(String errorMessage);
    }

    private boolean mSocialAuth = false;
    private boolean mLoginSuccess = false;
    private boolean mLoginFailed = false;
    private String mErrorMessage;
    private AuthenticationFields mAuth;
    private LorladorSignInTask mSignInTask;
    private LoginListener mLoginListener;

    public static LorladorSignInFragment newInstance(final AuthenticationFields auth,
            boolean socialAuth) {
        Bundle args = new Bundle();
        args.putParcelable("auth_fields", auth);
        args.putBoolean("social_auth", socialAuth);

        LorladorSignInFragment f = new LorladorSignInFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention means onCreate runs once, so the task is started once and not restarted on
        // rotation.
        setRetainInstance(true);
        Bundle args = getArguments();
        mAuth = args.getParcelable("auth_fields");
        mSocialAuth = args.getBoolean("social_auth");

        // The task receives this fragment so it can call loginSuccess or loginFailed when done.
        mSignInTask = new LorladorSignInTask(this, mSocialAuth);
        mSignInTask.execute(mAuth);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final Dialog mSignInDialog = new MaterialDialog.Builder(getActivity())
                .progress(true, 0)
                .content(R.string.sign_in_progress)
                .cancelable(false)
                .build();
        // Touching outside the dialog does not close it, matching the non-cancelable setting
        // above.
        mSignInDialog.setCanceledOnTouchOutside(false);

        return mSignInDialog;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement LoginListener fails here with a
            // ClassCastException naming the activity.
            mLoginListener = (LoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LoginListener");
        }
    }

    public void loginSuccess() {
        if (isAdded()) {
            dismissAllowingStateLoss();
            if (mLoginListener != null) {
                mLoginListener.loginSuccess(false);
            }
        } else {
            // A result that arrives while detached, for example during activity recreation, is
            // held until onResume.
            mLoginSuccess = true;
        }
    }

    public void loginFailed(String errorMessage) {
        if (isAdded()) {
            dismissAllowingStateLoss();
            if (mLoginListener != null) {
                mLoginListener.loginFailed(errorMessage);
            }
        } else {
            mLoginFailed = true;
            mErrorMessage = errorMessage;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each flag is cleared before the replay so a later onResume does not deliver it again.
        // Success is checked first.
        if (mLoginSuccess) {
            mLoginSuccess = false;
            loginSuccess();
        } else if (mLoginFailed) {
            mLoginFailed = false;
            loginFailed(mErrorMessage);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped on detach; until the next onAttach, results take the stored-flag
        // path.
        mLoginListener = null;
    }
}
