package com.lorlador.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base for the loaders that read from the local database. Subclasses implement only
 * loadInBackground. The loader starts loading when it is started, keeps the last result and
 * delivers it again on a later start, and loads again after onContentChanged. A result that is
 * replaced, cancelled or reset is released; a Cursor is closed.
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<D> {

	private D mData;

	public AsyncLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		if (isReset()) {
			// A result arriving after reset has no receiver.
			releaseResources(data);
			return;
		}
		D oldData = mData;
		mData = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
		// Released only after the new result is delivered, so the old one is no longer shown.
		if (oldData != null && oldData != data) {
			releaseResources(oldData);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mData != null) {
			deliverResult(mData);
		}
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(D data) {
		super.onCanceled(data);
		releaseResources(data);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mData != null) {
			releaseResources(mData);
			mData = null;
		}
	}

	private void releaseResources(D data) {
		if (data instanceof Cursor) {
			Cursor cursor = (Cursor) data;
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}
}
