package com.dalmeto.management.config.repository;

/**
 * Thrown when an element asked for does not exist in the repository.
 */
@SuppressWarnings("serial")
public class ElementNotFoundException extends ConfigurationRepositoryException {

	public ElementNotFoundException(String message) {
		super(message);
	}

	public ElementNotFoundException(Throwable cause) {
		super(cause);
	}
}
