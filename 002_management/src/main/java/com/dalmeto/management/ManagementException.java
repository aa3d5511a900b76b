package com.dalmeto.management;

/**
 * Base exception of the management library. Repository, definition and JMX failures extend or
 * wrap it.
 */
@SuppressWarnings("serial")
public class ManagementException extends Exception {

	public ManagementException() {
		super();
	}

	public ManagementException(String message) {
		super(message);
	}

	public ManagementException(String message, Throwable cause) {
		super(message, cause);
	}

	public ManagementException(Throwable cause) {
		super(cause);
	}
}
