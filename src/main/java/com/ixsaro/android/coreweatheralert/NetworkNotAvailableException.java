/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.ixsaro.android.coreweatheralert;

/**
 * Thrown when alert data could not be fetched or read, in whole or in part.
 */
public class NetworkNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public NetworkNotAvailableException(String message) {
		super(message);
	}
}
