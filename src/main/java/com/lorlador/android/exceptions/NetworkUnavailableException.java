/*
 * A checked exception for a missing network. getLocalizedErrorMessage ignores any stored message
 * and returns the app's general_network_error string from the resources of the given context.
 */
package com.lorlador.android.exceptions;

import android.content.Context;

import com.lorlador.android.R;

public class NetworkUnavailableException extends Exception {

	/**
	 * UID for serialization.
	 */
	private static final long serialVersionUID = -827628198489231968L;

	public NetworkUnavailableException() {
	}

	public NetworkUnavailableException(String errorMessage) {
		super(errorMessage);
	}

	public String getLocalizedErrorMessage(Context context) {
		return context.getResources().getString(R.string.general_network_error);

	}
}
