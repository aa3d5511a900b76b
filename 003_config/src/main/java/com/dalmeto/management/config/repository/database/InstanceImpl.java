/*
 * Stores an application instance as a row of the APPINSTANCE table and connects it to the
 * configuration sessions that hold its node tree. save checks the dirty marker and then inserts
 * the row through addToDB, or deletes it through deleteFromDB. Around either step it commits the
 * root node's configuration through a session created by the repository. loadRootNode keeps one
 * session per instance in a synchronized map and opens a read session when the instance is
 * read-only. Database ids are generated on first insert and again on every duplicate-key retry, so
 * getId can change during save.
 */
package com.dalmeto.management.config.repository.database;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.management.config.repository.ConfigSession;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.Deployment;
import com.dalmeto.management.config.repository.DuplicateElementException;
import com.dalmeto.management.config.repository.Instance;
import com.dalmeto.management.config.repository.Node;
import com.dalmeto.management.config.repository.RepositoryStoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InstanceImpl extends Instance {
	
	public static final String copyright = 
    	"Licensed Materials -- Property of IBM\n" +
        "(c) Copyright IBM Corp. 2006, 2014\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	private static final String SQL_ADD_INSTANCE = "INSERT INTO APPINSTANCE (DEPLOYMENT_ID,INSTANCE_ID,NAME,LAST_UPDATE_DT,LAST_UPDATE_USER) VALUES (?,?,?,?,?)";
    private static final String SQL_DEL_INSTANCE = "DELETE FROM APPINSTANCE WHERE INSTANCE_ID=?";
    private static final String SQL_GET_INSTANCE = "SELECT INSTANCE_ID FROM APPINSTANCE WHERE INSTANCE_ID=?";
    
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(InstanceImpl.class);
	
	private RepositoryImpl repository;
	/**
	 * Database key of the row; it stays null until addToDB assigns one. save and isExistInDB treat
	 * null as "no row stored".
	 */
	private Long id;
	/**
	 * The root node session of this instance (and of its clones), keyed by the instance object, so
	 * lookups depend on the key's equals and hashCode.
	 */
	private Map configSessions = Collections.synchronizedMap(new HashMap());
	
	/*
	Constructor InstanceImpl
	 @param repository
	 @param id
	 @param name
	 @param deployment
	 @param isNew
	 @param lastUpdateUser
	 @param readOnly
	 @throws ConfigurationRepositoryException
	 */
	public InstanceImpl(RepositoryImpl repository,Long id,String name,Deployment deployment,
						boolean isNew,String lastUpdateUser,boolean readOnly) throws ConfigurationRepositoryException {
		super(name,deployment,isNew,lastUpdateUser,readOnly);
		this.id=id;
		this.repository=repository;
	}
	
	
	/*
	Method getId
	 @return Long
	 */
	public Long getId(){
		return id;
	}
	
	/*
	Method setLastUpdateDate
	 @param date
	 */
	public void setLastUpdateDate(Date date){
		this.lastUpdateDate=date;
	}
	
	/*
	Method setLastUpdateUser
	 @param user
	 */
	public void setLastUpdateUser(String user){
		this.lastUpdateUser=user;
	}
	
	public void save() throws ConfigurationRepositoryException{
        // Read-only instances are refused before any marker is checked. A marker other than 1, 2
        // or 3 makes save write nothing.
        if(this.readOnly){
            throw new IllegalStateException("Cannot save a read only instance");
        }
        // Dirty marker 2 commits the configuration, 1 also inserts this instance, 3 deletes it
        if (this.getDirtyMarker()==2){
        	if(getRootNode()!=null){
		 		ConfigSession configSession = repository.createConfigSession(this);
		 		configSession.commitChanges();
		 	}
		 	dirtyMarkers = 0;
        } else if (dirtyMarkers==1){
        	// The insert runs before the commit, so the row exists and id is set while the
        	// configuration session commits. Passing count 0 keeps an id that is already set.
        	addToDB(0);
        	if(getRootNode()!=null){
		 		ConfigSession configSession = repository.createConfigSession(this);
		 		configSession.commitChanges();
		 	}
		 	dirtyMarkers = 0;
		}else if (dirtyMarkers==3){
			// An instance that was never inserted has no id, so there is no row to delete and no
			// configuration is committed.
			if(this.id!=null){
				if(getRootNode()!=null){
			 		ConfigSession configSession = repository.createConfigSession(this);
			 		configSession.commitChanges();
			 	}
				deleteFromDB();
			}
		}	
	}
	
	protected Node loadRootNode() throws ConfigurationRepositoryException {
		// Reuses a session stored by an earlier call, so repeated loads for the same key share one
		// session. The cast at the return requires the repository to hand back ConfigSessionImpl
		// sessions.
		ConfigSession cs= (ConfigSession) configSessions.get(this);
		if(cs==null){
	        if(this.readOnly){
	        	cs=this.repository.createReadConfigSession(this);
	        }else{
	        	cs=this.repository.createConfigSession(this);
	        }
	        configSessions.put(this, cs);
		}
		return ((ConfigSessionImpl)cs).loadRootNode();
	}
	
	private void addToDB(int count) throws ConfigurationRepositoryException {
        Connection con=null;
        PreparedStatement preStatement=null;
		try{
            con=repository.getConnection();
            
            preStatement=con.prepareStatement(SQL_ADD_INSTANCE);
            
            // The parent deployment must be a DeploymentImpl with a non-null id, or the cast or
            // the unboxing fails.
            Long deploymentId =  ((DeploymentImpl)this.parentDeployment).getId();
            preStatement.setLong(1,deploymentId.longValue());
            // A retry after a duplicate key gets a new id.
            if(this.id == null || count > 0){
                this.id = com.dalmeto.management.util.ManagementUtil.generateID();
            }
            preStatement.setLong(2,id.longValue());
            preStatement.setString(3,name);
            preStatement.setTimestamp(4,new Timestamp(System.currentTimeMillis()));
            preStatement.setString(5,this.lastUpdateUser);

            preStatement.executeUpdate();
            
    	}catch(SQLException e){
    		logger.error(e);
    		// Trace: the attempt with count 0 fails on a duplicate key, so it retries with count 1
    		// and a new id, and so on. If the attempt with count 5 also fails on a duplicate key,
    		// DuplicateElementException is thrown. That allows at most six inserts. Any other
    		// SQLException is wrapped in RepositoryStoreException without a retry.
    		if(count<5&&
					com.dalmeto.management.config.repository.database.ConfigUtils.isDuplicateKeyException(e)){
				count++;
				addToDB(count);
				// The return stops this level from also throwing once the retry has succeeded or
				// thrown its own exception.
				return;
			}
    		if(logger.isErrorEnabled()){
    			logger.error(e.toString());
    		}
			if(com.dalmeto.management.config.repository.database.ConfigUtils.isDuplicateKeyException(e)){
				throw new DuplicateElementException(e);
			}else{
				throw new RepositoryStoreException(e);
			}
        }
        finally{
        	// Each recursive retry closes its own statement in its own finally block, after the
        	// inner attempt has returned.
        	ConfigUtils.clean(null,null,preStatement);
        }
        
	}
	
    private void deleteFromDB() throws ConfigurationRepositoryException {
        Connection con=null;
        PreparedStatement preStatement=null;
        try{
            con=repository.getConnection();
            
            preStatement=con.prepareStatement(SQL_DEL_INSTANCE);
            
            // id must be non-null here; save only calls this method when id is set.
            preStatement.setLong(1,id.longValue());
            preStatement.executeUpdate();
            
    	}catch(SQLException e){
    		logger.error(e);
    		if(logger.isErrorEnabled()){
    			logger.error(e.toString());
    		}
			throw new RepositoryStoreException(e);
        }
        finally{
        	ConfigUtils.clean(null,null,preStatement);
        }
    }		
	
    /**
     * If id is null, then it hasn't been saved into database yet
     * @return
     * @throws ConfigurationRepositoryException
     */
    private boolean isExistInDB() throws ConfigurationRepositoryException {
        boolean result = false;
    	// Returns false without querying when id is null. Any row found for the id makes the
    	// result true.
    	if(this.id != null){
	        Connection con=null;
	        ResultSet rs=null;
	        PreparedStatement preStatement=null;
	        
	        try {
	            con=repository.getConnection();
	            
	            preStatement=con.prepareStatement(SQL_GET_INSTANCE);
	            preStatement.setLong(1,id.longValue());
	            rs=preStatement.executeQuery();
	            while(rs.next()){
	                result = true;
	            }
	        }catch(RepositoryStoreException e){
	            logger.error(e);
	            throw e;
	        }catch(SQLException e){
	            logger.error(e);
	            if(logger.isErrorEnabled()){
	                logger.error(e.toString());
	            }
	            throw new RepositoryStoreException(e);
	        }
	        finally{
	            ConfigUtils.clean(null,rs,preStatement);
	        }
    	}
        return result;
    }		

}
