/*
 * Carries the details of a client application that asks for a user's credentials: its identifier,
 * name, description and logo URL, whether permission was granted, and the authorization code.
 * Instances are filled through setters or the client-id constructor, and are passed between
 * Android components as a Parcelable, with writeToParcel and the Parcel constructor sharing one
 * fixed field order.
 */
package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data structure to hold information about application that asks for user
 * credentials.
 */
public class ClientAppInfo implements Parcelable {

	/**
	 * Every field starts null or false, so getters return null until a setter runs; the
	 * no-argument and client-id constructors leave the other fields that way.
	 */
	private String mClientId = null;
	private String mAppName = null;
	private String mAppDescription = null;
	private String mAppLogoUrl = null;
	private boolean mbPermissionGranted = false;
	private String mAuthorizationCode = null;

	public ClientAppInfo() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so reordering either side
	 * shifts every later value.
	 */
	public ClientAppInfo(Parcel clientAppInfoParcel) {
		mClientId = clientAppInfoParcel.readString();
		mAppName = clientAppInfoParcel.readString();
		mAppDescription = clientAppInfoParcel.readString();
		mAppLogoUrl = clientAppInfoParcel.readString();
		// The flag travels as an int, and only 1 maps to true, so the 0 written for false comes
		// back false.
		mbPermissionGranted = (clientAppInfoParcel.readInt() == 1) ? true
				: false;
		mAuthorizationCode = clientAppInfoParcel.readString();
	}

	/**
	 * @param client_id
	 *            The unique string identifier for accessing the api.
	 */
	public ClientAppInfo(String client_id) {
		mClientId = client_id;
	}

	public String getClientId() {
		return mClientId;
	}

	public void setClientId(String ClientId) {
		this.mClientId = ClientId;
	}

	public String getAppName() {
		return mAppName;
	}

	public void setAppName(String AppName) {
		this.mAppName = AppName;
	}

	public String getAppDescription() {
		return mAppDescription;
	}

	public void setAppDescription(String AppDescription) {
		this.mAppDescription = AppDescription;
	}

	public String getAppLogoUrl() {
		return mAppLogoUrl;
	}

	public void setAppLogoUrl(String AppLogoUrl) {
		this.mAppLogoUrl = AppLogoUrl;
	}

	public boolean isPermissionGranted() {
		return mbPermissionGranted;
	}

	public void setPermissionGranted(boolean bPermissionGranted) {
		this.mbPermissionGranted = bPermissionGranted;
	}

	public String getAuthorizationCode() {
		return mAuthorizationCode;
	}

	public void setAuthorizationCode(String AuthorizationCode) {
		this.mAuthorizationCode = AuthorizationCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mClientId);
		dest.writeString(mAppName);
		dest.writeString(mAppDescription);
		dest.writeString(mAppLogoUrl);
		dest.writeInt(mbPermissionGranted ? 1 : 0);
		dest.writeString(mAuthorizationCode);
	}

	/**
	 * Android rebuilds instances from a Parcel through this public static field named CREATOR.
	 */
	public static final Parcelable.Creator<ClientAppInfo> CREATOR = new Parcelable.Creator<ClientAppInfo>() {
		public ClientAppInfo createFromParcel(Parcel clientAppInfoParcel) {
			return new ClientAppInfo(clientAppInfoParcel);
		}

		public ClientAppInfo[] newArray(int size) {
			return new ClientAppInfo[size];
		}
	};
}
