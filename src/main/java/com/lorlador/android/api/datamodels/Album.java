package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo or music album. The superclass part of the parcel comes first, followed by the album
 * fields in the order writeToParcel writes them.
 */
public class Album extends NewInfraFileMetaData {

	public String mAlbumCoverPath;
	public String mArtist;
	public int mCount;

	public Album() {
		super();
	}

	public Album(Parcel src) {
		super(src);
		mAlbumCoverPath = src.readString();
		mArtist = src.readString();
		mCount = src.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mAlbumCoverPath);
		dest.writeString(mArtist);
		dest.writeInt(mCount);
	}

	public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
		@Override
		public Album createFromParcel(Parcel src) {
			return new Album(src);
		}

		@Override
		public Album[] newArray(int size) {
			return new Album[size];
		}
	};
}
