/*
 * A process-wide singleton that publishes the configuration client over JMX. getInstance creates
 * it once; the constructor picks J2EE or standalone mode and builds the base MBean name. start
 * looks up an MBean server, or creates one when none exists in standalone mode. It registers a
 * ConfigurationClient MBean, registers the listener MBeans named in bootstrap config and
 * subscribes them to the client's notifications. In standalone mode, and only when start created
 * the server, it also opens an RMI or SOAP connector. stop undoes these steps in reverse. The
 * non-null mbs field marks the started state: start returns early while it is set, and stop does
 * nothing while it is null.
 */
package com.dalmeto.management.config.client.mbean;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.BootstrapConfig;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.client.Configuration;
import com.dalmeto.management.config.client.ConfigurationClientConstants;
import com.dalmeto.management.platform.PlatfromSpecificBehavior;
import com.dalmeto.management.util.ManagementUtil;
import com.dalmeto.management.util.RMIConnectorActivator;
import com.dalmeto.management.util.RemoteConnectorActivator;
import com.dalmeto.management.util.SOAPConnectorActivator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Singleton manager that registers the configuration client MBean and its
 * notification listeners with an MBean server and, outside J2EE, starts a
 * remote JMX connector.
 */
public class ConfigurationClientManager {

	public static final  String copyright = 
        "Licensed Materials -- Property of Sample Software Ltd.\n" +
		"(c) Copyright Sample Software Ltd. 2005, 2014\n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Software Ltd.";

    /**
     * Resource bundle key for the error raised when no MBean server can be found.
     */
    private static final String EXCEPTION_MBEAN_SERVER_CANNOT_BE_NULL = "Exception_ConfigurationClientManager_MBeanServerCannotBeNull";	
	
	private static final IDWLLogger logger = DWLLoggerManager.getLogger(ConfigurationClientManager.class);

	/**
	 * Created lazily by the class-synchronized getInstance and never reset.
	 */
	private static ConfigurationClientManager configurationClientManager = null;

	/**
	 * A non-null value means started. start sets it, and stop or a registration failure clears it.
	 */
	private MBeanServer mbs = null;

	/**
	 * Created only by a standalone start that also created the server. stop disables and clears
	 * it.
	 */
	private RemoteConnectorActivator remoteConnector = null;

	private JMXConnectorServer jmxConnectorServer = null;

	private ConfigurationClient mBeanConfigurationClient = null;

	/**
	 * Set once in the constructor from the application type. It chooses between server lookup with
	 * platform name properties, and server creation with a connector.
	 */
	private boolean j2eeEnvironment = true;

	/** Whether start created the MBean server, which then gets the remote connector. */
	private boolean registerConnector = false;

	/**
	 * The object name the client MBean is registered under. Listeners subscribe to this name, and
	 * stop unregisters it.
	 */
	protected ObjectName configurationClientMBeanObjectName = null;
	//To unregister all the listeners on shut down
	protected List<ObjectName> listenerMBeanObjectNames = null;
	
	/**
	 * Built once in the constructor without platform properties; each start appends the current
	 * properties to it.
	 */
	private String configurationClientMBeanStrName = null;

	/**
	 * Prefix of the bootstrap keys whose values are listener MBean interface class names.
	 */
	private static final String Listeners_ClassName_Key = "JMXListeners.className.";

	private static final String INFO_CONFIGURATIONCLIENTMBEANOBJECTNAME = "Info_ConfigurationClientManager_ConfigurationClientMBeanObjectName";

	private static final String INFO_NOTIFICATIONLISTENERADDED = "Info_ConfigurationClientManager_NotificatonListenerAdded";
	private static final String INFO_MBEAN_REGISTERED_SUCCESS  = "Info_ConfigurationClientManager_MbeanRegisteredSuccess";
	
	private ConfigurationClientManager() throws ManagementException {
		String applicationType = ConfigurationClientConstants.APPLICATION_TYPE;
		String deploymentName  = ConfigurationClientConstants.DEPLOYMENT_NAME;
		String instanceName    = ConfigurationClientConstants.INSTANCE_NAME;
			
		// Only an exact, case-sensitive "j2ee" selects J2EE mode; any other value means
		// standalone.
		j2eeEnvironment = applicationType.equals("j2ee");
		
		configurationClientMBeanStrName = ManagementUtil.constructMBeanName(j2eeEnvironment,
		        "com.dalmeto.management.config.client.mbean.ConfigurationClient", deploymentName, instanceName, null);
		listenerMBeanObjectNames =  new ArrayList<ObjectName>();  
	}

	/**
	 * Synchronized on the class so that concurrent first calls share one instance.
	 */
	public synchronized static ConfigurationClientManager getInstance() throws ManagementException { 
		if (configurationClientManager == null) {
			configurationClientManager = new ConfigurationClientManager();
		}
		return configurationClientManager;
	}

	public synchronized void start(String jmxURL, Object credentials) throws ManagementException {
		String platformProps = "";
		
		// Calling start a second time is a no-op until stop clears mbs.
		if (mbs != null) {
			return;
		}
		
		// Reset so that a flag left over from an earlier run cannot make stop release a server
		// this run only found.
		registerConnector = false;
		if (j2eeEnvironment) {
		    // Uses the first server created through MBeanServerFactory in this JVM; if there is
		    // none, mbs stays null and the check below throws.
		    MBeanServer[] mBeanServers = MBeanServerFactory.findMBeanServer(null).toArray(new MBeanServer[0]);
			
			if (mBeanServers.length > 0) {
				mbs = mBeanServers[0];
			}
		} else {
		    MBeanServer[] mBeanServers = MBeanServerFactory.findMBeanServer(null).toArray(new MBeanServer[0]);
			if (mBeanServers.length == 0) {
			    // Creates a server with default domain "DWL". The flag records ownership, which
			    // later enables the connector and the release in stop.
			    mbs = MBeanServerFactory.createMBeanServer("DWL");
				registerConnector = true;
			} else {
				mbs = mBeanServers[0];
			}
		}

		if (mbs == null) {
		    throw new ManagementException(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings", EXCEPTION_MBEAN_SERVER_CANNOT_BE_NULL));		    
		}
				
		if (j2eeEnvironment) {
			// The behavior class name comes from bootstrap config, with the given default class
			// when the key is missing.
			String platfromSpecificBehaviourClassName = BootstrapConfig
					.getString("platform.specific.behavior",
							"com.dalmeto.management.platform.was.WebSphereSpecificBehavior");

			Class platfromSpecificBehaviourClass = null;
			try {
				// The class must implement PlatfromSpecificBehavior and have an accessible
				// no-argument constructor. Any failure, including a ClassCastException, is logged
				// and wrapped.
				platfromSpecificBehaviourClass = Class
						.forName(platfromSpecificBehaviourClassName);

			    PlatfromSpecificBehavior platfromSpecificBehaviour = (PlatfromSpecificBehavior) platfromSpecificBehaviourClass
						.newInstance();
				// The returned properties are appended to every object name created in this run.
				platformProps = platfromSpecificBehaviour
						.getConfigMBeanNameProperties(mbs);
				
			} catch (Exception ex) {
                logger.error(ex);
				throw new ManagementException(ex);
			}
		}
		// A fresh client is created on each start because stop drops the previous one.
		mBeanConfigurationClient = new ConfigurationClient();
		
		// With name "d:type=C" and platform properties "node=n", for example, the object name
		// becomes "d:type=C,node=n".
		configurationClientMBeanObjectName = createMBeanObjectName(configurationClientMBeanStrName, platformProps);
		// If an MBean already has that name, registerMBean skips registration and the new client
		// is not the one registered.
		registerMBean(configurationClientMBeanObjectName, mBeanConfigurationClient, platformProps);
		
		// Must follow the client's registration, because subscribing to an unregistered name
		// throws InstanceNotFoundException.
		registerListeners(platformProps);
		
        try {
            // An optional logging override item. Any failure, including a missing item, is only
            // logged so that start can go on.
            String logSetting = Configuration.getConfiguration()
                .getConfigItem("/IBM/DWLCommonServices/Logging/configurationOverride").getValue();
            if(logSetting != null && logSetting.length()>0)
                DWLLoggerManager.overwriteLogging(logSetting);
		} catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error(e);
            }            
		}		
		

		// The connector opens only in standalone mode, and only when this start created the
		// server.
		if (!j2eeEnvironment) {
		    if (registerConnector) {
		        if (jmxURL == null || jmxURL.length() < 1) {
		            // A null or empty URL falls back to the default standalone JMX URL.
		            jmxURL = ConfigurationClientConstants.J2SE_APPLICATION_MBEAN_JMX_URL;
		        }

		        // The activator is chosen by the URL prefix; any other scheme leaves
		        // remoteConnector null and starts no connector server.
		        if (jmxURL.startsWith("service:jmx:rmi")) {
		            remoteConnector = new RMIConnectorActivator(jmxURL);
		        } else if (jmxURL.startsWith("service:jmx:soap")) {
		            remoteConnector = new SOAPConnectorActivator(jmxURL);
		        }
		
		        if (remoteConnector != null) {
					// The activator is enabled before the connector server is built on the same
					// URL.
					remoteConnector.enableConnector();
		            JMXServiceURL jmxSrvURL = null;
					try {
					    jmxSrvURL = new JMXServiceURL(jmxURL);
		            } catch (MalformedURLException e) {
		                logger.error(e);
						throw new ManagementException(e);
					}

					if (jmxSrvURL != null) {
					    try {
					        // A null environment map; the connector serves the server chosen
					        // above.
					        jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxSrvURL,
		                            null, mbs);
		                    jmxConnectorServer.start();
					    } catch (IOException e) {
		                    logger.error(e);
		                    throw new ManagementException(e);
					    }
					}
					
				}
			}
		}

		// The result is discarded; unlike the logging lookup above, an exception here propagates
		// out of start.
		Configuration.getConfiguration();
	}

	/**
	 * Null before start and after stop.
	 */
	public synchronized ConfigurationClient getConfigurationClient() {
		return mBeanConfigurationClient;
	}

	/**
	 * Shutdown order: stop the connector server, disable the activator, unregister the listeners,
	 * then the client MBean. The nested finally blocks let each later step run even when an
	 * earlier one throws.
	 */
	public synchronized void stop() throws ManagementException { 
		if (mbs != null) {
            try {
				if (!j2eeEnvironment) {
					try {
						// no connector exists when an existing MBean server was reused
						if (jmxConnectorServer != null) {
							jmxConnectorServer.stop();
						}
					} catch (IOException e) {
                        logger.error(e);
                        throw new ManagementException(e);
					}finally {
					    try {
					        if (remoteConnector != null) {
					            remoteConnector.disableConnector();
					        }
                        }finally {
                            // Cleared whether or not the stop or disable call threw, so the next
                            // start builds a new connector.
                            jmxConnectorServer = null;
	                        remoteConnector = null;
					    }
					}					
				}
			}finally {
			    try {
			    // Unregisters only the listener MBeans recorded by registerListeners; their
			    // subscriptions to the client are not removed here.
			    unregisterListeners();
                }finally { 
                    try {
                        // The client is unregistered last, after its listeners have been removed.
                        mbs.unregisterMBean(configurationClientMBeanObjectName);
                    } catch (Exception e) {
                        logger.error(e);
                        throw new ManagementException(e);
                    }finally {
                        // These fields are cleared even when unregistration throws, so a later
                        // start looks up or creates a server and registers again. A server
                        // that start created is released, so that the later start creates it
                        // again with its connector.
                        if (registerConnector) {
                            // Releasing a server that start created lets the next start find none
                            // and create it again, together with its connector.
                            MBeanServerFactory.releaseMBeanServer(mbs);
                        }
                        mBeanConfigurationClient = null;
                        mbs = null;
                    }
			    }
			}
		}
	}
	
	
    /**
     * For each bootstrap entry, the implementation class name is the value up to the first
     * "MBean". For example, "x.DummyListenerMBean" gives "x.DummyListener", which is instantiated,
     * registered under a name built like the client's, and subscribed to the client.
     */
    @SuppressWarnings("unchecked")
	private synchronized void registerListeners(String platformProps) throws ManagementException {
		// Registering the listener for the MBean created above.
		Map configChangeListenersNameMap = BootstrapConfig.getMap(Listeners_ClassName_Key);
		// No configured listeners means the client MBean runs without subscribers.
		if ((configChangeListenersNameMap == null) || (configChangeListenersNameMap.size() == 0)) {
			return;
		}
			Iterator listenerKeys = configChangeListenersNameMap.keySet().iterator();
			try{
				while(listenerKeys.hasNext()){				
				    String listenerKey = (String)listenerKeys.next();
					//e.g. com.dalmeto.management.config.client.mbean.DummyListenerMBean
					String listenerNameStr = (String) configChangeListenersNameMap.get(listenerKey);
					String listenerMBeanName = ManagementUtil.constructMBeanName(j2eeEnvironment,
							listenerNameStr, ConfigurationClientConstants.DEPLOYMENT_NAME,
							ConfigurationClientConstants.INSTANCE_NAME, null);
					ObjectName listenerMBeanObjectName = createMBeanObjectName(listenerMBeanName, platformProps);
					// Recorded before registration so that stop can unregister every listener this
					// run named.
					listenerMBeanObjectNames.add(listenerMBeanObjectName);
					
					String listenerImplClassName = listenerNameStr.substring(0, listenerNameStr.indexOf("MBean"));
					NotificationListener nl = (NotificationListener) Class.forName(listenerImplClassName).newInstance();
					registerMBean(listenerMBeanObjectName, nl, platformProps);
					if (logger.isInfoEnabled()) {
						logger.info(ResourceBundleHelper.resolve(
								"com.dalmeto.management.config.nl.ManagementCommonStrings",
								INFO_CONFIGURATIONCLIENTMBEANOBJECTNAME,
								new Object[] { configurationClientMBeanObjectName }));
					}
					// With a null filter and handback, the listener receives every notification
					// the client MBean sends.
					mbs.addNotificationListener(configurationClientMBeanObjectName, nl , null, null);
					if (logger.isInfoEnabled()) {
						logger.info(ResourceBundleHelper.resolve(
								"com.dalmeto.management.config.nl.ManagementCommonStrings",
								INFO_NOTIFICATIONLISTENERADDED));
					}
				}
			} catch (ClassNotFoundException e) {
				// The first failure ends the loop. Listeners already registered stay registered
				// and recorded for stop.
				logger.error(e);
				throw new ManagementException(e);
			} catch (IllegalAccessException e) {
				logger.error(e);
				throw new ManagementException(e);
			} catch (InstantiationException e) {
				logger.error(e);	
				throw new ManagementException(e);
			} catch (InstanceNotFoundException e) {
				logger.error(e);
				throw new ManagementException(e);
			}
	}
	
	private synchronized void unregisterListeners() throws ManagementException {
		// Nothing to do when no listener was recorded.
		if(!listenerMBeanObjectNames.isEmpty()){
			for(ObjectName listener : listenerMBeanObjectNames){
				
				if(logger.isInfoEnabled())
					logger.info("Removing listener: " + listener);
				
                // A failure propagates out of the loop, and the list is then not cleared.
                unregisterMBean(listener);

				if(logger.isInfoEnabled())
					logger.info("Removing listener: " + listener + ", done.");

			}
			
			// Cleared so that the next start records only its own listeners.
			listenerMBeanObjectNames.clear();
		}
	}

	/**
	 * Registers the MBean unless one is already registered under the given name.
	 * 
	 * @param mBeanObjName
	 * @param mBean
	 * @throws ManagementException
	 */
	private void registerMBean(ObjectName mBeanObjName, Object mBean, String platformProps) throws ManagementException {
		try {
			// Registration is skipped when any MBean matches the name, so a name already taken is
			// silently kept.
			Set mBeans = mbs.queryMBeans(mBeanObjName, null);
			if (mBeans.size() == 0) {
				mbs.registerMBean(mBean, mBeanObjName);
				if (logger.isInfoEnabled()) {
					logger.info(ResourceBundleHelper.resolve(
							"com.dalmeto.management.config.nl.ManagementCommonStrings",
							INFO_MBEAN_REGISTERED_SUCCESS,
							new Object[] { mBeanObjName }));
				}
			}
		} catch (InstanceAlreadyExistsException e) {
			logger.error(e);
			// Clearing mbs on a registration failure lets a later start look up the server again,
			// while stop does nothing until then.
			mbs = null;
			throw new ManagementException(e);
		} catch (MBeanRegistrationException e) {
			logger.error(e);
			mbs = null;
			throw new ManagementException(e);
		} catch (NotCompliantMBeanException e) {
			logger.error(e);
			mbs = null;
			throw new ManagementException(e);
		}
	}

    /**
     * 
     * @param mBeanObjectName
     * @throws ManagementException
     */
    private void unregisterMBean(ObjectName mBeanObjectName) throws ManagementException {	    	    
	    try{
            // Any failure, including an unknown name, is logged and wrapped.
            mbs.unregisterMBean(mBeanObjectName);
        } catch (Exception e){
	        logger.error(e);
            throw new ManagementException(e);
        }		
	}	    

	private ObjectName createMBeanObjectName(String mBeanStringName, String platformProps) throws ManagementException {		
		ObjectName on = null;
		try {
			// The platform properties are appended as extra key properties after the base name's
			// string form.
			if (platformProps != null && platformProps.length() > 0) {
				on = new ObjectName(ObjectName.getInstance(mBeanStringName)
						+ "," + platformProps);
			} else {
				on = ObjectName.getInstance(mBeanStringName);
			}
			
		} catch (MalformedObjectNameException e1) {
		    logger.error(e1);
			on = null;
			if(logger.isFineEnabled()){
				logger.fine("Bad MBean name "+ mBeanStringName);
			}
			// A malformed name is logged, with the raw string at fine level, and wrapped.
			throw new ManagementException(e1);
		}
		
		return on;
	}

}
