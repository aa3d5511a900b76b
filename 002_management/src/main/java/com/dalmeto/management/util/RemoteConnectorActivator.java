package com.dalmeto.management.util;

import com.dalmeto.management.ManagementException;

/**
 * Prepares what a remote JMX connector server needs for its service URL before it starts, and
 * releases it after it stops.
 */
public interface RemoteConnectorActivator {

	String getServiceURL();

	void enableConnector() throws ManagementException;

	void disableConnector() throws ManagementException;
}
