/*
 * Implements the remote connector activator for a service:jmx:soap URL. The constructor parses the
 * URL once and keeps its port. enableConnector and disableConnector then only flip a running flag
 * and report that port, so nothing is opened or closed here. Each method checks the flag first, so
 * a repeated call in the same state does nothing.
 */
package com.dalmeto.management.util;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.ManagementException;

import java.net.MalformedURLException;

import javax.management.remote.JMXServiceURL;

/**
 * Activator for a service:jmx:soap URL. A SOAP connector needs no registry, so it only takes the
 * port from the URL and tracks whether the connector is enabled.
 */
public class SOAPConnectorActivator implements RemoteConnectorActivator{

	private static final IDWLLogger logger = DWLLoggerManager.getLogger(SOAPConnectorActivator.class);
	private static final String OUTPUT_START_SOAP = "Info_SOAPConnectorActivator_SOAPStart";
	private static final String INFO_SHUTTINGDOWN_SOAP = "Info_SOAPConnectorActivator_ShuttingDownSOAP";

	/**
	 * Starts false, so a disableConnector before any enableConnector stays silent, and the first
	 * enableConnector reports the start.
	 */
	private boolean soapRunning = false;
	private int port;
	private String url = null;

	public SOAPConnectorActivator(String url) throws ManagementException {
		this.url = url;
		try {
			// JMXServiceURL parses the whole URL here, so a later enable or disable never fails on
			// it; a URL that names no port gives 0.
			this.port = new JMXServiceURL(url).getPort();
		}catch(MalformedURLException e){
			logger.error(e);
			// A malformed URL is logged and then rethrown wrapped, so no activator is built with
			// an unset port.
			throw new ManagementException(e);
		}
	}

	public String getServiceURL() {
		return this.url;
	}

	public void disableConnector() throws ManagementException {
		if(soapRunning) {
			if(logger.isInfoEnabled())
				logger.info(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",
						INFO_SHUTTINGDOWN_SOAP,new Object[]{ new Integer(port)}));
			soapRunning = false;
		}
	}

	public void enableConnector() throws ManagementException {
		if(!soapRunning) {
			soapRunning = true;
			// The start message goes to standard output in the runtime locale as well as to the
			// info log, so it appears even when info logging is off.
			System.out.println(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",
					OUTPUT_START_SOAP,new Object[]{ new Integer(port)},ManagementUtil.getRuntimeLocale(),
					false));
			if(logger.isInfoEnabled())
				logger.info(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",
						OUTPUT_START_SOAP,new Object[]{ new Integer(port)}));
		}
	}
}
