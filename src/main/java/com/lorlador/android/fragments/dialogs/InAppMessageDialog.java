/*
 * Shows a server-defined in-app message, passed as a parcelable argument, with its title and body.
 * Its actions become the buttons, and a "do not show again" neutral button is added when the
 * message is dismissable. The positive button opens the action URI in a web-view activity, and the
 * neutral one records the dismissal in the database on a background task. The dialog is retained
 * and not cancelable, and when its view is destroyed it reports back to a target fragment if one
 * is set.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.WebViewActivity;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.LorladorInAppMessage;

import java.util.List;

public class InAppMessageDialog extends DialogFragment {
	private static final String TAG = InAppMessageDialog.class
			.getSimpleName();

	public static InAppMessageDialog newInstance(LorladorInAppMessage msg) {

		Bundle args = new Bundle();
		args.putParcelable("inapp_message", msg);
		InAppMessageDialog f = new InAppMessageDialog();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialDialog result = null;
		MaterialDialog.Builder mDialogBuilder = new MaterialDialog.Builder(
				getActivity());
		Bundle extras = getArguments();
		LorladorInAppMessage message = null;
		// Without arguments or a stored message, nothing is built and the method returns null.
		if (extras != null) {
			message = extras
					.getParcelable("inapp_message");
		}
		if (message != null) {
			final String id = message.getId();
            String actionUri = null;
			mDialogBuilder.title(message.getTitle()).content(
					message.getBody());
			if (message.isDismissable()) {
				mDialogBuilder.neutralText(R.string.do_not_show_again);
			}
			List<LorladorInAppMessage.Action> actions = message.getActions();
			// An action with a URI sets the positive button and one without sets the negative
			// button. Later actions overwrite earlier ones, so with two URI actions the second
			// one's text and URI win.
			for (LorladorInAppMessage.Action action : actions) {
				if (action.getUri() != null) {
					mDialogBuilder.positiveText(action.getText());
                    actionUri = action.getUri();
				} else {
					mDialogBuilder.negativeText(action.getText());
				}
			}
            // Copied into a final local so the anonymous callback can read it.
            final String webUrl = actionUri;
			mDialogBuilder.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					super.onPositive(dialog);
                    // With no URI action, the positive button only dismisses the dialog.
                    if (webUrl != null) {
                        Intent mIntent = new Intent(getActivity(), WebViewActivity.class);
                        mIntent.putExtra("webview_url", webUrl);
                        startActivity(mIntent);
                    }
					dialog.dismiss();
				}

				@Override
				public void onNegative(MaterialDialog dialog) {
					super.onNegative(dialog);
					dialog.dismiss();
				}

				@Override
				public void onNeutral(MaterialDialog dialog) {
					super.onNeutral(dialog);
					// Records, off the main thread, that this message was dismissed for the
					// current user name, under which the messages are stored. The application
					// context keeps the task free of the activity.
					new ChangeDbMessageRepeatState(
							getActivity().getApplicationContext()).execute(id,
                            new ApplicationPreferences(getActivity()).getUserName());
				}
			});
			result = mDialogBuilder.build();
		}
		return result;
	}

	@Override
	public void onDestroyView() {
		// mitigate weirdness around orientation changes.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		// The target receives its request code, result code 0 and the activity's current intent.
		if (getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), 0,
					getActivity().getIntent());
		}
		super.onDestroyView();
	}

	/**
	 * Static, so the task holds no reference to the dialog or the activity, only to the database
	 * instance.
	 */
	private static class ChangeDbMessageRepeatState extends
			AsyncTask<String, Void, Void> {
		NewInfraLorladorDatabase mDatabase;

		ChangeDbMessageRepeatState(Context context) {
			mDatabase = NewInfraLorladorDatabase.getInstance(context);
		}

		// values: message id, then user name
		@Override
		protected Void doInBackground(String... values) {
			// Expects exactly two values; passing fewer throws ArrayIndexOutOfBoundsException on
			// the background thread.
			mDatabase.dismissDialog(values[0], values[1]);
			return null;
		}
	}
}
