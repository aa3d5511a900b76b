package com.dalmeto.management.platform.was;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.platform.PlatfromSpecificBehavior;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

/**
 * This class undertakes any vendor specific behavior required for WebSphere. 
 *
 */
public class WebSphereSpecificBehavior implements PlatfromSpecificBehavior
{
	public static final String copyright = "Licensed Materials -- Property of Sample Vendor\n"
		+"(c) Copyright Sample Vendor 2006, 2014\n"
		+"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

    private static final IDWLLogger logger=DWLLoggerManager.getLogger(WebSphereSpecificBehavior.class);
    
    private static final String WARN_LOCATE_MBEAN_FAILED = "Warn_WebSphereSpecificBehavior_LocateMBeanFailed";
    private static final String EXCEPTION_MBEAN_SERVER_CANNOT_BE_NULL = "Exception_WebLogicSpecificBehavior_MBeanServerCannotBeNull";

    /**
     * Looks into the given MBeanServer to get the properties that will
     * be uniquely identify the particular ConfigMBean that instruments the
     * running Configuration Definition. In case of WebSphere, we only interset
     * in process, cell and node.
     * 
     * @param theMBeanServer
     * @return a string value, that represents the unique key property values of a ConfigMBean
     */	
    @Override
    public String getConfigMBeanNameProperties(MBeanServer theMBeanServer)
    {
        // Stays empty if no J2EEServer MBean is found or the pattern is rejected. A found server
        // gives a string like "process=server1,cell=c1,node=n1".
        String vendorProps = "";
        
		// Checked before querying so that a null server fails with a localized message instead of
		// NullPointerException.
		if(theMBeanServer==null)
			throw new IllegalArgumentException(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",EXCEPTION_MBEAN_SERVER_CANNOT_BE_NULL));
		
        // Ask the server to list all the MBean Instances whose j2eeType is
        // J2EEServer
                
        try
        {            
            // Matches any domain. The trailing ",*" lets other key properties be present alongside
            // j2eeType.
            Set mbeanNames = theMBeanServer.queryNames(new ObjectName("*:j2eeType=J2EEServer,*"),null);
            // The result is a Set with no defined order, so with several servers the "first" one
            // is arbitrary. A key property that is absent appears as the text "null".
            if(mbeanNames!=null && mbeanNames.size()>0)
            {
                // the first ObjectName is taken as the Server on which
                // this ConfigurationClient is running.
                ObjectName serverMBeanName = (ObjectName) mbeanNames
                        .toArray()[0];
                // Pick the values of the key properties

                vendorProps = "process="
                        + serverMBeanName.getKeyProperty("process") + ","
                        + "cell=" + serverMBeanName.getKeyProperty("cell")
                        + "," + "node=" + serverMBeanName.getKeyProperty("node");

                if(logger.isFineEnabled())
                			logger.fine("Application Configuration Client is running on {0} "+vendorProps);
            }
            else
            {
            	if(logger.isWarnEnabled())
                    logger.warn(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",WARN_LOCATE_MBEAN_FAILED));
            }
        }
        catch (MalformedObjectNameException mone)
        {
            // The pattern is a constant, so this can only happen if the pattern text is edited.
            logger.error(mone);
            if(logger.isFineEnabled())
            			logger.fine("Couldn't locate the MBean for the server process"+mone);
        }        
        return vendorProps;
    }

    @Override
    public Map getNamingContextEnvironment(JMXServiceURL aJMXServiceURL, Object aCredentials)
    {
        // With null credentials the map is empty. The URL argument is not read here.
        Map environment=new HashMap();

        // Credentials are passed through as one object, unlike the WebLogic variant, which splits
        // an array.
        if(aCredentials!=null)
                environment.put("jmx.remote.credentials", aCredentials);
        
        return environment;
    }    
}
