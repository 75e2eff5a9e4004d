package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An external file's data structure, including transient information (like
 * whether it is being deleted) needed for UI display.
 */
public class FileStructure extends OldFileMetaData {

	public FileStructure() {
		super();
	}

	/**
	 * The superclass reads its part first. The four fields below then follow in the same order
	 * writeToParcel writes them after super.
	 */
	public FileStructure(Parcel fileReference) {
		super(fileReference);
		// Any nonzero int reads as true.
		mIsDeleting = (fileReference.readInt() == 0) ? false : true;
		mFileIcon = fileReference.readInt();
		mLocalSource = fileReference.readString();
		mbUploaded = (fileReference.readInt() == 0) ? false : true;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		if (mIsDeleting)
			dest.writeInt(1);
		else
			dest.writeInt(0);
		dest.writeInt(mFileIcon);
		dest.writeString(mLocalSource);
		if (mbUploaded)
			dest.writeInt(1);
		else
			dest.writeInt(0);
	}

	public boolean mIsDeleting;
	public int mFileIcon;
	public String mLocalSource;
	/**
	 * New instances count as uploaded. An unparcelled copy takes the value that was written
	 * instead.
	 */
	public boolean mbUploaded = true;

	// This class's Creator object reads in the parcel.
	public static final Parcelable.Creator<FileStructure> CREATOR = new Parcelable.Creator<FileStructure>() {
		public FileStructure createFromParcel(Parcel fileReference) {
			return new FileStructure(fileReference);
		}

		public FileStructure[] newArray(int size) {
			return new FileStructure[size];
		}
	};
}
