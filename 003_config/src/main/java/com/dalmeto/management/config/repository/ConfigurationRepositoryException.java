/*
 * Exception type for configuration repository code. It adds no state or behavior of its own, and
 * each constructor hands its message, its cause or both to the matching ManagementException
 * constructor.
 */
package com.dalmeto.management.config.repository;

import com.dalmeto.management.ManagementException;

/**
 * ConfigurationRepositoryException<p>
 * Exception class for configuration repository management.
 * 
 */
@SuppressWarnings("serial")
public class ConfigurationRepositoryException extends ManagementException {

    public static final String copyright = "Licensed Materials -- Property of Example Corp\n(c) Copyright Example Corp. 2006, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * Passes neither a message nor a cause and relies on the superclass's implicit no-argument
     * constructor.
     */
    public ConfigurationRepositoryException() {

    }

    public ConfigurationRepositoryException(String message) {
        super(message);
    }

    public ConfigurationRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationRepositoryException(Throwable cause) {
        super(cause);
    }

}
