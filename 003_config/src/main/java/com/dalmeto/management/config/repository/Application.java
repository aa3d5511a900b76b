package com.dalmeto.management.config.repository;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base for applications that own a set of deployments. Subclasses load and create deployments
 * through onLoadDeployments and onAddDeployment.
 */
public abstract class Application extends TopologyElement {

	public static final String copyright = "Licensed Materials -- Property of Example Corp\n(c) Copyright Example Corp. 2005, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private static final IDWLLogger logger
    	= DWLLoggerManager.getLogger(Application.class);

	protected String version;
	protected String configSchema;
	protected String configMergedXml;
	/**
	 * Holds deleted deployments as well as live ones. Public readers filter out entries whose
	 * isDeleted is true.
	 */
	protected HashSet deployments;

    private static final String ERROR_NOT_FIND_DEPLOYMENT = "Error_Application_NotFindDeployment";
    private static final String EXCEPTION_NOT_FIND_DEPLOYMENT = "Exception_Application_NotFindDeployment";

	protected Application(String name, String version, String schema, String mergedXml,
		 	boolean isNew, String lastUpdateUser, boolean readOnly) {
		super(name,isNew,lastUpdateUser,readOnly);
		this.version = version;
		this.configSchema = schema;
		this.configMergedXml = mergedXml;
		deployments = new HashSet();
	}

	public void setSchema(String schema) {
		configSchema = schema;
	}

	public void setMergedXml(String mergedXml) {
		configMergedXml = mergedXml;
	}

	public String getSchema() {
		return configSchema;
	}

	public String getMergedXml() {
		return configMergedXml;
	}

    public void setVersion(String version) {
    	this.version = version;
    }

	public String getVersion() {
	    	return version;
	    }

    /**
     * Add a new deployment to this application instance.
     *
     * @param name The name for the new deployment.
     * @return The newly created deployment instance.
     */
	public Deployment addDeployment(String name) throws ConfigurationRepositoryException{

		if(logger.isFinerEnabled())
	    logger.finer("ENTER " + Application.class.getName() + " addDeployment");
	    
		// This method does not put the result into the deployments set itself. Whether it joins
		// the set is up to onAddDeployment.
		Deployment deployment = onAddDeployment(name);
		
		if(logger.isFinerEnabled())
	    logger.finer("RETURN " + Application.class.getName() + " addDeployment");
		
		return deployment;
	}

    /**
     * Get a deployment by its name.
     *
     * @param name The name of the desired deployment.
     * @return The deployment instance if found, Throw Exception otherwise
     */
	public Deployment getDeployment(String name) throws ConfigurationRepositoryException{
        Deployment deployment = null;

		boolean findDeployment = false;
		for( Iterator i = getDeployments().iterator(); i.hasNext(); ) {
			deployment = (Deployment)i.next();

			if(!deployment.isDeleted()) {

				// A null name throws NullPointerException here, as soon as at least one deployment
				// exists.
				if( name.equals(deployment.getName()) ) {
				    findDeployment = true;
					break;
				}
			}
		}
        // log and throw if no deployment with the given name was found
        if(!findDeployment){
             if(logger.isErrorEnabled())
			logger.error(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",ERROR_NOT_FIND_DEPLOYMENT,new Object[]{name}));
             
            throw new ElementNotFoundException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",EXCEPTION_NOT_FIND_DEPLOYMENT,new Object[]{name}));
        }
		return deployment;
	}

	/**
     * Return a list of deployments for this application.
     */
	public Collection getDeployments() throws ConfigurationRepositoryException{
        // Only the deployments field is read after loading; the value returned by loadDeployments
        // is ignored. Loaded deployments therefore reach callers only if onLoadDeployments fills
        // that field.
        if( ! childrenCached ) {
            loadDeployments();
            childrenCached = true;
        }

        // Each call builds a new set, so callers may iterate it while deployments are being
        // removed, and changing it does not change this application.
        Set resultDeployment = new HashSet();

		for( Iterator i = deployments.iterator(); i.hasNext(); ) {
			Deployment deployment = (Deployment)i.next();

			if(!deployment.isDeleted())
			  resultDeployment.add(deployment);
		}
		return resultDeployment;
	}

    @Override
    public Object clone() {
        // Deep copy: every deployment, including deleted ones, is cloned and pointed at the copy,
        // so the original and the copy never share children.
        Application appCopy = (Application)super.clone();
        appCopy.deployments = new HashSet();

        for( Iterator i = deployments.iterator(); i.hasNext(); ) {
            Deployment deplCopy = (Deployment)((Deployment)i.next()).clone();
            deplCopy.setApplication(appCopy);

            appCopy.deployments.add( deplCopy );
        }

        return appCopy;
    }

    /**
     * Delete the application from the parent node as well as deployment
     * under it
     */
    @Override
    public void delete() throws ConfigurationRepositoryException{

		// To clean up all the deployment
   		if(getDeployments()!=null)
        {
	   		// Iterates the fresh set from getDeployments, so a new deployment that removes itself
	   		// from the field while being deleted cannot disturb this loop.
	   		for( Iterator i = getDeployments().iterator(); i.hasNext(); ) {
	   			Deployment deployment = (Deployment)i.next();
	   			deployment.delete();
	   		}
       }
   		//clean the app
   		super.delete();
    }

    /**
     * Load and return a list of deployments for this application.
     */
    public Collection loadDeployments() throws ConfigurationRepositoryException{
    
		if(logger.isFinerEnabled())
		logger.finer("ENTER " + Application.class.getName() + " loadDeployments");
	  		
		Collection deployments = onLoadDeployments();
		
		if(logger.isFinerEnabled())
			logger.finer("RETURN " + Application.class.getName() + " loadDeployments");

		return deployments;
    }

    protected abstract Collection onLoadDeployments() throws ConfigurationRepositoryException;
    protected abstract Deployment onAddDeployment(String name) throws ConfigurationRepositoryException;

    /**
     * Refresh the children objects (deployments)
     */
    void refresh() throws ConfigurationRepositoryException{
        if( readOnly ) {
            if(logger.isErrorEnabled())
             logger.error(ErrorConstants.READ_ONLY_ERROR);
            throw new IllegalStateException(ErrorConstants.READ_ONLY_ERROR);
        }

        if(getDeployments()!= null)
        {
			for( Iterator i = getDeployments().iterator(); i.hasNext(); ) {
				Deployment deployment = (Deployment)i.next();
				deployment.refresh();
			}

			// Leaves deployments empty and childrenCached false. The next getDeployments then calls
			// loadDeployments, which fills the set again.
			deployments.clear();
			deployments = new HashSet();
		}
	childrenCached = false;
    }

    /**
     * Check consistency of the object and its children
     */
     @Override
     public int getDirtyMarker() throws ConfigurationRepositoryException{
    	// A clean application reports 2 when any deployment, deleted ones included, has a non-zero
    	// marker. For example, an application at 0 with one new deployment at 1 returns 2.
    	// Otherwise the application's own marker is returned.
    	if(dirtyMarkers==0){
    		
    		for( Iterator i = deployments.iterator(); i.hasNext(); ) {
			Deployment deployment = (Deployment)i.next();

			if(deployment.getDirtyMarker()!=0)
				return 2;
    		}
    	}
    	return dirtyMarkers;
    }

     /** Set the dirtyMarkers
      * @param i
      */
    public void setDirtyMarker(int i)
    {
        // Sets only this application's marker; deployment markers are untouched.
        dirtyMarkers = i;
        }
}
