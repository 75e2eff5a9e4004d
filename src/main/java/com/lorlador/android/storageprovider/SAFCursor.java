/*
 * A MatrixCursor that can carry its own extras bundle, so it can report an error message or a
 * loading state through the DocumentsContract extra keys.
 */
package com.lorlador.android.storageprovider;

import android.provider.DocumentsContract;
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
        // Falls back to the inherited extras until either setter creates the bundle; both setters
        // write into that same bundle, so an error and a loading flag can be present together.
        return (mExtras == null) ? super.getExtras() : mExtras;
    }

    public void setErrorInformation(String errorMessage) {
        if (mExtras == null) {
            mExtras = new Bundle();
        }
        mExtras.putString(DocumentsContract.EXTRA_ERROR, errorMessage);
    }

    public void setIsLoading(boolean isLoading) {
        if (mExtras == null) {
            mExtras = new Bundle();
        }
        mExtras.putBoolean(DocumentsContract.EXTRA_LOADING, isLoading);
    }
}
