/*
 * Defines the contract shared by MBean server accessors: query names, read and write attributes,
 * invoke operations and connect. It holds the target URL and credentials for subclasses, whose
 * constructors set them. The one concrete query method turns a string pattern into an ObjectName
 * and hands it to the subclass's query.
 */
package com.dalmeto.management.util;

import com.dalmeto.management.ManagementException;

import java.util.Set;

import javax.management.ObjectName;

public abstract class MBeanServerAccessor {
	
	public static final String copyright = "Licensed Materials -- Property of Northwind Systems\n(c) Copyright Northwind Systems 2006, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Systems."; //$NON-NLS-1$
	protected String url;
	/**
	 * Typed as Object and passed as is to whatever builds the connection, so its expected shape is
	 * decided by the subclass.
	 */
	protected Object credentials;

	abstract public Set queryNames(ObjectName wildcard) throws ManagementException;
	
	abstract public Object getAttribute(String mbeanName, String attributeName) throws ManagementException;
		
	abstract public Object invokeMethod(String mbeanName, String methodName, Object[] params, String[] paramTypes) throws ManagementException;	

	abstract public void setAttribute(String mbeanName, String attributeName, Object attributeValue)throws ManagementException;

	public Set queryNames(String wildcard) throws ManagementException {
		// A malformed pattern fails while it is parsed, before the subclass query runs.
		return queryNames(ManagementUtil.constructMBeanObjectName(wildcard));
	}
	
	abstract public void connect() throws ManagementException;
	
	public String getUrl(){
		return url;
	}
}
