/*
 * Shows a non-cancelable progress dialog while GetSecurityQuestionsTask loads the security
 * questions. onAttach requires the host activity to implement QuestionListener. onAttach runs
 * before onCreate, so the listener handed to the task is the activity that was attached when the
 * task was created. Because the instance is retained, onCreate runs once and the task is started
 * only once across rotations.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.SecurityQuestion;
import com.lorlador.android.tasks.GetSecurityQuestionsTask;

import java.util.List;

public class SecurityQuestionDialogFragment extends DialogFragment {
    private static final String TAG = ShareDialogFragment.class.getSimpleName();

    private GetSecurityQuestionsTask mShareTask;

    private QuestionListener mQuestionListener;

    public static SecurityQuestionDialogFragment newInstance() {
        Bundle args = new Bundle();

        SecurityQuestionDialogFragment f = new SecurityQuestionDialogFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        // mQuestionListener is already set here because onAttach runs before onCreate.
        mShareTask = new GetSecurityQuestionsTask(this, mQuestionListener);
        mShareTask.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        Dialog mShareDialog = new MaterialDialog.Builder(getActivity())
                .progress(true, 0)
                .content(R.string.document_loading_message)
                .cancelable(false)
                .build();
        mShareDialog.setCanceledOnTouchOutside(false);
        return mShareDialog;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the dialog's teardown during a configuration change
        // from also dismissing this retained fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails right away with a message that
            // names the activity.
            mQuestionListener = (SecurityQuestionDialogFragment.QuestionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement QuestionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the field so the detached activity is not referenced through it.
        mQuestionListener = null;
    }

    /**
     * Callback that receives a list type string together with the questions loaded for it.
     */
    public interface QuestionListener {
        void onQuestionsCompleted(String listType, List<SecurityQuestion> questions);
    }
}
