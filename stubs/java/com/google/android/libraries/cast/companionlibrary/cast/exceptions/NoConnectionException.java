/*
 * Stand-in for the Cast Companion Library's NoConnectionException
 * (com.google.android.libraries.cast.companionlibrary.cast.exceptions); the library is not served
 * by a reachable registry. The app tells its cast failures apart by this type.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {

	private static final long serialVersionUID = 1L;
}
