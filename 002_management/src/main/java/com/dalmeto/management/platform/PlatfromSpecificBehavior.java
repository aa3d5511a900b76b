package com.dalmeto.management.platform;

import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXServiceURL;

/**
 * Behaviour that differs between application server platforms. The class named by the bootstrap
 * setting platform.specific.behavior implements it and has a public no-argument constructor.
 */
public interface PlatfromSpecificBehavior
{
    /**
     * @return the key properties, as comma separated key=value pairs, that identify the server
     * the configuration client MBeans run on
     */
    String getConfigMBeanNameProperties(MBeanServer theMBeanServer);

    /**
     * @return the environment handed to the JMX connector factory when connecting to the URL
     */
    Map getNamingContextEnvironment(JMXServiceURL aJMXServiceURL, Object aCredentials);
}
