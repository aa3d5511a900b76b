package com.dalmeto.management;

/**
 * Public static final String constants are inlined into calling classes at compile time. After
 * changing a value, recompile every class that uses it.
 */
public class ManagementConstants
{
	public static final String copyright = "Licensed Materials -- Property of Sample Vendor\n"
		+"(c) Copyright Sample Vendor 2005, 2014\n"
		+"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

	/**
	 * Expression to represent the root level node of the
	 * Configuration Definition Hierarchy
	 */
	public static final String CONFIG_DEFINITION_ROOT_NODE_NAME = "/";

	/**
	 * Symbol used byt the management infraastructure to represent the 
	 * key-value separator is a key value pair used e.g. : key=value
	 */
	public static final String CONFIG_DEFINITION_KEY_VALUE_SEPARATOR= "=";

	/** Denotes details of the element */
	public static final String CONFIG_DEFINITION_ELEMENT_DETAIL_DENOTATION = ":";

	/**
	 * Symbol used by the implementations of the toString(...) methods of the 
	 * low level API to separate details of a complex object (such as its name,
	 * its version and its values).
	 */
	public static final String CONFIG_DEFINITION_ELEMENT_TOSTRING_SEPARATOR = ";";

	/**
	 * Symbol used by the implementations of the toString(...) methods of the 
	 * low level API to separate details of a multiple constraints.
	 */
	public static final String CONFIG_DEFINITION_CONSTRAINT_SUBITEMS_SEPARATOR = ",";

	/** Opening brakets for details of the element */
	public static final String CONFIG_DEFINITION_BRAKET_OPEN = "[";

	/** Closing brakets for details of the element */
	public static final String CONFIG_DEFINITION_BRAKET_CLOSE = "]";

	/**
	 * Denotes that this detail is Constraints
	 */
	public static final String CONFIG_DEFINITION_CONSTRAINTS = "Constraints";

	/**
	 * Denotes that this detail is of the Items owned by a
	 * Constraints object
	 */
	public static final String CONFIG_DEFINITION_ITEMS = "Items"; //$NON-NLS-1$

	/**
	 * Denotes that this detail is of the child nodes
	 */
	public static final String CONFIG_DEFINITION_CHILDNODES = "ChildNodes";

	/**
	 * Symbol used by the management infraastructure to represent
	 * the separation of elements in a path.
	 */
	public static final String CONFIG_DEFINITION_ELEMENTS_SEPARATOR = "/";

	/** Key used to retrieve the minOccurs constraint of an item */
	public static final String CONFIG_DEFINITION_MIN_OCCURS_CONSTRAINT = "minOccurs";

	/** Key used to retrieve the maxOccurs constraint of an item */
	public static final String CONFIG_DEFINITION_MAX_OCCURS_CONSTRAINT = "maxOccurs";

	/** Key used to retrieve the type constraint of an item */
	public static final String CONFIG_DEFINITION_TYPE_CONSTRAINT = "type";

	/** Key used to retrieve the dynamic constraint of an item */
	public static final String CONFIG_DEFINITION_DYNAMIC_CONSTRAINT = "dynamic";

	/**
	 * A single double-quote character, held as a one-character string.
	 */
	public static final String CONFIG_DEFINITION_QUOTE = "\"";
	
	/** Corresponds to the JNDI Name of the Configuration Management EJB */
	public static final String MEJB_JNDI_NAME = "ejb/mgmt/MEJB";

	/** MBean Related Constants */
	public static final String MBEAN_DEFAULT_DOMAIN="DWL";
	/**
	 * The same text as CONFIG_DEFINITION_TYPE_CONSTRAINT, but this one names a key in an MBean
	 * ObjectName, not a constraint.
	 */
	public static final String MBEAN_TYPE_KEY="type";
	/**
	 * The J2EE key names pair with the J2SE ones below: deployment key with deployment key,
	 * instance key with instance key.
	 */
	public static final String MBEAN_J2EE_DEPLOYMENT_KEY="J2EEApplication";
	public static final String MBEAN_J2EE_INSTANCE_KEY="J2EEServer";
	
	/**
	 * These are the J2SE counterparts of the J2EE deployment and instance keys above.
	 */
	public static final String MBEAN_J2SE_DEPLOYMENT_KEY="deployment";
	public static final String MBEAN_J2SE_INSTANCE_KEY="instance";

	/** Fully qualified name of the MBean class */
	public static final String CONFIGURATION_CLIENT_MBEAN="com.dalmeto.management.config.client.mbean.ConfigurationClient";

	/**
	 * This is only a name with no scheme, host or port, so it cannot be used as a URL on its own.
	 */
	public static final String CONFIGURATION_MBEAN_POST_URL = "ManagementAgent";
	
    //this property contains the name of the class which provides platform specific
	//behavior
	public static final String PLATFORM_SPECIFIC_BEHAVIOR = "platform.specific.behavior";
	
	//this is the default class implementation which has WAS specific behavior
	public static final String PLATFORM_SPECIFIC_BEHAVIOR_DEFAULT_CLASS = "com.dalmeto.management.platform.was.WebSphereSpecificBehavior";	
}
