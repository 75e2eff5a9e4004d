/*
 * A checked exception carrying only a caller-supplied message about an invalid account.
 */
package com.lorlador.android.exceptions;

public class InvalidAccountException extends Exception {

	private static final long serialVersionUID = -6853753199529254903L;

	public InvalidAccountException(String message) {
		super(message);
	}

}
