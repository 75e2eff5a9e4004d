/*
 * Holds a user's account details as plain strings, including values such as quota, storage used
 * and days left, which are kept as text and never parsed here. It has a getter and setter for each
 * field and is written to and rebuilt from a Parcel in one fixed order. The two button fields pair
 * a label with its target URL.
 */
package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

public class UserProfile implements Parcelable {
		
	private String mFirstName;
	private String mLastName;
	private String mMemberSince;
	private String mEmail;
	private String mAccountType;
	private String mQuota;
	private String mStorageUsed;
	private String mAccountState;
	private String mAccountUsageString;
	private String mDaysLeft;
	private String mButton1;
	private String mButton1Url;
	/**
	 * Leaves every field null until a setter fills it, and writeToParcel writes null values as
	 * they are.
	 */
	public UserProfile() {
		
	}
	
	/**
	 * Reads the twelve strings in the same order writeToParcel writes them. Adding a field means
	 * inserting it at the same position on both sides, or every later string shifts into the wrong
	 * field.
	 */
	public UserProfile(Parcel in) {
		mFirstName = in.readString();
		mLastName = in.readString();
		mMemberSince = in.readString();
		mEmail = in.readString();
		mAccountType = in.readString();
		mQuota = in.readString();
		mStorageUsed = in.readString();
		mAccountState = in.readString();
		mAccountUsageString = in.readString();
		mDaysLeft = in.readString();
		mButton1 = in.readString();
		mButton1Url = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mMemberSince);
		dest.writeString(mEmail);
		dest.writeString(mAccountType);
		dest.writeString(mQuota);
		dest.writeString(mStorageUsed);
		dest.writeString(mAccountState);
		dest.writeString(mAccountUsageString);
		dest.writeString(mDaysLeft);
		dest.writeString(mButton1);
		dest.writeString(mButton1Url);
	}

	/**
	 * Rebuilds profiles through the Parcel constructor, so it only reads parcels produced by this
	 * class's writeToParcel.
	 */
	public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
		@Override
		public UserProfile createFromParcel(Parcel source) {
			return new UserProfile(source);
		}
		
		@Override
		public UserProfile[] newArray(int size) {
			return new UserProfile[size];
		}
	};
	
	public void setFirstName(String first) {
		mFirstName = first;
	}

	public void setLastName(String last) {
		mLastName = last;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setMemberSince(String memberSince) {
		mMemberSince = memberSince;
	}

	public String getMemberSince() {
		return mMemberSince;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setQuota(String quota) {
		mQuota = quota;
	}

	public String getQuota() {
		return mQuota;
	}

	public void setStorageUsed(String storageUsed) {
		mStorageUsed = storageUsed;
	}

	public String getStorageUsed() {
		return mStorageUsed;
	}

	public void setAccountType(String accountType) {
		mAccountType = accountType;
	}

	public String getAccountType() {
		return mAccountType;
	}

	public void setAccountState(String state) {
		mAccountState = state;
	}

	public String getAccountState() {
		return mAccountState;
	}

	public void setAccountUsageString(String usageString) {
		mAccountUsageString = usageString;
	}

	public String getAccountUsageString() {
		return mAccountUsageString;
	}

	public void setDaysLeft(String daysLeft) {
		mDaysLeft = daysLeft;
	}

	public String getDaysLeft() {
		return mDaysLeft;
	}

	/**
	 * Stores the label for the button whose link is kept in mButton1Url, so the two are normally
	 * set together.
	 */
	public void setButton1Text(String text) {
		mButton1 = text;
	}

	public String getButton1Text() {
		return mButton1;
	}

	public void setButton1Url(String url) {
		mButton1Url = url;
	}

	public String getButton1Url() {
		return mButton1Url;
	}

}
