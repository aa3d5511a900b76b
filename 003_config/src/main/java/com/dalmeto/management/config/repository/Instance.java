package com.dalmeto.management.config.repository;

import java.util.Iterator;

/**
 * A deployment instance in the configuration repository.
 * 
 */
public abstract class Instance extends TopologyElement implements Cloneable {
    public static final String copyright = "Licensed Materials -- Property of Example Vendor\n"
            + "(c) Copyright Example Vendor Inc. 2006, 2014\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA "
            + "ADP Schedule Contract with Example Vendor Inc.";

    /**
     * The deployment that this instance belongs to.
     */
    protected Deployment parentDeployment;

    /**
     * The root node of this instance;
     */
    protected Node root;

    /**
     * Instance constructor
     * 
     * @param name
     *                the name of the instance
     * @param deployment
     *                the deployment parent of this instance
     * @param isNew
     *                flag to indicate if instance is new
     * @param lastUpdateUser
     *                last update user
     * @param readOnly
     *                flage to indicate if instance is read only
     * @throws ConfigurationRepositoryException
     */
    protected Instance(String name, Deployment deployment, boolean isNew,
            String lastUpdateUser, boolean readOnly)
            throws ConfigurationRepositoryException {
        super(name, isNew, lastUpdateUser, readOnly);
        this.parentDeployment = deployment;
    }

    /**
     * Returns the deployment that this configuration instance belongs to.
     * 
     * @return the deployment that this configuration instance belongs to.
     */
    public Deployment getDeployment() {
        return parentDeployment;
    }

    /**
     * Sets the deployment that this configuration instance is an instance of.
     * 
     * @param deployment
     *                deployment that this configuration instance is an
     *                instance of
     */
    public void setDeployment(Deployment deployment) {
        this.parentDeployment = deployment;
    }

    /**
     * Returns the root node of the tree of nodes which comprise this instance.
     * Lazy loaded.
     * 
     * @return the root node of the tree of nodes which comprise this instance.
     */
    public Node getRootNode() throws ConfigurationRepositoryException {
        // Lazy load. If loadRootNode returns null the field stays null, so every later call tries
        // loading again.
        if (root == null) {
            root = loadRootNode();
        }

        return root;
    }

    /**
     * Sets the root node of the tree of nodes which comprise this instance.
     * 
     * @param root
     *                the root node of the tree of nodes which comprise this
     *                instance.
     */
    public void setRootNode(Node root) {
        this.root = root;
    }

    /**
     * Looks for a changed item in the instance. An instance is considered
     * changed if any of the root node or it's children has been changed.
     * 
     * @return 2 (changed) if this instance is clean but an item in its tree
     *         is dirty, otherwise this instance's own dirty marker
     */
    public int getDirtyMarker() throws ConfigurationRepositoryException {
        // 0 = clean, 2 = changed
        if (dirtyMarkers == 0) {
            // The tree is examined only while this instance itself is clean (0); a new or changed
            // instance reports its own marker. Reading the root may trigger its first load.
            Node rt = getRootNode();
            if (rt != null && nodeChanged(rt)) {
                return 2;
            }
        }

        return dirtyMarkers;
    }

    /**
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        Instance instCopy = (Instance) super.clone();

        if (root != null) {
            // its okay - we'll be cloning the node, which handles all this for
            // us
            instCopy.root = (Node) root.clone();
            // setInstance accepts only a node without a parent. It points the copied root at the
            // copy rather than the original instance and takes its deployment from the copy.
            instCopy.root.setInstance(instCopy); // update any internal
                                                 // references to the instance
        }

        return instCopy;
    }

    /**
     * Delete method
     * @see com.dalmeto.management.config.repository.ConfigElement#delete()
     */
    public void delete() throws ConfigurationRepositoryException {
        // Fetching through getRootNode loads a root that was never read, so its tree is deleted
        // too. The tree goes before this instance's own deletion.
        Node root = getRootNode(); // need to delete my root
        if (root != null) {
            root.delete();
        }

        super.delete();
    }

    /**
     * Must be implemented by the concrete subtype: a technique for loading the
     * root node
     * 
     * @return the root Node to be loaded
     * @throws ConfigurationRepositoryException
     */
    protected abstract Node loadRootNode()
            throws ConfigurationRepositoryException;

    /**
     * refresh Node
     * @throws ConfigurationRepositoryException
     */
    void refresh() throws ConfigurationRepositoryException {
        // Read-only instances cannot be refreshed.
        if (readOnly)
            throw new IllegalStateException(ErrorConstants.READ_ONLY_ERROR);

        Node root = getRootNode();
        if (root != null) {
            // The root clears its whole tree first. Dropping the reference then makes the next
            // getRootNode call load a fresh root through loadRootNode.
            root.refresh();
            this.root = null;
        }

        childrenCached = false;
    }

    /**
     * Convenience method to scan through a tree of nodes, looking for at least
     * one change in at least one item, either new, modified or deleted.
     * 
     * @param node
     *                the root node of the search. This may cause the loading of
     *                lazy nodes.
     * @return <code>true</code> if any nodes within the sub tree are changed.
     */
    private boolean nodeChanged(Node node) {
        // Only item markers are checked, so a node that is itself new but holds no dirty items
        // does not count. The raw set is read, so deleted items with a nonzero marker count too.
        Iterator i = node.childItems.iterator();
        while (i.hasNext()) {
            Item item = (Item) i.next();
            if (item.dirtyMarkers != 0)
                return true;
        }

        // Recursion depth equals tree depth; the first change found ends the search.
        i = node.childNodes.iterator();
        while (i.hasNext()) {
            Node child = (Node) i.next();
            if (nodeChanged(child))
                return true;
        }

        return false;
    }

}
