/*
 * Turns automatic camera backup on or off through a confirmation dialog, chosen by an integer id
 * stored in the fragment's arguments. Connecting saves the user's choice about uploading existing
 * items. If that box is unchecked, it instead stores the current time in seconds. It then marks
 * the camera connected and starts the observer service. Disconnecting clears those preferences,
 * stops the observer and upload service, cancels uploads and deletes pending auto-uploads for the
 * stored email. The instance is retained across rotation, and a caller-supplied Handler is
 * notified on every dismissal.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.services.LorladorCameraUploader;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

public class ConnectCameraDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    private static final String TAG = ConnectCameraDialogFragment.class
            .getSimpleName();

    /**
     * Argument key for which dialog to build; DIALOG_CONNECT is also the message code sent to the
     * handler in onDismiss.
     */
    public static final String ARG_DIALOG_ID = "dialog_id";
    public static final int DIALOG_CONNECT = 1001;
    public static final int DIALOG_DISCONNECT = 1002;

    private ApplicationPreferences mPrefs;

    /**
     * Set only when the connect dialog is built, so it stays null for the disconnect dialog; every
     * read checks for null for that reason.
     */
    private CheckBox mUploadExisting;

    /**
     * Kept only in this field, not in the arguments, so it survives rotation only because the
     * instance is retained.
     */
    private Handler mHandler;

    /**
     * The id should be DIALOG_CONNECT or DIALOG_DISCONNECT; any other value leaves onCreateDialog
     * returning null.
     */
    public static ConnectCameraDialogFragment getInstance(Handler handler,
            int id) {
        ConnectCameraDialogFragment f = new ConnectCameraDialogFragment();

        Bundle b = new Bundle();
        b.putInt(ARG_DIALOG_ID, id);
        f.setArguments(b);

        f.setHandler(handler);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = new ApplicationPreferences(getActivity());

        // Retaining keeps mPrefs, mHandler and mUploadExisting across configuration changes
        // instead of rebuilding them from arguments.
        setRetainInstance(true);
        LogUtil.d(TAG, "Connect camera dialog oncrate");
    }

    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState) {
        // Picks the builder by id; an id matching neither case falls through with dialog still
        // null.
        int id = getArguments().getInt(ARG_DIALOG_ID);
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CONNECT:
            dialog = createConnectCameraDialog();
            break;
        case DIALOG_DISCONNECT:
            dialog = createDisconnectCameraDialog();
            break;
        }
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only ever checks the box when the preference is set and never unchecks it, so an unset
        // preference leaves whatever state the box already has.
        if (mUploadExisting != null) {
            boolean uploadExisting = mPrefs.shouldUploadExisting();
            if (uploadExisting) {
                mUploadExisting.setChecked(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from being dismissed when its
        // view is torn down during rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private Dialog createConnectCameraDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the MaterialDialog hosts it as its custom view.
        View view = inflater.inflate(R.layout.fragment_connect_camera_dialog,
                null);

        mUploadExisting = (CheckBox) view
                .findViewById(R.id.settings_connect_camera_existing_checkbox);
        // Pre-checks the box from the saved preference so reopening the dialog reflects the last
        // choice.
        if (mUploadExisting != null && mPrefs.shouldUploadExisting()) {
            mUploadExisting.setChecked(true);
        }

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.settings_connect_camera_title)
                .customView(view, false)
                .positiveText(R.string.settings_connect_camera_connect)
                .negativeText(R.string.settings_connect_camera_cancel)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        if (mUploadExisting != null) {
                            boolean uploadExisting = mUploadExisting
                                    .isChecked();
                            // The unchecked case stores a seconds value, for example 5,432,999 ms
                            // divided by 1000L gives 5,432, alongside the false flag.
                            mPrefs.setUploadExisting(uploadExisting);
                            if (!uploadExisting)
                                mPrefs.setUploadSinceTime(System
                                        .currentTimeMillis() / 1000L);
                        }

                        // Runs after the upload choice is saved, so the connected flag and the
                        // observer start with the preferences already written.
                        mPrefs.connectCamera(true);
                        LorladorAutoUploadObserverService
                                .startObserving(getActivity());
                        FlurryAgent.logEvent("Automaticcamerabackupon_on_v1");
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);

                        // Dismissing here also reaches onDismiss, so the handler is notified on
                        // cancel too.
                        dialog.dismiss();
                    }
                }).build();
    }

    private Dialog createDisconnectCameraDialog() {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.settings_connect_camera_title)
                .content(R.string.settings_disconnect_camera_message)
                .positiveText(R.string.settings_connect_camera_connect)
                .negativeText(R.string.settings_connect_camera_cancel)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        // Undoes connect in order: clears the flag and upload settings, resets the
                        // since-time to -1, then stops observing.
                        mPrefs.connectCamera(false);
                        mPrefs.setUploadExisting(false);
                        mPrefs.setUploadSinceTime(-1L);
                        LorladorAutoUploadObserverService
                                .stopObserving(getActivity());
                        // The uploader singleton may be absent, in which case there is nothing to
                        // cancel and only the service stop runs.
                        LorladorCameraUploader cameraUploader = LorladorCameraUploader
                                .getInstance();
                        if (cameraUploader != null) {
                            cameraUploader.cancelAllUploads();
                        }
                        LorladorCameraUploader.stopUploadService(getActivity());
                        // Pending auto-uploads are removed for the account email from preferences,
                        // and only if the database instance is available.
                        NewInfraLorladorDatabase db = NewInfraLorladorDatabase
                                .getInstance(getActivity()
                                        .getApplicationContext());
                        if (db != null) {
                            db.deletePendingAutoUpload(mPrefs.getEmail());
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);

                        dialog.dismiss();
                    }
                }).build();
    }

    /**
     * Applies the same connect or disconnect steps as the button callbacks, but picks the branch
     * from the current connection state rather than from the dialog id.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            dismiss();
            break;
        case DialogInterface.BUTTON_POSITIVE:
            // If the camera is already connected, the positive button disconnects; otherwise it
            // connects.
            boolean connectCamera = mPrefs.isCameraConnected();
            if (connectCamera) {
                mPrefs.connectCamera(false);
                mPrefs.setUploadExisting(false);
                mPrefs.setUploadSinceTime(-1L);
                LorladorAutoUploadObserverService.stopObserving(getActivity());
                LorladorCameraUploader cameraUploader = LorladorCameraUploader
                        .getInstance();
                if (cameraUploader != null) {
                    cameraUploader.cancelAllUploads();
                }
                LorladorCameraUploader.stopUploadService(getActivity());
                NewInfraLorladorDatabase db = NewInfraLorladorDatabase
                        .getInstance(getActivity().getApplicationContext());
                if (db != null) {
                    db.deletePendingAutoUpload(mPrefs.getEmail());
                }
            } else {
                boolean uploadExisting = false;
                if (mUploadExisting != null) {
                    uploadExisting = mUploadExisting.isChecked();
                }

                // Unlike the connect dialog's callback, an unchecked box only records the
                // since-time and leaves the stored upload-existing flag as it was.
                if (mUploadExisting != null && uploadExisting) {
                    mPrefs.setUploadExisting(uploadExisting);
                } else {
                    mPrefs.setUploadSinceTime(System.currentTimeMillis() / 1000L);
                }

                mPrefs.connectCamera(true);
                LorladorAutoUploadObserverService.startObserving(getActivity());
                FlurryAgent.logEvent("Automaticcamerabackupon_on_v1");
            }
            break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Sends DIALOG_CONNECT for every dismissal, including after a disconnect. A dialog restored
        // by the system has no handler, and then nothing is sent.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(DIALOG_CONNECT);
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }
}
