package com.dalmeto.management.config.repository.database;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.config.repository.Application;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.Deployment;
import com.dalmeto.management.config.repository.DuplicateElementException;
import com.dalmeto.management.config.repository.ErrorConstants;
import com.dalmeto.management.config.repository.RepositoryStoreException;
import com.dalmeto.management.config.repository.constants.ResourceBundleNames;
import com.dalmeto.management.util.ManagementUtil;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * The ApplicationImpl class represents a single application in the configuration
 * topology repository, stored in the database, together with its deployments.
 * 
 *
 */
public class ApplicationImpl extends Application {

	/**
	 * Kept fixed so serialized instances stay readable as long as the fields remain compatible.
	 */
	private static final long serialVersionUID = -832215222757955587L;

	public static final String copyright = "Licensed Materials -- Property of Example Vendor\n"
		+ "(c) Copyright Example Vendor 2005, 2011\n"
		+ "US Government Users Restricted Rights - "
		+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
		+ "Contract with Example Vendor.";

	/**
	 * GET_ALL_DEPLOYMENTS
	 */
	private static final String GET_ALL_DEPLOYMENTS = "SELECT "
		+ "APPLICATION_ID,"
		+ "DEPLOYMENT_ID,"
		+ "NAME,"
		+ "LAST_UPDATE_DT,"
		+ "LAST_UPDATE_USER"
		+ " FROM APPDEPLOYMENT"
		+ " WHERE APPLICATION_ID=?";
	
	/**
	 * ADD_APPLICATION
	 */
	private static final String ADD_APPLICATION = "INSERT INTO APPSOFTWARE "
		+ "(" 
		+ "APPLICATION_ID,"
		+ "NAME,"
		+ "VERSION,"
		+ "CONFIG_SCHEMA,"
		+ "LAST_UPDATE_DT,"
		+ "LAST_UPDATE_USER,"
		+ "CONFIG_XML"
		+ ")"
		+ " VALUES"
		+ "(?,?,?,?,?,?,?)";
	
	/**
	 * DEL_APPLICATION
	 */
	private static final String DEL_APPLICATION = "DELETE FROM APPSOFTWARE WHERE APPLICATION_ID=?";
	
	/**
	 * GET_APPLICATION
	 */
	private static final String GET_APPLICATION = "SELECT APPLICATION_ID FROM APPSOFTWARE WHERE APPLICATION_ID=?";
	
	/**
	 * UPDATE_APPLICATION
	 */
	private static final String UPDATE_APPLICATION = "UPDATE APPSOFTWARE "
		+ "SET CONFIG_SCHEMA=?,CONFIG_XML=?,LAST_UPDATE_DT=?"
		+ " WHERE APPLICATION_ID=?"; 
	
	/**
	 * ExceptionDuplicateDeployment
	 */
	private static final String EXCEPTION_DUPLICATE_DEPLOYMENT = "Exception_ApplicationImpl_DuplicateDeployment";
	
	/**
	 * Null until the application is first inserted. addToDB then generates and keeps it.
	 */
	private Long id = null;
	private RepositoryImpl repository;

	/**
	 * logger declaration
	 */
	private static final IDWLLogger logger = DWLLoggerManager
			.getLogger(ApplicationImpl.class);

	/**
	 * Constructs this application with all attributes.
	 * @param repository RepositoryImpl instance
	 * @param id Application id (identity in repository)
	 * @param name Application name
	 * @param version Application version
	 * @param schema Application schema
	 * @param mergedXml Application merged Xml
	 * @param isNew The indicator which represent whether the object is a new object or not
	 * @param lastUpdateUser the user who update the element last time
	 * @param readOnly readOnly session ? yes/no
	 */
	public ApplicationImpl(RepositoryImpl repository, Long id, String name, String version,
			String schema, String mergedXml, boolean isNew, String lastUpdateUser,boolean readOnly) {
		super(name, version, schema, mergedXml, isNew, lastUpdateUser,readOnly);
		this.id = id;
		this.repository = repository;
	}

	/**
	 * Get the id of the application
	 * @return the id of the application
	 */
	public Long getId() {
		return id;
	}
	
	/**
	 * Set the last update date of the application
	 * @param date Date instance
	 */
	public void setLastUpdateDate(Date date) {		
		this.lastUpdateDate = date;
	}
	
	/**
	 * Set the last update user of the application
	 * @param user Last update user
	 */
	public void setLastUpdateUser(String user) {		
		this.lastUpdateUser = user;
	}
	
	protected Deployment onAddDeployment(String name) throws ConfigurationRepositoryException {
		
		if (logger.isFinerEnabled()) {
			logger.finer("ENTER " + ApplicationImpl.class.getName()
					+ " addDeployment");
		}	
		
		// Adding a deployment is a change, so read-only applications refuse it.
		if (readOnly) {
			if (logger.isErrorEnabled()) {
				logger.error(ErrorConstants.READ_ONLY_ERROR);
			}
			throw new IllegalStateException(ErrorConstants.READ_ONLY_ERROR);
		}
		
		boolean findDeployment = false;
		Iterator i  = getDeployments().iterator();
		while (i.hasNext()) {
			Deployment deployment = (Deployment) i.next();
			// Deleted deployments are skipped, so a name can be added again after its old
			// deployment was marked deleted.
			if (!deployment.isDeleted() && name.equals(deployment.getName())) {
				findDeployment = true;
				break;
			}
		}	

		if (!findDeployment) {
			// The new deployment gets no id and isNew true. It is saved with the other deployments
			// in saveDeployments.
			DeploymentImpl newDeployment = new DeploymentImpl(repository, null, name, this,
					true,lastUpdateUser,readOnly);
			deployments.add(newDeployment);
			return newDeployment;
		}
		
		if (logger.isFinerEnabled()) {
			logger.finer("RETURN " + ApplicationImpl.class.getName() + "addDeployment"
					+ "Deployment " + name + "already exists in application ["
					+ this.name + ", " + version + "]");
		}
		// Reached only when a live deployment with that name exists.
		throw new DuplicateElementException(ResourceBundleHelper.resolve(
				ResourceBundleNames.CONFIG_REPOSITORY_STRINGS,
				EXCEPTION_DUPLICATE_DEPLOYMENT, new Object[] { name,
						this.name, version }));
	}
	
	/**
	 * Load all the deployments which belong to this application from the database.
	 * @throws ConfigurationRepositoryException 
	 */
	protected Collection onLoadDeployments() throws ConfigurationRepositoryException {
		
		// if application id is null then we are trying to add a new application.
		if(this.id == null) {
			// An unsaved application has no rows to read, so childrenCached stays false.
			return deployments;
		}
		
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement preStatement = null;

		try {
			con = repository.getConnection();			
			preStatement = con.prepareStatement(GET_ALL_DEPLOYMENTS);		
			preStatement.setLong(1, this.id.longValue());			
			rs = preStatement.executeQuery();		
			populateDeployments(rs);			
		} catch (RepositoryStoreException e) {
			logger.error(e);
			throw e;
		} catch (SQLException e) {
			logger.error(e);
			if (logger.isErrorEnabled()) {
				logger.error(e.toString());
			}
			throw new RepositoryStoreException(e);
		} finally {
			// Runs on every path, including the rethrows above.
			ConfigUtils.clean(con, rs, preStatement);
			repository.releaseConnnection(con);
		}
		// Set only after a successful read. A failure leaves the children marked as not cached.
		childrenCached = true;
		return deployments;
	}
	
	/**
	 * Save(insert/update/delete) this application in DB
	 */
	public void save() throws ConfigurationRepositoryException {
		
		if (readOnly) {
			throw new IllegalStateException();
		}
		
		// 1 = added
		if (getDirtyMarker() == 1) {
			// The application row is inserted before its deployments are saved, since deployment
			// rows carry its APPLICATION_ID.
			addToDB();
			saveDeployments();
			
			// reset dirtyMarkers since all changes was committed
			dirtyMarkers = 0;
		}
		// 3 = deleted: delete from DB
		else if (getDirtyMarker() == 3){
			if(id != null) {
				// Deployments are saved before the application row is deleted. The marker stays 3,
				// so the element still reads as deleted afterwards. With a null id the application
				// was never stored and nothing is written.
				saveDeployments();
				deleteFromDB();
			}
		// 2 = updated
		} else if (getDirtyMarker() == 2) {
			// Marker 2 updates the row first. Marker 0 falls through every branch and writes
			// nothing.
			updateApplication();
			saveDeployments();
	
			// reset dirtyMarkers since all changes was committed
			dirtyMarkers = 0;
		}
	}

	
	private void addToDB() throws ConfigurationRepositoryException {
		Connection con = null;
		PreparedStatement preStatement = null;

		try {
			con = repository.getConnection();			
			preStatement = con.prepareStatement(ADD_APPLICATION);		

			// Generate new unique id
			if (this.id==null){
				this.id = ManagementUtil.generateID();
			}
			
			// add to DB
			preStatement.setLong(1, this.id.longValue());
			preStatement.setString(2, this.name);
			preStatement.setString(3, this.version);
			// Schema and merged XML must be non-null, since StringReader needs a string. The
			// stream length is the character count, e.g. 4 for "<a/>".
			StringReader schemaSR = new StringReader(this.configSchema);
			preStatement.setCharacterStream(4, schemaSR, this.configSchema.length());
			// The stored update date is the local clock at save time, not lastUpdateDate.
			preStatement.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			preStatement.setString(6, this.lastUpdateUser);			
			StringReader mergedXmlSR = new StringReader(this.configMergedXml);
			preStatement.setCharacterStream(7, mergedXmlSR, this.configMergedXml.length());
			preStatement.executeUpdate();			
			
		} catch (SQLException e) {
			logger.error(e);			
			if (ConfigUtils.isDuplicateKeyException(e)) {
				// the generated id is taken: retry with a new one
				this.id = null;
				addToDB();
			} else {
				throw new RepositoryStoreException(e);
			}
		} finally {
			ConfigUtils.clean(null, null, preStatement);
		}	
	}
	
	private void deleteFromDB() throws ConfigurationRepositoryException {
		Connection con = null;
		PreparedStatement preStatement = null;

		try {
			con = repository.getConnection();			
			preStatement = con.prepareStatement(DEL_APPLICATION);		
			preStatement.setLong(1, this.id.longValue());
			preStatement.executeUpdate();
		} catch (SQLException e) {
			logger.error(e);
			if (logger.isErrorEnabled()) {
				logger.error(e.toString());
			}
			throw new RepositoryStoreException(e);
		} finally {
			ConfigUtils.clean(null, null, preStatement);
		}	
	}
	
	private void populateDeployments(ResultSet rs) throws ConfigurationRepositoryException{
		try {
			while(rs.next()) {
				// Each row becomes an existing deployment (isNew false) sharing this application's
				// read-only flag. Rows are appended to the current collection.
				long id = rs.getLong("DEPLOYMENT_ID"); //$NON-NLS-1$
				String name = rs.getString("NAME"); //$NON-NLS-1$		
				String updUser = rs.getString("LAST_UPDATE_USER"); //$NON-NLS-1$				
				DeploymentImpl deployment = new DeploymentImpl(repository, new Long(id), name, this, false,updUser,readOnly);
				deployment.setLastUpdateDate(rs.getTimestamp("LAST_UPDATE_DT"));	//$NON-NLS-1$
				deployments.add(deployment);
			}
		} catch (SQLException e) {
			logger.error(e);
			if (logger.isErrorEnabled()) {
				logger.error(e.toString());
			}
			throw new RepositoryStoreException(e);
		}
	}
	
	/**
	 * Save synchronously the deployments which belong to this application.
	 * @throws ConfigurationRepositoryException 
	 */
	synchronized private void saveDeployments() throws ConfigurationRepositoryException {
		// load childrens if not cached
		if (deployments == null || deployments.isEmpty()) {
			// An empty collection is treated as not yet loaded.
			loadDeployments();
		}
		if (deployments != null) {
			Iterator i = deployments.iterator();
			while (i.hasNext()) {
				DeploymentImpl deployment = (DeploymentImpl) i.next();
		        // Each deployment's save runs before a deleted one is dropped from the collection.
		        deployment.save();
        
				// remove from cache deleted deployments
				if (deployment.isDeleted()) {
					i.remove();
				}
			}
		}
	}
	
	private void updateApplication() throws ConfigurationRepositoryException{
		Connection con = null;
		PreparedStatement preStatement = null;

		try {
			con = repository.getConnection();			
			preStatement = con.prepareStatement(UPDATE_APPLICATION);		
			StringReader schemaSR = new StringReader(this.configSchema);
			preStatement.setCharacterStream(1, schemaSR, this.configSchema.length());
			StringReader mergedXmlSR = new StringReader(this.configMergedXml);
			preStatement.setCharacterStream(2, mergedXmlSR, this.configMergedXml.length());
			preStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			// Placeholders follow the SQL order: schema, XML, date, then the id in the WHERE
			// clause. LAST_UPDATE_USER is not changed.
			preStatement.setLong(4, this.id.longValue());	
			preStatement.executeUpdate();
		} catch (SQLException e) {
			logger.error(e);
			if (logger.isErrorEnabled()) {
				logger.error(e.toString());
			}
			throw new RepositoryStoreException(e);
		} finally {
			ConfigUtils.clean(null, null, preStatement);
		}	
	}
}
