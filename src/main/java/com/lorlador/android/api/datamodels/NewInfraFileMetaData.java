/*
 * Holds one file or folder record, built either from a database cursor by matching column names or
 * from a Parcel. It is written back to a Parcel in the same fixed field order, and it derives path
 * strings from its id, type, meta flags and parent-path id. Boolean fields travel through both the
 * Parcel and the cursor as ints, where only 1 means true.
 */
package com.lorlador.android.api.datamodels;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorlador.android.data.NewInfraLorladorDatabase;

public class NewInfraFileMetaData implements Parcelable {

	private static final String TAG = NewInfraFileMetaData.class.getSimpleName();
	
	/**
	 * Rebuilds instances through the Parcel constructor, so the parcel must have been produced by
	 * writeToParcel of this class.
	 */
	public static final Parcelable.Creator<NewInfraFileMetaData> CREATOR = new Parcelable.Creator<NewInfraFileMetaData>() {
		
        @Override
        public NewInfraFileMetaData createFromParcel(Parcel src) {
                return new NewInfraFileMetaData(src);
        }

        @Override
        public NewInfraFileMetaData[] newArray(int size) {
                return new NewInfraFileMetaData[size];
        }
	};
	
	/**
	 * String values that mType is compared against, both in getAbsolutePath and by callers.
	 */
	public interface FileType {
		String ROOT = "root", FOLDER = "folder", FILE = "file", METAFOLDER = "metafolder";
		String MIRROR_FOLDER = "mirror_folder";
	}
	
	public String mId;
	public String mName;
	public String mMime;
	public String mSize;
	public String mType;
	public String mExtension;
	public String mParent;
	public long mDateCreated;
	public long mLastMetaModified;
	public long mLastContentModified;
	public long mLastModified;
	/**
	 * Starts at -1 so that a record whose cursor lacked a version column can be told apart from
	 * version 0.
	 */
	public int mVersion = -1;
	public boolean mIsMirrored;
	public boolean mIsFavorite;
	public boolean mIsUploaded;
	public boolean mIsMeta = false;
	public String mLocalPath;
	public String mAbsoluteParentPath;
	public String mAbsoluteParentPathId;
	public boolean mCameraUpload;
	public boolean mNotEnoughSpaceToUpload;
	public boolean mIsCameraBackupFolder = false;
	public boolean mDownloadComplete;
	public String mDigest;
	public String mNonce;
	public String mPayload;
	public String mBlockListId;
	public long mOriginalDate;
	public String mMetaTag = null;
	

	public NewInfraFileMetaData() {};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, because a Parcel has no field
	 * names. Moving, adding or removing one read without the matching write shifts every later
	 * value into the wrong field.
	 */
	public NewInfraFileMetaData(Parcel src) {
		mId = src.readString();
		mName = src.readString();
		mMime = src.readString();
		mSize = src.readString();
		mType = src.readString();
		mExtension = src.readString();
		mParent = src.readString();
		mDateCreated = src.readLong();
		mLastMetaModified = src.readLong();
		mLastContentModified = src.readLong();
		mLastModified = src.readLong();
		mVersion = src.readInt();
		mIsMirrored = (src.readInt() == 1) ? true : false;
		mIsFavorite = (src.readInt() == 1) ? true : false;
		mIsUploaded = (src.readInt() == 1) ? true : false;
		mIsMeta = (src.readInt() == 1) ? true : false;
		mLocalPath = src.readString();
		mAbsoluteParentPath = src.readString();
		mAbsoluteParentPathId = src.readString();
		// mMetaTag sits between the path ids and the camera flags on both the read and the write
		// side, so its position must stay paired.
		mMetaTag = src.readString(); 
		mCameraUpload = (src.readInt() == 1) ? true : false;
		mIsCameraBackupFolder = (src.readInt() == 1) ? true : false;
		mNotEnoughSpaceToUpload = (src.readInt() == 1) ? true : false;
		mDigest = src.readString();
		mNonce = src.readString();
		mPayload = src.readString();
		mBlockListId = src.readString();
		mOriginalDate = src.readLong();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mName);
		dest.writeString(mMime);
		dest.writeString(mSize);
		dest.writeString(mType);
		dest.writeString(mExtension);
		dest.writeString(mParent);
		dest.writeLong(mDateCreated);
		dest.writeLong(mLastMetaModified);
		dest.writeLong(mLastContentModified);
		dest.writeLong(mLastModified);
		dest.writeInt(mVersion);
		if (mIsMirrored) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		if (mIsFavorite) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		if (mIsUploaded) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		if (mIsMeta) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		dest.writeString(mLocalPath);
		dest.writeString(mAbsoluteParentPath);
		dest.writeString(mAbsoluteParentPathId);
		dest.writeString(mMetaTag);
		if (mCameraUpload) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		if (mIsCameraBackupFolder) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		if (mNotEnoughSpaceToUpload) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		dest.writeString(mDigest);
		dest.writeString(mNonce);
		dest.writeString(mPayload);
		dest.writeString(mBlockListId);
		dest.writeLong(mOriginalDate);
	}

	/**
	 * Builds a slash-separated path that always ends in "/" plus mId. For a meta record with a tag
	 * it starts with "/metafolders", then the meta-type segment from the database, then "all" for
	 * files or "albums" for folders; the segment and the suffix are joined with no added slash.
	 * For any other record it gives, for example, type "file", parent id "a/b" and id "x1" as
	 * "/files/a/b/x1".
	 */
	public String getAbsolutePath() {
		StringBuilder pathBuild = new StringBuilder();
		// A meta record with a null tag falls through to the ordinary branch below.
		if(mIsMeta && mMetaTag != null) {
			String metaFolderType = NewInfraLorladorDatabase.getMetaFolderPathForMetaType(mMetaTag);
			pathBuild.append("/metafolders");
			if(mType.equals(FileType.FILE)) {
				pathBuild.append(metaFolderType).append("all");
			} else if(mType.equals(FileType.FOLDER)) {
				pathBuild.append(metaFolderType).append("albums");
			}
		} else {
			// A null or unrecognised type adds no type prefix, so the result starts directly with
			// the parent id or with "/" + mId.
			if(mType != null) {
				if(mType.equals(FileType.FILE)) {
					pathBuild.append("/files");
				} else if(mType.equals(FileType.FOLDER)) {
					pathBuild.append("/folders");
				}
			}
			// An empty parent id is skipped so that no empty segment appears in the path.
			if(mAbsoluteParentPathId != null && !mAbsoluteParentPathId.equals("")) {
				// Adds a slash only when the parent id lacks one, so "/a" and "a" both give
				// "/files/a/…".
				if(!mAbsoluteParentPathId.startsWith("/")) pathBuild.append("/");
				pathBuild.append(mAbsoluteParentPathId);
			}
		}
		pathBuild.append("/").append(mId);
		return pathBuild.toString();
	}
	
	
	/**
	 * Joins the parent id and the id with no separator, so "p/" plus "x1" gives "p/x1" but "p"
	 * plus "x1" gives "px1".
	 */
	public String getPath() {
		return mAbsoluteParentPathId + mId;
	}
	
	/**
	 * Creates a record with default values and fills it from the cursor's current row, so the
	 * cursor must already be positioned on a row.
	 */
	public static NewInfraFileMetaData getMetaFromCursor(Cursor cursor) {
		NewInfraFileMetaData meta = new NewInfraFileMetaData();
		mapMetaFromCursor(cursor, meta);
		return meta;
	}
	
	/**
	 * Walks every column of the current row and copies only the columns whose names it knows;
	 * unknown columns are ignored. Fields with no matching column keep whatever value meta already
	 * held, so reusing one object across rows can carry values over from an earlier row.
	 */
	public static void mapMetaFromCursor(Cursor cursor, NewInfraFileMetaData meta) {
		int count = cursor.getColumnCount();
		for(int i = 0; i < count; i++) {
			String columnName = cursor.getColumnName(i);
			if("id".equals(columnName)) {
				meta.mId = cursor.getString(i);
			} else if("parent_id".equals(columnName)) {
				meta.mParent = cursor.getString(i);
			} else if("name".equals(columnName)) {
				meta.mName = cursor.getString(i);
			} else if("item_type".equals(columnName)) {
				meta.mType = cursor.getString(i);
			} else if("size".equals(columnName)) {
				meta.mSize = cursor.getString(i);
			} else if("is_mirrored".equals(columnName)) {
				meta.mIsMirrored = (cursor.getInt(i) == 1) ? true : false;
			} else if("date_created".equals(columnName)) {
				meta.mDateCreated = cursor.getLong(i);
			} else if("version".equals(columnName)) {
				meta.mVersion = cursor.getInt(i);
			} else if("mime".equals(columnName)) {
				meta.mMime = cursor.getString(i);
			} else if("download_type".equals(columnName)) {
				// Both "download_type" and "is_favorited" set mIsFavorite, so when a row has both,
				// the one later in column order decides the value.
				meta.mIsFavorite = (cursor.getInt(i) == 1) ? true : false;
			} else if("is_meta".equals(columnName)) {
				meta.mIsMeta = (cursor.getInt(i) == 1) ? true : false;
			} else if("local_path".equals(columnName)) {
				meta.mLocalPath = cursor.getString(i);
			} else if("absolute_parent_path_id".equals(columnName)) {
				meta.mAbsoluteParentPathId = cursor.getString(i);
			} else if("uploaded".equals(columnName)) {
				meta.mIsUploaded = (cursor.getInt(i) == 1) ? true : false;
			} else if("downloaded".equals(columnName)) {
				meta.mDownloadComplete = (cursor.getInt(i) == 1) ? true : false;
			} else if("meta_tag".equals(columnName)) {
				meta.mMetaTag = cursor.getString(i);
			} else if("auto_upload".equals(columnName)) {
				meta.mCameraUpload = (cursor.getInt(i) == 1) ? true : false;
			} else if("is_favorited".equals(columnName)) {
				meta.mIsFavorite = (cursor.getInt(i) == 1) ? true : false;
			} else if("is_camera_backup_folder".equals(columnName)) {
				meta.mIsCameraBackupFolder = (cursor.getInt(i) == 1) ? true : false;
			} else if("not_enough_space".equals(columnName)) {
				meta.mNotEnoughSpaceToUpload = (cursor.getInt(i) == 1) ? true : false;
			} else if("block_list_id".equals(columnName)) {
				meta.mBlockListId = cursor.getString(i);
			} else if("nonce".equals(columnName)) {
				meta.mNonce = cursor.getString(i);
			} else if("payload".equals(columnName)) {
				meta.mPayload = cursor.getString(i);
			} else if("digest".equals(columnName)) {
				meta.mDigest = cursor.getString(i);
			} else if("date_meta_last_modified".equals(columnName)) {
				meta.mLastMetaModified = cursor.getLong(i);
			} else if("original_date".equals(columnName)) {
				meta.mOriginalDate = cursor.getLong(i);
			}
		}
	}
	
	
	@Override
	public String toString() {
		// Lists only part of the fields; the digest, nonce, payload, block-list id, dates such as
		// mOriginalDate and the download and backup flags do not appear.
		return "NewInfraFileMetaData [mId=" + mId + ", mName=" + mName
				+ ", mMime=" + mMime + ", mSize=" + mSize + ", mType=" + mType
				+ ", mExtension=" + mExtension + ", mParent=" + mParent
				+ ", mDateCreated=" + mDateCreated + ", mLastMetaModified="
				+ mLastMetaModified + ", mLastContentModified="
				+ mLastContentModified + ", mLastModified=" + mLastModified
				+ ", mVersion=" + mVersion + ", mIsMirrored=" + mIsMirrored
				+ ", mIsFavorite=" + mIsFavorite + ", mIsUploaded="
				+ mIsUploaded + ", isMeta=" + mIsMeta + ", mLocalPath="
				+ mLocalPath + ", mAbsoluteParentPath=" + mAbsoluteParentPath
				+ ", mAbsoluteParentPathId=" + mAbsoluteParentPathId
				+ ", mMetaTag=" + mMetaTag + ", mCameraUpload="
				+ mCameraUpload + ", mNotEnoughSpaceToUpload="
				+ mNotEnoughSpaceToUpload + "]";
	}

}
