/*
 * Describes a file in the older model, extending FileMetaData with album, artist, path and sync
 * fields. It is carried between components as a Parcel in a fixed field order, and it offers two
 * comparators, one by name and one by modification time. Its overridden accessors read and write
 * the fields declared here.
 */
package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class OldFileMetaData extends FileMetaData implements Parcelable {

	protected String mSyncType;
    protected String mOriginDevice;
    public String mAlbum;
    public String mParentPath;
    public String mArtist;
    public String mManifestName;
    protected String mPath;
    protected String mAbsoluteParentPath;
    protected int mType;
    public boolean mIsFavorite;
    public int mFileType;
    public String mCategoryfromServer;
    public String mDownloadToPath;
	/**
	 * mName, mId and mLastModified are not declared in this class; they come from FileMetaData.
	 */
	public OldFileMetaData() {}

	/**
	 * Reads in the same order as writeToParcel writes. Any change on one side must be mirrored on
	 * the other, or later fields pick up the wrong values.
	 */
	public OldFileMetaData(Parcel in) {
		mAlbum = in.readString();
		mParentPath = in.readString();
		mArtist = in.readString();
		mName = in.readString();
		mManifestName = in.readString();
		mPath = in.readString();
		mId = in.readString();
		mOriginDevice = in.readString();
		mSyncType = in.readString();
		mType = in.readInt();
		// Any non-zero int counts as true, which matches the 1 or 0 that writeToParcel writes.
		mIsFavorite = in.readInt() != 0;
		mFileType = in.readInt();
		mCategoryfromServer = in.readString();
		mDownloadToPath= in.readString(); 
		mAbsoluteParentPath = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAlbum);
		dest.writeString(mParentPath);
		dest.writeString(mArtist);
		dest.writeString(mName);
		dest.writeString(mManifestName);
		dest.writeString(mPath);
		dest.writeString(mId);
		dest.writeString(mOriginDevice);
		dest.writeString(mSyncType);
		dest.writeInt(mType);
		if(mIsFavorite) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		dest.writeInt(mFileType);
		dest.writeString(mCategoryfromServer);
		dest.writeString(mDownloadToPath);
		dest.writeString(mAbsoluteParentPath);
	}

	public static final Parcelable.Creator<OldFileMetaData> CREATOR = new Parcelable.Creator<OldFileMetaData>() {
		@Override
		public OldFileMetaData createFromParcel(Parcel source) {
			return new OldFileMetaData(source);
		}

		@Override
		public OldFileMetaData[] newArray(int size) {
			return new OldFileMetaData[size];
		}
	};

	/**
	 * Compares upper-cased names, so "apple" and "Banana" sort as "APPLE" before "BANANA"
	 * regardless of the original case.
	 */
	public static Comparator<OldFileMetaData> FileNameComparator = new Comparator<OldFileMetaData>() {
		@Override
		public int compare(OldFileMetaData lhs, OldFileMetaData rhs) {
			String file1Name = lhs.mName.toUpperCase();
			String file2Name = rhs.mName.toUpperCase();
			return file1Name.compareTo(file2Name);
		}
	};

	/**
	 * Sorts by last modification time, newest first.
	 */
	public static Comparator<OldFileMetaData> FileMTimeComparator = new Comparator<OldFileMetaData>() {
		@Override
		public int compare(OldFileMetaData lhs, OldFileMetaData rhs) {
			// Uses explicit comparisons instead of returning a subtraction, which could overflow a
			// long difference or lose its sign when narrowed to int.
			long mtime1 = lhs.mLastModified;
			long mtime2 = rhs.mLastModified;
			if (mtime1 > mtime2)
				return -1;
			else if (mtime1 < mtime2)
				return 1;
			else
				return 0;
		}
	};

	@Override
	@Deprecated
	public void setSyncType(String syncType) {
		mSyncType = syncType;
	}

	@Override
	@Deprecated
	public String getSyncType() {
		return mSyncType;
	}

	@Override
	@Deprecated
	public void setOriginDevice(String originDevice) {
		mOriginDevice = originDevice;
	}

	@Override
	@Deprecated
	public String getOriginDevice() {
		return mOriginDevice;
	}

	@Override
	@Deprecated
	public void setPath(String path) {
		mPath = path;
	}

	@Override
	@Deprecated
	public String getPath() {
		return mPath;
	}
	
	/**
	 * Returns mType, not mFileType; the two int fields are kept and parceled separately.
	 */
	@Override
	@Deprecated
	public int getFileType(){
		return mType;
	}
	
	@Override
	@Deprecated
	public void setFileType(int fileType){
		mType = fileType;
	}
	
	@Override
	@Deprecated
	public String getAbsoluteParentPath(){
		return mAbsoluteParentPath;
	}
	
	@Override
	@Deprecated
	public void setAbsoluteParentPath(String absoluteParentPath)
	{
		mAbsoluteParentPath = absoluteParentPath;
	}

}
