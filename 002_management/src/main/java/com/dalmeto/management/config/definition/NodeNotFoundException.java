package com.dalmeto.management.config.definition;

import com.dalmeto.management.ManagementException;

/**
 * Thrown when a node the caller names is not defined by the configuration schema.
 */
@SuppressWarnings("serial")
public class NodeNotFoundException extends ManagementException {

	public NodeNotFoundException(String message) {
		super(message);
	}

	public NodeNotFoundException(Throwable cause) {
		super(cause);
	}
}
