/*
 * Loads, saves and reports the configuration items of a deployment, or of one instance of it, from
 * the CONFIGELEMENT table and its history table H_CONFIGELEMENT. Items are loaded in two forms: as
 * a node tree through loadRootNode, or as a name-to-item map cached through CacheFactory by
 * loadConfigItemsMap, refresh and partialRefresh. In an instance session, instance rows are laid
 * over deployment rows that have the same name. The tree path swaps items in a clone of the
 * deployment root, and the map path overwrites entries by name. The two history exports parse the
 * application's merged XML and write into it the item values in force at given dates. Each method
 * either takes a connection from the repository field and releases it in finally, or uses the
 * caller's connection and leaves it open.
 */
package com.dalmeto.management.config.repository.database;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.cache.CacheFactory;
import com.dalmeto.management.config.cache.GenericCache;
import com.dalmeto.management.config.definition.ConfigDefinitionSchema;
import com.dalmeto.management.config.definition.NodeConformanceException;
import com.dalmeto.management.config.definition.NodeNotFoundException;
import com.dalmeto.management.config.repository.ConfigSession;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.Deployment;
import com.dalmeto.management.config.repository.Instance;
import com.dalmeto.management.config.repository.Item;
import com.dalmeto.management.config.repository.Node;
import com.dalmeto.management.config.repository.Repository;
import com.dalmeto.management.config.repository.RepositoryStoreException;
import com.dalmeto.management.util.ManagementUtil;
import com.ibm.icu.text.SimpleDateFormat;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
* This class implements the configuration session
*/
public class ConfigSessionImpl extends ConfigSession{

	private static final long serialVersionUID = -1383783634478307984L;
	public static final String copyright = "Licensed Materials -- Property of Acme Software\n" +
	"(c) Copyright Acme Software 2005, 2011\n" + 
	"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";

	//Data Base statments
	private static final String SQL_GET_ALL_ITEMS = "SELECT DEPLOYMENT_ID,ELEMENT_ID,NAME,VALUE,VALUE_DEFAULT,INSTANCE_ID,LAST_UPDATE_DT,LAST_UPDATE_USER FROM CONFIGELEMENT WHERE DEPLOYMENT_ID=? AND INSTANCE_ID IS NULL";
	/**
	 * Same columns as the deployment query, but limited to one instance's rows. Callers bind the
	 * deployment id at index 1 and the instance id at index 2.
	 */
	private static final String SQL_GET_ALL_ITEMS_BY_INSTANCE = "SELECT DEPLOYMENT_ID,ELEMENT_ID,NAME,VALUE,VALUE_DEFAULT,INSTANCE_ID,LAST_UPDATE_DT,LAST_UPDATE_USER FROM CONFIGELEMENT WHERE DEPLOYMENT_ID=? AND INSTANCE_ID=?";
	private static final String SQL_GET_APP_NAME = "SELECT APPSOFTWARE.NAME FROM APPSOFTWARE,APPDEPLOYMENT WHERE APPDEPLOYMENT.NAME=? AND APPDEPLOYMENT.APPLICATION_ID=APPSOFTWARE.APPLICATION_ID";
	/**
	 * Selects the history row in force at one moment. The same timestamp is bound twice: it
	 * matches a closed row whose interval contains it, or an open row (null H_END_DT) created at
	 * or before it.
	 */
	private static final String SQL_GET_HISTORY_ITEM = "SELECT VALUE,VALUE_DEFAULT FROM H_CONFIGELEMENT WHERE DEPLOYMENT_ID=? AND NAME=? AND INSTANCE_ID is NULL AND ((? BETWEEN H_CREATE_DT AND H_END_DT) OR (? >=H_CREATE_DT AND H_END_DT IS NULL))";
	private static final String SQL_GET_HISTORY_ITEM_BY_INSTANCE = "SELECT VALUE,VALUE_DEFAULT FROM H_CONFIGELEMENT WHERE DEPLOYMENT_ID=? AND NAME=?  AND INSTANCE_ID=? AND ((? between h_create_dt and h_end_dt) or (?>=h_create_dt and h_end_dt is null))";
	/**
	 * Both bounds are strict, so changes stamped exactly at begin or end are left out. Ordering by
	 * name, then update time, keeps each item's changes together and in time order.
	 */
	private static final String SQL_GET_HISTORY_CHANGE = "SELECT NAME,VALUE,VALUE_DEFAULT,H_ACTION_CODE,LAST_UPDATE_DT FROM H_CONFIGELEMENT WHERE DEPLOYMENT_ID=? AND LAST_UPDATE_DT>? AND LAST_UPDATE_DT<? AND INSTANCE_ID IS NULL ORDER BY NAME,LAST_UPDATE_DT";
	private static final String SQL_GET_HISTORY_CHANGE_BY_INSTANCE = "SELECT NAME,VALUE,VALUE_DEFAULT,H_ACTION_CODE,LAST_UPDATE_DT FROM H_CONFIGELEMENT WHERE DEPLOYMENT_ID=? AND LAST_UPDATE_DT>? AND LAST_UPDATE_DT<? AND INSTANCE_ID=? ORDER BY NAME,LAST_UPDATE_DT";

	/**
	 * There is no INSTANCE_ID filter, so instance rows of the deployment are returned too. A name
	 * stored at both levels is listed once per row.
	 */
	private static final String SQL_GET_ALL_ITEMS_NAMES = "SELECT NAME FROM CONFIGELEMENT WHERE DEPLOYMENT_ID=?";
	private static final String SQL_GET_ITEM_VALUE_BY_ID = "SELECT VALUE,VALUE_DEFAULT FROM CONFIGELEMENT WHERE ELEMENT_ID=?";
	
	/**
	 * Filters by a single ELEMENT_ID. partialRefresh uses it to re-read one cached item at a time.
	 */
	private static final String SQL_GET_ALL_DYNAMIC_ITEMS = "SELECT DEPLOYMENT_ID,ELEMENT_ID,NAME,VALUE,VALUE_DEFAULT,INSTANCE_ID,LAST_UPDATE_DT,LAST_UPDATE_USER FROM CONFIGELEMENT WHERE ELEMENT_ID=?";
	
	//logger
	private static final IDWLLogger logger =
		DWLLoggerManager.getLogger(ConfigSessionImpl.class);

	/**
	 * Supplies connections, transactions and connection release. Every method that acquires a
	 * connection here hands it back through releaseConnnection in its finally block.
	 */
	private RepositoryImpl repository;

	//translation keys for this class
	  private static final String OUTPUT_APP_NAME = "Output_ConfigSessionImpl_AppName";
	  /**
	   * Keys resolved against the ConfigurationRepositoryStrings bundle to build the
	   * change-history report. Each message takes the values passed in its Object array as
	   * arguments.
	   */
	  private static final String OUTPUT_DEPLOYMENT_NAME = "Output_ConfigSessionImpl_DeploymentName";
	  private static final String OUTPUT_INSTANCE_NAME = "Output_ConfigSessionImpl_InstanceName";
	  private static final String OUTPUT_DATE_TIME_PATTERN = "Output_ConfigSessionImpl_DateTimePatern";
	  private static final String OUTPUT_INSERT = "Output_ConfigSessionImpl_Insert";
	  private static final String OUTPUT_UPDATE = "Output_ConfigSessionImpl_Update";
	  private static final String OUTPUT_DELETE = "Output_ConfigSessionImpl_Delete";

	/**
	 * constructor - Creates the configuration session for a deployment
	 * @param repository
	 * @param deployment
	 * @param user
	 * @param readOnly
	 */
	public ConfigSessionImpl(Repository repository, Deployment deployment, String user, boolean readOnly){
		//initialise the parent
		super(deployment, user, readOnly);
		// The cast requires a RepositoryImpl. Any other Repository implementation fails here with
		// ClassCastException.
		this.repository = (RepositoryImpl)repository;
	}
	
	/**
	 * constructor - Creates the configuration session for an instance
	 * @param repository
	 * @param instance
	 * @param user
	 * @param readOnly
	 */
	public ConfigSessionImpl(RepositoryImpl repository, InstanceImpl instance, String user, boolean readOnly){
		//initialise the parent
		super(instance, user, readOnly);
		this.repository = repository;
	}
	
	/**
	 * Write the changes of the items between begin and end into a Writer object.
	 * The changes are retrieved from history tables.
	 * Each line holds the item name followed by the localized action text
	 * with the value and the update date.
	 * @param changeHistory
	 * @param begin
	 * @param end
	 */
	public void reportChangeHistory(Writer changeHistory, Date begin, Date end) throws ConfigurationRepositoryException{
		// Wraps the caller's writer and is only flushed, never closed, so the caller keeps
		// ownership of changeHistory.
		BufferedWriter bw =  new BufferedWriter(changeHistory);
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement preStatement = null;
		try{
			Deployment deployment = getDeployment();
			Instance instance = getInstance();
			//output the header part 
			//write app name
			bw.write(ResourceBundleHelper.resolve(
					"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", OUTPUT_APP_NAME, 
						new Object[]{deployment.getApplication().getName()}, ManagementUtil.getRuntimeLocale(), false));
			bw.newLine();
			bw.write(ResourceBundleHelper.resolve(
					"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", OUTPUT_DEPLOYMENT_NAME, 
						new Object[]{deployment.getName()}, ManagementUtil.getRuntimeLocale(), false));
			bw.newLine();
			// The instance line is written only for instance sessions. The extra newLine after it
			// leaves a blank line between the header and the change rows.
			if(instance != null){
				bw.write(ResourceBundleHelper.resolve(
						"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", OUTPUT_INSTANCE_NAME, 
							new Object[]{instance.getName()}, ManagementUtil.getRuntimeLocale(), false));
				bw.newLine();
			}
			bw.newLine();
			// The connection is taken only after the header has been written; the finally block
			// cleans it and releases it.
			con = repository.getConnection();
			Long deploymentId  = ((DeploymentImpl) deployment).getId();
			// An instance session reads only its own instance's history rows, binding the instance
			// id at index 4. Indexes 1 to 3 are bound below for both queries.
			if(instance == null){
				preStatement = con.prepareStatement(SQL_GET_HISTORY_CHANGE);
			}else{
				preStatement = 	con.prepareStatement(SQL_GET_HISTORY_CHANGE_BY_INSTANCE);
				Long instanceId = ((InstanceImpl) instance).getId();
				preStatement.setLong(4, instanceId.longValue());
			}
			preStatement.setLong(1, deploymentId.longValue());
			// The dates keep their milliseconds when converted to Timestamp, so the exclusive
			// bounds apply at millisecond precision.
			preStatement.setTimestamp(2, new Timestamp(begin.getTime()));
			preStatement.setTimestamp(3, new Timestamp(end.getTime()));
			rs = preStatement.executeQuery();
			while (rs.next()) {
				bw.write(rs.getString("NAME"));
				bw.write("    ");
				String actionCode = rs.getString("H_ACTION_CODE");
				String itemV = rs.getString("VALUE");
				// A null VALUE is reported using VALUE_DEFAULT instead. For example, a row with
				// VALUE null and VALUE_DEFAULT 10 prints 10.
				if(rs.wasNull()){
					itemV = rs.getString("VALUE_DEFAULT");
				}
				String actionStr = null;
				// The date pattern is resolved per row for the JVM default locale, while the
				// header lines above use ManagementUtil.getRuntimeLocale().
				String localeStr = Locale.getDefault().toString();
				String dfStr = ResourceBundleHelper.resolve(
						"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", OUTPUT_DATE_TIME_PATTERN, 
							Locale.getDefault().toString(), false);
				if(logger.isFineEnabled()){
					logger.warn("~~~~~~~~~~Locale is " + localeStr );
					logger.warn("~~~~~~~~~~SimpleDateFormat is " + dfStr);
				}
				SimpleDateFormat df = new SimpleDateFormat(ResourceBundleHelper.resolve(
						"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", OUTPUT_DATE_TIME_PATTERN, 
							Locale.getDefault().toString(), false));
				
				// Formats LAST_UPDATE_DT with the bundle pattern into a fresh StringBuffer.
				// FieldPosition(0) is passed only because this format overload requires one.
				String lastUpdateDate = df.format(rs.getTimestamp("LAST_UPDATE_DT"),
						new StringBuffer(), new FieldPosition(0)).toString();
				// The action code is matched ignoring case: I, U and D select the insert, update
				// or delete message. Each message receives the value and the formatted date as its
				// two arguments.
				if(actionCode.equalsIgnoreCase("I")){
					actionStr = ResourceBundleHelper.resolve(
							"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", OUTPUT_INSERT, 
							new Object[]{itemV, lastUpdateDate}, Locale.getDefault().toString(), false);
				}
				if(actionCode.equalsIgnoreCase("U")){
					actionStr = ResourceBundleHelper.resolve(
							"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", OUTPUT_UPDATE, 
							new Object[]{itemV, lastUpdateDate}, Locale.getDefault().toString(), false);
				}
				if(actionCode.equalsIgnoreCase("D")){
					actionStr = ResourceBundleHelper.resolve(
							"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", OUTPUT_DELETE, 
							new Object[]{itemV, lastUpdateDate}, Locale.getDefault().toString(), false);
				}
				bw.write(actionStr);
				bw.newLine();
			}
			// Pushes the buffered text into the caller's writer. Without this flush the end of the
			// report could stay in the BufferedWriter.
			bw.flush();
		}catch (ConfigurationRepositoryException e) {
			logger.error(e);
			throw e;
		} 
		catch (SQLException e) {
			logger.error(e);
			if(logger.isErrorEnabled()){
				logger.error(e.toString());
			}
			throw new ConfigurationRepositoryException(e);
		} 
		catch (IOException e) {
			logger.error(e);
			if(logger.isErrorEnabled()){
				logger.error(e.toString());
			}
			throw new ConfigurationRepositoryException(e);
		}
		finally {
			//clean the resources
			ConfigUtils.clean(con, rs, preStatement);
			//release Connection
			repository.releaseConnnection(con);
		}
	}
	
	/**
	 * Write the snapshot of the configuration at date into configHistory.
	 * The merged configuration XML is written with the item values
	 * taken from the history tables at the given date.
	 * @param configHistory
	 * @param date
	 */
	protected void doExportConfigHistory(Writer configHistory, Date date)throws ConfigurationRepositoryException{
		// The merged XML is the template. Only attributes whose items have a history value at date
		// are overwritten, and every other attribute keeps its merged value.
		String mergedXml = getDeployment().getApplication().getMergedXml();
		Connection con = null;
		Attr attr = null;
		NodeList nodeList = null;
		Element extendedConfigParamsEle = null;
		Element extendedConfigParamEle = null;
		String itemName = null;
		String itemValue = null;
		try
		{
			con = repository.getConnection();
			// The list is read on the same connection that getItemHistoryValue later uses for each
			// name.
			ArrayList itemNames = getAllItemsNames(con);

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is enabled before parsing, and external general entities,
			// parameter entities and external DTD loading are turned off.
			docFactory.setNamespaceAware(true);
			// do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document xmlDocument = docBuilder.parse(new InputSource(new StringReader(mergedXml)));
			Element docElement = xmlDocument.getDocumentElement();
			
		    String schemaContent = getDeployment().getApplication().getSchema();
		    ConfigDefinitionSchema schema = null;
		    try
		    {
		      // The parsed schema is needed only to place extended parameters, meaning items with
		      // no attribute in the merged XML.
		      schema = new ConfigDefinitionSchema(schemaContent);
		    }
		    catch(SAXException e)
		    {
		      if ((logger.isLoggable(Level.CONFIG.intValue())) && (logger.isFinerEnabled())) {
		        logger.finer("RETURN " + ConfigSession.class.getName() + " " + "findItemDefinition" + " " + e.toString());
		      }
		      // This ManagementException is thrown inside the outer try, so one of the outer
		      // handlers logs it and rethrows it, and the connection is still released.
		      throw new ManagementException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", "Exception_Configuration_ProcessConfigSchemaFailed"), e);
		    }
	 	
			for(int i = 0 ; i < itemNames.size(); i++){
				itemName = (String)itemNames.get(i);
				// A null result leaves the XML untouched. This happens when no history row
				// matches, or when an instance row exists with a null or blank value.
				itemValue = getItemHistoryValue(con, itemName, date);
				if(itemValue != null){
					// An item that maps to an existing attribute gets its value replaced; any
					// other item goes to populateExtendedParam with the schema.
					attr = ManagementUtil.locateConfigItem(docElement, itemName);
					if (attr != null)
					{
						attr.setValue(itemValue);
					}
					else
					{
						// extended parameter
						populateExtendedParam(schema, itemName, itemValue, docElement);
					}
				}
			}
			// The document element is serialized with indentation into the caller's writer, which
			// is not closed here.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty("indent", "yes");
			DOMSource domSource = new DOMSource(docElement);
			transformer.transform(domSource, new StreamResult(configHistory));
		}
		catch (ConfigurationRepositoryException e) {
			logger.error(e);
			throw e;
		}
		catch (Exception e) {
			logger.error(e);
			if(logger.isErrorEnabled()){
				logger.error(e.getLocalizedMessage());
			}
			throw new ConfigurationRepositoryException(e);
		}
		finally{
			// No statement or result set is held at this level, so only the connection is cleaned
			// before it is released.
			ConfigUtils.clean(con, null, null);
			//release Connection
			repository.releaseConnnection(con);
		}
	}
	
	/**
	 * Returns the value of itemName in force at date, or null. An instance session tries the
	 * instance history first: a matching row returns its VALUE, or null when that value is null or
	 * blank, without looking at defaults. Only when no instance row matches does the deployment
	 * query run.
	 */
	private String getItemHistoryValue(Connection con, String itemName, Date date) throws ConfigurationRepositoryException{
		PreparedStatement preStatement = null;
		ResultSet rs = null;
		String itemHistoryValue = null;
		try {
			Long deploymentId  = ((DeploymentImpl) getDeployment()).getId();
			if(isInstanceConfigSession()){
				preStatement = 	con.prepareStatement(SQL_GET_HISTORY_ITEM_BY_INSTANCE);
				preStatement.setLong(1, deploymentId.longValue());
				preStatement.setString(2, itemName);
				Long instanceId = ((InstanceImpl) getInstance()).getId();
				preStatement.setLong(3, instanceId.longValue());
				// As in the deployment query below, the date is bound with its time of day.
				Timestamp thisDate =  new Timestamp(date.getTime());
				preStatement.setTimestamp(4, thisDate);
				preStatement.setTimestamp(5, thisDate);
				rs = preStatement.executeQuery();
				if (rs.next()) {
					String itemValue = rs.getString("value");
					if(rs.wasNull() || itemValue.trim().equals("")){
						return null;
					}else{
						return itemValue;
					}
				}
				// Closes the instance query before preStatement and rs are reassigned to the
				// deployment query. Otherwise the finally block would close only the second
				// statement.
				ConfigUtils.clean(null, rs, preStatement);
			}
			preStatement = 	con.prepareStatement(SQL_GET_HISTORY_ITEM);
			preStatement.setLong(1, deploymentId.longValue());
			preStatement.setString(2, itemName);
			Timestamp thisDate =  new Timestamp(date.getTime());
			preStatement.setTimestamp(3, thisDate);
			preStatement.setTimestamp(4, thisDate);
			rs = preStatement.executeQuery();
			// Every matching row overwrites the result, so the last row returned decides. A null
			// or blank VALUE is replaced by VALUE_DEFAULT. For example, rows (null, 5) then (7, 5)
			// give 7, and the reverse order gives 5.
			while (rs.next()) {
				itemHistoryValue = rs.getString("value");
				if(rs.wasNull()){
					itemHistoryValue = rs.getString("value_default");
					continue;
				}
				if(itemHistoryValue.trim().equals("")){
					itemHistoryValue = rs.getString("value_default");
				}
			}
		} catch (SQLException e) {
			logger.error(e);
			if(logger.isErrorEnabled()){
				logger.error(e.toString());
			}
			// SQL failures surface as RepositoryStoreException, and the statement is closed in
			// finally either way.
			throw new RepositoryStoreException(e);
		}finally {
			//clean the resources
			ConfigUtils.clean(null, rs, preStatement);
		}
		return itemHistoryValue;
	}
	
	/**
	 * Runs on the caller's connection and closes only its own statement and result set. The names
	 * come back in database order, including duplicates.
	 */
	private ArrayList getAllItemsNames(Connection con) throws ConfigurationRepositoryException{
		ArrayList nameList = new ArrayList();
		PreparedStatement preStatement = null;
		ResultSet rs = null;
		try {
			Long deploymentId  = ((DeploymentImpl) getDeployment()).getId();
			preStatement = 	con.prepareStatement(SQL_GET_ALL_ITEMS_NAMES);
			preStatement.setLong(1, deploymentId.longValue());
			rs = preStatement.executeQuery();
			while (rs.next()) {
				String itemName = rs.getString("Name");
				nameList.add(itemName);
			}
		} catch (SQLException e) {
			logger.error(e);
			if(logger.isErrorEnabled()){
				logger.error(e.toString());
			}
			throw new RepositoryStoreException(e);
		}finally {
			//clean the resources
			ConfigUtils.clean(null, rs, preStatement);
		}
		return nameList;
	}

	/**
	 * Saves a clone of the root instead of the live tree. Only after the save, and the commit when
	 * the transaction is not embedded, is the clone set as the root of the instance or deployment.
	 * With embeddedTx true, the caller owns begin, commit and rollback. A null root means there is
	 * nothing to save.
	 */
	protected synchronized void onCommitChanges(boolean embeddedTx) throws ConfigurationRepositoryException {

		Node rootCopy = null;
		Node root = this.getRootNode();
		//no modifications were made, return
		if (root == null) return;
		//save the underlying config in DB
		rootCopy = (Node)root.clone();
		try {
			//enlist into transaction
			if (!embeddedTx)
				repository.beginTransaction();

			((NodeImpl) rootCopy).save();
			//commit the changes
			if (!embeddedTx)
				repository.commitTransaction();
			// If save or commit throws, this point is never reached, so the instance or deployment
			// keeps its previous root.
			root = rootCopy;
			//set the changes made in memory
			if (instance != null)
				instance.setRootNode(root);
			else
				deployment.setRootNode(root);
		} catch (ConfigurationRepositoryException e) {
			logger.error(e);
			// Rolls back only a transaction this method began; an embedded transaction is left for
			// the caller to roll back.
			if (!embeddedTx)
				repository.rollbackTransaction();
			throw e;
		} 
	}

	
	/**
	 * True exactly when the session was built for an instance; this decides between the instance
	 * and deployment queries and tree builders.
	 */
	private boolean isInstanceConfigSession(){
		if(instance == null){
			return false;
		}
		return true;
	}
	
	/**
	 * Scans only the direct child items of parent and returns the first whose name matches
	 * ignoring case, or null. Deeper levels are not searched.
	 */
	private Item getItem(String itemName, Node parent){
		Item resultItem = null;
		Set childItems = parent.getChildItems();
		Iterator i = childItems.iterator();
		while(i.hasNext()){
			Item item = (Item)i.next();
			
			if(itemName.equalsIgnoreCase(item.getName())){
				resultItem = item;
				break;
			}
		}
		return resultItem;
	}

	/**
	 * Same case-insensitive first-match search as getItem, but over the direct child nodes of
	 * parent.
	 */
	private Node getNode(String nodeName, Node parent){
		Node resultNode = null;
		Set childNodes = parent.getChildNodes();
		Iterator i = childNodes.iterator();
		while(i.hasNext()){
			Node node = (Node)i.next();
			if(nodeName.equalsIgnoreCase(node.getName())){
				resultNode = node;
				break;
			}
		}
		return resultNode;
	}
	
	//load the root node from the database
	synchronized Node loadRootNode() throws ConfigurationRepositoryException {
		// Reads the session's rows into six parallel lists, one entry per row at the same index,
		// then builds the tree from them. If the deployment id is null, or an instance has no id,
		// no query runs. The lists then stay empty, giving an itemless root for a deployment or an
		// unchanged deployment clone for an instance.
		Node newRoot = null;
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement preStatement = null;
		try {
			con = repository.getConnection();
			Long deploymentId  = ((DeploymentImpl) deployment).getId();
			ArrayList idList = new ArrayList();
			ArrayList nameList = new ArrayList();
			ArrayList valueList = new ArrayList();
			ArrayList defaultValueList = new ArrayList();
			ArrayList lastUpdDateList = new ArrayList();
			ArrayList lastUpdUserList = new ArrayList();
			if(deploymentId != null ){
				if(instance == null){
					preStatement = 	con.prepareStatement(SQL_GET_ALL_ITEMS);
				}else{
					Long instanceId = ((InstanceImpl) instance).getId();
					if(instanceId != null){
						preStatement = 	con.prepareStatement(SQL_GET_ALL_ITEMS_BY_INSTANCE);
						// Index 2 exists only in the instance query, so it is bound here; index 1
						// is bound below for both queries.
						preStatement.setLong(2, instanceId.longValue());
					}
				}
				if(preStatement != null){
					preStatement.setLong(1, deploymentId.longValue());
					rs = preStatement.executeQuery();
					while (rs.next()) {
						//get the information of config item in currentDeployment
						Long id = new Long(rs.getLong("ELEMENT_ID"));
						idList.add(id);
						String name = rs.getString("NAME");
						nameList.add(name);
						String value = rs.getString("VALUE");
						// A null VALUE stays null, while a null VALUE_DEFAULT becomes an empty
						// string and a null user stays null. loadConfigItemsMap applies the same
						// rules.
						if(rs.wasNull()){
							valueList.add(null);
						}else{
							valueList.add(value);
						}
						String defaulValue = rs.getString("VALUE_DEFAULT");
						if(rs.wasNull()){
							defaultValueList.add("");
						}else{
							defaultValueList.add(defaulValue);
						}
						Date lastUpdDate = rs.getTimestamp("LAST_UPDATE_DT");
						lastUpdDateList.add(lastUpdDate);
						String lastUpdUser = rs.getString("LAST_UPDATE_USER");
						if(rs.wasNull()){
							lastUpdUserList.add(null);
						}else{
							lastUpdUserList.add(lastUpdUser);
						}
					}
				}
			}
			// The instance builder starts from the deployment tree, and the deployment builder
			// creates a fresh root.
			if(isInstanceConfigSession()){
				newRoot =  populateNodesForConfigInstance(idList, nameList, valueList, defaultValueList, lastUpdDateList, lastUpdUserList);
			}else{
				newRoot = populateNodesForConfigDeployment(idList, nameList, valueList, defaultValueList, lastUpdDateList, lastUpdUserList);
			}
		} catch (ConfigurationRepositoryException e) {
			logger.error(e);
			throw e;
		}  catch (SQLException e) {
			logger.error(e);
			if(logger.isErrorEnabled()){
				logger.error(e.toString());
			}
			throw new RepositoryStoreException(e);
		}finally {
			//clean the resources
			ConfigUtils.clean(con, rs, preStatement);
			//release Connection
			repository.releaseConnnection(con);
		}
		return newRoot;
	}

	/**
	 * Builds a flat tree: every row becomes a child item of one root named MDMMergedConfiguration,
	 * which has no parent and belongs to the session's deployment. The schema is parsed once, and
	 * any parse failure is wrapped in ConfigurationRepositoryException.
	 */
	private Node populateNodesForConfigDeployment(ArrayList idList, ArrayList nameList, ArrayList valueList, ArrayList defaultValueList, ArrayList lastUpdDateList, ArrayList lastUpdUserList) 
						throws ConfigurationRepositoryException{
		String rootName = "MDMMergedConfiguration"; 
		Node newRoot = new NodeImpl(repository, null, rootName, null, false, user, isReadOnly());
		newRoot.setDeployment(deployment);
		String schema = deployment.getApplication().getSchema();
		ConfigDefinitionSchema confSchema = null;
		try {
			confSchema = new ConfigDefinitionSchema(schema);
		} catch (NodeNotFoundException e1) {
			if(logger.isErrorEnabled()){
				logger.error(e1);
				logger.error(e1.getLocalizedMessage());
			}
			throw new ConfigurationRepositoryException(e1);
		}catch (NodeConformanceException e1) {
			if(logger.isErrorEnabled()){
				logger.error(e1);
				logger.error(e1.getLocalizedMessage());
			}
			throw new ConfigurationRepositoryException(e1);
		}catch (SAXException e1) {
			if(logger.isErrorEnabled()){
				logger.error(e1);
				logger.error(e1.getLocalizedMessage());
			}
			throw new ConfigurationRepositoryException(e1);
		}

		for(int i = 0 ; i < nameList.size(); i++){
			String name = (String)nameList.get(i);
			String value = (String)valueList.get(i);
			Long id = (Long)idList.get(i);
			String valueDefault = (String)defaultValueList.get(i);
			try {
				boolean isDynamic = false;
				boolean isExtended = false;
				// Names known to the schema take their dynamic flag from it. A name not in the
				// schema is an extended item and is always treated as dynamic.
				if(confSchema.getItem(name, false) != null){
					isDynamic = ManagementUtil.isDynamic(name, confSchema);
				}else{
					// this is extended item
					isDynamic = true;
					isExtended = true;
				}
				// The database ELEMENT_ID is set on the new item, so each in-memory item stays
				// tied to its CONFIGELEMENT row.
				Item itemToAdd = newRoot.addItem(name, value, valueDefault, false, isDynamic, isExtended);
				((ItemImpl)itemToAdd).setId(id);
			} catch (Exception e) {
				logger.error(e);
				if(logger.isErrorEnabled()){
					logger.error(e.getLocalizedMessage());
				}
				// A failure on any row aborts the whole build; no partial root is returned.
				throw new ConfigurationRepositoryException(e);
			}
		}
		return newRoot;
	}
	
	/**
	 * Clones the deployment root and, for each instance row, replaces the item of the same name in
	 * its parent's child set with a new item that carries the instance row's id, values and
	 * updating user. Items with no instance row keep their deployment values. Each instance name
	 * must resolve through getItem on the cloned root.
	 */
	private Node populateNodesForConfigInstance(ArrayList idList, ArrayList nameList, ArrayList valueList, ArrayList defaultValueList, ArrayList lastUpdDateList, ArrayList lastUpdUserList) 
							throws ConfigurationRepositoryException{

		Node newRoot = (Node)getDeployment().getRootNode().clone();
		newRoot.setInstance(instance);
		for(int i = 0 ; i < nameList.size(); i++){
			String itemName = (String)nameList.get(i);
			Item itemDeployment = newRoot.getItem(itemName);
			Node parent = itemDeployment.getParentNode();
			// The replacement is a new object, so the old deployment item is removed first;
			// otherwise the parent would hold both.
			parent.childItems.remove(itemDeployment);
			Long id = (Long)idList.get(i);
			String value = (String)valueList.get(i);
			String defaultValue = (String)defaultValueList.get(i);
			Date date = (Date)lastUpdDateList.get(i);
			// This local user is the row's LAST_UPDATE_USER and shadows the session's user for the
			// new item.
			String user = (String)lastUpdUserList.get(i);
			try {
				String schema = deployment.getApplication().getSchema();
				// The schema string is passed here and parsed by ManagementUtil for each row,
				// unlike the deployment builder, which parses it once.
				boolean isDynamic = ManagementUtil.isDynamic(itemName, schema);
				Item itemInstance = new ItemImpl(repository, id, itemDeployment.getName(), value, defaultValue, parent, false, user, isReadOnly(), isDynamic);
				parent.childItems.add(itemInstance);
			} catch (Exception e) {
				logger.error(e);
				if(logger.isErrorEnabled()){
					logger.error(e.getLocalizedMessage());
				}
				throw new ConfigurationRepositoryException(e);
			}
		}
		return newRoot;
	}
	
	/**
	 * Returns an open result set on the caller's connection without closing its statement. The
	 * caller must close the result set, and loadConfigItemsMap does so through ConfigUtils.clean.
	 */
	public ResultSet getConfigResultByDeployment(Long deploymentId, Connection con) throws ConfigurationRepositoryException{
		ResultSet rs = null;
		PreparedStatement preStatement = null;
		
			try {
				preStatement = 	con.prepareStatement(SQL_GET_ALL_ITEMS);
				if(preStatement != null){
					preStatement.setLong(1, deploymentId.longValue());
					rs = preStatement.executeQuery();
				}		
			} catch (SQLException e) {
			logger.error(e);
			if(logger.isErrorEnabled()){
				logger.error(e.toString());
			}
			throw new RepositoryStoreException(e);
		}
			
		return rs;
	}
	
	/**
	 * Meant for instance sessions: the session's instance is cast to InstanceImpl. If its id is
	 * null no statement is prepared and null is returned.
	 */
	public ResultSet getConfigResultByInstance(Long deploymentId, Connection con) throws ConfigurationRepositoryException{
		ResultSet rs = null;
		PreparedStatement preStatement = null;
		try {
			Long instanceId = ((InstanceImpl) instance).getId();
			if(instanceId != null){
				preStatement = 	con.prepareStatement(SQL_GET_ALL_ITEMS_BY_INSTANCE);
				preStatement.setLong(2, instanceId.longValue());
			}
			if(preStatement != null){
				preStatement.setLong(1, deploymentId.longValue());
				rs = preStatement.executeQuery();
			}				
	} catch (SQLException e) {
		logger.error(e);
		if(logger.isErrorEnabled()){
			logger.error(e.toString());
		}
		throw new RepositoryStoreException(e);
	}
		
	return rs;
}
	

	/**
	 * Reads the current VALUE of one element on its own connection. The result is null when no row
	 * matches or VALUE is null, and with several rows the last one decides.
	 */
	private String getConfigItemValueById(Long elementId) throws ConfigurationRepositoryException{
		Connection con = repository.getConnection();
		ResultSet rs = null;
		PreparedStatement preStatement = null;
		String value = null;
		try {
			preStatement = 	con.prepareStatement(SQL_GET_ITEM_VALUE_BY_ID);
			if(preStatement != null){
				preStatement.setLong(1, elementId.longValue());
				rs = preStatement.executeQuery();
				while (rs.next()) {
					value = rs.getString("VALUE");
					if(rs.wasNull()){
						value = null;
					}
				}
			}
		} catch (SQLException e) {
			logger.error(e);
			if(logger.isErrorEnabled()){
				logger.error(e.toString());
			}
			throw new RepositoryStoreException(e);
		}finally {
			//clean the resources
			ConfigUtils.clean(con, rs, null);
			//release Connection
			repository.releaseConnnection(con);
		}
		return value;	
	}
	
	/** This method checks if the cache has this configuration data
	 *  returns  true if the cache has the data
	 *  false if the data is not there is the cache
	 *  and sets the cache variable in that case
	 * @return
	 */
	private boolean checkIfConfigDataisCached() {
		// The key joins the deployment id and the instance id with a separator. For example,
		// deployment 12 with instance 3 gives "12_3", and a deployment-only session gives "12".
		String configSessionKey = ((DeploymentImpl) deployment).getId().toString() + (instance != null ? "_" + ((InstanceImpl)instance).getId().toString() : "");
		//retrieve from the cache : try the session cache to see if we have the pointer to the Config_Session_Key
		CacheFactory cacheController = CacheFactory.getInstance();
		// The topology cache maps a session key to a cache name. Only the name
		// ConfigSessionCacheLoader redirects the session to that shared cache.
		GenericCache topologyCache = cacheController.getCache("ConfigurationRepository", "TopologySessionCache");
		Object cacheName = null;
		if(topologyCache != null){
			cacheName = topologyCache.get(configSessionKey);
		}
		if(cacheName != null && cacheName.toString().equals("ConfigSessionCacheLoader")){
			configItemsMap = cacheController.getCache("ConfigurationRepository", "ConfigSessionCacheLoader");
			if(logger!= null && logger.isInfoEnabled()){
				logger.info("loadConfigItemMap: got from the Cache ");
			}
		}
		//create it if we dont have it
		if(configItemsMap == null){
			//get a unique name for the cache
			Config_Session_Key = configSessionKey;
			// Otherwise a session cache named by the key is obtained, and the key is kept in
			// Config_Session_Key.
			configItemsMap = cacheController.getSessionCache("ConfigurationRepository", Config_Session_Key, null);
		}else if(configItemsMap.size() == 0){
			return false;
		}
		if (configItemsMap != null && configItemsMap.size() == 0) {
			return false;
		}
		return true;
	}

	/*
	 * This method loads all the items from the database
	 */
	protected void loadConfigItemsMap() throws ConfigurationRepositoryException{
		// nothing to load when the data is already cached
		if(checkIfConfigDataisCached()){
			return;
		}
		ResultSet rsByDeploy = null;
		ResultSet rsByInstance = null;
		Connection conByDeploy = null;
		Connection conByInstance = null;

		/*
		 * This marks the start time for loading the cache from database
		 */
		Date starttime = new Date();
		starttime.setTime(System.currentTimeMillis());
		// Logged at warn level so the load start time shows even when info logging is off.
		if (logger != null && logger.isWarnEnabled()) {
			logger.warn("This is the start time for loadConfigItemMap: ");
			logger.warn(starttime.toString());
		}
		//load the configItemMap
		
		try {
			Long deploymentId  = ((DeploymentImpl) deployment).getId();
			String schema = deployment.getApplication().getSchema();
			// The schema is parsed once and reused for every isDynamic lookup in both loops.
			ConfigDefinitionSchema confSchema = new ConfigDefinitionSchema(schema);		
			if(deploymentId != null){
				conByDeploy = repository.getConnection();
				// Deployment rows are loaded first so that instance rows, read second, can
				// override them by name.
				rsByDeploy = getConfigResultByDeployment(deploymentId, conByDeploy);
				//populate the map by deployment
				while (rsByDeploy.next()) {
					//get the information of config item in currentDeployment
					Long id = new Long(rsByDeploy.getLong("ELEMENT_ID"));
					String name = rsByDeploy.getString("NAME");
					String value = rsByDeploy.getString("VALUE");
					if(rsByDeploy.wasNull()){
						value = null;
					}
					String defaulValue = rsByDeploy.getString("VALUE_DEFAULT");
					if(rsByDeploy.wasNull()){
						defaulValue = "";
					}
					Timestamp lastUpdDate = rsByDeploy.getTimestamp("LAST_UPDATE_DT");
					String lastUpdUser = rsByDeploy.getString("LAST_UPDATE_USER");
					if(rsByDeploy.wasNull()){
						lastUpdUser = null;
					}
					boolean isDynamic = ManagementUtil.isDynamic(name, confSchema);
					ConfigItemImpl configItemImpl = new ConfigItemImpl(id, name, value, defaulValue, lastUpdUser, lastUpdDate, isDynamic);	
					// Entries are keyed by item name, so a later row with the same name replaces
					// an earlier one.
					this.configItemsMap.put(name, configItemImpl);
					
				}
				
				//clean the resources
				ConfigUtils.clean(conByDeploy, rsByDeploy, null);
				// Nulled after cleaning so the finally block neither cleans nor releases them a
				// second time.
				rsByDeploy = null;
				//release Connection
				repository.releaseConnnection(conByDeploy);
				conByDeploy = null;
				
				//populate the map by instance, this will overwrite the value values.
				if(isInstanceConfigSession()){
					conByInstance = repository.getConnection();
					rsByInstance = getConfigResultByInstance(deploymentId, conByInstance);
					while (rsByInstance.next()) {
						//get the information of config item in current instance
						Long id = new Long(rsByInstance.getLong("ELEMENT_ID"));
						String name = rsByInstance.getString("NAME");
						String value = rsByInstance.getString("VALUE");
						if(rsByInstance.wasNull()){
							value = null;
						}
						String defaulValue = rsByInstance.getString("VALUE_DEFAULT");
						if(rsByInstance.wasNull()){
							defaulValue = "";
						}
						Timestamp lastUpdDate = rsByInstance.getTimestamp("LAST_UPDATE_DT");
						String lastUpdUser = rsByInstance.getString("LAST_UPDATE_USER");
						if(rsByInstance.wasNull()){
							lastUpdUser = null;
						}
						boolean isDynamic = ManagementUtil.isDynamic(name, confSchema);
						ConfigItemImpl configItemImpl = new ConfigItemImpl(id, name, value, defaulValue, lastUpdUser, lastUpdDate, isDynamic);	
						this.configItemsMap.remove(name);
						this.configItemsMap.put(name, configItemImpl);
					}
					
					//clean the resources
					ConfigUtils.clean(conByInstance, rsByInstance, null);
					// As with the deployment resources, nulling prevents a second clean and
					// release in finally.
					rsByInstance = null;
					//release Connection
					repository.releaseConnnection(conByInstance);
					conByInstance = null;
				}
			}
		}catch (ConfigurationRepositoryException e) {
			logger.error(e);
			throw e;
		} catch (SQLException e) {
			logger.error(e);
			if(logger.isErrorEnabled()){
				logger.error(e.toString());
			}
			throw new RepositoryStoreException(e);
		}catch (Exception e) {
				logger.error(e);
				if(logger.isErrorEnabled()){
					logger.error(e.getLocalizedMessage());
				}
				throw new ConfigurationRepositoryException(e);
		}
		finally {
			//clean the resources
			if(conByDeploy != null || rsByDeploy != null){
				ConfigUtils.clean(conByDeploy, rsByDeploy, null);
			}
			//release Connection
			if(conByDeploy != null){
				repository.releaseConnnection(conByDeploy);
			}
			if(conByInstance != null || rsByInstance != null){
				ConfigUtils.clean(conByInstance, rsByInstance, null);
			}
			//release Connection
			if(conByInstance != null){
				repository.releaseConnnection(conByInstance);
			}
		}		
	}
	
	/**
	 * If no map has been loaded yet, it does a full load and ignores updatedItems. Otherwise only
	 * names already in the map get a new value from updatedItems; default, user and date stay as
	 * cached, and unknown names are skipped. The values in updatedItems must be Strings.
	 */
	public void refresh(Map updatedItems) throws ConfigurationRepositoryException{
		if(configItemsMap == null){
			loadConfigItemsMap();
		}else{			
			for(Iterator keyIterator=updatedItems.keySet().iterator();keyIterator.hasNext();){ 
				String updateItemName = (String)keyIterator.next(); 
				String updatedItemValue = (String)updatedItems.get(updateItemName);
				// update item in the map 
				ConfigItemImpl configItemimpl = (ConfigItemImpl)configItemsMap.get(updateItemName);
				if (configItemimpl !=null){
					configItemimpl.setValue(updatedItemValue); // update just the element value
					// replace the item in the session cache
					this.configItemsMap.remove(updateItemName);
					this.configItemsMap.put(updateItemName, configItemimpl);
				}
			}
		}
	}
	
	/**
	 * Write the snapshot of the configuration into configHistory.
	 * Dynamic items take their history values at tranStartDate,
	 * all other items at configLoadDate.
	 * @param configHistory
	 * @param configLoadDate
	 * @param tranStartDate
	 */
	protected void doExportEffectiveConfigHistory(Writer configHistory, Date configLoadDate, Date tranStartDate)throws ConfigurationRepositoryException{
		// Works like doExportConfigHistory, except that each item's history date depends on
		// whether it is dynamic.
		String mergedXml = getDeployment().getApplication().getMergedXml();
		Connection con = null;
		String itemName = null;
		String itemValue = null;

		try
		{
			con = repository.getConnection();
			ArrayList itemNames = getAllItemsNames(con);

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setNamespaceAware(true);
			// do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document xmlDocument = docBuilder.parse(new InputSource(new StringReader(mergedXml)));
			Element docElement = xmlDocument.getDocumentElement();
			
		    String schemaContent = getDeployment().getApplication().getSchema();
		    ConfigDefinitionSchema schema = null;
		    try
		    {
		      schema = new ConfigDefinitionSchema(schemaContent);
		    }
		    catch(SAXException e)
		    {
		      if ((logger.isLoggable(Level.CONFIG.intValue())) && (logger.isFinerEnabled())) {
		        logger.finer("RETURN " + ConfigSession.class.getName() + " " + "findItemDefinition" + " " + e.toString());
		      }
		      throw new ManagementException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", "Exception_Configuration_ProcessConfigSchemaFailed"), e);
		    }
			for(int i = 0 ; i < itemNames.size() ; i++){
				itemName = (String)itemNames.get(i);
				// Dynamic items take their value at tranStartDate, and all other items at
				// configLoadDate. A dynamic item changed after the configuration load therefore
				// shows its value as of the transaction start.
				boolean isDynamic = ManagementUtil.isDynamic(itemName, schema);
				itemValue = null;
				if(isDynamic){
					itemValue = getItemHistoryValue(con, itemName, tranStartDate);
				}else{
					itemValue = getItemHistoryValue(con, itemName, configLoadDate);
				}
				if(itemValue != null){
					Attr attr = ManagementUtil.locateConfigItem(docElement, itemName);
					if (attr != null)
					{
						attr.setValue(itemValue);
					}else{
						// extended parameter
						populateExtendedParam(schema, itemName, itemValue, docElement);
					}
				}
			}
			
			// As in doExportConfigHistory, the whole document is written with indentation to the
			// caller's writer, which stays open.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty("indent", "yes");
			DOMSource domSource = new DOMSource(docElement);
			transformer.transform(domSource, new StreamResult(configHistory));
		}
		catch (ConfigurationRepositoryException e) {
			logger.error(e);
			throw e;
		}
		catch (Exception e) {
			logger.error(e);
			if(logger.isErrorEnabled()){
				logger.error(e.getLocalizedMessage());
			}
			throw new ConfigurationRepositoryException(e);
		}
		finally{
			ConfigUtils.clean(con, null, null);
			//release Connection
			repository.releaseConnnection(con);
		}
	}

	/**
	 * Reloads the dynamic items held in the cache from the database,
	 * using the element ids stored in the cache.
	 */
	public void partialRefresh() throws ConfigurationRepositoryException{
		// Fresh rows are collected here and applied to configItemsMap only after the loop, so the
		// map is not modified while its values are being iterated.
		Map changedconfigMap = new HashMap();
		ResultSet rs = null;
		Connection con = null;
		System.out.println("Calling method partialRefresh start ....");
		try {
			// The connection is taken before the null check, so on the full-load path it is
			// acquired and released without being used.
			con = repository.getConnection();
			if(configItemsMap == null){
				loadConfigItemsMap();
			}else{
				Iterator configIterator = configItemsMap.values().iterator();
				while (configIterator.hasNext()) {
					ConfigItemImpl configItemimpl = (ConfigItemImpl) configIterator.next();
					// Only dynamic items that have a database id are re-read, and all other cached
					// entries keep their values.
					if ((configItemimpl.isDynamic())&& configItemimpl.getId() != null) {
						rs = getDynamicConfigResultById(configItemimpl.getId(), con);
						while (rs.next()) {
							// get the information of config item in currentDeployment
							Long id = new Long(rs.getLong("ELEMENT_ID"));
							String name = rs.getString("NAME");
							String value = rs.getString("VALUE");
							if (rs.wasNull()) {
								value = null;
							}
							String defaulValue = rs.getString("VALUE_DEFAULT");
							if (rs.wasNull()) {
								defaulValue = "";
							}
							Timestamp lastUpdDate = rs.getTimestamp("LAST_UPDATE_DT");
							String lastUpdUser = rs.getString("LAST_UPDATE_USER");
							if (rs.wasNull()) {
								lastUpdUser = null;
							}
							// The dynamic flag is fixed to true, because only dynamic items reach
							// this point.
							ConfigItemImpl configItemImplresult = new ConfigItemImpl(id, name, value, defaulValue,
									lastUpdUser, lastUpdDate, true);
							changedconfigMap.put(name, configItemImplresult);
						}
						// each item's result set and statement are closed before the next item's
						ConfigUtils.clean(null, rs, (PreparedStatement) rs.getStatement());
					}
				}
				Iterator i = changedconfigMap.values().iterator();
				while (i.hasNext()) {
					ConfigItemImpl changedconfigItemImp = (ConfigItemImpl) i.next();
					// Each refreshed entry replaces the cached entry with the same name, including
					// its id, default, user and date.
					this.configItemsMap.remove(changedconfigItemImp.getName());
					this.configItemsMap.put(changedconfigItemImp.getName(), changedconfigItemImp);
				}
			}
		}  catch (ConfigurationRepositoryException e) {
			logger.error(e);
			throw e;
		} catch (SQLException e) {
			logger.error(e);
			if(logger.isErrorEnabled()){
				logger.error(e.toString());
			}
			throw new RepositoryStoreException(e);
		}finally {
			//clean the resources
			ConfigUtils.clean(con, rs, null);
			//release Connection
			repository.releaseConnnection(con);
		}		
	}

	/**
	 * Like getConfigResultByDeployment, it returns an open result set on the caller's connection.
	 * partialRefresh closes it, together with its statement, obtained through rs.getStatement().
	 */
	public ResultSet getDynamicConfigResultById(Long elementId, Connection con) throws ConfigurationRepositoryException{
		ResultSet rs = null;
		PreparedStatement preStatement = null;
		
			try {
				preStatement = 	con.prepareStatement(SQL_GET_ALL_DYNAMIC_ITEMS);
				if(preStatement != null){
					preStatement.setLong(1, elementId.longValue());
					rs = preStatement.executeQuery();
				}		
			} catch (SQLException e) {
			logger.error(e);
			if(logger.isErrorEnabled()){
				logger.error(e.toString());
			}
			throw new RepositoryStoreException(e);
		}
			
		return rs;
	}
}
