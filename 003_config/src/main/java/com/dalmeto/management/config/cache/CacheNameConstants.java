package com.dalmeto.management.config.cache;

/**
 * This is the constants holder for config application contains only cache config related cache names.  
 */
public final class CacheNameConstants {
	/**
	 * Each string below is the name used for a lookup, so changing a value changes what is looked
	 * up. These are compile-time constants, which Java copies into the classes that use them. A
	 * changed value therefore reaches a caller only after that caller is recompiled.
	 */
	public static final String copyright =
	    "Licensed Materials -- Property of Northwind Software\n(c) Copyright Northwind Software 2007, 2014\n"
	    + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Software.";

	//--------------------------------------------------------------------------------------
	// Generic
	//--------------------------------------------------------------------------------------
	public static final String APPLICATION_NAME = "ApplicationName";
	public static final String APPLICATION_VERSION = "ApplicationVersion";

	//--------------------------------------------------------------------------------------
	// Business Object Repository 
	//--------------------------------------------------------------------------------------
	public static final String REPOSITORY = "Repository";
	
	//---------------------------------------------------------------------------------------
	// Topology Session Cache
	//--------------------------------------------------------------------------------------
	public static final String TOPOLOGY_SESSION_CACHE  = "TopologySessionCache";

	//----------------------------------------------------------------------------------------
	// Backward Compatible Config Cache :-  This cache holds the config names and their corresponding names 
	//                                      Names are set with OLD keys and New keys relations here
	//--------------------------------------------------------------------------------------
	public static final String BACKWARD_COMPAITABLE_CACHE = "BackwardCompatibleConfigCache";
	
	//----------------------------------------------------------------------------------------
	// Application Cache
	//--------------------------------------------------------------------------------------
	public static final String APPLICATION_CACHE = "ApplicationCache";

	//----------------------------------------------------------------------------------------
	// Config Session Cache Loader Name
	//--------------------------------------------------------------------------------------
	public static final String CONFIG_SESSION_CACHE = "ConfigSessionCacheLoader";
	
	//--------------------------------------------------------------------------------------
	// Configuration Repository 
	//--------------------------------------------------------------------------------------
	public static final String CONFIGREPOSITORY_COMPONENT = "ConfigurationRepository";

}
