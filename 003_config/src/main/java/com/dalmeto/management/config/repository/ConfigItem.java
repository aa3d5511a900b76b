package com.dalmeto.management.config.repository;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.Serializable;
import java.text.ParseException;

/**
 * Named configuration value with a default. The typed getters parse the text again on every call.
 */
public class ConfigItem implements Serializable {

	public static final String copyright = "Licensed Materials -- Property of Example Corp\n(c) Copyright Example Corp. 2007, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Keep this fixed so serialized items stay readable across builds.
	 */
	private static final long serialVersionUID = -7051556265396045015L;
    protected String name;
    protected String value;
    protected String defaultValue;
    protected String updateUser;
    protected java.sql.Timestamp updateDate;
    protected boolean isDynamic;
    private static final IDWLLogger logger
    	= DWLLoggerManager.getLogger(ConfigItem.class);
    
    private static final String EXCEPTION_INVALID_BOOLEAN_VALUE = "Exception_Item_InvalidBooleanValue";
    

    protected ConfigItem(String name, String value, String defaultValue, String updateUser, java.sql.Timestamp updateDate, boolean isDynamic) {
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
        this.updateUser =updateUser;
        this.updateDate= updateDate;
        this.isDynamic = isDynamic;
    }

    public java.sql.Timestamp getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(java.sql.Timestamp updateDate) {
        this.updateDate = updateDate;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }



    public String getName() {
        return name;
    }


   public void setName(String name) {
       this.name= name;
   }


   /**
     * Return the value of the item
     * Return the default value if the value of the item is null or empty
     *
     * @return The value of the item
     */
    public String getValue() {
    	// Only this getter treats "" like null. With value "", getValue returns the default while
    	// getIntValue throws NumberFormatException.
    	if(value == null || value.equals("")) return defaultValue;
        return value;
    }


    /**
     * Return the integer type value of the item
     * Return the default value if the value of the item is not defined
     *
     * @return The integer value of the item
     */
    public int getIntValue() {
        // Parse failures surface as unchecked NumberFormatException, not
        // ConfigurationRepositoryException. A null value with a null default also throws
        // NumberFormatException.
        if(value == null) return (Integer.parseInt(defaultValue));
        return Integer.parseInt(value);
        }

    /**
     * Return the long type value of the item
     * Return the default value if the value of the item is not defined
     *
     * @return The long value of the item
     */
    public long getLongValue() {
        if(value == null) return (Long.parseLong(defaultValue));
        return Long.parseLong(value);
        }

    /**
     * Return the double type value of the item
     * Return the default value if the value of the item is not defined
     *
     * @return The double value of the item
     */
    public double getDoubleValue() {
        // Unlike the int and long getters, a null value with a null default throws
        // NullPointerException here.
        if(value == null) return (Double.parseDouble(defaultValue));
        return Double.parseDouble(value);
        }

    /**
     * Return the boolean value of the item
     * Return the default value if the value of the item is not defined
     *
     * @return The boolean value of the item
     */
     public boolean getBooleanValue() throws ConfigurationRepositoryException {
    	String thisV;
    	if(value == null) thisV = defaultValue; else thisV = value;
        // Accepts "true" or "false" in any case, such as "TRUE" or "False". Anything else,
        // including surrounding spaces, throws. A null value with a null default throws
        // NullPointerException.
        if(thisV.equalsIgnoreCase("true")) return true;
        if(thisV.equalsIgnoreCase("false")) return false;
        throw new ConfigurationRepositoryException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", EXCEPTION_INVALID_BOOLEAN_VALUE)); 
    }

    /**
     * Return the date value of the item
     * Return the default value if the value of the item is not defined
     *
     * @return The date value of the item
     */
    public java.util.Date getDateValue() throws ConfigurationRepositoryException {
        java.util.Date result;
        try {
	      // Uses the default style of the JVM's default locale, so which date strings parse
	      // depends on that locale.
	      if(value==null) result = java.text.DateFormat.getDateInstance().parse(defaultValue);
              else result= java.text.DateFormat. getDateInstance().parse(value);
              }
             catch(ParseException e){
		      logger.error(e);
		     
                    	if(logger.isErrorEnabled())
                    	logger.error(e.getLocalizedMessage());
                    	throw new ConfigurationRepositoryException(e);
                      }
        return result;
        }

   /**
     * Return the default value of the item
     *
     * @return The default value of the item
     */
    public String getValueDefault() {
        return defaultValue;
    }

    /**
     * Sets the configuration item to the specified value.
     */
    public void setValue(String value) {
        this.value = value;
    }


    /**
     * Returns true if the item can be changed dynamically, false only on restart.
     */
    public boolean isDynamic() {
	return isDynamic;
    }
}
