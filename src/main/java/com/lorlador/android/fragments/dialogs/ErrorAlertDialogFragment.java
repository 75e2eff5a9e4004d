/*
 * Shows an error message in a Material dialog with one neutral button, built from values that the
 * newInstance factories store in the fragment arguments. The message is rendered as HTML with
 * tappable links, and a login-error string stands in when no message is given. The finish flag
 * decides whether pressing the button finishes the hosting activity or only dismisses the dialog.
 * The fragment is retained across activity re-creation, which onDestroyView checks before clearing
 * the dialog's dismiss message.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;

public class ErrorAlertDialogFragment extends DialogFragment {
    private static final String TAG = ErrorAlertDialogFragment.class.getSimpleName();

    /**
     * Error dialog message tag, with type <link>String</link>
     */
    public static final String ERROR_DIALOG_MESSAGE = "error_dialog_message";
    /**
     * Error dialog title tag, with type <link>String</link>
     */
    public static final String ERROR_DIALOG_TITLE = "error_dialog_title";
    /**
     * Error dialog tag which controls whether an activity has to be finished after dismissing
     * the dialog or not, with type boolean
     */
    public static final String ERROR_DIALOG_FINISH_ON_CLICK = "error_dialog_finish_on_click";
    /**
     * Error dialog theme tag, with type <link>int</link>
     */
    public static final String ERROR_DIALOG_THEME = "error_dialog_theme";

    /**
     * Title and message may be null: onCreateDialog then skips the title and uses a fallback
     * message.
     */
    public static ErrorAlertDialogFragment newInstance(String title, String message, boolean isFinishOnClick) {
        ErrorAlertDialogFragment f = new ErrorAlertDialogFragment();

        Bundle args = new Bundle();
        args.putString(ERROR_DIALOG_TITLE, title);
        args.putString(ERROR_DIALOG_MESSAGE, message);
        args.putBoolean(ERROR_DIALOG_FINISH_ON_CLICK, isFinishOnClick);
        f.setArguments(args);

        return f;
    }

    /**
     * Same arguments as the three-argument factory, plus the theme int stored under
     * ERROR_DIALOG_THEME.
     */
    public static ErrorAlertDialogFragment newInstance(String title, String message, boolean isFinishOnClick, int theme) {
        ErrorAlertDialogFragment f = new ErrorAlertDialogFragment();

        Bundle args = new Bundle();
        args.putString(ERROR_DIALOG_TITLE, title);
        args.putString(ERROR_DIALOG_MESSAGE, message);
        args.putBoolean(ERROR_DIALOG_FINISH_ON_CLICK, isFinishOnClick);
        args.putInt(ERROR_DIALOG_THEME, theme);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance when the activity is re-created, so the arguments are read again by
        // the same fragment.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;

        final String title = getArguments().getString(ERROR_DIALOG_TITLE);
        final String message = getArguments().getString(ERROR_DIALOG_MESSAGE);
        // getBoolean yields false when the key is absent, so the button then only dismisses the
        // dialog.
        final boolean finishOnClick = getArguments().getBoolean(ERROR_DIALOG_FINISH_ON_CLICK);

        TextView dialogView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.error_dialog, null);
        if (message != null) {
            // The message is parsed as HTML, and LinkMovementMethod makes any links in it respond
            // to taps.
            dialogView.setText(Html.fromHtml(message));
            dialogView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // A null message falls back to the generic login error text, so the view is never left
            // empty.
            dialogView.setText(getString(R.string.dialog_login_error));
        }

        dialog = new MaterialDialog.Builder(getActivity())
                .customView(dialogView, true)
                .neutralText(R.string.general_error_dialog_response_ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);

                        // Finishing the activity also takes this dialog down with it, so dismiss
                        // is called only in the other branch.
                        if (finishOnClick) {
                            ErrorAlertDialogFragment.this.getActivity().finish();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .build();

        // The builder sets no title itself; it is applied afterwards and only when one was passed.
        if (title != null) {
            dialog.setTitle(title);
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // mitigate weirdness around orientation changes.
        if (getDialog() != null && getRetainInstance()) {
            // Clears the dismiss message before the view is torn down, so a retained dialog's
            // teardown does not report a dismissal.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
