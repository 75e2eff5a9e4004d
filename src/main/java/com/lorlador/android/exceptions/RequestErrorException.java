/*
 * A checked exception carrying only a caller-supplied message about a failed request.
 */
package com.lorlador.android.exceptions;

public class RequestErrorException extends Exception {

	private static final long serialVersionUID = -2909128333975657426L;

	public RequestErrorException(String message) {
		super(message);
	}

}
