package com.dalmeto.management.config.repository.database;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.DuplicateElementException;
import com.dalmeto.management.config.repository.Item;
import com.dalmeto.management.config.repository.Node;
import com.dalmeto.management.config.repository.RepositoryStoreException;
import com.dalmeto.management.util.ManagementUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * Concrete <code>Item</code> item for the database repository.
 */
public class ItemImpl extends Item
{
	public static final String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2005, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	private static final long serialVersionUID = 1059894202426007282L;
	
	private Long id;
	private RepositoryImpl repository;
	
	private static final String ADD_ITEM =
		"INSERT INTO CONFIGELEMENT (DEPLOYMENT_ID,ELEMENT_ID,NAME,VALUE,VALUE_DEFAULT,INSTANCE_ID,LAST_UPDATE_DT,LAST_UPDATE_USER) " +
		"VALUES(?,?,?,?,?,?,?,?)";
	
	/**
	 * Stores the new value unless the row still falls back to its default. A row with VALUE NULL
	 * and VALUE_DEFAULT 'x' is left untouched when the new value is 'x'. A null new value makes
	 * the != test unknown, so such a row also stays unchanged while its default is non-null.
	 */
	private static final String UPDATE_ITEM =
		"UPDATE CONFIGELEMENT SET VALUE=?,LAST_UPDATE_DT=? " +
		"WHERE ELEMENT_ID=? AND " + 
		" ( VALUE IS NOT NULL " +
		" OR VALUE_DEFAULT IS NULL" +
		" OR  VALUE_DEFAULT !=?)" ;
	private static final String DEL_ITEM =
		"DELETE FROM CONFIGELEMENT WHERE ELEMENT_ID=?";
	
	private static final String GET_ITEM =
		"SELECT NAME FROM CONFIGELEMENT WHERE ELEMENT_ID=?";
		
	private static final IDWLLogger logger = DWLLoggerManager
		.getLogger(ItemImpl.class);
		
	private static final String INFO_ITEM_NAME = 
		"Info_ItemImpl_ItemName";
	private static final String INFO_ITEM_KEY = 
		"Info_ItemImpl_ItemKey";
	/**
	 * Constructs a new, empty <code>ItemImpl</code> object.
	 * 
	 * @param repository The repository partition that contains this item.
	 * @param id
	 *            The item ID.
	 * @param name
	 *            The item name (local to its parent node).
	 * @param value
	 *            The current item value.
	 * @param valueDefault
	 *            The default item value.
	 * @param parent
	 *            The parent node.
	 * @param isNew
	 *            Flags the item as new (not yet saved to the database).
	 * @param lastUpdateUser
	 *            The user who performed the last update.
	 * @param readOnly
	 *            Flags the item as read-only.
	 */
	public ItemImpl(RepositoryImpl repository, 
					Long id, 
					String name, 
					String value,
					String valueDefault, 
					Node parent, 
					boolean isNew, 
					String lastUpdateUser,
					boolean readOnly,
					boolean isDynamic)
	{
		super(name, 
			  value, 
			  valueDefault, 
			  parent, 
			  isNew, 
			  lastUpdateUser, 
			  readOnly,
			  isDynamic);
		this.repository = repository;
		this.id = id;
		// an item made in an instance's tree holds a value of that instance
		instanceSpecific = !hasDeploymentScope();
	}

	/**
	 * An item of an instance's tree that still stands for the deployment's row gets a row of its
	 * own for the instance once it is made instance specific; the deployment's row stays.
	 */
	@Override
	public void setInstanceSpecific(boolean instanceSpecific)
	{
		if (instanceSpecific && !isInstanceSpecific() && !hasDeploymentScope())
		{
			id = null;
			dirtyMarkers = 1;
		}
		super.setInstanceSpecific(instanceSpecific);
	}
	
	public Long getId()
	{
		return id;
	}
	
	/**
	 * Set the id of the item
	 * @param id
	 */
	public void setId(Long id)
	{
		this.id = id;
	}
	
	public void setLastUpdateDate(Date date)
	{
		lastUpdateDate = date;
	}
	
	public void setLastUpdateUser(String user)
	{
		lastUpdateUser = user;
	}
	
	/**
	 * Saves all persistent attributes of this item to the database if
	 * necessary. Saving an item to the database does the following:
	 * <ul>
	 * <li>Inserts new items into the database.</li>
	 * <li>Deletes existing items that have been marked as deleted.</li>
	 * <li>Updates existing items that have been modified.</li>
	 * </ul>
	 * If the item is flagged as read-only (the {@code readOnly}
	 * property is {@code true}) an
	 * {@link java.lang.IllegalStateException IllegalStateException} is thrown.
	 */
	@Override
	public void save() throws ConfigurationRepositoryException
	{
		// The read-only check comes before the scope check, so a read-only item throws even when
		// it would not be written.
		if (readOnly)
		{
			throw new IllegalStateException();
		}
		// if this item is not associated with any deployment and does not have 
		// instance scope, do not save it to the db
		if ( !(this.hasDeploymentScope()) && !(this.isInstanceSpecific()) )
		{
			// dirtyMarkers keeps its value here, so the pending change stays pending.
			return;
		}

		// dirtyMarkers 1 means insert, 2 update and 3 delete; any other value writes nothing. A
		// delete does not reset the marker.
		if (dirtyMarkers == 1)
		{
			insertItem(0);
			dirtyMarkers = 0;
		}
		else if (dirtyMarkers == 2)
		{
			updateItem();
			dirtyMarkers = 0;
		}
		else if (dirtyMarkers == 3)
		{
			deleteItem();
		}
	}

	/**
	 * Inserts this item into the database.
	 * @param count Numbers of times this method has been called.
	 * E.g.:
	 * 1) insertItem() is called and DB throws exception, 
	 * 2) at this point count == 0, 
	 * 3) call again insertItem() with count = 1
	 * 4) while count < 5 go to step 2)
	 */  
	private void insertItem(int count) throws ConfigurationRepositoryException
	{
		Connection con = null;
		PreparedStatement preStatement = null;
		try
		{
			// Each attempt, retries included, gets its connection from the repository and prepares
			// its own statement. The finally block closes only this attempt's statement.
			con = repository.getConnection();
			DeploymentImpl theDeployment = (DeploymentImpl)getRootNode().getDeployment();
			Long deploymentId = theDeployment.getId();
			// get Instance information for configuration
			InstanceImpl theInstance = (InstanceImpl) getRootNode().getInstance();
			
			
			preStatement = con.prepareStatement(ADD_ITEM);
			/*
			 * Retried up to 5 times; later attempts use a newly generated ID
			 */

			if (id == null || count > 1)
			{
				// The existing id is kept for the first call (count 0) and the first retry (count
				// 1). From count 2 on, each attempt gets a freshly generated ID. A null id is
				// always generated.
				id = ManagementUtil.generateID();
			}

			preStatement.setLong(1, deploymentId.longValue());
			preStatement.setLong(2, id.longValue());
			// Items directly under the root store their plain name; deeper items store their
			// canonical name.
			if (this.getParentNode() == this.getRootNode())
			{
				preStatement.setString(3, getName());
			}
			else
			{
				preStatement.setString(3, getCanonicalName());
			}
			preStatement.setString(4, value);
			preStatement.setString(5, valueDefault);

			// Without an instance, INSTANCE_ID is written as SQL NULL.
			if( theInstance == null )
			{
				preStatement.setNull(6, Types.BIGINT);
			}
			else
			{
				Long instanceId = theInstance.getId();
				preStatement.setLong(6, instanceId.longValue());
			}
			preStatement.setTimestamp(7, new Timestamp(System
					.currentTimeMillis()));
			preStatement.setString(8, lastUpdateUser);
			preStatement.executeUpdate();
		}
		catch (SQLException sqleException)
		{

			// Retries by recursion, with calls made for count 0 through 5. Only a failure of the
			// call with count 5 is logged and thrown.
			if (count < 5) // quit after 5 attempts
			{

				count++;
				this.insertItem(count);
			}
			else
			{
				if (logger.isErrorEnabled())
				{
					logger.error(sqleException.toString());
				}
				if (logger.isInfoEnabled())
				{
					logger.info(ResourceBundleHelper.resolve(
							"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
							INFO_ITEM_NAME,
							new Object[]{getCanonicalName()}));
					logger.info(ResourceBundleHelper.resolve(
							"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
							INFO_ITEM_KEY, new Object[]{id}));
				}
				// Duplicate-key failures surface as DuplicateElementException; every other SQL
				// failure surfaces as RepositoryStoreException.
				if (ConfigUtils.isDuplicateKeyException(sqleException))
				{
			         throw new DuplicateElementException(sqleException);
				}
			    
				throw new RepositoryStoreException(sqleException);
			}
		}
		finally
		{
			ConfigUtils
					.clean(null, null, preStatement);
		}
	}

	/**
	 * Deletes this item from the underlying database.
	 */
	private void deleteItem() throws ConfigurationRepositoryException
	{
		Connection con = null;
		PreparedStatement preStatement = null;
		try
		{
			con = repository.getConnection();
			preStatement = con.prepareStatement(DEL_ITEM);
			// id must be set; a null id raises NullPointerException rather than
			// RepositoryStoreException.
			preStatement.setLong(1, id.longValue());
			preStatement.executeUpdate();
		}
		catch (SQLException sqleException)
		{
			logger.error(sqleException);
			if (logger.isErrorEnabled())
			{
				logger.error(sqleException.toString());
			}
			throw new RepositoryStoreException(sqleException);
		}
		finally
		{
			ConfigUtils.clean(null, null, preStatement);
		}
	}
	
	/**
	 * Returns false without a query when id is null, and true when at least one CONFIGELEMENT row
	 * has this ELEMENT_ID.
	 */
	private boolean isExistInDB() throws ConfigurationRepositoryException
	{
		boolean result = false;
		if (id != null)
		{
			Connection con = null;
			ResultSet rs = null;
			PreparedStatement preStatement = null;
			try
			{
				con = repository.getConnection();
				preStatement = con.prepareStatement(GET_ITEM);
				preStatement.setLong(1, id.longValue());

				rs = preStatement.executeQuery();

				while (rs.next()) {
					result = true;
				}
			}

			catch (RepositoryStoreException rsExcption)
			{
				logger.error(rsExcption);
				throw rsExcption;
			}
			catch (SQLException sqleException)
			{
				logger.error(sqleException);
				if (logger.isErrorEnabled())
				{
					logger.error(sqleException.toString());
				}
				throw new RepositoryStoreException(sqleException);
			} finally {
				ConfigUtils.clean(null, rs, preStatement);
			}
		}

		return result;
	}
	
	/**
	 * Updates the underlying database with the current values of this item.
	 */
	private void updateItem() throws ConfigurationRepositoryException
	{
		Connection  con =  null;
		PreparedStatement  preStatement = null;
		try
		{
			con = repository.getConnection();
			preStatement = con.prepareStatement(UPDATE_ITEM);
			preStatement.setString(1, value);
			preStatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			// Parameter 4 repeats the new value so the WHERE clause can compare it with
			// VALUE_DEFAULT.
			preStatement.setLong(3, id.longValue() );			
			preStatement.setString(4, value);
			preStatement.executeUpdate();
		}
		catch (SQLException sqleException)
		{
			logger.error(sqleException);
			if (logger.isErrorEnabled())
			{
				logger.error(sqleException.toString());
			}
			throw new RepositoryStoreException(sqleException);
		}
		finally
		{
			ConfigUtils.clean(null, null, preStatement);
		}
	}
	
}
