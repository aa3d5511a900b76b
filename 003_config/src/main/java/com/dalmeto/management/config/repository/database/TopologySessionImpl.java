/*
 * Loads every row of APPSOFTWARE into a shared application cache obtained from CacheFactory, keyed
 * by name followed by version, and writes changes back through the repository's transaction
 * methods. A session treats an empty cache as not loaded and reuses a filled one without querying.
 * Commit saves clones of the cached applications inside one transaction and replaces the cache
 * contents with them only after the commit succeeds.
 */
package com.dalmeto.management.config.repository.database;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.config.cache.CacheFactory;
import com.dalmeto.management.config.cache.GenericCache;
import com.dalmeto.management.config.repository.Application;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.DuplicateElementException;
import com.dalmeto.management.config.repository.ElementNotFoundException;
import com.dalmeto.management.config.repository.RepositoryStoreException;
import com.dalmeto.management.config.repository.TopologySession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The <code>TopologySessionImpl</code> is for connect to the database and 
 * handle application data to be saved to the config database.
 */
public class TopologySessionImpl extends TopologySession {

	public static final String copyright =
	"Licensed Materials -- Property of Sample Vendor\n"
	+ "(c) Copyright Sample Vendor 2005, 2011\n"
	+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule "
	+ "Contract with Sample Vendor.";
	/**
	 * No filter, so every application is read; CONFIG_SCHEMA and CONFIG_XML are read below as
	 * character streams.
	 */
	private static final String SQL_GET_ALL_APPLICATIONS = "SELECT APPLICATION_ID," + "NAME," + "VERSION," + "CONFIG_SCHEMA," + "LAST_UPDATE_DT," + "LAST_UPDATE_USER," + "CONFIG_XML" +
	" FROM APPSOFTWARE";

	private final static IDWLLogger logger = DWLLoggerManager.getLogger(TopologySessionImpl.class);

	private RepositoryImpl repository;

	private static final String EXCEPTION_APP_VERSION_EXIST = "Exception_TopologySessionImpl_AppVersionExist";

	/**
	 * Constructs a new topology session for the given config repository
	 * 
	 * @param repository The configuration repository
	 * @param lastUpdateUser the identity for the transactional data   
	 * @param readOnly Specifies whether the session is read only. Data cannot
	 * be saved using a read-only session.
	 */
	public TopologySessionImpl(RepositoryImpl repository, String lastUpdateUser, boolean readOnly) {
		super(lastUpdateUser, readOnly);
		this.repository = repository;
		// All sessions share the cache named "ConfigurationRepository"/"ApplicationCache"; leaving
		// the field null when that cache is empty makes onLoadApplications query the table.
		CacheFactory cacheController = CacheFactory.getInstance();
		applications = cacheController.getCache("ConfigurationRepository", "ApplicationCache");
		if (applications != null && applications.size() == 0)
			applications = null;
	}

	@Override
	protected GenericCache onLoadApplications() throws ConfigurationRepositoryException {
		
		if (applications == null) 
        {
			Connection con = null;
	        ResultSet rs = null;
			PreparedStatement prepStatement = null;
			CacheFactory cacheController = CacheFactory.getInstance();
			// Fetched again because the constructor may have set the field to null; rows go
			// straight into the shared cache.
			applications = cacheController.getCache("ConfigurationRepository", "ApplicationCache");
	        try {
	            con = repository.getConnection();

	            prepStatement = con.prepareStatement(SQL_GET_ALL_APPLICATIONS);
	            rs = prepStatement.executeQuery();


	            while (rs.next()) {
	                long id = rs.getLong("APPLICATION_ID");
	                String name = rs.getString("NAME");
	                String version = rs.getString("VERSION");
	                String schema = getStringFromReader(rs.getCharacterStream("CONFIG_SCHEMA"));
					String updUser = rs.getString("LAST_UPDATE_USER");

					String mergedXml = getStringFromReader(rs.getCharacterStream("CONFIG_XML"));

	                ApplicationImpl application =
	                	new ApplicationImpl(repository, new Long(id), name, version, schema, 
								mergedXml, false, updUser, isReadOnly());
	                application.setLastUpdateDate(rs.getTimestamp("LAST_UPDATE_DT"));
	                // The key is plain concatenation, e.g. name "app" and version "1.0" give
	                // "app1.0"; onAddApplication and doCommitChanges build the same key.
	                applications.put(name + version, application);
	            }
	        } catch (SQLException e) {
	            logger.error(e);
	            if (logger.isErrorEnabled()) {
	            	logger.error(e.toString());
	            }
	            // a partly read list is not kept, so the next load reads the table again
	            applications.clear();
	            applications = null;
	            throw new RepositoryStoreException(e);
	        }
	        catch (ConfigurationRepositoryException e)
	        {
	        	logger.error(e);
	        	applications.clear();
	        	applications = null;
	        	throw e;
	        }
	        finally {
	            ConfigUtils.clean(con, rs, prepStatement);
	            // Unless this thread is inside a transaction, the connection is in auto-commit
	            // mode and releaseConnnection closes it.
	            repository.releaseConnnection(con);
	        }
        }
		
		return applications;

	}

	@Override
	protected Application onAddApplication(String name, String version, 
			String schema, String mergedXml) throws ConfigurationRepositoryException {
			ApplicationImpl app = new ApplicationImpl(repository, null, name, version, 
					schema, mergedXml, true, lastUpdateUser, isReadOnly());

		try {
			// A normal return from getApplication means the name and version already exist, which
			// is reported as DuplicateElementException. Only ElementNotFoundException leads to the
			// new application being cached, unsaved until doCommitChanges.
			getApplication(name, version);
			throw new DuplicateElementException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", EXCEPTION_APP_VERSION_EXIST, new Object[] {
			name, version }));
		}
		catch (ElementNotFoundException e) {
		    	logger.error(e);
			applications.put(name + version, app);
			return app;
		}

	}

	@Override
	protected synchronized void doCommitChanges() throws ConfigurationRepositoryException {
		// Clones are saved so that a failed save or commit leaves the live cached applications as
		// they were.
		HashSet applicationsCopy = new HashSet();

		Iterator i = applications.keySet().iterator();
		while (i.hasNext()) {
			Application app = (Application) applications.get(i.next());
			applicationsCopy.add(app.clone());
		}
		try {
			// All saves run between beginTransaction and commitTransaction on the thread's one
			// connection, so they commit or roll back together.
			repository.beginTransaction();

			Iterator i1 = applicationsCopy.iterator();
			while (i1.hasNext()) {
				ApplicationImpl app = (ApplicationImpl) i1.next();
				app.save();

				// Deleted applications are dropped from the copy so they do not return to the
				// cache after the commit.
				if (app.isDeleted()) {
					//no longer need to keep a deleted copy
					i1.remove();
				}
			}

			repository.commitTransaction();

			//save successful, so push changes back to live tree
			applications.clear();

			Iterator i2 = applicationsCopy.iterator();
			while (i2.hasNext()) {
				ApplicationImpl app = (ApplicationImpl) i2.next();
				// Rebuilt with the same name-plus-version key used when loading.
				applications.put(app.getName() + app.getVersion(), app);
			}
		}
		catch (ConfigurationRepositoryException e) {
			logger.error(e);
			// The cache still holds the pre-commit applications here, because only clones were
			// saved.
			repository.rollbackTransaction();
			throw e;
		}
		
	}

	/**
	 * covert the reader to its string representive
	 */

	private String getStringFromReader(Reader reader) throws ConfigurationRepositoryException {
		// A null reader, as for a NULL column value, gives null rather than an empty string.
		if (reader == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();

		try {
			BufferedReader br = new BufferedReader(reader);
			char[] buffer = new char[1024];
			// Reads in chunks of 1024 characters until read returns -1; e.g. 2500 characters
			// arrive as 1024, 1024 and 452.
			int bytes = br.read(buffer);

			while (bytes > -1) {
				sb.append(buffer, 0, bytes);
				bytes = br.read(buffer);
			}
		}
		catch (IOException e) {
			logger.error(e);
			if (logger.isErrorEnabled()) {
				logger.error(e.getLocalizedMessage());
			}
			
			throw new ConfigurationRepositoryException(e);
		}

		return sb.toString();
	}

}
