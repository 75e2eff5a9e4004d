/*
 * Refreshes the profile, subtracts usage from quota, and compares what is left with the local
 * file's size. The outcome is recorded in the upload database, a file-structure refresh is
 * broadcast, and the upload queue is started only when space suffices. For example, a quota of
 * 1000 and usage of 900 leave 100, so a 150-byte file is flagged as short and no upload starts.
 */
package com.lorlador.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.utils.UploadUtility;

import java.io.File;

public class SpaceLeftCheckTask extends AsyncTask<Void, Void, Boolean> {

	private ApplicationPreferences mPrefs;
	private FileToUpload mFile;
	private Context mContext;
	private NewInfraLorladorDatabase mDb;
	private NewInfraLorladorApi mApi;

	public SpaceLeftCheckTask(Context context, FileToUpload file,
			NewInfraLorladorApi api) {
		this.mApi = api;
		this.mContext = context;
		this.mPrefs = new ApplicationPreferences(context);
		this.mFile = file;
		mDb = NewInfraLorladorDatabase.getInstance(context);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// A failed profile fetch is only printed; the check goes on with the quota and usage
			// stored in preferences.
			VolleyRequestManager.getInstance(mContext).getProfile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		long quota = mPrefs.getAccountQuotaInLong();
		long used = mPrefs.getAccountUsageInLong();
		long spaceleft = quota - used;

		long filesize = 0;

		File localfile = new File(mFile.mSourcePath);
		if (localfile != null) {
			// File.length returns 0 for a missing file, so a missing source passes the space
			// check.
			filesize = localfile.length();
		}

		// This is called on both outcomes; the last argument is true only when the remaining space
		// is smaller than the file.
		mDb.uploadSpaceNotEnough(mFile.mName, mFile.mSourcePath,
				mFile.mDestinationPath, mPrefs.getEmail(), mFile.mbCameraUpload,
				spaceleft < filesize);

		// notify that the file structure should be refreshed
		Intent refreshFileStructure = new Intent(
				"com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(
				refreshFileStructure);

		// -- Start upload only when space is enough
		return (spaceleft >= filesize) ? true : false;
	}

	@Override
	protected void onPostExecute(Boolean bEnoughToUpload) {
		super.onPostExecute(bEnoughToUpload);

		if (bEnoughToUpload)
		{
			// The first argument to startUploads is picked by the camera flag: 0 for camera
			// uploads, 1 otherwise.
			if (mFile.mbCameraUpload)
				UploadUtility.startUploads(mContext, 0,
						false);
			else
				UploadUtility.startUploads(mContext, 1, false);
		}
	}
}
