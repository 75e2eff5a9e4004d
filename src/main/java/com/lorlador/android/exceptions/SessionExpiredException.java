/*
 * A checked exception for an expired session, which defaults to "Session expired!" when no message
 * is given.
 */
package com.lorlador.android.exceptions;

public class SessionExpiredException extends Exception {

	private static final long serialVersionUID = 8075347851306270770L;

	public SessionExpiredException() {
		super("Session expired!");
	}

	public SessionExpiredException(String message) {
		super(message);
	}

}
