/*
 * Opens a document for viewing. A background task uses the local copy when mLocalPath points to an
 * existing file. Otherwise it fetches the document through LorladorCacheUtil with the stored
 * access token and posts percentage progress to a determinate dialog on the main thread.
 * Afterwards it starts an ACTION_VIEW intent with the file URI and mime type, or shows an error
 * dialog if no app can handle the intent, then dismisses. The task starts in onCreate, and it is
 * cancelled when the view is destroyed for any reason other than a configuration change.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.utils.LorladorCacheUtil;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.FileUtil;

import java.io.File;

public class DownloadDocumentFragment extends DialogFragment {

    private static final String TAG = DownloadDocumentFragment.class
            .getSimpleName();

    private NewInfraFileMetaData mFile;
    private MaterialDialog mDialog;
    private DownloadDocumentTask mDownloadTask;
    /**
     * Used by the background task instead of the activity, which can be replaced during rotation.
     */
    private Context mAppContext;

    /**
     * Bound to the main looper so progress callbacks from the worker thread can update the dialog
     * on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static DownloadDocumentFragment newInstance(NewInfraFileMetaData file) {
        Bundle args = new Bundle();
        args.putParcelable("file_metadata", file);

        DownloadDocumentFragment f = new DownloadDocumentFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        mFile = (NewInfraFileMetaData) getArguments().getParcelable("file_metadata");

        new ApplicationPreferences(getActivity());
        mAppContext = getActivity().getApplicationContext();

        mDownloadTask = new DownloadDocumentTask();
        mDownloadTask.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A determinate bar with a maximum of 100 matches the percentage values from the download
        // listener.
        mDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_document_download_title)
                .content(mFile.mName)
                .progress(false, 100)
                .cancelable(false)
                .build();
        
        mDialog.setCanceledOnTouchOutside(false);
        
        return mDialog;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();

        // During rotation the activity is changing configurations, so the retained task keeps
        // running. A real exit, or no activity at all, cancels it.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            cancelDownloadTask();
        }
    }

    private void cancelDownloadTask() {
        if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
            // cancel(true) may interrupt the running worker, and a cancelled AsyncTask skips
            // onPostExecute, so no viewer is launched.
            mDownloadTask.cancel(true);
        }
    }

    private class DownloadDocumentTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays null unless an existing local file or the download listener supplies a path; null
         * at the end means nothing is opened.
         */
        private String mFilePath;

        @Override
        protected Void doInBackground(Void... params) {
            if (mFile.mLocalPath != null) {
                File document = new File(mFile.mLocalPath);
                if (document.exists()) {
                    mFilePath = mFile.mLocalPath;
                }
            }

            // The fetch runs only when no existing local file was found. An exception is printed
            // and leaves mFilePath null, so onPostExecute only dismisses.
            if (mFilePath == null) {
                ApplicationPreferences prefs = new ApplicationPreferences(mAppContext);
                try {
                    LorladorCacheUtil
                            .getInstance(mAppContext)
                            .getDocument(
                                    mAppContext,
                                    mFile,
                                    prefs.getAccessToken(),
                                    new FileUtil.FileDownloadListener() {

                                        @Override
                                        public void onFileReady(String path) {
                                            mFilePath = path;
                                        }

                                        @Override
                                        public void onCancel() {
                                            mFilePath = null;
                                        }

                                        @Override
                                        public void onProgressUpdate(
                                                final int percentage) {

                                            // setProgress touches views, so it is posted to the
                                            // main thread; for example, 42 sets the bar to 42 of
                                            // 100.
                                            mHandler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    mDialog.setProgress(percentage);
                                                }

                                            });
                                        }

                                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mFilePath != null) {
                Intent viewDocument = new Intent(Intent.ACTION_VIEW);
                File file = new File(mFilePath);
                Uri path = Uri.fromFile(file);

                viewDocument.setDataAndType(path, mFile.mMime);
                // Checks for a handling app before launching, and still catches
                // ActivityNotFoundException in case that check passes but the launch fails.
                if (LorladorUtil.isIntentSafe(getActivity(), viewDocument)) {
                    try {
                        startActivity(viewDocument);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    ErrorAlertDialogFragment fragment = ErrorAlertDialogFragment.newInstance(null,
                            getActivity().getString(
                                            R.string.no_available_application),
                            false);
                    fragment.show(getActivity().getSupportFragmentManager(),
                            null);
                }
            }

            // Uses dismissAllowingStateLoss because the task may finish after the activity has
            // saved its state; if the dialog was never created, the fragment is not dismissed
            // here.
            if (mDialog != null) {
                mDialog.dismiss();
                dismissAllowingStateLoss();
            }
        }

    }
}
