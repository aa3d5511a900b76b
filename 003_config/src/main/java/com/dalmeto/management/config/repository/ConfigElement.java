package com.dalmeto.management.config.repository;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of every element in the repository tree. dirtyMarkers is 0 when clean, 1 when new and 3
 * when logically deleted; Application may report 2 for dirty children.
 */
public abstract class ConfigElement implements DirtyMarkers, Cloneable, Serializable {

	public static final String copyright = "Licensed Materials -- Property of Example Corp\n(c) Copyright Example Corp. 2005, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private static final IDWLLogger logger
    	= DWLLoggerManager.getLogger(ConfigElement.class);

	protected Date lastUpdateDate;
    protected Node parentNode;
	protected String lastUpdateUser;
	protected String name;
	protected boolean readOnly;
	protected boolean instanceSpecific;
	protected int dirtyMarkers = 0;

    protected ConfigElement(String name, Node parent, boolean isNew, String lastUpdateUser, boolean readOnly) {
    	this.name = name;
        parentNode = parent;
        this.readOnly = readOnly;
        this.lastUpdateUser = lastUpdateUser;
        instanceSpecific = false;
        // Starting new elements at 1 makes delete remove them from the parent instead of marking
        // them.
        if(isNew) {
        	dirtyMarkers = 1;
        }
    }

    /**
     * Return the canonical name of this configuration element.  The canonical
     * name shows the relative path of the item uniquely identifying the
     * element in a configuration tree. The name is made up of the names of each
     * parent from the top level of the hierarchy down to the parent of the
     * object as well as the name of the object given for this element
     * separated by "/".  The topmost parent does not have a name.
     * For example, "/group1/group2/group3/name"
     *
     * @return The canonical name of the configuration element.
     * @see com.dalmeto.management.config.repository.ConfigElement#getName
     */
    public String getCanonicalName() {
        // The root yields "", so names build as root "", child "a" gives "/a", grandchild "b"
        // gives "/a/b".
        if(parentNode == null) {
            return "";
        }

        String canonicalName = parentNode.getCanonicalName() + "/" + name;
        return canonicalName;
    }

    /**
     * Return whether or not this element was added to the deployment scope
     * (as opposed to the instance scope).
     * @see com.dalmeto.management.config.repository.Instance
     * @see com.dalmeto.management.config.repository.Deployment
     */
    public boolean hasDeploymentScope() {
    	// An element has deployment scope exactly when its root node carries no instance.
    	return (getRootNode().getInstance() == null);
    }

    /**
     * Look up whether or not this configuration element is a
     * instance specific element.  That is, the value of
     * the element is different in different app server instances.
     * Otherwise every instance of the same configuration shared
     * the same value of the configuration element.
     *
     * @return whether or not this element is instance specific
     */
    public boolean isInstanceSpecific() {
    	return instanceSpecific;
    }

    /**
     * Set whether or not this configuration element is a
     * instance specific element.  That is, the value of
     * the element is different in different app server instances.
     * Otherwise every instance of the same configuration shared
     * the same value of the configuration element.
     *
     * @param instanceSpecific whether or not the element is instance specific
     */
    public void setInstanceSpecific(boolean instanceSpecific) {
    	this.instanceSpecific = instanceSpecific;
    }

    /**
     * Return whether or not this element is deleted.
     *
     * @return The logical deletion marker.
     */
    public boolean isDeleted() {
    	// 3 marks a logically deleted element
    	return dirtyMarkers==3;
    }

    /**
     * Get last update date of this configuration element.
     *
     * @return The last update date.
     */
    public Object getLastUpdateDate() {
    	return lastUpdateDate;
    }

    /**
     * Return user name of last update.
     */
    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    /**
     * Return the name of the configuration element.
     *
     * @return The name of the configuration element
     * @see com.dalmeto.management.config.repository.ConfigElement#getCanonicalName()
     */
    public String getName() {
        return name;
    }

    /**
     * Return the parent node of this configuration element.
     *
     */
    public Node getParentNode() {
        return parentNode;
    }

    /**
     * Return the top level of the tree of the hierarchy of nodes of this
     * configuration element.
     * @return The top level of the tree of the hierarchy of nodes.
     */
    public Node getRootNode() {
        ConfigElement cElement = this;

        // Climbs parentNode links until one is null. The topmost element must be a Node, or the
        // cast below throws ClassCastException.
        for (Node parent = cElement.parentNode;
             parent != null;
             parent = cElement.parentNode) {

            cElement = parent;
        }
        return (Node)cElement;
    }

    /**
     * Return a copy of this configuration element object.
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
    	Object result = null;

    	try {
    		// Object.clone makes a shallow copy, so parentNode and the other references are shared
    		// with the original. This class implements Cloneable, so the catch is not expected to
    		// run; if it did, null would be returned.
    		result = super.clone();

    	}catch (CloneNotSupportedException e) {
    		logger.error(e);
    	}

    	return result;
    }

    /**
     * Logically delete this configuration element.
     * A new element is removed from its parent, otherwise it is marked as deleted.
     */
	public void delete() throws ConfigurationRepositoryException {
		// 1 marks a new element, 3 a logically deleted one
		if(dirtyMarkers==1) {
			// An element that is still new leaves the tree at once. Any other element stays in
			// place with marker 3 and is hidden by isDeleted checks.
			removeFromParent();
		}else {
			dirtyMarkers = 3;
		}   		
	}
	
    protected abstract void removeFromParent(); 
    protected abstract void save() throws ConfigurationRepositoryException;   
}
