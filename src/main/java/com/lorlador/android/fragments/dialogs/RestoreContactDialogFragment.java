/*
 * Downloads one contact backup file into the public Downloads folder as contacts_restore.vcf and
 * then offers it to a chooser of apps that can view vCards, while an indeterminate progress dialog
 * is shown. onCreate reads the file metadata from the arguments and starts DownloadContactFileTask
 * at once, so the download begins before the dialog is built. The task looks up a folder id,
 * stores it on the metadata, and passes the metadata to FileUtil.downloadFile with a listener that
 * dismisses the dialog on cancel or launches the chooser once the file is ready. After the
 * download call returns, or after one of the caught exceptions, a message id goes to
 * LorladorApplication.postBusMessage and onPostExecute dismisses the dialog.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.FileUtil;

import java.io.File;
import java.io.IOException;

public class RestoreContactDialogFragment extends DialogFragment {

    private static final String TAG = RestoreContactDialogFragment.class.getSimpleName();

    /**
     * The task writes mAbsoluteParentPathId on this object before the download, so it does not
     * stay exactly as it was parceled.
     */
    private NewInfraFileMetaData mFile;

    /**
     * onPostExecute sets this to null, and onFileReady checks it, so a ready callback that arrives
     * after the task has finished opens no chooser.
     */
    private DownloadContactFileTask mDownloadContactFileTask;

    /**
     * The metadata goes under "file_metadata", the key onCreate reads back.
     */
    public static RestoreContactDialogFragment newInstance(NewInfraFileMetaData file) {
        RestoreContactDialogFragment rcdf = new RestoreContactDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("file_metadata", file);
        rcdf.setArguments(args);

        return rcdf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFile = getArguments().getParcelable("file_metadata");

        mDownloadContactFileTask = new DownloadContactFileTask();
        mDownloadContactFileTask.execute();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(true);
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).title(
                R.string.restore_contact_dialog_title).progress(true, 100).cancelable(false)
                .build();
        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (mDownloadContactFileTask != null) {
            // cancel(true) may interrupt the background thread; isCancelled() then makes
            // onFileReady skip the chooser, and AsyncTask does not call onPostExecute for a
            // cancelled task.
            mDownloadContactFileTask.cancel(true);

        }
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private class DownloadContactFileTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // This initial value is only replaced by one of the catch blocks, so it is what gets
            // posted when the download call returns normally.
            int message = 8000;

            try {
                // The target path is fixed, so every restore writes to the same file in Downloads.
                final File cacheDir = new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "contacts_restore.vcf");

                String folderId = NewInfraLorladorApi.getInstance(getActivity()).getEntryPointItemId(
                        "3ffe8a60c7014c1ea34d89313b503f2f");
                // downloadFile receives this same metadata object, so the folder id looked up here
                // goes with it.
                mFile.mAbsoluteParentPathId = folderId;

                FileUtil.downloadFile(getActivity(), mFile, cacheDir.getAbsolutePath(),
                        new FileUtil.FileDownloadListener() {
                            @Override
                            public void onCancel() {
                                dismissAllowingStateLoss();
                            }

                            @Override
                            public void onFileReady(String contentURL) {
                                if (!isCancelled() && mDownloadContactFileTask != null) {
                                    Intent importVCardIntent = new Intent(Intent.ACTION_VIEW);
                                    // The Uri is built from the same path that downloadFile wrote
                                    // to, and the text/x-vcard type lets contacts apps offer to
                                    // import it.
                                    importVCardIntent.setDataAndType(Uri.fromFile(cacheDir),
                                            "text/x-vcard");

                                    LorladorUtil.isIntentSafe(getActivity(), importVCardIntent);

                                    Intent intent = Intent.createChooser(importVCardIntent,
                                            getString(R.string.restore_contact_import_title));
                                    startActivity(intent);

                                    dismissAllowingStateLoss();
                                }
                            }

                            @Override
                            public void onProgressUpdate(int percentage) {
                            }
                        }, true);
            }
            catch (IOException e) {
                // Each caught exception becomes a string resource id; IOException and
                // RequestErrorException share the same message.
                message = R.string.cast_failed_to_perform_action;
                e.printStackTrace();
            }
            catch (SessionExpiredException e) {
                message = R.string.sign_in_because_session_expired;
                e.printStackTrace();
            }
            catch (OTLException e) {
                message = R.string.otl_alert_message;
                e.printStackTrace();
            }
            catch (NetworkUnavailableException e) {
                e.printStackTrace();
                message = R.string.general_network_error;
            }
            catch (RequestErrorException e) {
                message = R.string.cast_failed_to_perform_action;
                e.printStackTrace();
            }
            // Runs on both the normal path and the caught-exception path, so exactly one message
            // is posted whenever doInBackground returns.
            LorladorApplication.postBusMessage(message);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            dismissAllowingStateLoss();
            mDownloadContactFileTask = null;
        }
    }
}
