/*
 * Carries an error code and message through a Parcel. writeToParcel writes the code and then the
 * message, and the Parcel constructor reads them back in that same order, so both must change
 * together.
 */
package com.lorlador.android.api;

import android.os.Parcel;
import android.os.Parcelable;

public class NewInfraLorladorError implements Parcelable {

    public int mErrorCode;
    public String mErrorMessage;

    public NewInfraLorladorError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public NewInfraLorladorError() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mErrorCode);
        dest.writeString(mErrorMessage);
    }

    public NewInfraLorladorError(Parcel in) {
        mErrorCode = in.readInt();
        mErrorMessage = in.readString();
    }

    /**
     * Android looks up CREATOR to rebuild instances. createFromParcel delegates to the Parcel
     * constructor, and newArray only allocates an array.
     */
    public static final Parcelable.Creator<NewInfraLorladorError> CREATOR = new Parcelable.Creator<NewInfraLorladorError>() {

        @Override
        public NewInfraLorladorError createFromParcel(Parcel source) {
            return new NewInfraLorladorError(source);
        }

        @Override
        public NewInfraLorladorError[] newArray(int size) {
            return new NewInfraLorladorError[size];
        }
    };

}
