package com.dalmeto.management.config.repository;

/**
 * Thrown when an element to be added already exists in the repository.
 */
@SuppressWarnings("serial")
public class DuplicateElementException extends ConfigurationRepositoryException {

	public DuplicateElementException(String message) {
		super(message);
	}

	public DuplicateElementException(Throwable cause) {
		super(cause);
	}
}
