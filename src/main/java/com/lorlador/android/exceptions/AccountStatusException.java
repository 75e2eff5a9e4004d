/*
 * A checked exception for a suspended account; the no-argument constructor supplies that message.
 */
package com.lorlador.android.exceptions;

public class AccountStatusException extends Exception {

	private static final long serialVersionUID = 5665772273694204079L;

	public AccountStatusException() {
		super("Account has been suspended!");
	}

	public AccountStatusException(String message) {
		super(message);
	}
}
