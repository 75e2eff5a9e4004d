/*
 * Holds a server response's status code, an optional error and a list of file metadata, and moves
 * them through a Parcel. writeToParcel and the Parcel constructor must keep the same order: the
 * int code, then the nested error, then the list.
 */
package com.lorlador.android.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorlador.android.api.datamodels.NewInfraFileMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model for all server responses.
 */
public class NewInfraLorladorResponse implements Parcelable {

    public int mResponseCode;

    public NewInfraLorladorError mError;

    public List<? extends NewInfraFileMetaData> mMetas;

    public NewInfraLorladorResponse() {
        // The list starts empty rather than null, so toString and writeList always receive a list.
        mMetas = new ArrayList<NewInfraFileMetaData>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mResponseCode);
        // writeParcelable accepts a null error, and readParcelable then returns null, so mError
        // can be null after unparceling.
        dest.writeParcelable(mError, 0);
        dest.writeList(mMetas);
    }

    public NewInfraLorladorResponse(Parcel source) {
        mResponseCode = source.readInt();
        mError = (NewInfraLorladorError) source.readParcelable(NewInfraLorladorError.class.getClassLoader());
        // A new list is created first because readList fills an existing list. The class loader
        // lets it rebuild the metadata elements.
        mMetas = new ArrayList<NewInfraFileMetaData>();
        source.readList(mMetas, NewInfraFileMetaData.class.getClassLoader());
    }

    public static final Parcelable.Creator<NewInfraLorladorResponse> CREATOR = new Parcelable.Creator<NewInfraLorladorResponse>() {

        @Override
        public NewInfraLorladorResponse createFromParcel(Parcel source) {
            return new NewInfraLorladorResponse(source);
        }

        @Override
        public NewInfraLorladorResponse[] newArray(int size) {
            return new NewInfraLorladorResponse[size];
        }

    };

    @Override
    public String toString() {
        return "NewInfraLorladorResponse [mResponseCode=" + mResponseCode + ", mError=" + mError + ", mMetas=" + mMetas + "]";
    }

}
