/*
 * Starts and stops an RMI registry for a remote JMX connector. The constructor takes the port from
 * the service URL. enableConnector creates the registry on that port, and disableConnector
 * unexports it. rmiRunning makes each call act only when the state would change, so repeated
 * enable or disable calls do nothing. Each state change is printed and logged with localized
 * messages.
 */
package com.dalmeto.management.util;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.ManagementException;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class RMIConnectorActivator implements RemoteConnectorActivator{

	public static final String copyright = "Licensed Materials -- Property of Northwind Systems\n(c) Copyright Northwind Systems 2005, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Systems."; //$NON-NLS-1$
	
	private static final IDWLLogger logger = DWLLoggerManager.getLogger(RMIConnectorActivator.class);
	private static final String OUTPUT_SHUTDOWN_RMI = "Info_RMIConnectorActivator_ShutDownRMI";
	private static final String OUTPUT_STARTING_RMI = "Info_RMIConnectorActivator_StartingRMI";
	private static final String OUTPUT_START_RMI = "Info_RMIConnectorActivator_RMIStart";
	private static final String INFO_SHUTTINGDOWN_RMI = "Info_RMIConnectorActivator_ShuttingDownRMI";
	
	/**
	 * Set only after the registry was created and cleared after it is unexported; it keeps enable
	 * and disable from acting twice.
	 */
	private boolean rmiRunning = false;
	private Registry registry = null;
	/**
	 * Used when the URL carries no readable port.
	 */
	private int port = 9999;
	private String url = null;
	
	public RMIConnectorActivator(String url) throws ManagementException {
		this.url = url;
		
		int idx2 = url.lastIndexOf("/");
		int idx1 = url.lastIndexOf(":");		
		
		if(idx2 > 0 && idx1 > 0 && idx1 < idx2){
			String port = url.substring(idx1+1, idx2);
			try {
				this.port = Integer.valueOf(port).intValue();
			}catch(NumberFormatException e){
				// A non-numeric port is only logged, so the default of 9999 stays in use.
				logger.error(e);
			}
		}
	}
	
	public String getServiceURL() {
		return this.url;
	}

	public void disableConnector() throws ManagementException {
		if(rmiRunning) {
			System.out.println(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",
					OUTPUT_SHUTDOWN_RMI,ManagementUtil.getRuntimeLocale(),false));
			if(logger.isInfoEnabled())
				logger.info(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",
						INFO_SHUTTINGDOWN_RMI));			
			try {
				// frees the port, so that a later enableConnector can create the registry again
				UnicastRemoteObject.unexportObject(registry, true);
			}catch(NoSuchObjectException e) {
				logger.error(e);
			}
			// Cleared even when the registry was already unexported, so a later enableConnector
			// will try to create it again.
			rmiRunning = false;
		}
		
	}

	public void enableConnector() throws ManagementException {
		if(!rmiRunning) {
			System.out.println(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",
					OUTPUT_STARTING_RMI,new Object[]{new Integer(port)},ManagementUtil.getRuntimeLocale(),
					false));
			if(logger.isInfoEnabled())
				logger.info(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",
						OUTPUT_STARTING_RMI,new Object[]{ new Integer(port)}));			
			try {
				// Creation fails if, for example, the port is already taken; the exception is
				// rethrown before the flag is set, so the connector stays disabled and a later
				// call can retry.
				registry = LocateRegistry.createRegistry(port); 
			}catch(RemoteException e) {
				logger.error(e);
				throw new ManagementException(e);
			}
			rmiRunning = true;
			
			System.out.println(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",
					OUTPUT_START_RMI,new Object[]{ new Integer(port)},ManagementUtil.getRuntimeLocale(),
					false));
			if(logger.isInfoEnabled())
				logger.info(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",
						OUTPUT_START_RMI,new Object[]{ new Integer(port)}));			
		}
		
	}

}
