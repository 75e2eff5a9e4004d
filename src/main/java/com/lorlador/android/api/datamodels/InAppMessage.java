/*
 * Holds one in-app message: its priority, topic, title, body text, button label, URL, published
 * and expiry times, slug, instance id, message id and a last refresh time. Values are set and read
 * through the getm and setm accessors. Messages move between components as a Parcelable, where the
 * Parcel constructor reads values in the order writeToParcel writes them.
 */
package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds information about InApp Message
 */
public class InAppMessage implements Parcelable {

	/**
	 * Numeric fields default to -1 and text fields to null until a setter or the Parcel
	 * constructor assigns them.
	 */
	private int mPriority = -1;
	private String mTopic = null;
	private String mTitle = null;
	private String mMessage = null;
	private String mButtonText = null;
	private String mUrl = null;
	private long mPublished = -1;
	private long mExpires = -1;
	private String mSlug = null;
	private String mInstanceId = null;
	private long mLastRefrshTime = -1;
	private String mMessageId = null;

	public InAppMessage() {
		super();
	}

	/**
	 * Reads priority first, then topic, title, message, button text and URL as strings, then
	 * published and expiry as longs, then slug, instance id and message id. The sequence must
	 * match writeToParcel value for value, since a Parcel stores no field names.
	 */
	public InAppMessage(Parcel source) {
		mPriority = source.readInt();
		mTopic = source.readString();
		mTitle = source.readString();
		mMessage = source.readString();
		mButtonText = source.readString();
		mUrl = source.readString();
		mPublished = source.readLong();
		mExpires = source.readLong();
		mSlug = source.readString();
		mInstanceId = source.readString();
		mMessageId = source.readString();
	}

	/**
	 * Writes the int, strings and longs in the sequence the Parcel constructor expects, so a new
	 * field must go at the same position on both sides.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mPriority);
		dest.writeString(mTopic);
		dest.writeString(mTitle);
		dest.writeString(mMessage);
		dest.writeString(mButtonText);
		dest.writeString(mUrl);
		dest.writeLong(mPublished);
		dest.writeLong(mExpires);
		dest.writeString(mSlug);
		dest.writeString(mInstanceId);
		dest.writeString(mMessageId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android calls createFromParcel to rebuild a message and newArray to size typed arrays when
	 * unparceling.
	 */
	public static final Parcelable.Creator<InAppMessage> CREATOR = new Parcelable.Creator<InAppMessage>() {
		public InAppMessage createFromParcel(Parcel in) {
			return new InAppMessage(in);
		}

		public InAppMessage[] newArray(int size) {
			return new InAppMessage[size];
		}
	};

	public int getmPriority() {
		return mPriority;
	}

	public void setmPriority(int mPriority) {
		this.mPriority = mPriority;
	}

	public String getmTopic() {
		return mTopic;
	}

	public void setmTopic(String mTopic) {
		this.mTopic = mTopic;
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getmMessage() {
		return mMessage;
	}

	public void setmMessage(String mMessage) {
		this.mMessage = mMessage;
	}

	public String getmButtonText() {
		return mButtonText;
	}

	public void setmButtonText(String mButtonText) {
		this.mButtonText = mButtonText;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public long getmPublished() {
		return mPublished;
	}

	public void setmPublished(long mPublished) {
		this.mPublished = mPublished;
	}

	public long getmExpires() {
		return mExpires;
	}

	public void setmExpires(long mExpires) {
		this.mExpires = mExpires;
	}

	public String getmSlug() {
		return mSlug;
	}

	public void setmSlug(String slug) {
		this.mSlug = slug;
	}

	public String getmInstanceId() {
		return mInstanceId;
	}

	public void setmInstanceId(String mInstanceId) {
		this.mInstanceId = mInstanceId;
	}

	public long getmLastRefrshTime() {
		return mLastRefrshTime;
	}

	public void setmLastRefrshTime(long mLastRefrshTime) {
		this.mLastRefrshTime = mLastRefrshTime;
	}

	public String getMessageId() {
		return mMessageId;
	}

	public void setMessageId(String messageId) {
		this.mMessageId = messageId;
	}
}
