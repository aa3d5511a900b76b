package com.dalmeto.management.config.definition;

import com.dalmeto.management.ManagementException;

/**
 * Thrown when no item definition exists for a configuration item name.
 */
@SuppressWarnings("serial")
public class NoItemDefinitionExistException extends ManagementException {

	public NoItemDefinitionExistException(String message) {
		super(message);
	}

	public NoItemDefinitionExistException(Throwable cause) {
		super(cause);
	}
}
