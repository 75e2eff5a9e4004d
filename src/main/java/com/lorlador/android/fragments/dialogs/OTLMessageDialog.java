/*
 * Builds a dialog from a message passed in the arguments. When a CTA link is stored in
 * ApplicationPreferences, it adds an upgrade button that opens that link in WebViewActivity. The
 * link is read every time the dialog is built, so a rotation picks up whatever value is stored
 * then. OK only dismisses.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.WebViewActivity;

/**
 * Shows the over-the-limit message. When a CTA link is stored, an upgrade button opens it in
 * WebViewActivity, as DropdownAlertBaseFragment.promptForUpgrade does.
 */
public class OTLMessageDialog extends DialogFragment {
    private static final String TAG = OTLMessageDialog.class.getSimpleName();

    public static OTLMessageDialog newInstance(String message) {
        Bundle args = new Bundle();
        // The message travels in the arguments, so it is still there when the fragment is
        // re-created.
        args.putString("over_the_limit_message", message);

        OTLMessageDialog f = new OTLMessageDialog();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String message = getArguments().getString("over_the_limit_message");
        // Without a CTA link there is nowhere to send the user, so no upgrade button is offered.
        final String link = new ApplicationPreferences(getActivity()).getCTAValue();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .content(message)
                .neutralText(R.string.general_error_dialog_response_ok);
        // For example, with a null link the dialog has only OK; with any non-null link it has OK
        // and the upgrade button.
        if (link != null) {
            builder.positiveText(R.string.otl_dialog_upgrade);
        }
        // The callback is attached either way, but onPositive can only be reached when the upgrade
        // button exists, that is, when link is non-null.
        return builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        Intent action = new Intent(getActivity(), WebViewActivity.class);
                        // The link goes in the webview_url extra of the intent.
                        action.putExtra("webview_url", link);
                        // The web view is started before the dialog is dismissed.
                        startActivity(action);
                        dialog.dismiss();
                    }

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
            // Stops the retained fragment from being dismissed along with its dialog on rotation.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
