/*
 * Asks the user to confirm cancelling one pending upload, passed as a FileToUpload. Yes does four
 * things. It cancels the upload through the camera uploader or the upload manager, depending on
 * mbCameraUpload. It removes the item from the database for the current account email and
 * broadcasts a refresh. If there is a target fragment, it reports RESULT_OK with the file name. No
 * reports RESULT_CANCELED. mResultSent records that a button answered, so onDestroyView does not
 * send a second cancel result.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.services.LorladorCameraUploader;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;

public class ConfirmRemoveAfileUploadDialog extends DialogFragment {

    private static final String TAG = ConfirmRemoveAfileUploadDialog.class.getSimpleName();

    /**
     * Set by either button, and checked in onDestroyView to avoid a duplicate result.
     */
    private boolean mResultSent;

    public static ConfirmRemoveAfileUploadDialog newInstance(FileToUpload f) {
        Bundle args = new Bundle();
        args.putParcelable("remove_upload_a_file", f);
        ConfirmRemoveAfileUploadDialog dlg = new ConfirmRemoveAfileUploadDialog();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The argument set by newInstance is read each time the dialog is built, so the fragment
        // must be created through newInstance.
        final FileToUpload file = getArguments().getParcelable("remove_upload_a_file");
        final String msg = getString(R.string.confirm_remove_a_file_upload, file.mName);
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.remove_a_file_upload_title)
                .content(msg)
                .cancelable(false)
                .positiveText(R.string.confirm_yes)
                .negativeText(R.string.confirm_no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Set first so that the later onDestroyView sees a result as already sent.
                        mResultSent = true;
                        dialog.dismiss();
                        final NewInfraLorladorDatabase db = NewInfraLorladorDatabase
                                .getInstance(getActivity());
                        final ApplicationPreferences prefs = new ApplicationPreferences(getActivity());
                        // Camera uploads go through LorladorCameraUploader, whose service is
                        // started if no instance exists. Other uploads are cancelled only if
                        // UploadManager is already running.
                        if (file.mbCameraUpload) {
                            LorladorCameraUploader cameraUploader = LorladorCameraUploader
                                    .getInstance();
                            if (cameraUploader == null) {
                                LorladorCameraUploader.startUploadService(getActivity()
                                        .getApplicationContext(), false);
                                // The instance is re-read after the service is started, and the
                                // following null check covers the case where it is still absent.
                                cameraUploader = LorladorCameraUploader.getInstance();
                            }
                            if (cameraUploader != null) {
                                cameraUploader.cancelUploadFile(file);
                            }
                        } else {
                            UploadManager uploader = UploadManager.getInstance();
                            if (uploader != null) {
                                uploader.cancelUploadFile(file);
                            }
                        }
                        // The database row is removed whichever branch ran, even if no uploader
                        // instance was available.
                        db.removeItemFromUpload(file, prefs.getEmail());
                        // A local broadcast of this action tells any registered receivers in the
                        // app to refresh their upload lists.
                        Intent refreshUploads = new Intent(
                                "com.lorlador.android.ACTION_REFRESH_UPLOADS");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                refreshUploads);
                        LogUtil.d(TAG, "Cancel upload notified-----------");
                        // Notify the target fragment that the upload was cancelled
                        if (getTargetFragment() != null) {
                            Intent data = new Intent();
                            data.putExtra("file_name", file.mName);
                            getTargetFragment().onActivityResult(getTargetRequestCode(),
                                    Activity.RESULT_OK, data);
                            // The notification that is cleared matches the upload kind, and this
                            // happens only when a target fragment exists.
                            if (file.mbCameraUpload) {
                                NotificationUtil.dismissNotification(getActivity(), NotificationUtil.NOTIFICATION_AUTO_UPLOAD);
                            } else {
                                NotificationUtil.dismissNotification(getActivity(), NotificationUtil.NOTIFICATION_UPLOAD);
                            }
                        }
                        super.onPositive(dialog);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        mResultSent = true;
                        if (getTargetFragment() != null) {
                            // The hosting activity's intent is passed as the result data.
                            getTargetFragment().onActivityResult(getTargetRequestCode(),
                                    Activity.RESULT_CANCELED, getActivity().getIntent());
                        }
                        dialog.dismiss();
                        super.onNegative(dialog);
                    }
                }).build();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        // The target gets RESULT_CANCELED here only if no button result was sent and the
        // view is not being recreated for a configuration change.
        if (getTargetFragment() != null && !mResultSent
                && !getActivity().isChangingConfigurations()) {
            getTargetFragment().onActivityResult(getTargetRequestCode(),
                    Activity.RESULT_CANCELED, getActivity().getIntent());
        }
        super.onDestroyView();
    }
}
