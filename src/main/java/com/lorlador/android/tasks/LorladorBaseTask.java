package com.lorlador.android.tasks;

import android.os.AsyncTask;

import com.lorlador.android.fragments.TaskProgressFragment;

public abstract class LorladorBaseTask<Params,Progress,Result> extends AsyncTask<Params,Progress,Result> {

    protected TaskProgressFragment mTaskFragment;


    public void setFragment(TaskProgressFragment fragment){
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
