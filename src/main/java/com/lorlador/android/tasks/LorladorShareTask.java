/*
 * Turns the files shared into the current activity into a list of local paths to upload. In the
 * background it reads the activity's share intent with ShareCompat, passes every stream URI
 * through copyFile and, if any file makes it through, attaches the list to that same intent under
 * SHARE_FILE_LIST. On the UI thread it dismisses the progress dialog and hands the intent to the
 * ShareFileListener, which receives null when the dialog has no activity.
 */
package com.lorlador.android.tasks;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ShareCompat;

import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.fragments.dialogs.ShareDialogFragment;
import com.lorlador.android.utils.LorladorUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LorladorShareTask extends AsyncTask<Void, Void, Intent> {

    public static final String SHARE_FILE_LIST = "share_file_list";

    private DialogFragment mDialogFragment;
    private Activity mActivity;
    private ShareDialogFragment.ShareFileListener mShareListener;

    public LorladorShareTask(DialogFragment mDialog, Activity activity, ShareDialogFragment.ShareFileListener mShareListener) {
        mDialogFragment = mDialog;
        mActivity = activity;
        this.mShareListener = mShareListener;
    }

    @Override
    protected Intent doInBackground(Void... params) {

        Intent mIntent = null;
        // The activity passed to the constructor is replaced here by the dialog's current one.
        mActivity = mDialogFragment.getActivity();

        if (mActivity != null){

            // Get the intent of the activity
            mIntent = mActivity.getIntent();

            // Keeps track of the files the user wants to upload
            ArrayList<FileToUpload> mFilesToUpload = new ArrayList<>();

            if (mIntent != null){
                ShareCompat.IntentReader mShareIntentReader = ShareCompat.IntentReader.from(mActivity);

                // Check if it is a single file or multiple file upload
                if (mShareIntentReader.isMultipleShare()){
                    for (int x = 0; x < mShareIntentReader.getStreamCount(); x++){
                        copyFile(mActivity,mShareIntentReader.getStream(x),mFilesToUpload);
                    }
                } else if (mShareIntentReader.isSingleShare()){
                    copyFile(mActivity,mShareIntentReader.getStream(),mFilesToUpload);
                }

                // insert the list in the intent
                if (!mFilesToUpload.isEmpty()){
                    // The extra is put on the activity's own intent, so the listener and the
                    // activity see the same object; an empty list adds no extra.
                    mIntent.putParcelableArrayListExtra(SHARE_FILE_LIST, mFilesToUpload);
                }
            }
        }

        return mIntent;
    }

    @Override
    protected void onPostExecute(Intent intent) {

        if (mDialogFragment != null && mDialogFragment.getFragmentManager() != null){
            mDialogFragment.dismissAllowingStateLoss();
        }

        if (mShareListener != null){
            mShareListener.onShareCompleted(intent);
        }
    }

    /**
     * Copies content URIs into the cache directory under their display name and uses file URIs in
     * place by their path. Any other scheme, a null URI, an empty cursor, a rejected name or a
     * failed copy adds nothing to the list.
     */
    private void copyFile(Activity mActivity, Uri mUri, ArrayList<FileToUpload> mFilesToUpload) {
        String outputDest;
        String sourcePath;
        if (mUri != null){
            if (mUri.getScheme().equals("content")){
                String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
                Cursor file = mActivity.getContentResolver().query(mUri, projection, null, null, null);
                if (file !=null ){
                    FileToUpload mUpload = new FileToUpload();
                    if (!file.moveToFirst()) {
                        file.close();
                        return;
                    }
                    // The display name comes from the providing app and is used as is for the
                    // cache file name, which is why the path is checked before the copy.
                    String name = file.getString(1);
                    file.close();
                    mUpload.mName = name;
                    // Copy the content into the cache directory
                    outputDest = mActivity.getCacheDir().getAbsolutePath() + "/" + name;
                    mUpload.mSourcePath = outputDest;
                    try {
                        // Rejects names that resolve outside the cache directory: with cache /c,
                        // the name ../x gives the canonical path /x, which does not start with
                        // /c/, so the file is skipped.
                        if (!isInDirectory(mActivity.getCacheDir(), outputDest)) {
                            return;
                        }
                        LorladorUtil.copyFromContentProvider(mActivity, mUri, outputDest);

                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    mFilesToUpload.add(mUpload);
                }
            }else if (mUri.getScheme().equals("file")){
                FileToUpload mUploadFile = new FileToUpload();
                sourcePath = mUri.getPath();
                // For the path /sdcard/DCIM/a.jpg the last segment is a.jpg, which becomes the
                // upload's name.
                String[] segments = sourcePath.split("/");
                mUploadFile.mSourcePath = sourcePath;
                // get the last segment as the file name
                mUploadFile.mName = segments[segments.length-1];
                mFilesToUpload.add(mUploadFile);
            }
        }
    }

    private static boolean isInDirectory(File directory, String path) throws IOException {
        // The trailing separator stops a sibling such as /c2 from passing as a path inside /c.
        String base = directory.getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }
}
