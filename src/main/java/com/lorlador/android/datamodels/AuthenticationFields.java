/*
 * A mutable holder for account and device details, mostly Strings plus two ints, which Android
 * components pass to each other through a Parcel. writeToParcel writes every field in a fixed
 * sequence, the Parcel constructor reads them back in that same sequence, and CREATOR rebuilds
 * instances through that constructor. toString joins a subset of the fields into bracketed labels.
 */
package com.lorlador.android.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthenticationFields implements android.os.Parcelable {
	public String mFirstName;
	public String mLastName;
	public String mEmail;
	public String mPassword;
	public String mDeviceName;
	public int mSecurityQ1;
	public int mSecurityQ2;
	public String mSecurityA1;
	public String mSecurityA2;
	public String mSocialId;
	public String mThirdPartyId;
	public String mAuthCode;

	public String mAid;
	public String mPhoneCountryCode;
	public String mPhoneNumber;
	public String mPhoneExt;

	public String mModelName;
	public String mCarrier;
	public String mManufacturer;
	public String mSDKVersion;
	public String mAppVersion;

	public AuthenticationFields() {

	}

	/**
	 * Parcel values carry no names, so this read sequence must match writeToParcel exactly.
	 * Reordering, adding or dropping a field on only one side shifts every later value into the
	 * wrong field.
	 */
	public AuthenticationFields(Parcel in) {
		mFirstName = in.readString();
		mLastName = in.readString();
		mEmail = in.readString();
		mPassword = in.readString();
		mDeviceName = in.readString();
		// The two ints sit between Strings. A readInt/readString mismatch here would misalign
		// every read that follows.
		mSecurityQ1 = in.readInt();
		mSecurityQ2 = in.readInt();
		mSecurityA1 = in.readString();
		mSecurityA2 = in.readString();
		mSocialId = in.readString();
		mThirdPartyId = in.readString();
		mAuthCode = in.readString();
		mAid = in.readString();
		mPhoneCountryCode = in.readString();
		mPhoneNumber = in.readString();
		mPhoneExt = in.readString();
		mModelName = in.readString();
		mCarrier = in.readString();
		mManufacturer = in.readString();
		mSDKVersion = in.readString();
		mAppVersion = in.readString();

	}

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mEmail);
		dest.writeString(mPassword);
		dest.writeString(mDeviceName);
		dest.writeInt(mSecurityQ1);
		dest.writeInt(mSecurityQ2);
		dest.writeString(mSecurityA1);
		dest.writeString(mSecurityA2);
		dest.writeString(mSocialId);
		dest.writeString(mThirdPartyId);
		dest.writeString(mAuthCode);

		dest.writeString(mAid);
		dest.writeString(mPhoneCountryCode);
		dest.writeString(mPhoneNumber);
		dest.writeString(mPhoneExt);

		dest.writeString(mModelName);
		dest.writeString(mCarrier);
		dest.writeString(mManufacturer);
		dest.writeString(mSDKVersion);
		dest.writeString(mAppVersion);
	}

	/**
	 * Android requires this CREATOR to rebuild instances from a parcel. newArray only allocates an
	 * empty array of the requested size.
	 */
	public static final Parcelable.Creator<AuthenticationFields> CREATOR = new Creator<AuthenticationFields>() {
		public AuthenticationFields createFromParcel(Parcel source) {
			return new AuthenticationFields(source);
		}

		public AuthenticationFields[] newArray(int size) {
			return new AuthenticationFields[size];
		}

	};

	/**
	 * Null fields print as "null". The output leaves out the social, third-party, auth code, mAid
	 * and phone fields, and lists Q1, A1, Q2, A2 in pairs rather than in field order.
	 */
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append("First Name[").append(mFirstName);
		ret.append("] Last Name[").append(mLastName);
		ret.append("] Email[").append(mEmail);
		ret.append("] Password[").append(mPassword);
		ret.append("] Device Name[").append(mDeviceName);
		ret.append("] Security Q1[").append(mSecurityQ1);
		ret.append("] Security A1[").append(mSecurityA1);
		ret.append("] Security Q2[").append(mSecurityQ2);
		ret.append("] Security A2[").append(mSecurityA2);
		ret.append("] ModelName[").append(mModelName);
		ret.append("] Carrier[").append(mCarrier);
		ret.append("] Manufacturer[").append(mManufacturer);
		ret.append("] SDKVersion[").append(mSDKVersion);
		ret.append("] AppVersion[").append(mAppVersion);
		ret.append("]");
		return ret.toString();

	}
}
