/*
 * A checked exception. The code form builds its message, e.g. 400 and "x" give "Error code = 400
 * Detail message = x".
 */
package com.lorlador.android.exceptions;

public class BadRequestException extends Exception {

	private static final long serialVersionUID = -8920981037857413559L;

	public BadRequestException(String message) {
		super(message);
	}

	public BadRequestException(int code, String message) {
		super("Error code = " + code + " Detail message = " + message);
	}

}
