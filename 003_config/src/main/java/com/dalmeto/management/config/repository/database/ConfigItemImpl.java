/*
 * Adds a persistent Long id to the name, value, default, update user, update time and dynamic flag
 * that ConfigItem holds.
 */
package com.dalmeto.management.config.repository.database;

import com.dalmeto.management.config.repository.ConfigItem;

import java.sql.Timestamp;

public class ConfigItemImpl extends ConfigItem {

    private static final long serialVersionUID = 1776193983179856960L;

    
    public static final String copyright =
          "Licensed Materials -- Property of Acme\n"                                             //$NON-NLS-1$
        + "(c) Copyright Acme Ltd. 2007, 2014\n"                                  //$NON-NLS-1$
        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted" //$NON-NLS-1$
        + " by GSA ADP Schedule Contract with Acme Ltd."  ; //$NON-NLS-1$
    
    /**
     * A boxed Long, so null is accepted here and handed back unchanged by getId; it is set only in
     * the constructor.
     */
    private Long configItemId;

	public ConfigItemImpl(Long configItemId, String name, String value, String defaultValue, String updateUser, Timestamp updateDate, boolean isDynamic) {
		super(name, value, defaultValue, updateUser, updateDate, isDynamic);
		// Assigned after super because Java requires the superclass constructor call to come
		// first; the other six arguments pass to ConfigItem unchanged.
		this.configItemId = configItemId;
	}
	
	/**
	 * 
	 * @return the persistent object id
	 */
	public Long getId() {
		return configItemId;
	}

    
}
