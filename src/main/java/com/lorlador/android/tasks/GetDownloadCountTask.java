/*
 * Counts pending downloads off the main thread and then decides whether a resume button is shown.
 * The button appears only when files remain to download and the downloader reports no running
 * threads. Tapping it starts downloading and hides the button again.
 */
package com.lorlador.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.data.NewInfraLorladorDatabase.DownloadType;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.utils.DownloadUtil;

public class GetDownloadCountTask extends AsyncTask<Void,Void,Integer> {

	private Context mContext;
	private int mDownloadType;
	private Button mResumeButton;

	public GetDownloadCountTask(Context context, int downloadtype, Button resumeButton) {
		mContext = context;
		mDownloadType = downloadtype;
		mResumeButton = resumeButton;
	}

	@Override
	protected Integer doInBackground(Void... params) {

		// The count query is given 1 for the EXPORT download type and 0 for any other type.
		NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(mContext);
		// Download type 2 counts shared downloads
		int nNeedToDownload = db.getFileToDownloadCount((mDownloadType == DownloadType.EXPORT) ? 1 : 0);

		return Integer.valueOf(nNeedToDownload);
	}

	@Override
	protected void onPostExecute(final Integer result) {

		int downloadthreads = 0;
		// With no button there is nothing to update, so the count is discarded.
		if (mResumeButton != null) {
			LorladorDownloader downloader = LorladorDownloader.getInstance();
			if (downloader != null) {
				downloadthreads = downloader.getDownloadThreadsCount();
			}
			// Example: 3 pending files and no active threads shows the button; 3 pending with 2
			// threads running, or 0 pending, hides it. A null downloader counts as zero threads.
			if ((result.intValue() > 0) && (downloadthreads == 0)) {
				mResumeButton.setVisibility(View.VISIBLE);
				mResumeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DownloadUtil.startDownload(mContext);
						mResumeButton.setVisibility(View.GONE);
					}
				});
			} else  {
				if (mResumeButton != null) {
					mResumeButton.setVisibility(View.GONE);
				}
			}
		}

	}
}
