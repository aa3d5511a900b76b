/*
 * Records the outcome of one refresh of a managed application: its identifying names, its URL, a
 * message and an integer status code, stamped with the moment the object was built. The
 * constructor sets every field and no setters follow, so each value stays as passed in. Callers
 * read the outcome through the three status predicates, which compare the stored code against the
 * constants below.
 */
package com.dalmeto.management;

import java.io.Serializable;
import java.util.Date;

/**
 * Reports the result of the refresh process launched for a
 * particular managed application
 * 
 */
public class RefreshStatus implements Serializable
{
    public static final String copyright = "Licensed Materials -- Property of Sample Vendor\n"
            + "(c) Copyright Sample Vendor 2006, 2014\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

    private String applicationName;

    private String applicationVersion;

    private String deploymentName;

    private String instanceName;

    private String managedApplicationURL;

    private String message;

    private Date effectiveTime;

    /**
     * Meant to hold SUCCESS, WARNING or FAILURE, but the constructor does not check it; a value
     * such as 5 makes all three predicates return false.
     */
    private int resultStatus;
    public static final int SUCCESS=0;
    public static final int WARNING=1;
    public static final int FAILURE=2;
    
    public RefreshStatus(String anAppName, String anAppVersion,
            String aDeployName, String anInstName, String aMgdAppURL,
            String aMessage, int aResultStatus)
    {
        applicationName = anAppName;
        applicationVersion = anAppVersion;
        deploymentName = aDeployName;
        instanceName = anInstName;
        managedApplicationURL = aMgdAppURL;
        message = aMessage;
        resultStatus = aResultStatus;
        // The timestamp is taken when the object is built, not passed in, so it marks when the
        // status was reported.
        effectiveTime=new Date(System.currentTimeMillis());
    }

    /**
     * @return Returns the applicationName.
     */
    public String getApplicationName()
    {
        return applicationName;
    }

    /**
     * @return Returns the applicationVersion.
     */
    public String getApplicationVersion()
    {
        return applicationVersion;
    }

    /**
     * @return Returns the deploymentName.
     */
    public String getDeploymentName()
    {
        return deploymentName;
    }

    /**
     * @return Returns the instanceName.
     */
    public String getInstanceName()
    {
        return instanceName;
    }

    /**
     * @return Returns the managedApplicationURL.
     */
    public String getManagedApplicationURL()
    {
        return managedApplicationURL;
    }

    /**
     * @return Returns the message.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @return Returns the result.
     */
    public boolean isFailed()
    {
      // Only an exact FAILURE counts here; a WARNING status returns false from both this method
      // and isSuccessful.
      if(resultStatus==FAILURE)
          return true;
      else
          return false;
    }

    public boolean isSuccessful()
    {
        if(resultStatus==SUCCESS)
            return true;
        else
            return false;
    }

    /**
     * True only for WARNING.
     */
    public boolean isWaring()
    {
        if(resultStatus==WARNING)
            return true;
        else
            return false;
    }

    public Date getEffectiveTime()
    {
        return effectiveTime;
    }

}
