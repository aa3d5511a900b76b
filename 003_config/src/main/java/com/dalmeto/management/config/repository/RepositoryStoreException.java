package com.dalmeto.management.config.repository;

/**
 * <p>
 * Thrown when there is some failure in accessing the storage mechanism that stores the
 * repository object.
 * </p><p>
 * It wraps exceptions thrown from JDBC and other systems in the storage
 * mechanism.
 * </p>
 * 
 *
 */
public class RepositoryStoreException extends ConfigurationRepositoryException {
	public static final String copyright = "Licensed Materials -- Property of Example Vendor\n"
		+ "(c) Copyright Example Vendor 2006, 2011\n"
		+ "US Government Users Restricted Rights - "
		+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
		+ "Contract with Example Vendor.";

	/**
	 * Default Ctor.  Constructs an RepositoryStoreException with no detail message.
	 */
	public RepositoryStoreException(){
		super();
	}
	
	/**
	 * Constructs a RepositoryStoreException with the detail message.
	 * @param message	the detail message
	 */
	public RepositoryStoreException(String message){
		super(message);
	}
	
	/**
	 * Constructs a RepositoryStoreException with the detail message and cause.
	 * @param message	the detail message
	 * @param cause	the cause
	 */
	public RepositoryStoreException(String message, Throwable cause){
		// Lets a storage failure carry both a readable message and the underlying cause.
		super(message, cause);
	}
	
	/**
	 * Constructs a RepositoryStoreException with cause.
	 * @param cause	the cause
	 */
	public RepositoryStoreException(Throwable cause){
		// ApplicationImpl wraps each caught SQLException through this constructor, so callers
		// handling ConfigurationRepositoryException also see database failures.
		super(cause);
	}
}
