package com.dalmeto.management.platform.wl;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.BootstrapConfig;
import com.dalmeto.management.platform.PlatfromSpecificBehavior;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

/**
 * This class undertakes any vendor specific behavior required for WebLogic. 
 *
 */
public class WebLogicSpecificBehavior implements PlatfromSpecificBehavior
{
	public static final String copyright = "Licensed Materials -- Property of Sample Vendor\n"
		+"(c) Copyright Sample Vendor 2006, 2014\n"
		+"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

    private static final IDWLLogger logger=DWLLoggerManager.getLogger(WebLogicSpecificBehavior.class);
    
    private static final String WARN_LOCATE_MBEAN_FAILED = "Warn_WebLogicSpecificBehavior_MBeanServerNotFound";
    private static final String EXCEPTION_MBEAN_SERVER_CANNOT_BE_NULL = "Exception_WebLogicSpecificBehavior_MBeanServerCannotBeNull";
    /**
     * Looks into the given MBeanServer to get the properties that will
     * be uniquely identify the particular ConfigMBean that instruments the
     * running Configuration Definition. In case of WebLogic, we only interest
     * in Location and ServerRuntime.  
     * 
     * @param theMBeanServer
     * @return a string value, that represents the unique key property values of a ConfigMBean
     */	
    @Override
    public String getConfigMBeanNameProperties(MBeanServer theMBeanServer)
    {        
        String vendorProps = "";
        // Affects only which messages are logged. The key-value string is built the same way
        // whether or not a match is found.
        boolean found = false;
             
		if(theMBeanServer==null)
			throw new IllegalArgumentException(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",EXCEPTION_MBEAN_SERVER_CANNOT_BE_NULL));
		
        // Fetch the deployment name given by the administrator while deploying the application.
        String theDeploymentName = BootstrapConfig.getString("deployment.name","");
		
		// the location name and ServerRuntime name are the same as deploymentName.
        String locationName = theDeploymentName;
        // Both values come from deployment.name. If that key is missing, the result is
        // "Location=,ServerRuntime=".
        String serverRuntimeName = theDeploymentName;
		
        // Ask the server to list all the MBean Instances whose type is
        // Server
                
        try
        {            
            // Matches any domain whose ObjectName has Type=Server, plus any other key properties.
            Set mbeanNames = theMBeanServer.queryNames(new ObjectName("*:Type=Server,*"),null);
            if(mbeanNames!=null && mbeanNames.size()>0)
            {
				// determine if the server is cluster or normal server
				for( Iterator iter =  mbeanNames.iterator(); iter.hasNext(); )
				{
					ObjectName mBeanObjectName = (ObjectName) iter.next();
					// if server name is "AdminServer" then its for UNIX cluster.
					String name = mBeanObjectName.getKeyProperty("Name");
					// The case-insensitive comparison on the literal is null-safe, so an MBean
					// without a Name property is not skipped here.
					if("AdminServer".equalsIgnoreCase(name))
							continue;
					// There is 1 MBean per Server and for cluster it has a master Mbean that represents its corresponding slaves/Member server.
					// So, the "Name" property of the master Mbean always represents its slaves/Member server. and for normal server, its server name.
					// if server name egual to deployment name then its normal server, else its clustered environment.
					if(theDeploymentName.equals(name))
					{
						// This match is case-sensitive, unlike the AdminServer check. Scanning
						// stops at the first matching server.
						found = true;
						break;
					}
				}  
            }

            // Reached whether or not a server matched. Only a malformed pattern leaves the result
            // empty.
            vendorProps = getVendorKeyValues(locationName, serverRuntimeName);                
        }
        catch (MalformedObjectNameException mone)
        {
            logger.error(mone);
            if(logger.isFineEnabled())
            			logger.fine("Couldn't locate the MBean for the server process "+mone);
        }        
        // After a malformed-pattern error, found is still false, so the warning is logged as well.
        if(found)
        {
        	if(logger.isFineEnabled())
        		logger.fine("Application Configuration Client is running on {0} "+vendorProps);        	    
        }
        else
        {
        	if(logger.isWarnEnabled())
    			logger.warn(ResourceBundleHelper.resolve("com.dalmeto.management.config.nl.ManagementCommonStrings",WARN_LOCATE_MBEAN_FAILED));
        	if(logger.isFineEnabled())
        		logger.fine("Applying the default Key-Value pairs on {0} "+vendorProps);            	    
        }
                
        return vendorProps;
    }

    private String getVendorKeyValues(String location, String serverRuntime)
    {
		// For deployment "srv1", this gives "Location=srv1,ServerRuntime=srv1".
		StringBuffer strBuf = new StringBuffer("Location=").append(location)
								  .append(",ServerRuntime=")
								  .append(serverRuntime);
								  
		return strBuf.toString();        
    }    
   
    @Override
    public Map getNamingContextEnvironment(JMXServiceURL aJMXServiceURL, Object aCredentials)
    {
        Map environment=new HashMap();        
        String providerURL=new StringBuilder("t3://").append(aJMXServiceURL.getHost()).append(":").append(aJMXServiceURL.getPort()).toString();
        		
        if(aCredentials!=null)
        {
			// aCredentials must be an Object[] holding at least the principal and then the
			// credential. Otherwise this throws ClassCastException or
			// ArrayIndexOutOfBoundsException.
			environment.put("java.naming.security.principal", ((Object[])aCredentials)[0]);
			environment.put("java.naming.security.credentials", ((Object[])aCredentials)[1]);        	
        }
                
        // Names the package that supplies the remote JMX protocol provider. The t3 URL built above
        // is set as the naming provider URL.
        environment.put("jmx.remote.protocol.provider.pkgs","weblogic.management.remote");
        environment.put("java.naming.provider.url",providerURL);
        return environment;
    }
}
