/*
 * Defines how the repository obtains and gives back JDBC connections: callers take a Connection
 * from getConnection and pass it back to releaseConnnection when done, and either step may fail
 * with ConfigurationRepositoryException.
 */
package com.dalmeto.management.config.repository;

import java.sql.Connection;

/**
 * Supplies and releases the database connections used by the repository.
 */
public interface RepositoryConnection {
	String copyright = "Licensed Materials -- Property of Example Vendor\n"
			+ "(c) Copyright Example Vendor Inc. 2007, 2014\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA "
			+ "ADP Schedule Contract with Example Vendor Inc.";
	
	public Connection getConnection() throws ConfigurationRepositoryException;
	
	public void releaseConnnection(Connection conn) throws ConfigurationRepositoryException;

}
