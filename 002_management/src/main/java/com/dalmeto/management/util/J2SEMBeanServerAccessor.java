/*
 * Gives remote JMX access to MBeans behind a JMX service URL, implementing the abstract accessor's
 * query, get, set and invoke operations. Each operation first calls connect, which opens the
 * connection on the first call only and caches it in mbsc, so later calls share one connection.
 * connect loads a platform behavior class by name to build the connection environment from the URL
 * and credentials. Every JMX or I/O failure is logged and rethrown as ManagementException, so
 * callers handle a single exception type.
 */
package com.dalmeto.management.util;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.BootstrapConfig;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.platform.PlatfromSpecificBehavior;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class J2SEMBeanServerAccessor extends MBeanServerAccessor {
	
	public static final String copyright = "Licensed Materials -- Property of Northwind Systems\n(c) Copyright Northwind Systems 2005, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Systems."; //$NON-NLS-1$
	private static final String EXCEPTION_CONNECT_MBEAN_SERVIER_FAILED = "Exception_J2SEMBeanServerAccessor_ConnectMBeanServerFailed";	
	private static final String OUTPUT_CONNECTION_SET = "Output_J2SEMBeanServerAccessor_ConnectionSet";
	/**
	 * Private no-arg constructor, so instances can only be made through the public constructor
	 * that sets the URL and credentials.
	 */
	private J2SEMBeanServerAccessor() {
	}
	
	private static final IDWLLogger logger = DWLLoggerManager.getLogger(J2SEMBeanServerAccessor.class);
		
	/**
	 * Null until connect succeeds, then kept for the life of the object; no method here resets it,
	 * so a connection is opened at most once per instance.
	 */
	private MBeanServerConnection mbsc = null;
	
	/**
	 * Only stores url and credentials in the inherited fields; nothing is contacted until the
	 * first operation calls connect.
	 */
	public J2SEMBeanServerAccessor(String url, Object credentials) throws ManagementException {
		this.url = url;
		this.credentials = credentials;
		
	}
	
	private void echo(Object msg) {
		
		System.out.println(msg);
	}
	
	public Set queryNames(ObjectName wildcard)  throws ManagementException{
		connect();
		
		try {
			// A null query means only the name pattern filters, so a pattern such as
			// DWL:type=Config,* returns the ObjectName of every registered MBean of that type.
			return this.mbsc.queryNames(wildcard, null);
		}catch(java.io.IOException e) {
			logger.error(e);
			throw new ManagementException(e);
		}
		
	}
	
	public Object getAttribute(String mbeanName, String attributeName) 
	throws ManagementException {

		connect();
	
		// The name string is parsed before any remote call, so a malformed name fails with
		// ManagementException without touching the server.
		ObjectName mbeanObjectName = ManagementUtil.constructMBeanObjectName(mbeanName);
		Object retObj = null;
		try{ 
			retObj = this.mbsc.getAttribute(mbeanObjectName,attributeName);
		}catch(javax.management.AttributeNotFoundException e) {
			logger.error(e);
			throw new ManagementException(e);	
		}catch(javax.management.InstanceNotFoundException e) {
			logger.error(e);
			throw new ManagementException(e);	
		}catch(javax.management.MBeanException e) {
			logger.error(e);
			throw new ManagementException(e);	
		}catch(javax.management.ReflectionException e) {
			logger.error(e);
			throw new ManagementException(e);	
		}catch(java.io.IOException e) {
			logger.error(e);
			throw new ManagementException(e);	
		}

			
		return retObj;
	}
	
	public Object invokeMethod(String mbeanName, String methodName, Object[] params, String[] paramTypes)
	throws ManagementException {
		
		connect();		

		ObjectName mbeanObjectName = ManagementUtil.constructMBeanObjectName(mbeanName);
		Object retObj = null;
		try {
			retObj = this.mbsc.invoke(mbeanObjectName,methodName,params, paramTypes);
		}catch(javax.management.InstanceNotFoundException e){
			logger.error(e);
			throw new ManagementException(e);				
		}catch(javax.management.MBeanException e){
			logger.error(e);
			// A ManagementException thrown by the MBean operation arrives wrapped in
			// MBeanException; it is rethrown unwrapped so the caller sees the original exception,
			// while any other cause is wrapped whole.
			if( e.getCause() instanceof ManagementException)
				throw (ManagementException)e.getCause();	
			else
				throw new ManagementException(e);	
		}catch(javax.management.ReflectionException e){
			logger.error(e);
			throw new ManagementException(e);				
		}catch(java.io.IOException e){
			logger.error(e);
			throw new ManagementException(e);					
		}
		
		return retObj;		
	}

	public void setAttribute(String mbeanName, String attributeName, Object attributeValue) 	
	throws ManagementException {

		connect();	

		ObjectName mbeanObjectName = ManagementUtil.constructMBeanObjectName(mbeanName);
		try {
			// Name and value are sent as one Attribute; a value of the wrong type comes back as
			// InvalidAttributeValueException and is wrapped like the rest.
			this.mbsc.setAttribute(mbeanObjectName,new Attribute(attributeName,attributeValue));
		}catch(javax.management.InstanceNotFoundException e){
			logger.error(e);		
			throw new ManagementException(e);			
		}catch(javax.management.AttributeNotFoundException e){
			logger.error(e);		
			throw new ManagementException(e);						
		}catch(javax.management.InvalidAttributeValueException ex){
			logger.error(ex);
			throw new ManagementException(ex);
		}catch(javax.management.MBeanException e){
			logger.error(e);
			throw new ManagementException(e);								
		}catch(javax.management.ReflectionException e){
			logger.error(e);
			throw new ManagementException(e);								
		}catch(java.io.IOException ie){
			logger.error(ie);	
			throw new ManagementException(ie);					
		}
		
		
	}
	
	public void connect() throws ManagementException {

		// Only the first successful call does any work; once mbsc is set, later calls return at
		// once.
		if(this.mbsc == null) {
			
			JMXServiceURL jmxURL = null;
			JMXConnector jmxc = null;
			try {
				jmxURL = new JMXServiceURL(this.url);
			}catch(MalformedURLException e) {
				logger.error(e);
				throw new ManagementException(e);
			}
					
			try {
				
				Map environment = null;
				// The class name comes from bootstrap configuration under this key, falling back
				// to the shown default; the class must implement PlatfromSpecificBehavior and have
				// a public no-arg constructor, because it is created through newInstance.
				String platfromSpecificBehaviourClassName = 
					BootstrapConfig.getString("platform.specific.behavior",
							"com.dalmeto.management.platform.was.WebSphereSpecificBehavior");
				
				
				try {
					Class platfromSpecificBehaviourClass =
						Class.forName(platfromSpecificBehaviourClassName);	
					
					PlatfromSpecificBehavior platfromSpecificBehaviour =
						(PlatfromSpecificBehavior)platfromSpecificBehaviourClass.newInstance();
							
					// Any failure to find, create or cast the class, or to build the environment,
					// is logged and turned into ManagementException, so no connection is
					// attempted.
					environment = 
						platfromSpecificBehaviour.getNamingContextEnvironment(jmxURL,this.credentials);
							
				}catch(Exception ex) {
					
					logger.error(ex);
					throw new ManagementException(ex);
				}
				
				// A null environment from the behavior class means the connector is opened with no
				// environment map at all.
				if(environment == null)
					jmxc = JMXConnectorFactory.connect(jmxURL);
				else
					jmxc = JMXConnectorFactory.connect(jmxURL,environment);					
				
				this.mbsc = jmxc.getMBeanServerConnection();
			}catch(IOException e) {
				logger.error(e);
				// a connector that opened but gave no server connection is closed
				if(jmxc != null) {
					try {
						jmxc.close();
					}catch(IOException closeFailure) {
						logger.error(closeFailure);
					}
				}
				if(logger.isWarnEnabled())
					logger.warn("An IO exception occured when connecting to the MBeanServer "+e);
				throw new ManagementException(e);
			}catch(Exception e) {
				logger.error(e);
				if(logger.isWarnEnabled())
					logger.warn("An unexpected exception occured when connecting to the MBeanServer "+e);
				throw new ManagementException(e);

			}
			// Guards against a connector that returns no server connection; the localized error
			// message carries the url.
			if(this.mbsc == null)
				throw new ManagementException(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",
						EXCEPTION_CONNECT_MBEAN_SERVIER_FAILED,new Object[]{this.url}));				
			// Success is announced on standard output, resolved in the JVM default locale.
			echo(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",
					OUTPUT_CONNECTION_SET,new Object[]{this.url},ManagementUtil.getRuntimeLocale(),false));				
		}
	}
}
