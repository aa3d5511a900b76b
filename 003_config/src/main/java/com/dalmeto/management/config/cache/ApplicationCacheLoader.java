/*
 * Builds a map of application configuration objects by reading every row of the APPSOFTWARE table.
 * loadData is the entry point: it calls loadApplications, which runs the query on a connection
 * from the repository held by the caching helper and turns the two character-stream columns into
 * strings. Once the connection is released, it loads each application's deployments and then each
 * deployment's instances. Failures are logged and rethrown, and loadData finally wraps them as an
 * unchecked exception.
 */
package com.dalmeto.management.config.cache;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.database.ApplicationImpl;
import com.dalmeto.management.config.repository.database.ConfigUtils;
import com.dalmeto.management.config.repository.database.DeploymentImpl;
import com.dalmeto.management.config.repository.database.RepositoryImpl;
import com.ibm.mdm.cache.impl.CacheLoaderImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ApplicationCacheLoader extends CacheLoaderImpl {
	    public static final String copyright = "Licensed Materials -- Property of IBM\n" +
    "(c) Copyright IBM Corp. 2007, 2011\n" + 
    "US Government Users Restricted Rights - Use, duplication or " + 
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static final IDWLLogger logger = DWLLoggerManager.getLogger(ApplicationCacheLoader.class);
	private final static String SQL_GET_ALL_APPLICATIONS = "SELECT APPLICATION_ID,NAME,VERSION,CONFIG_SCHEMA,LAST_UPDATE_DT,LAST_UPDATE_USER,"
			+ "CONFIG_XML FROM APPSOFTWARE";


	public ApplicationCacheLoader() {

	}
	

	/**
	 * Fills the caller's map in place. It also gathers the applications in a set so their
	 * deployments can be loaded after the query's connection is cleaned up and released.
	 */
	private void loadApplications(HashMap oMap) throws Exception {
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement prepStatement = null;
		CachingLoaderHelper cachHelper = CachingLoaderHelperImpl.getCachingLoader();
		RepositoryImpl repository = ((RepositoryImpl) cachHelper.getRepository());
		ApplicationImpl application;
		String sName = null;
		String sVersion = null;
		String sSchema = null;
		String sXML = null;
		String sUpdUser = null;
		long id;

		Collection applications = new HashSet();
		
		try {
			con = repository.getConnection();
			prepStatement = con.prepareStatement(SQL_GET_ALL_APPLICATIONS);
			rs = prepStatement.executeQuery();
			while (rs.next()) {
				id = rs.getLong("APPLICATION_ID");
				sName = rs.getString("NAME");
				sVersion = rs.getString("VERSION");
				sSchema = getStringFromReader(rs.getCharacterStream("CONFIG_SCHEMA"));
				sUpdUser = rs.getString("LAST_UPDATE_USER");
				sXML = getStringFromReader(rs.getCharacterStream("CONFIG_XML"));
				application = new ApplicationImpl(repository, new Long(id), sName, sVersion, sSchema, sXML, false, sUpdUser, false);
				application.setLastUpdateDate(rs.getTimestamp("LAST_UPDATE_DT"));
				// The key is the name followed directly by the version, so "App" and "1.0" give
				// "App1.0". A later row with the same key replaces the earlier entry, and a null
				// version appends "null".
				oMap.put(sName+sVersion,application);
				applications.add(application);
			}
		} catch (SQLException e) {
			logger.error(e);
			if (logger.isErrorEnabled()) logger.error(e.toString());
			throw new Exception(e);
		} catch (ConfigurationRepositoryException e) {
			logger.error(e);
			throw e;
		} finally{
			// Runs whether or not the loop succeeded, so the statement, result set and connection
			// are cleaned up and released on every path.
			ConfigUtils.clean(con, rs, prepStatement);
			repository.releaseConnnection(con);
		}
		
		// Reached only when the query finished without an exception, after the connection has been
		// released.
		loadDeployments(applications);
	}

	private void loadInstances(Collection deployments) throws ConfigurationRepositoryException {
		DeploymentImpl deployment = null;
		Iterator i = deployments.iterator();
		while (i.hasNext())
		{
			deployment = (DeploymentImpl) i.next();
			deployment.loadInstances();
		}
			
	}

	/**
	 * For each application, loads its deployments and immediately that deployment list's
	 * instances. The first failure stops the walk and propagates.
	 */
	private void loadDeployments(Collection applications) throws ConfigurationRepositoryException {
		Collection deploymentList = null;
		ApplicationImpl application = null;
		
		Iterator i = applications.iterator();
		while (i.hasNext()) {
			application = (ApplicationImpl) i.next();
			deploymentList = application.loadDeployments();
			loadInstances(deploymentList);
		}
	}

	private String getStringFromReader(Reader reader)
	throws ConfigurationRepositoryException {
		// A SQL NULL column yields a null reader, which is kept as null rather than turned into an
		// empty string.
		if (reader == null)
			return null;
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader br = new BufferedReader(reader);
			char[] buffer = new char[1024];
			int bytes = br.read(buffer);
			// read returns the count of characters copied into the 1024-character buffer, or -1 at
			// end of stream. Each chunk is appended until the stream is exhausted.
			while (bytes > -1) {
				sb.append(buffer, 0, bytes);
				bytes = br.read(buffer);
			}
		} catch (IOException e) {
			logger.error(e);
			if (logger.isErrorEnabled()) logger.error(e.getLocalizedMessage());
			throw new ConfigurationRepositoryException(e);
		}
		return sb.toString();
	}

	
	/**
	 * There is no per-key lookup, so every key yields null.
	 */
	public Object getData(Object key) {
		return null;
	}

	
	/**
	 * Any failure discards the partly filled map and surfaces as a RuntimeException wrapping the
	 * cause.
	 */
	public HashMap loadData() {
		HashMap oMap = new HashMap() ;
		
		try {
			loadApplications(oMap);
			return oMap;
			} 
		catch(Exception e) {
			logger.error(e);
			if (logger.isFinerEnabled()) logger.finer("RETURN " + ApplicationCacheLoader.class.getName() +" loader");
			throw new RuntimeException(e);
			}	
	}
}
