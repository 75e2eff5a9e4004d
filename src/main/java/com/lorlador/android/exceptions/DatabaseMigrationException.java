package com.lorlador.android.exceptions;

/**
 * Occurs when error happens during the migration of DB files.
 *
 */
public class DatabaseMigrationException extends Exception {

	private static final long serialVersionUID = -2534789328143919110L;

    /**
     * The no-argument form leaves the message null.
     */
    public DatabaseMigrationException() {
    }

    public DatabaseMigrationException(String errorMessage) {
        super(errorMessage);
    }
}
