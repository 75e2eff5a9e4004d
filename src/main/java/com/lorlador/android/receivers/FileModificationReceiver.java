/*
 * Turns app broadcasts about favorites, deletes, folder creation, moves and renames into calls on
 * listener interfaces. The constructor fills an IntentFilter with the eight handled actions. The
 * owner must register this receiver using getIntentFilter, since nothing here registers it. Each
 * operation has one listener slot, which its setter replaces, and the success and failure actions
 * of one operation go to the same listener. A broadcast whose listener is unset is dropped without
 * effect.
 */
package com.lorlador.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class FileModificationReceiver extends BroadcastReceiver {

    /**
     * Each instance builds its own filter, and getIntentFilter returns this same object, so
     * changes made through it affect later registrations.
     */
    private IntentFilter mFilter = new IntentFilter();

    private OnFileDeleteListener mFileDeleteListener;

    private OnFilesFavoritedListener mFilesFavoritedListener;

    private OnFolderCreatedListener mFolderCreatedListener;

    private OnFileMovedListener mFileMovedListener;

    private OnFileRenameListener mFileRenamedListener;

    public FileModificationReceiver() {
        mFilter.addAction("com.lorlador.android.ACTION_REFRESH_FAVORITES");
        mFilter.addAction("com.lorlador.android.ACTION_DELETE_SUCCESS");
        mFilter.addAction("com.lorlador.android.ACTION_DELETE_FAILED");
        mFilter.addAction("com.lorlador.android.ACTION_FOLDER_CREATE_SUCCESS");
        mFilter.addAction("com.lorlador.android.ACTION_FOLDER_CREATE_FAILED");
        mFilter.addAction("com.lorlador.android.ACTION_FILE_MOVED");
        mFilter.addAction("com.lorlador.android.ACTION_RENAME_SUCCESS");
        mFilter.addAction("com.lorlador.android.ACTION_RENAME_FAILED");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions are compared by exact string match, so any other action, or a null one, falls
        // through every branch and does nothing.
        if ("com.lorlador.android.ACTION_REFRESH_FAVORITES".equals(action)) {
            if(mFilesFavoritedListener != null){
                mFilesFavoritedListener.onFilesFavorited();
            }
        } else if ("com.lorlador.android.ACTION_DELETE_SUCCESS".equals(action)) {
            if(mFileDeleteListener != null){
                mFileDeleteListener.onFileDeletedSuccess();
            }
        } else if ("com.lorlador.android.ACTION_DELETE_FAILED".equals(action)) {
            if(mFileDeleteListener != null){
                mFileDeleteListener.onFileDeletedFailed();
            }
        } else if ("com.lorlador.android.ACTION_FOLDER_CREATE_SUCCESS".equals(action)) {
            if(mFolderCreatedListener != null){
                mFolderCreatedListener.onFolderCreatedSuccess();
            }
        } else if ("com.lorlador.android.ACTION_FOLDER_CREATE_FAILED".equals(action)) {
            if(mFolderCreatedListener != null){
                mFolderCreatedListener.onFolderCreatedFailed();
            }
        } else if ("com.lorlador.android.ACTION_FILE_MOVED".equals(action)) {
            // Only the move broadcast carries data. The file_path extra is read only when a
            // listener exists, and it is null if the sender left it out.
            if(mFileMovedListener != null){
                String filePath = intent.getStringExtra("file_path");
                mFileMovedListener.onFileMoved(filePath);
            }
        } else if ("com.lorlador.android.ACTION_RENAME_SUCCESS".equals(action)) {
            if (mFileRenamedListener != null) {
                mFileRenamedListener.onFileRenamed();
            }
        } else if ("com.lorlador.android.ACTION_RENAME_FAILED".equals(action)) {
            if (mFileRenamedListener != null) {
                mFileRenamedListener.onFileRenameFailed();
            }
        }

    }

    /**
     * Passing null clears the slot, after which both delete broadcasts are ignored.
     */
    public void setFileDeleteListener(OnFileDeleteListener listener){
        this.mFileDeleteListener = listener;
    }

    public void setFilesFavoritedListener(OnFilesFavoritedListener listener){
        this.mFilesFavoritedListener = listener;
    }

    public void setFolderCreatedListener(OnFolderCreatedListener listener){
        this.mFolderCreatedListener = listener;
    }

    public void setFileMovedListener(OnFileMovedListener listener){
        this.mFileMovedListener = listener;
    }

    public void setFileRenameListener(OnFileRenameListener listener){
        this.mFileRenamedListener = listener;
    }

    public IntentFilter getIntentFilter(){
        return mFilter;
    }

    public interface OnFilesFavoritedListener {
        void onFilesFavorited();
    }

    /**
     * One implementation receives both outcomes of a delete, chosen by which action arrived.
     */
    public interface OnFileDeleteListener {
        void onFileDeletedSuccess();
        void onFileDeletedFailed();
    }

    public interface OnFolderCreatedListener {
        void onFolderCreatedSuccess();
        void onFolderCreatedFailed();
    }

    public interface OnFileMovedListener {
        void onFileMoved(String filePath);
    }

    /**
     * Handles both rename actions: onFileRenamed follows the success action and onFileRenameFailed
     * follows the failure one.
     */
    public interface OnFileRenameListener{
        void onFileRenamed();
        void onFileRenameFailed();
    }
}
