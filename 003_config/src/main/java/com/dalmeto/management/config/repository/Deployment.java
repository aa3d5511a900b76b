package com.dalmeto.management.config.repository;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A deployment belongs to an application. It holds its instances and the root of its configuration
 * hierarchy, both loaded on demand.
 */
public abstract class Deployment extends TopologyElement {

    public static final String copyright = "Licensed Materials -- Property of IBM\n" +
            "(c) Copyright IBM Corp. 2005, 2014\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


    //will get the logger instance for this class
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(Deployment.class);

    /**
     * The application to which this deployment is part of
     */
    protected Application parentApplication;

    /**
     * Set of instances for this deployment
     */
    protected HashSet instances;

    /**
     * Root node of the configuration hierarchy
     */
    protected Node root;

    //NLS messages keys 
    private static final String ERROR_NOT_FIND_INSTANCE = "Error_Deployment_NotFindInstance";
    private static final String EXCEPTION_NOT_FIND_INSTANCE = "Exception_Deployment_NotFindInstance";

    protected Deployment(String name, Application application, boolean isNew, String lastUpdateUser, boolean readOnly) throws ConfigurationRepositoryException {
        super(name, isNew, lastUpdateUser, readOnly);
        this.parentApplication = application;
        instances = new HashSet();
    }

    /**
     * Returns the application that uses this deployment
     *
     * @return parent application
     */
    public Application getApplication() {
        return parentApplication;
    }

    public void setApplication(Application parentApp) {
        parentApplication = parentApp;
    }

    /**
     * Adds a new instance with the specified name to the deployment
     *
     * @param name
     * @return
     * @throws ConfigurationRepositoryException
     */
    public abstract Instance addInstance(String name) throws ConfigurationRepositoryException;


    /**
     * Returns the instance with the specified name
     *
     * @param name instance name
     * @return instance with the specified name
     * @throws ConfigurationRepositoryException
     */
    public Instance getInstance(String name) throws ConfigurationRepositoryException {
        // Calls loadInstances on every lookup, then searches only live instances. A null name
        // throws NullPointerException once a live instance is compared.
        loadInstances();
        Instance instance = null;
        boolean findInstance = false;
        Iterator i = instances.iterator();
        while (i.hasNext()) {
            instance = (Instance) i.next();
            if (!instance.isDeleted() && name.equals(instance.getName())) {
                findInstance = true;
                break;
            }
        }

        if (!findInstance) {
            // A missing instance is logged at info level, not error, but still throws
            // ElementNotFoundException.
            if (logger.isInfoEnabled())
                logger.info(
                        ResourceBundleHelper.resolve(
                                "com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
                                ERROR_NOT_FIND_INSTANCE,
                                new Object[]{name}));
            throw new ElementNotFoundException(
                    ResourceBundleHelper.resolve(
                            "com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
                            EXCEPTION_NOT_FIND_INSTANCE,
                            new Object[]{name}));
        }
        return instance;
    }

    /**
     * Returns a collection of instances attach to this deployment.
     */
    public Collection getInstances() throws ConfigurationRepositoryException {
        // Returns a new set of live instances. Changing the set does not affect the deployment,
        // but the instances in it are shared.
        loadInstances();

        HashSet resultInstances = new HashSet();
        Iterator i = instances.iterator();
        while (i.hasNext()) {
            Instance instance = (Instance) i.next();
            if (!instance.isDeleted())
                resultInstances.add(instance);
        }

        return resultInstances;
    }


    /**
     * Gets the root node of the deployment
     *
     * @return root node
     */
    public Node getRootNode() throws ConfigurationRepositoryException {
        // If loadRootNode returns null, loading is tried again on each call.
        if (root == null) {
            //if node isn't loaded, then load the entire hierarchy for this
            //deployment
            root = loadRootNode();
        }
        return root;
    }

    /**
     * Loads the root node for the deployment
     *
     * @return root node
     * @throws ConfigurationRepositoryException
     */
    protected abstract Node loadRootNode() throws ConfigurationRepositoryException;


    /**
     * Sets the root node for this deployment.
     */
    public void setRootNode(Node root) {
        this.root = root;
    }


    /**
     * Clones the object
     *
     * @return deployment's clone
     */
    public Object clone() {
        // The parent application reference stays shared. Application.clone re-points it when the
        // whole application is copied.
        Deployment deplCopy = (Deployment) super.clone();
        if (instances != null) {
            deplCopy.instances = new HashSet();
            Iterator i = instances.iterator();
            while (i.hasNext()) {
                // Each copied instance is pointed at the copied deployment, so the copy never
                // refers back to the original.
                Instance instCopy = (Instance) ((Instance) i.next()).clone();
                instCopy.setDeployment(deplCopy);
                deplCopy.instances.add(instCopy);
            }
        }
        if (root != null) {
            deplCopy.root = (Node) root.clone();
            // The copied root is pointed at the copied deployment for the same reason.
            deplCopy.root.setDeployment(deplCopy);
        }
        return deplCopy;
    }

    /**
     * Deletes the element. Will delete the root node and all instances,
     * loading the instances first if none are loaded
     */
    public void delete() throws ConfigurationRepositoryException {
        // Instances are loaded only when none are in memory, so instances not yet loaded are also
        // marked for deletion.
        if (instances == null || instances.isEmpty()) {
            this.loadInstances();
        }
        if (instances != null) {
            Iterator i = instances.iterator();
            while (i.hasNext()) {
                Instance instance = (Instance) i.next();
                instance.delete();
            }
        }
        // The hierarchy is marked after the instances, whose trees are copies of it. Getting the
        // root may load it, so stored items are marked too.
        Node root = getRootNode();
        if (root != null) {
            root.delete();
        }
        super.delete();
    }

    protected abstract Object loadInstances() throws ConfigurationRepositoryException;

    protected void checkIfReadOnly() {
        if (readOnly) {
            if (logger.isErrorEnabled())
                logger.error(ErrorConstants.READ_ONLY_ERROR);
            throw new IllegalStateException(ErrorConstants.READ_ONLY_ERROR);
        }
    }

    /**
     * Rejected on read-only deployments. The root and each live instance are refreshed first.
     * Instances are then dropped and the cache flag reset, so they are loaded again next time.
     */
    void refresh() throws ConfigurationRepositoryException {
        checkIfReadOnly();
        Node root = getRootNode();
        if (root != null) {
            root.refresh();
            this.root = null;
        }

        if (getInstances() != null) {
            Iterator i = getInstances().iterator();
            while (i.hasNext()) {
                Instance instance = (Instance) i.next();
                instance.refresh();
            }
            instances.clear();
            instances = new HashSet();
        }

        childrenCached = false;

    }

    /**
     * An unchanged deployment (0) reports 2 when any instance in memory, or any item under the
     * root, has a nonzero marker. Calling getRootNode here may load the hierarchy.
     */
    public int getDirtyMarker() throws ConfigurationRepositoryException {
        if (dirtyMarkers == 0) {
            if (instances != null) {
                for (Iterator i = instances.iterator(); i.hasNext();) {
                    Instance instance = (Instance) i.next();
                    if (instance.getDirtyMarker() != 0) {
                        return 2;
                    }
                }
            }

            Node rt = getRootNode();
            if (rt != null) {
                if (nodeChanged(rt)) {
                    return 2;
                }
            }
        }
        return dirtyMarkers;
    }

    // checks to see if anything in the tree has changed by looking at the dirty markers
    private boolean nodeChanged(Node node) {
            for (Iterator i = node.childItems.iterator(); i.hasNext();) {
                Item item = (Item) i.next();
                if (item.dirtyMarkers != 0) {
                    return true;
                }
            }
            for (Iterator i1 = node.childNodes.iterator(); i1.hasNext();) {
                Node childNode = (Node) i1.next();
                if (nodeChanged(childNode)) {
                    return true;
                }
            }
            return false;
    }

    public void setDirtyMarker(int i) {
        dirtyMarkers = i;
    }

}
