package com.dalmeto.management.config.repository;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.config.cache.GenericCache;
import com.dalmeto.management.config.repository.constants.ResourceBundleNames;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * Represents a session with a repository.
 * </p><p>
 * Changes done to the objects are kept in memory and aren't put in the database until the 
 * method commitChanges() is invoked.
 * </p>
 * 
 *
 */
public abstract class TopologySession {
	public static final String copyright = "Licensed Materials -- Property of Example Vendor\n"
		+ "(c) Copyright Example Vendor 2005, 2011\n"
		+ "US Government Users Restricted Rights - "
		+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
		+ "Contract with Example Vendor.";

	/**
	 * logger declaration
	 */
	private static final IDWLLogger logger = DWLLoggerManager.getLogger(TopologySession.class);
	/**
	 * Fixed at construction. Write operations check it through validateState(false).
	 */
	private boolean readOnly = false;
	private boolean closed = false;
	/**
	 * message key used when an application cannot be found
	 */
	private static final String EXCEPTION_APP_NOT_FOUND = "Exception_TopologySession_ApplicationNotFound";
	/**
	 * Null until the onLoadApplications hook fills it. Refresh and close set it back to null so
	 * the next read reloads.
	 */
	protected GenericCache applications = null;
	protected String lastUpdateUser;
	
	/**
	 * Constructs a TopologySession and asigns to it the lastUpdateUser
	 * @param lastUpdateUser Last user who have updated the session instance
	 */
	protected TopologySession(String lastUpdateUser, boolean readOnly) {
		this.lastUpdateUser = lastUpdateUser;
		this.readOnly = readOnly;
	}

	/**
	 * Returns whether this topology session allows modification of 
	 * repository objects. If the session is in read-only mode, methods
	 * that can change elements throw an IllegalStateException error.
	 * 
	 * @return <b>true</b> if the session is in read-only mode, <b>false</b> if changes are allowed.
	 */
	public boolean isReadOnly() {
		return readOnly;
	}
	
	/**
	 * Returns whether this topology session is closed.
	 * If the session is closed, methods will throw
	 * IllegalStateException errors.
	 * 
	 * @return <b>true</b> if the session was closed, <b> false </b> otherwise.
	 */
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * Add an application in the memory.  The new added Application will be returned which is in
	 * the dirty status.
	 * @param name Application name
	 * @param version Application version
	 * @param schema Application schema
	 * @param mergedXml Application merged Xml
	 * @return the added Application instance
	 * @throws ConfigurationRepositoryException 
	 */
	public Application addApplication(String name, String version, String schema,
			String mergedXml) throws ConfigurationRepositoryException {
		if (logger.isFinerEnabled()) {
			logger.finer("ENTER " + Application.class.getName() + " addApplication");
		}
		
		// throws error if the session is in read only mode or closed
		validateState(false);
		
		// add the new application at the onAddApplication
		Application app = onAddApplication(name, version, schema,mergedXml);
		
		if (logger.isFinerEnabled()) {
			logger.finer("RETURN " + Application.class.getName() + " addApplication");
		}
		
		return app;
	}

	/**
	 * Loads the applications and returns those which are not marked as deleted.
	 * @return the applications stored in the memory
	 * @throws ConfigurationRepositoryException 
	 */
	public Collection getApplications() throws ConfigurationRepositoryException {
		validateState(true);
		// The returned cache is ignored and the loop reads the applications field, so the hook
		// must populate it. Unlike getApplication, this reloads on every call.
		onLoadApplications();
		Set resultApplications = new HashSet();
		Iterator i = applications.keySet().iterator();
		while (i.hasNext()) {
			Application application = (Application) applications.get(i.next());
			if (!application.isDeleted()) {
				// Applications marked deleted stay in the cache but are left out of the result.
				resultApplications.add(application);
			}
		}
		return resultApplications;
	}
	
	/**
	 * Gets an individual Application
	 * @param name App name
	 * @param version Version of the App
	 * @return Application instance
	 * @throws ElementNotFoundException if the application is not found
	 */
	public Application getApplication(String name, String version) throws ConfigurationRepositoryException
	{
		validateState(true);
		
		Application application = null;
		boolean appFound = false;
		
		// Loaded lazily, only on first use.
		if (applications==null) {
			onLoadApplications();
		}
		
		// The cache key is name and version joined with no separator, e.g. "app" + "1.0" gives
		// "app1.0".
		application = (Application)applications.get(name+version);
		
		// Joined keys can collide ("ab"+"1" and "a"+"b1" both give "ab1"), so the stored name and
		// version are compared again. A deleted application counts as not found.
		if ((application != null) && (!application.isDeleted()) && (name.equals(application.getName())) && (version.equals(application.getVersion())))
			appFound=true;
			
		if (!appFound) {
			
			if (logger.isFineEnabled()) {
				logger.fine("Couldn't find application {0} " + name);	
			}
			throw new ElementNotFoundException(ResourceBundleHelper.resolve(
				        ResourceBundleNames.CONFIG_REPOSITORY_STRINGS,
				        EXCEPTION_APP_NOT_FOUND, new Object[] { name+" "+version }));			
		}
		else {
			return application;
		}
	}

	
	/**
	 * Commits the changes of the applications to the database.
	 * If the applications are still not available after loading them, there is nothing to commit.
	 * @throws ConfigurationRepositoryException 
	 */
	public final void commitChanges() throws ConfigurationRepositoryException {
		if (logger.isFinerEnabled()) {
			logger.finer("ENTER " + Application.class.getName() + " commitChanges");
		}
		
		// throws error if the session is in read only mode or closed
		validateState(false);
		
		// load the application from the database
		if (applications==null) {
			// 'lazy' load for applications
			onLoadApplications();
		}
		
		// update all applications in the database
		if (applications == null) {
			// The hook may leave the cache null. Then there is nothing to commit and
			// doCommitChanges is skipped.
			if (logger.isFinerEnabled()) {
				logger.finer("RETURN " + Application.class.getName() + " commitChanges");
			}
			return;
		}
		else {
			doCommitChanges();
		}
		
		if (logger.isFinerEnabled()) {
			logger.finer("RETURN " + Application.class.getName() + " commitChanges");
		}
	}
	
	/**
	 * Refresh session content
	 * @throws ConfigurationRepositoryException 
	 */
	public void refresh() throws ConfigurationRepositoryException {
		// throws error if the session is closed
		validateState(true);
		
		// Nothing was loaded yet, so there is nothing to refresh.
		if (applications == null) {
			return;
		}
		Iterator i = applications.keySet().iterator();
		while (i.hasNext()) {
			Application application = (Application) applications.get(i.next());
			// Each application refreshes itself before the cache is dropped, so the next read
			// loads fresh data.
			application.refresh();
		}			
		// clear cache
		applications.clear();
		applications = null;
	}
	
	
	/**
	 * Close the session and the underlying resources
	 */
	public void close(){
		// Close performs no state check, so calling it twice is allowed and onClose runs on every
		// call.
		if (applications != null) {
			applications.clear();
		}
		applications = null;
		// The session is marked closed before onClose runs, so any call back into the session from
		// the hook fails with IllegalStateException.
		closed = true;
		onClose();
	}

	/**
	 * Hook method for onLoadApplications invokation.
	 * Loads the data from the datasource used by session factory to create this session
	 * @throws ConfigurationRepositoryException 
	 */
	protected abstract GenericCache onLoadApplications() throws ConfigurationRepositoryException;

	/**
	 * Hook method for onAddApplication invokation.
	 * @param name Application name
	 * @param version Application version
	 * @param schema Application schema
	 * @param mergedXml Application merged Xml
	 * @return the added Application instance
	 * @throws ConfigurationRepositoryException 
	 */
	protected abstract Application onAddApplication(String name, String version, String schema,
			String mergedXml) throws ConfigurationRepositoryException;

	/**
	 * Hook method for doCommitChanges invocation.
	 * @throws ConfigurationRepositoryException 
	 */	
	protected abstract void doCommitChanges() throws ConfigurationRepositoryException;

	/**
	 * Hook method for closing the session.
	 */
	protected void onClose() {
		// do nothing
	}
	
	/**
	 * Validates the state of the session: throw an IllegalStateException if the session is
	 * closed or when the input parameter <b>readOperationOnly</b> is <b>false</b> but the
	 * session is read-only.
	 * 
	 * @param readOperationOnly	indicates the operation type, read operations can execute
	 * 							on read-only sessions, but not write operations.
	 */
	private void validateState(boolean readOperationOnly){	
		// The closed check comes first, so a closed read-only session reports the closed error.
		if (closed) {
			if (logger.isErrorEnabled()) {
				logger.error(ErrorConstants.CLOSED_ERROR);
			}
			throw new IllegalStateException(ErrorConstants.CLOSED_ERROR);
		}		
		// Read operations pass true and are allowed on read-only sessions. Only writes are
		// refused.
		if (!readOperationOnly && readOnly) {
			if (logger.isErrorEnabled()) {
				logger.error(ErrorConstants.READ_ONLY_ERROR);
			}
			throw new IllegalStateException(ErrorConstants.READ_ONLY_ERROR);
		}		
	}	
	
}
