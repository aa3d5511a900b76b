package com.dalmeto.management.config.repository.database;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.config.repository.Application;
import com.dalmeto.management.config.repository.ConfigSession;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.Deployment;
import com.dalmeto.management.config.repository.DuplicateElementException;
import com.dalmeto.management.config.repository.ElementNotFoundException;
import com.dalmeto.management.config.repository.Instance;
import com.dalmeto.management.config.repository.Node;
import com.dalmeto.management.config.repository.RepositoryStoreException;
import com.dalmeto.management.util.ManagementUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;

/**
 * This class is used as the implementation of the Deployment class.
 */
public class DeploymentImpl extends Deployment {
    /**
     * A string that contains copyright statement.
     */
    public static final java.lang.String copyright = "Licensed Materials -- Property of Acme Software\n"
            + "(c) Copyright Acme Software 2005, 2011\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software";

    /**
     * Search String for all instances of the deployment
     */
    private static final String SQL_GET_ALL_INSTANCES =
            "SELECT DEPLOYMENT_ID,INSTANCE_ID,NAME,LAST_UPDATE_DT,LAST_UPDATE_USER FROM APPINSTANCE WHERE DEPLOYMENT_ID=?";

    /**
     * Insert string for deployment
     */
    private static final String SQL_ADD_DEPLOYMENT =
            "INSERT INTO APPDEPLOYMENT (APPLICATION_ID,DEPLOYMENT_ID,NAME,LAST_UPDATE_DT,LAST_UPDATE_USER) VALUES (?,?,?,?,?)";

    /**
     * Delete string for deployment
     */
    private static final String SQL_DEL_DEPLOYMENT = "DELETE FROM APPDEPLOYMENT WHERE DEPLOYMENT_ID=?";

    /**
     * Search String for deployment
     */
    private static final String SQL_GET_DEPLOYMENT = "SELECT DEPLOYMENT_ID FROM APPDEPLOYMENT WHERE DEPLOYMENT_ID=?";

    private static final String EXCEPTION_DUPLICATEINSTANCE = "Exception_DeploymentImpl_DuplicateInstance";

    private static final String EXCEPTION_CAN_NOT_SAVE_DEP = "Exception_DeploymentImpl_CanNotSaveDep";

    /**
     * Private field <code>logger</code>.
     */
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(DeploymentImpl.class);

    /**
     * Private field <code>repository</code>.
     */
    private RepositoryImpl repository;

    /**
     * Id of the deployment
     */
    private Long id;

    /**
     * Reference to ConfigSession
     */
    private ConfigSession configSession;

    /**
     * Constructor
     * 
     * @param repository The repository that owns this <code>Deployment</code>.
     * @param id Id of the deployment
     * @param name Name of the deployment
     * @param application The parent <code>Application</code>
     * @param isNew Indicates whether this is a new <code>Deployment</code>.
     * @param lastUpdateUser The user name of person making update
     * @param readOnly Indicates whether the deployment is readonly
     * @throws ConfigurationRepositoryException exception
     * 
     */
    public DeploymentImpl(RepositoryImpl repository, Long id, String name, Application application, boolean isNew, String lastUpdateUser, boolean readOnly)
            throws ConfigurationRepositoryException {
        // A null id means no database row exists yet. addToDB assigns one.
        super(name, application, isNew, lastUpdateUser, readOnly);
        this.id = id;
        this.repository = repository;
    }

    /**
     * @return The ID of the deployment
     */
    public Long getId() {
        return id;
    }

    /**
     * Used to set the date of the last update.
     * 
     * @param date The date of the last update
     */
    public void setLastUpdateDate(Date date) {
        lastUpdateDate = date;
    }

    /**
     * Used to set the user for the last update.
     * 
     * @param user The user for the last update
     */
    public void setLastUpdateUser(String user) {
        lastUpdateUser = user;
    }

    /**
     * Add an new instance to the deployment.
     * 
     * @param instanceName The name of the instance to be added to the deployment.
     * @return The <code>Instance</code> created
     * @throws com.dalmeto.management.config.repository.ConfigurationRepositoryException
     *             exception
     */
    public Instance addInstance(String instanceName) throws ConfigurationRepositoryException {
        checkIfReadOnly();
        // create instance object
        InstanceImpl instance = new InstanceImpl(repository, null, instanceName, this, true, lastUpdateUser, readOnly);
        try {
            // try to retrieve instance with given instance name. If it exists
            // throw duplicate error.
            getInstance(instanceName);
            Object[] inserts = { instanceName, this.name };
            throw new DuplicateElementException(ResourceBundleHelper.resolve(
                    "com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", EXCEPTION_DUPLICATEINSTANCE, inserts));
        } catch (ElementNotFoundException e) {
            logger.error(e);
            instances.add(instance);
        }
        return instance;
    }

    /**
     * Load the instances that belong to this deployment.
     * 
     * @throws com.dalmeto.management.config.repository.ConfigurationRepositoryException
     *             exception
     */
    public Object loadInstances() throws ConfigurationRepositoryException {
        // if its a new deployement then just return.
        if (id == null) {
            // With no id there are no rows to read, so only the in-memory instances are returned.
            // They stay the deployment's instances once it is saved, so its rows are not read
            // again beside them.
            childrenCached = true;
            return instances;
        }

        // Rows are read at most once. The cached flag is set only after a successful read, so a
        // failed read is retried on the next call.
        if (!childrenCached) {
            Connection con = null;
            PreparedStatement preStatement = null;
            ResultSet rs = null;
            try {
                con = repository.getConnection();
                preStatement = con.prepareStatement(DeploymentImpl.SQL_GET_ALL_INSTANCES);
                preStatement.setLong(1, id.longValue());
                rs = preStatement.executeQuery();

                populateInstances(rs);
            }

            catch (ConfigurationRepositoryException e) {
                logger.error(e);
                throw e;
            } catch (SQLException e) {
                logger.error(e);
                if (logger.isErrorEnabled()) {
                    logger.error(e.toString());
                }
                throw new RepositoryStoreException(e);
            } finally {
                // clean closes the connection only in auto-commit mode. The connection is then
                // handed back to the repository.
                ConfigUtils.clean(con, rs, preStatement);
                repository.releaseConnnection(con);
            }
            childrenCached = true;
        }
        return instances;
    }

    /**
     * Persist the changes made to this deployment.
     * 
     * @throws com.dalmeto.management.config.repository.ConfigurationRepositoryException
     *             exception
     */
    public void save() throws ConfigurationRepositoryException {
        if (readOnly) {
            throw new IllegalStateException(ResourceBundleHelper.resolve(
                    "com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", EXCEPTION_CAN_NOT_SAVE_DEP));
        }

        // Marker 2 saves instances and configuration without touching the deployment row. Marker 1
        // inserts the row first, so an id exists before children are saved. Marker 3 saves
        // children first and deletes the row last. Marker 3 with no id does nothing.
        if (getDirtyMarker() == 2) {
            saveInstances();
            if (getRootNode() != null) {
            	ConfigSession sess = repository.createConfigSession(this);
            	sess.commitChanges();
            }
            dirtyMarkers = 0;
        } else if (getDirtyMarker() == 1) {
            // The retry count starts at 0.
            addToDB(0);
            saveInstances();
            if (getRootNode() != null) {
            	 ConfigSession sess = repository.createConfigSession(this);
                 sess.commitChanges();
            }
            dirtyMarkers = 0;
        } else if (getDirtyMarker() == 3 && id != null) {
            saveInstances();
            if (getRootNode() != null) {
            	 ConfigSession sess = repository.createConfigSession(this);
                 sess.commitChanges();
            }
            deleteFromDB();
        }
    }

    /**
     * Loads the root node of this deployment.
     * 
     * @throws com.dalmeto.management.config.repository.ConfigurationRepositoryException
     *             exception
     */
    public Node loadRootNode() throws ConfigurationRepositoryException {
        // The session is created once and reused. A read-only deployment gets a read session. The
        // cast requires the repository to return ConfigSessionImpl.
        if (configSession == null) {
            if (readOnly)
                configSession = repository.createReadConfigSession(this);
            else
                configSession = repository.createConfigSession(this);
        }
        ConfigSessionImpl configSessionImpl = (ConfigSessionImpl) configSession;
        return configSessionImpl.loadRootNode();
    }

    /**
     * Returns true if any row has this id. With a null id it returns false without querying. The
     * connection is left open.
     */
    private boolean isExistInDB() throws ConfigurationRepositoryException {
        ResultSet rs = null;
        Connection con = null;
        PreparedStatement preStatement = null;
        boolean result = false;
        if (id != null) {
            try {
                con = repository.getConnection();
                preStatement = con.prepareStatement(SQL_GET_DEPLOYMENT);
                preStatement.setLong(1, id.longValue());
                rs = preStatement.executeQuery();

                while (rs.next()) {
                    result = true;
                }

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
                ConfigUtils.clean(null, rs, preStatement);
            }
        }
        return result;
    }

    /**
     * On a duplicate key the insert is retried with a new id while count is below 5. Starting from
     * 0, that allows at most 6 attempts, after which a duplicate surfaces as
     * DuplicateElementException.
     */
    private void addToDB(int count) throws ConfigurationRepositoryException {
        Connection con = null;
        PreparedStatement preStatement = null;
        try {
            con = repository.getConnection();
            preStatement = con.prepareStatement(SQL_ADD_DEPLOYMENT);
            // cast parent to ApplicationImpl to get hold of id as there is no
            // way we can do get id from application interface.
            preStatement.setLong(1, ((ApplicationImpl) parentApplication).getId().longValue());
            // The id is generated when absent, and again on each retry, and is kept on the object, so
            // later saves reuse it.
            if (id == null || count > 0)
                id = ManagementUtil.generateID();
            preStatement.setLong(2, id.longValue());
            preStatement.setString(3, name);
            preStatement.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            preStatement.setString(5, lastUpdateUser);
            preStatement.executeUpdate();
        } catch (SQLException e) {
            logger.error(e);
            if (count < 5 && ConfigUtils.isDuplicateKeyException(e)) {
                count++;
                addToDB(count);
            } else {

                if (logger.isErrorEnabled()) {
                    logger.error(e.toString());
                }
                if (ConfigUtils.isDuplicateKeyException(e)) {
                    throw new DuplicateElementException(e);
                } else {

                    throw new RepositoryStoreException(e);
                }
            }
        } finally {
            // Only the statement is closed here. The connection stays with the repository.
            ConfigUtils.clean(null, null, preStatement);
        }
    }

    /**
     * Requires a non-null id. save calls this only when id is set.
     */
    private void deleteFromDB() throws ConfigurationRepositoryException {
        Connection con = null;
        PreparedStatement preStatement = null;
        try {
            con = repository.getConnection();
            preStatement = con.prepareStatement(SQL_DEL_DEPLOYMENT);
            preStatement.setLong(1, id.longValue());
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

    private void populateInstances(ResultSet rs) throws ConfigurationRepositoryException {
        try {
            while (rs.next()) {
                long id = rs.getLong("INSTANCE_ID");
                String name = rs.getString("NAME");
                String updUser = rs.getString("LAST_UPDATE_USER");
                // Loaded instances are marked as not new and inherit this deployment's read-only
                // setting.
                InstanceImpl instance = new InstanceImpl(repository, new Long(id), name, this, false, updUser, readOnly);
                instance.setLastUpdateDate(rs.getTimestamp("LAST_UPDATE_DT"));
                instances.add(instance);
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
	 * Save instances of this deployment
	 * 
	 * @throws ConfigurationRepositoryException
	 */
	private synchronized void  saveInstances()
            throws ConfigurationRepositoryException {

        //Check if collection is empty and load instances from DB
        if (instances == null || instances.isEmpty()) {
            loadInstances();
        }

        // save instances only if we loaded any
        if (instances != null) {
            for (Iterator i = instances.iterator(); i.hasNext();) {
                InstanceImpl instance = (InstanceImpl) i.next();
                instance.save();
    
                //If the instance has been deleted, remove it from the Collection
                if (instance.isDeleted()) {
                        i.remove();
                }
            }
        }
    }
}
