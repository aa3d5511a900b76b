package com.dalmeto.management.config.definition;

import com.dalmeto.management.ManagementException;

/**
 * Thrown when the configuration schema, or a name given to it, does not conform to the form a schema node takes.
 */
@SuppressWarnings("serial")
public class NodeConformanceException extends ManagementException {

	public NodeConformanceException(String message) {
		super(message);
	}

	public NodeConformanceException(Throwable cause) {
		super(cause);
	}
}
