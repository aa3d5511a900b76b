package com.dalmeto.management.config.client.mbean.listeners;

import javax.management.NotificationListener;

/**
 * 
 * MBean interface of the NotificationListener which is used to listen to
 * changes (within in the configuration repository) which are related to
 * the Logging change.
 * 
 */

public interface LoggingChangeListenerMBean extends NotificationListener {

	/**
	 * JMX standard MBeans need an interface named after the class plus "MBean"; this is that
	 * interface.
	 */
	public static final String copyright = "Licensed Materials -- Property of Acme Holdings\n" +
	"(c) Copyright Acme Holdings 2007, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";

}
