/*
 * An AsyncTask base that tells an attached BaseTaskDialogFragment when the task has finished.
 */
package com.lorlador.android.tasks;

import android.os.AsyncTask;

import com.lorlador.android.fragments.dialogs.BaseTaskDialogFragment;

public abstract class LorladorBaseTask<Params,Progress,Result> extends AsyncTask<Params,Progress,Result> {

    protected BaseTaskDialogFragment mTaskFragment;


    public void setFragment(BaseTaskDialogFragment fragment){
        this.mTaskFragment = fragment;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (mTaskFragment != null){
            mTaskFragment.taskFinished();
        }
    }

}
