/*
 * Holds an API response's status string, error message and list of file metadata items, and moves
 * them between components as a Parcelable in that order.
 */
package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LorladorResponse implements Parcelable {

	/**
	 * Status values a create-folder request can report, for comparison with mStatus.
	 */
	public static final String STATUS_CREATE_FOLDER_EXISTS = "exists";

	public static final String STATUS_CREATE_FOLDER_CREATED = "created";

	public LorladorResponse() {
	}

	public LorladorResponse(Parcel parcel) {
		mStatus = parcel.readString();
		mErrorMessage = parcel.readString();
		// Items were written with writeList, so read them back the same way.
		List<FileMetaData> items = new ArrayList<FileMetaData>();
		// The FileMetaData class loader lets readList resolve the concrete subclasses stored in
		// the list.
		parcel.readList(items, FileMetaData.class.getClassLoader());
		mItems = items;
	}

	public static final Parcelable.Creator<LorladorResponse> CREATOR = new Parcelable.Creator<LorladorResponse>() {
		public LorladorResponse createFromParcel(Parcel source) {
			return new LorladorResponse(source);
		}

		public LorladorResponse[] newArray(int size) {
			return new LorladorResponse[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mStatus);
		parcel.writeString(mErrorMessage);
		parcel.writeList(mItems);
	}

	/**
	 * Typed as a wildcard list so a list of any FileMetaData subclass can be assigned; after
	 * unparceling it holds an ArrayList.
	 */
	public List<? extends FileMetaData> mItems;

	public String mStatus;

	public String mErrorMessage;

	@Override
	public int describeContents() {
		return 0;
	}

}
