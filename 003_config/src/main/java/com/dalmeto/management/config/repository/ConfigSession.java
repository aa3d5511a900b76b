package com.dalmeto.management.config.repository;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.cache.GenericCache;
import com.dalmeto.management.config.definition.ConfigDefinitionSchema;
import com.dalmeto.management.config.definition.NodeConformanceException;
import com.dalmeto.management.config.definition.NodeNotFoundException;
import com.dalmeto.management.util.ManagementUtil;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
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
 * Session over a deployment, or over one instance of it. Most calls pass validateState first,
 * which rejects closed sessions and, for writes, read-only ones.
 */
public abstract class ConfigSession implements Serializable {
   
	public static final String copyright = "Licensed Materials -- Property of Example Corp\n(c) Copyright Example Corp. 2005, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	private static final IDWLLogger logger = DWLLoggerManager.getLogger(ConfigSession.class);

	protected static final String EXCEPTION_PROCESS_CONFIG_SCHEMA_FAILED = "Exception_Configuration_ProcessConfigSchemaFailed";

	private boolean readOnly;
	private boolean closed;
	protected Deployment deployment;
	protected Instance instance = null;
	protected String user;
	protected GenericCache configItemsMap;
	protected static String Config_Session_Key = "-1983";

	private static final String VALUE = "value";
	private static final String NAME = "name";
	private static final String EXTENDED_PARAM = "ExtendedParam";
	private static final String EXTENDED_CONFIG_PARAMS = "ExtendedConfigParams";

	protected ConfigSession( Deployment deployment, String user, boolean readOnly) {
		this.deployment = deployment;
		this.user = user;
		this.readOnly = readOnly;		
	}

	protected ConfigSession(Instance instance, String user, boolean readOnly) {
		// A session on an instance also reaches that instance's deployment.
		this.deployment = instance.getDeployment();
		this.user = user;
		this.instance = instance;
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * Return the Deployment instance of this config session.
     * @return The deployment attached to the session.
     */
	public Deployment getDeployment() {
		validateState(true);
		return deployment;
	}

	/**
	 * Return the instance of this config session.
	 * @return The instance attached to the session. null means none instance for it.
	 */
	public Instance getInstance() {
		// Skips validateState, so this still answers after close.
		return instance;
	}

	 /**
     * Return the root node of this config session.
     * @return The Root node of this config session
	 * @throws ConfigurationRepositoryException 
     */
	public Node getRootNode() throws ConfigurationRepositoryException {
		validateState(true);
		
		// An instance session works on the instance's tree, never the deployment's.
		if (instance != null)
			return instance.getRootNode();
		else
			return deployment.getRootNode();
	}

	/**
	 * Get the item by its full canonical name.
	 *
	 * @param canonicalName The desired item's canonical name.
	 * @return The item with the given canonical name.
	 */
	public Item getItem(String canonicalName) throws ConfigurationRepositoryException{
		validateState(true);
		Node root = getRootNode();
		return root.getItem(canonicalName);
	}

	/**
	 * Get the node by its full canonical name.
	 *
     * @param canonicalName The desired node's canonical name.
	 * @return The node with the given canonical name.
	 */
	public Node getNode(String canonicalName) throws ConfigurationRepositoryException {
		validateState(true);
		Node root = getRootNode();
		Node resultNode = root.getNode(canonicalName);

		return resultNode;
	}

	/**
	 * Commit this configuration session
	 */
	public void commitChanges() throws ConfigurationRepositoryException {
		commitChanges(true);
	}

    public void commitChanges(boolean embeddedTx) throws ConfigurationRepositoryException {
		// The only check here that treats the call as a write, so commits fail on read-only or
		// closed sessions. The no-argument form passes true.
		validateState(false);
		onCommitChanges(embeddedTx);
    }


	public void refresh() throws ConfigurationRepositoryException {

		validateState(true);

		Node root = getRootNode();

		// Nothing has been loaded yet, so there is nothing to refresh.
		if( root == null ) {
			return;
		}

		root.refresh();

		if( instance != null ) {
			// The root is detached only after root.refresh has walked its children.
			instance.setRootNode(null);
		}else {
			deployment.setRootNode(null);
		}
	}

	public abstract void refresh(Map spsMap) throws ConfigurationRepositoryException;

	/**
	 * import the configuration into the session.
	 *
	 * @param config A reader to read the configuration file in xml format.
	 */
	public void importConfig(Reader config) throws ConfigurationRepositoryException {
		// Allowed on read-only sessions but refused for instance sessions with
		// UnsupportedOperationException. refresh runs first, so the import goes to the root
		// fetched after it.
		validateState(true, true);

		refresh();
		getRootNode().importConfig(config,new StringReader(getDeployment().getApplication().getSchema()));
	}

	/**
	 * export the configuration from this session.
	 *
	 * @param config A writer to write the configuration file in xml format.
	 */
	public void exportConfig(Writer config) throws ConfigurationRepositoryException {
		validateState(true, false);
		// Makes sure configItemsMap is loaded, because the loop below reads the field directly.
		getConfigItemsMap(); 
		String mergedXml = getDeployment().getApplication().getMergedXml();
		String schemaContent = getDeployment().getApplication().getSchema();
		
		try{
			// parse the configuration schema
			ConfigDefinitionSchema schema = null;
			try{
		        schema = new ConfigDefinitionSchema(schemaContent);
			}catch( SAXException e ) {
		    	if(logger.isLoggable(Level.CONFIG.intValue()) && logger.isFinerEnabled())
		    		logger.finer("RETURN " + ConfigSession.class.getName() + " findItemDefinition " +  e.toString());

	    		throw new ManagementException(
	        			ResourceBundleHelper.resolve(
	        			"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
	        			EXCEPTION_PROCESS_CONFIG_SCHEMA_FAILED), e);
		    }
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setNamespaceAware(true);
            // do not resolve external entities or DTDs
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// Works on a parsed copy of the merged XML; the stored string itself is not changed.
			Document xmlDocument = docBuilder.parse(new InputSource(new StringReader(mergedXml)));
			Element docElement = xmlDocument.getDocumentElement();
			String configItemName = null;
			ConfigItem configItem = null;
			Iterator iterator = configItemsMap.keySet().iterator();
			while (iterator.hasNext()){
				configItemName = (String)iterator.next();
				configItem = (ConfigItem)configItemsMap.get(configItemName);
				// An item that matches an attribute in the merged XML overwrites that attribute's
				// value. Any other item, for example one absent from the merged XML, is written as
				// an ExtendedParam element.
				Attr attr = ManagementUtil.locateConfigItem(docElement, configItemName);
				if(attr != null){
					attr.setValue(configItem.getValue());
				} else {
					// this attribute has not been defined in merged.xml, set config item to extended parameter 
					populateExtendedParam(schema, configItem.getName(), configItem.getValue(), docElement);
				}
			}
			
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = new DOMSource(docElement);
			transformer.transform(domSource, new StreamResult(config));
		}catch (Exception e) {
			logger.error(e);
			throw new ConfigurationRepositoryException(e);
		}
	}

	/**
	 * populate extended param
	 *
	 * @param schema, itemName, itemValue, docElement
	 */
	protected boolean populateExtendedParam(ConfigDefinitionSchema schema,
			String itemName, String itemValue, Element docElement) throws NodeConformanceException, NodeNotFoundException {
		
		NodeList nodeList = docElement.getElementsByTagName(EXTENDED_CONFIG_PARAMS);
		Element extendedConfigParamsEle = null, extendedConfigParamEle = null;
		
		// getElementsByTagName searches all descendants, so the first ExtendedConfigParams
		// anywhere is reused. Only when none exists is one appended under the document element.
		if(nodeList != null && nodeList.getLength() != 0){
			extendedConfigParamsEle = (Element)nodeList.item(0);
		}else{
			extendedConfigParamsEle = (Element)docElement.appendChild(docElement.getOwnerDocument().createElement(EXTENDED_CONFIG_PARAMS));
		}
		
		// Always appends, so a repeated item name produces a second ExtendedParam. The method
		// always returns true.
		extendedConfigParamEle = (Element)extendedConfigParamsEle.appendChild(docElement.getOwnerDocument().createElement(EXTENDED_PARAM));	
		extendedConfigParamEle.setAttribute(NAME, itemName);
		extendedConfigParamEle.setAttribute(VALUE, itemValue);
		
		return true;
	}

	/**
	 * export the configuration history of this session from the given timestamp
	 * parameter.
	 *
	 * @param configHistory       A writer to write the configuration history file in CSV format.
	 * @param latestTimeStampToProcess The time stamp to start the process.
	 */
	public void exportConfigHistory(Writer configHistory, Date latestTimeStampToProcess) throws ConfigurationRepositoryException {
		validateState(true, false);

		// A start time later than now is rejected, while exactly now is accepted. A null date
		// throws NullPointerException.
		if (latestTimeStampToProcess.after(new Date(System.currentTimeMillis()))) {
			if (logger.isErrorEnabled())
				 logger.error(ErrorConstants.DATE_IS_INVALID);
			throw new ConfigurationRepositoryException(ErrorConstants.DATE_IS_INVALID);
		}

		doExportConfigHistory(configHistory, latestTimeStampToProcess);
	}

	/**
	 * implementaion of exporting the configuration history of this session from the given timestamp
	 * parameter.
	 *
	 * @param configHistory       A writer to write the configuration history file in CSV format.
	 * @param latestTimeStampToProcess The time stamp to start the process.
	 */
	protected abstract void doExportConfigHistory(Writer configHistory, Date latestTimeStampToProcess) throws ConfigurationRepositoryException;
	
	public abstract void reportChangeHistory(Writer csvChangeHistoryWriter, Date startDate,Date endDate) throws ConfigurationRepositoryException;
    
	/**
	 * close this config session.
	 */
	public void close() {
		// The session is marked closed before onClose runs, so later calls are refused even if the
		// hook throws. Calling close twice runs onClose twice.
		closed = true;

		onClose();
	}

	// hooks for subclasses.
	protected abstract void onCommitChanges(boolean embeddedTx) throws ConfigurationRepositoryException;

    protected void onClose() {
    	// do nothing by default.
    }

	private void validateState(boolean readOnlyOperation) {
		validateState(readOnlyOperation, false);
	}

	/**
	 * Checks run in a fixed order: closed, then read-only for writes only, then the instance
	 * restriction.
	 */
	private void validateState(boolean readOnlyOperation, boolean deploymentOnlyOperation) {
		if( isClosed() ) {
                if(logger.isErrorEnabled())
                	logger.error(ErrorConstants.CLOSED_ERROR);
		    throw new IllegalStateException(ErrorConstants.CLOSED_ERROR);
		}
		
		if( !readOnlyOperation ) {
			if( isReadOnly() ) {
            	 if(logger.isErrorEnabled())
                 logger.error(ErrorConstants.READ_ONLY_ERROR);
				throw new IllegalStateException(ErrorConstants.READ_ONLY_ERROR);
			}
		}

		if( deploymentOnlyOperation ) {
			if( instance != null ) {
            	 if(logger.isErrorEnabled())
                 logger.error(ErrorConstants.OPERATION_NOT_SUPPORT_FOR_INSTANCE);
				throw new UnsupportedOperationException(ErrorConstants.OPERATION_NOT_SUPPORT_FOR_INSTANCE);
			}
		}
	}

    public GenericCache getConfigItemsMap() throws ConfigurationRepositoryException {
        // Loaded on first use; loadConfigItemsMap must assign configItemsMap, or callers receive
        // null.
        if (configItemsMap == null) {        	
        	loadConfigItemsMap();
        }
        return configItemsMap;
    }

    protected abstract void loadConfigItemsMap() throws ConfigurationRepositoryException;
    
    public abstract void partialRefresh() throws ConfigurationRepositoryException;
    
    /**
	 * Export the effective configuration history of this session.
	 *
	 * @param configHistory          A writer to write the configuration history to.
	 * @param configLoadedDate       The configuration load date.
	 * @param saveTimeStampToProcess The time stamp to process.
	 */
    public void exportEffectiveConfigHistory(Writer configHistory, Date configLoadedDate, Date saveTimeStampToProcess) throws ConfigurationRepositoryException {
		validateState(true, false);
		doExportEffectiveConfigHistory(configHistory, configLoadedDate, saveTimeStampToProcess);
		
	}
    
     /**
	 * implementaion of exporting the effective configuration history of this session
	 *
	 * @param configHistory    A writer to write the configuration history to.
	 * @param configLoadedDate The configuration load date.
	 * @param saveTimeStampTo  The time stamp to process.
	 * @throws ConfigurationRepositoryException
	 */
	protected abstract void doExportEffectiveConfigHistory(Writer configHistory, Date configLoadedDate, Date saveTimeStampTo) throws ConfigurationRepositoryException;

}
