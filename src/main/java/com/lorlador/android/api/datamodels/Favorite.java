package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file queued in the favorites or exports table, with the local path of its downloaded copy.
 */
public class Favorite extends OldFileMetaData {

	public String mLocalPath;

	public Favorite() {
		super();
	}

	/**
	 * The superclass reads its part first, then mLocalPath follows as writeToParcel writes it.
	 */
	public Favorite(Parcel in) {
		super(in);
		mLocalPath = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mLocalPath);
	}

	public static final Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {
		@Override
		public Favorite createFromParcel(Parcel source) {
			return new Favorite(source);
		}

		@Override
		public Favorite[] newArray(int size) {
			return new Favorite[size];
		}
	};
}
