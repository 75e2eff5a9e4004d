/*
 * Shows a dialog that back and outside touches cannot close. One button asks the handler to
 * stream. The other asks the handler to cancel and, when the finish flag is set, finishes the host
 * activity. The handler is held only in a field, while the finish flag sits in the arguments and
 * is read each time the dialog is built.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;

/**
 * Tells the user that no installed app plays the local video, and offers to stream it instead.
 * The choice goes to the handler; with finishOnCancel set, cancelling also finishes the host
 * activity.
 */
public class NoLocalVideoPlayerErrorFragment extends DialogFragment {
    private static final String TAG = NoLocalVideoPlayerErrorFragment.class.getSimpleName();

    /**
     * Argument key for the finish flag read in onCreateDialog; if the key is absent the flag reads
     * as false.
     */
    private static final String ARG_FINISH_ON_CANCEL = "finish_on_cancel";

    /**
     * Kept only in this field, not in the arguments; the fragment is retained so it survives a
     * configuration change.
     */
    private NoLocalVideoPlayerHandler mHandler;

    /**
     * The handler may be null; each button checks it before calling.
     */
    public static NoLocalVideoPlayerErrorFragment newInstance(NoLocalVideoPlayerHandler handler,
            boolean finishOnCancel) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_FINISH_ON_CANCEL, finishOnCancel);

        NoLocalVideoPlayerErrorFragment f = new NoLocalVideoPlayerErrorFragment();
        f.setArguments(args);
        // Not in the bundle, so a fragment the system re-creates from saved state has a null
        // handler, and its buttons then only dismiss.
        f.mHandler = handler;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Copied into a final local so the anonymous button callback can read it.
        final boolean finishOnCancel = getArguments().getBoolean(ARG_FINISH_ON_CANCEL);
        setCancelable(false);
        return new MaterialDialog.Builder(getActivity())
                .content(R.string.no_local_video_player_message)
                .positiveText(R.string.no_local_video_player_stream)
                .negativeText(R.string.no_local_video_player_cancel)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Both buttons dismiss the dialog first and then tell the handler.
                        dialog.dismiss();
                        if (mHandler != null) {
                            mHandler.stream();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                        if (mHandler != null) {
                            mHandler.cancel();
                        }
                        if (finishOnCancel) {
                            // cancel() has already run, so the handler acts before the activity
                            // starts finishing.
                            getActivity().finish();
                        }
                    }
                })
                .build();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Keeps the dialog's dismissal on rotation from dismissing this retained fragment.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public interface NoLocalVideoPlayerHandler {
        public void stream();

        public void cancel();
    }
}
