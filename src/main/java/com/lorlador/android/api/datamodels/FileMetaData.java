package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds meta information about a file. Abstract class to be extended by all
 * models that wish to fetch file-metadata information from API responses.
 */
public abstract class FileMetaData implements Parcelable {
	public String mName;
	public String mSize;
	public boolean mIsMirrored;
	public String mMime;
	public String mId;
	public long mLastModified;

	public FileMetaData() {
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes no fields, including the public ones above. A subclass must write and read its own
	 * data, or that data is lost when parcelled.
	 */
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Deprecated
	public abstract String getPath();

	@Deprecated
	public abstract void setPath(String mPath);

	@Deprecated
	public abstract int getFileType();

	@Deprecated
	public abstract void setFileType(int mFileType);

	@Deprecated
	public abstract String getAbsoluteParentPath();

	@Deprecated
	public abstract void setAbsoluteParentPath(String absoluteParentPath);

	/**
	 * Kept only for old callers. It stores nothing, so getSyncType always returns null.
	 */
	@Deprecated
	public void setSyncType(String SyncType) {
	}

	@Deprecated
	public String getSyncType() {
		return null;
	}

	/**
	 * Stores nothing, so getOriginDevice always returns null.
	 */
	@Deprecated
	public void setOriginDevice(String OriginDevice) {
	}

	@Deprecated
	public String getOriginDevice() {
		return null;
	}
}
