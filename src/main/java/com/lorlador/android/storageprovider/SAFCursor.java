package com.lorlador.android.storageprovider;

import android.content.ContentResolver;
import android.database.MatrixCursor;
import android.os.Bundle;

public class SAFCursor extends MatrixCursor {

    private Bundle mExtras;

    public SAFCursor(String[] columnNames, int initialCapacity) {
        super(columnNames, initialCapacity);
    }

    public SAFCursor(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public Bundle getExtras() {
        return (mExtras == null) ? super.getExtras() : mExtras;
    }

    public void setErrorInformation(String errorMessage) {
        if (mExtras == null) {
            mExtras = new Bundle();
        }
        mExtras.putString(ContentResolver.EXTRA_ERROR, errorMessage);
    }

    public void setIsLoading(boolean isLoading) {
        if (mExtras == null) {
            mExtras = new Bundle();
        }
        mExtras.putBoolean(ContentResolver.EXTRA_LOADING, isLoading);
    }
}
