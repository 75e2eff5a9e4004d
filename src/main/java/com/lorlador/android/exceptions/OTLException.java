/*
 * A checked exception whose default message is "Over the limit!". The code form builds a message
 * such as "Error code = 5 Detail message = m".
 */
package com.lorlador.android.exceptions;

public class OTLException extends Exception {

	private static final long serialVersionUID = 6046281361306493349L;

	public OTLException() {
		super("Over the limit!");
	}

	public OTLException(String message) {
		super(message);
	}

	public OTLException(int code, String message) {
		super("Error code = " + code + " Detail message = " + message);
	}

}
