package com.dalmeto.management.config.repository;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * The TopologyElement class is the super class of the topology elements, such as applications
 * and deployments. It is used for retrieving and storing the elements of the topology.
 * </p>
 * 
 *
 */
public abstract class TopologyElement implements DirtyMarkers, Cloneable, Serializable {
	public static final String copyright = "Licensed Materials -- Property of Example Vendor\n"
		+ "(c) Copyright Example Vendor 2006, 2011\n"
		+ "US Government Users Restricted Rights - "
		+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
		+ "Contract with Example Vendor.";

	/**
	 * logger declaration
	 */
	private static final IDWLLogger logger = DWLLoggerManager
			.getLogger(TopologyElement.class);

	// name of the element (e.g. the Application name or the Deployment name)
	protected String name;
	/**
	 * ApplicationImpl sets this only after its deployments were read from the database.
	 */
	protected  boolean childrenCached = false;
	protected Date lastUpdateDate;
	protected String lastUpdateUser;
	protected boolean readOnly;
	// 0 = not dirty
	protected int dirtyMarkers = 0;	
	
	/**
	 * constructor
	 * @param name Application or Deployment name
	 * @param isNew Represent it is a new added element or not
	 * @param lastUpdateUser the user who update the element last time
	 * @param readOnly Read only or not
	 */
	protected TopologyElement(String name, boolean isNew, String lastUpdateUser, boolean readOnly) {
		this.name = name;
		this.readOnly = readOnly;
		this.lastUpdateUser = lastUpdateUser;		
		
		// if object is new then it need to be saved so set dirty flag (1 = added) on new object
		if (isNew) {			
			// Marker values used across the repository are 0 unchanged, 1 added, 2 updated and 3
			// deleted. ApplicationImpl.save branches on them.
			dirtyMarkers = 1;	
		}		
	}

	/**
	 * Get the name of the element
	 * @return object name (application name / deployment name)
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the last update date
	 * @return last update date
	 */
	public Object getLastUpdateDate() {
		return lastUpdateDate;
	}

	/**
	 * Get the user who update the element last time
	 * @return last update user
	 */
	public String getLastUpdateUser() {
		return lastUpdateUser;
	}

	/**
	 * mark this element to be deleted
	 */
	public void delete() throws ConfigurationRepositoryException{
		// 3 = deleted
		dirtyMarkers = 3;
	}

	/**
	 * save the element to the database
	 */
	protected abstract void save() throws  ConfigurationRepositoryException;
	
	/**
	 * check if the element is marked as deleted
	 * @return the indicator of the deletion
	 */
	public boolean isDeleted() {
		// Deleting overwrites any earlier marker, so an element added and then deleted before
		// saving reads 3, not 1.
		if ( dirtyMarkers == 3 ) {
			return true;	
		}
		return false;
	}

	/**
	 * Clone this object.
	 * @return clone object
	 */
	public Object clone() {
		Object result = null;
		try {
			// Object.clone makes a shallow copy, so the clone shares the name, date and user
			// references. Because this class implements Cloneable, the exception is not thrown and
			// the result is never null.
			result = super.clone();
		} catch (CloneNotSupportedException e) {
			logger.error(e); 			
		}
		return result;
	}

	public int getDirtyMarker() throws ConfigurationRepositoryException {
		return dirtyMarkers;
	}

	
}
