/*
 * Collects local file paths and a destination path for a user upload, then queues them in the
 * upload database and starts the upload service on a background thread. A caller adds files with
 * addFileToUpload and launches the destination picker with chooseUploadDestination. Once
 * setUploadPath has stored the chosen destination, the caller calls upload. Static helpers resolve
 * a content Uri to a file path, withdraw a captured file from the camera upload queue, and start
 * the camera uploader, the regular uploader, or both.
 */
package com.lorlador.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.services.LorladorCameraUploader;
import com.lorlador.android.services.UploadManager;

import java.util.ArrayList;

public class UploadUtility {
    private static final String TAG = UploadUtility.class.getSimpleName();

    /**
     * Can be null after resetFileList. addFileToUpload and createFileListToUpload recreate it
     * lazily, but getFilesToBeUploaded can return null.
     */
    private ArrayList<String> mFilesToBeUploaded = null;
    private String mUploadPath = null;
 
    public UploadUtility() {
        createFileListToUpload();
    }
    

    public ArrayList<String> getFilesToBeUploaded() {
        return mFilesToBeUploaded;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to that list show
     * up here.
     */
    public void setFilesToBeUploaded(ArrayList<String> mFilesToBeUploaded) {
        this.mFilesToBeUploaded = mFilesToBeUploaded;
    }

    public String getUploadPath() {
        return mUploadPath;
    }

    public void setUploadPath(String mUploadPath) {
        this.mUploadPath = mUploadPath;
    }
    
    public ArrayList<String> createFileListToUpload() {
        if (mFilesToBeUploaded == null) {
            mFilesToBeUploaded = new ArrayList<String>();
        }
        return mFilesToBeUploaded;
    }
    
    public void resetFileList(){
        if (mFilesToBeUploaded != null) {
            // The list is cleared before the field is dropped, so a list obtained earlier through
            // getFilesToBeUploaded is emptied as well.
            mFilesToBeUploaded.clear();
            mFilesToBeUploaded = null;
        }
    }
    
    public void resetUploadDestinationValues() {
        mUploadPath = null;
    }
    
    public boolean addFileToUpload(String filename) {
        if (mFilesToBeUploaded == null) {
            mFilesToBeUploaded = new ArrayList<String>();
        }
        LogUtil.d(TAG,  "---addFileToUpload--"+filename);
        return mFilesToBeUploaded.add(filename);
    }    
    
    public void chooseUploadDestination(Activity activity) {
        // The old destination is cleared first, so calling upload before the picker has set a new
        // path fails the check in upload instead of reusing the previous path.
        resetUploadDestinationValues();
        Intent fileDestination  = new Intent(activity, FileChooseDestinationActivity.class);
        fileDestination.setAction("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION");
    	// The result arrives in the activity's onActivityResult under request code 8000, which the
    	// activity must match.
    	activity.startActivityForResult(fileDestination, 8000);
    }
    
    public void upload(final Context context, final boolean bOverwrite) {
        // Needs a destination and at least one file; otherwise it only logs an error and queues
        // nothing.
        if(mUploadPath != null && mFilesToBeUploaded != null && mFilesToBeUploaded.size() > 0){
            // The thread works on copies of mUploadPath and mFilesToBeUploaded taken at this call.
            // Changing or resetting them afterwards does not change what gets queued.
            final String uploadPath = mUploadPath;
            final ArrayList<String> filesToUpload = new ArrayList<String>(mFilesToBeUploaded);
            Thread bkThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    ApplicationPreferences pref = new ApplicationPreferences(context);	 
                    LogUtil.d(TAG, "destinationPath: "+uploadPath);
                    for (String filePath : filesToUpload) {
                        // The file name is the text after the last "/": "/sdcard/DCIM/a.jpg" gives
                        // "a.jpg", and a path with no slash is used whole.
                        String[] tempArray = filePath.split("/");
                        String fileName = tempArray[tempArray.length -1];
                        if(fileName != null && filePath != null && uploadPath != null){
                            NewInfraLorladorDatabase mDB = NewInfraLorladorDatabase.getInstance(context);
                            mDB.queueForUpload(fileName, filePath, uploadPath, pref.getEmail(), false, bOverwrite);
                        }
                    }
                    // The service is started once, after every file has been queued, so it picks
                    // up the whole batch.
                    UploadManager.startUploadService(context, false);
                }
                       
            });
     
            bkThread.start();
        }
        else {
            LogUtil.e(TAG,"missing upload input.");
        }

    }

    /**
     * Returns the DATA column of the first row, or null if the query returns no cursor. A returned
     * cursor must have at least one row.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String [] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            return path;
        } finally {
            // The finally block closes the cursor both after the return and when an exception is
            // thrown.
            cursor.close();
        }
    }

    public static void checkTakingVideoUpload(String localpath, Context context) {
        LorladorCameraUploader camerauploader;
        ApplicationPreferences prefs = new ApplicationPreferences(context);
        // Does nothing unless the camera upload preference is connected.
        if (prefs.isCameraConnected()) {

            FileToUpload file = new FileToUpload();
            file.mbCameraUpload = true;
            file.mSourcePath = localpath;
            // The name is the text after the last "/". If there is no slash, lastIndexOf returns
            // -1 and the whole path becomes the name.
            int index = localpath.lastIndexOf("/"); 
            file.mName = localpath.substring(index+1);
            NewInfraLorladorDatabase mDB = NewInfraLorladorDatabase.getInstance(context);
            // Removes the file's pending entry for the current account from the database before
            // cancelling any in-progress transfer.
            mDB.removeItemFromUpload(file, prefs.getEmail());

            camerauploader = LorladorCameraUploader.getInstance();
            //no uploader instance yet, start the service to create one
            if (camerauploader == null) {
                LorladorCameraUploader.startUploadService(context.getApplicationContext(), false);
                // getInstance can still return null right after the start request; the null check
                // below then skips the cancel.
                camerauploader = LorladorCameraUploader.getInstance();
            }
            if (camerauploader != null) {
                camerauploader.cancelUploadFile(file);
            }
        } 
    }


    /**
     * helper method to start up upload service
     * @param context
     * @param uploadwhich
     * @param bUserResumed
     */
    public static void startUploads(Context context, int uploadwhich, boolean bUserResumed) {
        //if uploadwhich is -1  all upload (camera and app) will be queued
        //if uploadwhich is 0  only camera upload will be queued
        //if uploadwhich is 1   only upload will be queued
        if ((uploadwhich == -1) || (uploadwhich == 0)) {
            //start the camera uploader, or re-read pending files from the database if it is running
            LorladorCameraUploader cameraupload = LorladorCameraUploader.getInstance();
            if (cameraupload == null) {
                LorladorCameraUploader.startUploadService(context, bUserResumed);
            } else {
                cameraupload.getFilesToUploadFromDB(bUserResumed);
            }
        }

        // Any uploadwhich value other than -1, 0 or 1 starts neither uploader.
        if ((uploadwhich == -1) || (uploadwhich == 1)) {
            UploadManager.startUploadService(context, bUserResumed);
        }
    }
}
