package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

public class Highlight extends OldFileMetaData {

	/**
	 * Constants are parcelled by name(), so the names must match between writer and reader.
	 */
	public enum Category {
		recent, music, photos, documents, videos, folder, favorites, everything
	};

	public Category mCategory;
	public Album mAlbumDetail;
	public long mLastKnownPosition;

	/**
	 * Create a Highlight
	 */
	public Highlight() {
		super();
	}

	/**
	 * Create a Highlight
	 * 
	 * @param in
	 *            Parcel from which to read from
	 */
	public Highlight(final Parcel in) {
		// The superclass must consume its part of the parcel before the fields below are read.
		super(in);
		try {
			// A null category is written as an empty string, and valueOf rejects it. The catch
			// then leaves mCategory null; the string is already read, so the fields below follow.
			mCategory = Category.valueOf(in.readString());
		} catch (IllegalArgumentException e) {
			mCategory = null;
		}
		mAlbumDetail = in.readParcelable(Album.class.getClassLoader());
		mLastKnownPosition = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// An empty string stands in for a null category because name() can't be called on null.
		// The constructor maps it back to null.
		dest.writeString(mCategory == null ? "" : mCategory.name());
		dest.writeParcelable(mAlbumDetail, flags);
		dest.writeLong(mLastKnownPosition);
	}

	public static final Parcelable.Creator<Highlight> CREATOR = new Parcelable.Creator<Highlight>() {
		public Highlight createFromParcel(Parcel source) {
			return new Highlight(source);
		}

		public Highlight[] newArray(int size) {
			return new Highlight[size];
		}
	};

	@Override
	public String toString() {
		return "Highlight [mCategory=" + mCategory + ", mAlbumDetail="
				+ mAlbumDetail + ", mLastKnownPosition=" + mLastKnownPosition
				+ ", mAlbum=" + mAlbum + ", mParentPath=" + mParentPath
				+ ", mArtist=" + mArtist + ", mName=" + mName
				+ ", mManifestName=" + mManifestName + ", mMime=" + mMime
				+ ", mPath=" + mPath + ", mServerId=" + mId
				+ ", mOriginDevice=" + mOriginDevice + ", mSyncType="
				+ mSyncType + ", mMtime=" + mLastModified + ", mSize=" + mSize
				+ ", mType=" + mType + ", mIsFavorite=" + mIsFavorite
				+ ", mFileType=" + mFileType + ", mCategoryfromServer="
				+ mCategoryfromServer + ", mMirrored=" + mIsMirrored
				+ ", mDownloadToPath=" + mDownloadToPath + "]";
	}
}
