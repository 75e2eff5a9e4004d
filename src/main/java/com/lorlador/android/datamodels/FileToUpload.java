/*
 * One entry in an upload queue: the file's name, source and destination paths, state flags, size,
 * offset and resume id. mapUploadFileFromCursor fills an existing instance from a database row,
 * and the Parcel constructor and writeToParcel move it between components in a matching field
 * sequence. equals compares the three strings and the four flags. hashCode uses only the three
 * strings, so objects that are equal always share a hash.
 */
package com.lorlador.android.datamodels;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class FileToUpload implements Parcelable {

	public String mName;
	public String mSourcePath;
	public String mDestinationPath;
	public boolean mbCameraUpload;
	public int mProgressPercent;
	public boolean mIsNotEnoughSpaceToUpload;
	public boolean mIsUploaded;
	/**
	 * mSize, mOffset, mResumeId and mProgressPercent are never set by mapUploadFileFromCursor and
	 * play no part in equals, so they keep their defaults unless set elsewhere.
	 */
	public long mSize = 0;
	public long mOffset = -1;
	/**
	 * Filled from the "id" column. It is ignored by equals and hashCode, so two rows with
	 * different ids but the same paths and flags compare equal.
	 */
	public long mId;

	/**
	 * Flag to indicate if upload should be performed with overwrite or not.
	 */
	public boolean mbOverwrite = false;

	public String mResumeId;

	public FileToUpload() {
	}

	/**
	 * Constructor used by CREATOR.
	 */
	public FileToUpload(Parcel from) {
		// Reads in the same sequence writeToParcel writes. The booleans travel as ints.
		mId = from.readLong();
		mName = from.readString();
		mSourcePath = from.readString();
		mDestinationPath = from.readString();
		mProgressPercent = from.readInt();
		// Any int other than 1 reads as false. writeToParcel only ever writes 1 or 0.
		mbCameraUpload = from.readInt() == 1;
		mIsNotEnoughSpaceToUpload = from.readInt() == 1;
		mIsUploaded = from.readInt() == 1;
		mbOverwrite = from.readInt() == 1;
		mSize = from.readLong();
		mResumeId = from.readString();
		mOffset = from.readLong();
	}

	public static final Parcelable.Creator<FileToUpload> CREATOR = new Parcelable.Creator<FileToUpload>() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public FileToUpload createFromParcel(Parcel in) {
			return new FileToUpload(in);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public FileToUpload[] newArray(int size) {
			return new FileToUpload[size];
		}

	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Combines destination path, name and source path with multiplier 31, where a null
		// contributes 0. For example, all three null gives 31, then 961, then 29791. Flags are
		// left out, so entries that differ only by a flag just collide in the hash.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((mDestinationPath == null) ? 0 : mDestinationPath.hashCode());
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result
				+ ((mSourcePath == null) ? 0 : mSourcePath.hashCode());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		// Checks the three strings null-aware, then the four booleans. mId, mSize, mOffset,
		// mResumeId and mProgressPercent are never compared.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// This uses exact class equality, so an instance of a subclass never equals a plain
		// FileToUpload.
		if (getClass() != obj.getClass()) {
			return false;
		}
		FileToUpload other = (FileToUpload) obj;
		if (mDestinationPath == null) {
			if (other.mDestinationPath != null) {
				return false;
			}
		} else if (!mDestinationPath.equals(other.mDestinationPath)) {
			return false;
		}
		if (mName == null) {
			if (other.mName != null) {
				return false;
			}
		} else if (!mName.equals(other.mName)) {
			return false;
		}
		if (mSourcePath == null) {
			if (other.mSourcePath != null) {
				return false;
			}
		} else if (!mSourcePath.equals(other.mSourcePath)) {
			return false;
		}
		// This is reached only after all three strings have matched. The first flag that differs
		// ends the comparison.
		if (mbCameraUpload != other.mbCameraUpload) {
			return false;
		} else if (mIsNotEnoughSpaceToUpload != other.mIsNotEnoughSpaceToUpload) {
			return false;
		} else if (mIsUploaded != other.mIsUploaded) {
			return false;
		} else if (mbOverwrite != other.mbOverwrite) {
			return false;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mName);
		dest.writeString(mSourcePath);
		dest.writeString(mDestinationPath);
		dest.writeInt(mProgressPercent);
		dest.writeInt(mbCameraUpload ? 1 : 0);
		dest.writeInt(mIsNotEnoughSpaceToUpload ? 1 : 0);
		dest.writeInt(mIsUploaded ? 1 : 0);
		dest.writeInt(mbOverwrite ? 1 : 0);
		dest.writeLong(mSize);
		dest.writeString(mResumeId);
		dest.writeLong(mOffset);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Leaves out the id, size, offset and resume id. The label "mCameraUpload" reports the
		// mbCameraUpload field.
		StringBuilder builder = new StringBuilder();
		builder.append("FileToUpload [mName=");
		builder.append(mName);
		builder.append(", mSourcePath=");
		builder.append(mSourcePath);
		builder.append(", mDestinationPath=");
		builder.append(mDestinationPath);
		builder.append(", mCameraUpload=");
		builder.append(mbCameraUpload);
		builder.append(", mProgressPercent=");
		builder.append(mProgressPercent);
		builder.append(", mNotEnoughSpaceToUpload=");
		builder.append(mIsNotEnoughSpaceToUpload);
		builder.append(", mIsUploaded=");
		builder.append(mIsUploaded);
		builder.append(", mbOverwrite=");
		builder.append(mbOverwrite);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Map information from DB to Java object.
	 * 
	 * @param cursor
	 *            - DB cursor pointing to the records.
	 * @param uploadFile
	 *            - File to upload.
	 */
	public static void mapUploadFileFromCursor(Cursor cursor,
			FileToUpload uploadFile) {
		// Reads the row the cursor currently points at without moving it, so the caller must
		// position the cursor first. Column names must match exactly. Unknown columns are skipped,
		// and fields whose column is absent stay unchanged. Int columns become true only when the
		// value is exactly 1.
		for (int i = 0, len = cursor.getColumnCount(); i < len; i++) {
			String columnName = cursor.getColumnName(i);

			if ("local_path".equals(columnName)) {
				uploadFile.mSourcePath = cursor.getString(i);
			} else if ("name".equals(columnName)) {
				uploadFile.mName = cursor.getString(i);
			} else if ("destination_path".equals(columnName)) {
				uploadFile.mDestinationPath = cursor.getString(i);
			} else if ("auto_upload".equals(columnName)) {
				uploadFile.mbCameraUpload = cursor.getInt(i) == 1;
			} else if ("not_enough_space".equals(columnName)) {
				uploadFile.mIsNotEnoughSpaceToUpload = cursor.getInt(i) == 1;
			} else if ("id".equals(columnName)) {
				uploadFile.mId = cursor.getLong(i);
			} else if ("uploaded".equals(columnName)) {
				uploadFile.mIsUploaded = cursor.getInt(i) == 1;
			} else if ("overwrite".equals(columnName)) {
				uploadFile.mbOverwrite = cursor.getInt(i) == 1;
			} else if ("resume_id".equals(columnName)) {
				uploadFile.mResumeId = cursor.getString(i);
			}
		}
	}

}
