/*
 * Sends an input stream as an HTTP request body, counting each byte written and reporting a file's
 * upload progress to a listener. It stops when the sending thread is interrupted. When resuming,
 * call setStartOffset before writeTo so the count includes bytes already uploaded.
 */
package com.lorlador.android.api.datamodels;

import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.services.UploadManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

/**
 * An HttpEntity InputStream entity wrapped with upload progress.
 */
public class InputStreamEntityWithProgress extends InputStreamEntity {

	private FileToUpload mFileToUpload;
	private long mTotalLength = 0;
	private long mStartOffset = 0;
	private UploadManager.UploadProgressListener mListener;
	private long mTimeStamp = System.currentTimeMillis();
	private long mTotalByteTransferred = 0;

	public InputStreamEntityWithProgress(InputStream instream, long length,
			FileToUpload fileToUpload, UploadManager.UploadProgressListener listener) {
		super(instream, length);
		mFileToUpload = fileToUpload;
		// Percentages use the file's size, not the entity length; with offset 500, size 1000 and
		// 250 bytes sent, progress is 750 * 100 / 1000 = 75.
		mTotalLength = fileToUpload.mSize;
		mListener = listener;
	}

	public void setStartOffset(long offset) {
		mStartOffset = offset;
		mTotalByteTransferred = mStartOffset;
	}

	@Override
	public void writeTo(OutputStream outStream) throws IOException {
		// Only write(int) is overridden, so the superclass's buffered writes fall back to
		// OutputStream's byte-by-byte loop and each byte passes the interrupt check.
		super.writeTo(new OutputStream() {
			@Override
			public void write(int oneByte) throws IOException {
				if (!Thread.currentThread().isInterrupted()) {
					outStream.write(oneByte);
					mTotalByteTransferred++;
					if (mListener != null) {
						// Report progress at most every two seconds
						if (System.currentTimeMillis() - mTimeStamp > 2000L) {
							int percentage = (int) (mTotalByteTransferred * 100 / mTotalLength);
							mListener.onProgressUpdate(mFileToUpload,
									percentage);
							mTimeStamp = System.currentTimeMillis();
						}
					}
				} else {
					if (mListener != null) {
						mListener.uploadCanceled();
					}
					// Throwing stops the superclass copy loop, so the request fails after the
					// listener hears of the cancel.
					throw new IOException("Thread Interrupted");
				}
			}
		});
	}
}
