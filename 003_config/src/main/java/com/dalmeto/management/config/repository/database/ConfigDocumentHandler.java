package com.dalmeto.management.config.repository.database;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.definition.ConfigDefinitionSchema;
import com.dalmeto.management.config.definition.ConfigDefinitionSchemaItem;
import com.dalmeto.management.config.definition.NodeConformanceException;
import com.dalmeto.management.config.definition.NodeNotFoundException;
import com.dalmeto.management.config.repository.ConfigSession;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.Item;
import com.dalmeto.management.config.repository.Node;
import com.dalmeto.management.util.ManagementUtil;

import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class implements the SAX event handler model and is used to parse
 * config documents into nodes and items.
 */
public class ConfigDocumentHandler extends DefaultHandler {
    /**
     * A string that contains copyright statement.
     */
    public static final java.lang.String copyright = "Licensed Materials -- Property of Acme Software\n"
            + "(c) Copyright Acme Software 2005, 2011\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software";

    /**
     * Private field <code>logger</code>.
     */
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(ConfigDocumentHandler.class);

    /** root element */
    private Node root;

    /** current element */
    private Node current;

    /** full xml path to current element */
    private StringBuffer xmlPath;

    /** Flag that indicates whether we have reached the current element yet */
    private boolean currentReached;

    /**
     * Flag that indicates whether the next element we parse will be the first
     */
    private boolean isFirstElement = false;

    private String schema;

    private ConfigDefinitionSchema configSchema;

    protected static final String EXCEPTION_PROCESS_CONFIG_SCHEMA_FAILED = "Exception_Configuration_ProcessConfigSchemaFailed";

    /**
     * Constructor
     * 
     * @param current Current element
     * @param schema Schema used to build the config definition schema
     */
    public ConfigDocumentHandler(Node current, String schema)
            throws ManagementException {
        // root node of the schema - If the root in ConfigDoc is < Server >
        // then Server becomes the root node inside the Document here.
        this.root = current.getRootNode();
        this.current = current;
        this.schema = schema;
        this.configSchema = null;

        try {
            configSchema = new ConfigDefinitionSchema(schema);
        } catch (SAXException e) {
            if (logger.isLoggable(Level.CONFIG.intValue())
                    && logger.isFinerEnabled()) {
                logger.finer("RETURN " + ConfigSession.class.getName()
                        + " findItemDefinition " + e.toString());
            }
            throw new ManagementException(
                    ResourceBundleHelper
                            .resolve(
                                    "com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
                                    EXCEPTION_PROCESS_CONFIG_SCHEMA_FAILED), e);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    public void startDocument() throws SAXException {
        // Resets the per-document parse state. The starting node, current, is not reset here.
        currentReached = false;
        isFirstElement = true;

        xmlPath = new StringBuffer();
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String,
     *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes attrs) throws SAXException {

        // The document element's name is never appended to xmlPath, so paths start below it. For
        // example, <Server><Common><Connection/> yields "/Common/Connection". Its attributes are
        // read only when this handler was built for the root node.
        if (isFirstElement) {
            // For the first element in the document, assume it is the
            // root element and compare it against the current.
            if (current == root) {
                processAttributes(attrs);
                currentReached = true;
            }

            // This is cleared only after processAttributes has run, because processAttributes
            // checks the flag to skip namespace and version attributes on the document element.
            isFirstElement = false;
            return;
        }

        xmlPath.append("/" + qName);

        // If we haven't reached the current node yet, keep looking
        if (!currentReached && !current.getCanonicalName().equals(xmlPath.toString()))
            return;

        currentReached = true;

        try {
            // First, we must find out if we should be appending to a
            // position inside the same node,
            // or whether it is a new node altogether.
            // Documents will have elements like Common and Connection,
            // that recur multiple times within a tree.
            current = root.findNode(xmlPath.toString());

            if (current == null) {
                current = root.addNode(xmlPath.toString(), true);
            }
        } catch (ManagementException e) {
            logger.error(e);
            throw new SAXException(e);
        }

        // process attributes
        processAttributes(attrs);
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public void endElement(String namespaceURI, String name, String rawName)
            throws SAXException {
        // Before the current node is reached, an ending element only leaves the path.
        if (!currentReached) {
            xmlPath.setLength(Math.max(0, xmlPath.lastIndexOf("/")));
            return;
        }
        // The root has no parent. Ending an element while current is the root leaves both current
        // and xmlPath unchanged.
        Node parent = current.getParentNode();
        if (parent != null) {
            current = parent;
            // The path is rebuilt from the parent's canonical name rather than trimmed, so it
            // always follows the node tree.
            xmlPath = new StringBuffer(current.getCanonicalName());
        }
    }

    /**
     * Process the attributes for a given node
     * 
     * @param attrs XML attributes
     * @throws SAXException exception
     */
    private void processAttributes(Attributes attrs) throws SAXException {
        int attrNum = attrs.getLength();

        // An ExtendedParam element becomes a single item on the root node. Its "name" attribute is
        // the key and its "value" attribute is the value; no items go on the element's own node.
        if (current.getName().equals("ExtendedParam")) {
            String extendedParamName = null;
            String extendedParamValue = null;
            // Name is the name of the parameter
            // Value is the value of the parameter
            for (int i = 0; i < attrNum; i++) {
                String itemValue = attrs.getValue(i);
                String itemName = attrs.getQName(i);

                // set the name of the extended param
                if (itemName.equals("name")) {
                    extendedParamName = itemValue;
                }

                // set the value of the extended param
                if (itemName.equals("value")) {
                    extendedParamValue = itemValue;
                }
            }
            // A missing or blank name drops the element. A missing "value" attribute leaves the
            // value null.
            if (extendedParamName != null
                    && !extendedParamName.trim().equals("")) {
                try {
                    Item item;
                    // If the name already exists, the item is overwritten, so when a parameter
                    // repeats the last value wins.
                    item = root.findItem(extendedParamName);
                    if (item == null) {
                        ConfigDefinitionSchemaItem schemaItem=configSchema.getItem(extendedParamName, false);
                        // Extended parameters can be added without registering them in the schema
                        // Such extended parameters are saved as dynamic. 
                        if(schemaItem==null){
                            root.addItem(extendedParamName, null, extendedParamValue, true, true, true);
                        } else {
                            boolean isDynamic=ManagementUtil.isDynamic(extendedParamName,configSchema);
                            root.addItem(extendedParamName, null, extendedParamValue, true, isDynamic);
                        }
                    } else
                        item.setValue(extendedParamValue);
                } catch (ConfigurationRepositoryException e) {
                    logger.error(e);
                    throw new SAXException(e);
                } catch (NodeConformanceException e) {
                    logger.error(e);
                    throw new SAXException(e);
                } catch (NodeNotFoundException e) {
                    logger.error(e);
                    throw new SAXException(e);
                }
            }
        } else {
            for (int i = 0; i < attrNum; i++) {
                String itemValue = attrs.getValue(i);
                String itemName = attrs.getQName(i);

                // filter out namespace attributes and version, if this node is
                // the root node (first)
                if (isFirstElement
                        && (itemName.startsWith("xmlns:")
                                || itemName.startsWith("xsi:") || itemName
                                    .equalsIgnoreCase("version")))
                    continue;

                try {
                    Item item = current.findItem(itemName);

                    if (item == null) {
                        // New item names are qualified with the node path. For example, "port" on
                        // "/Common/Connection" becomes "/Common/Connection/port".
                        itemName = current.getCanonicalName() + "/" + itemName;
                        
                        boolean isDynamic=ManagementUtil.isDynamic(itemName,configSchema);
                        current.addItem(itemName, null, itemValue, true, isDynamic);

                    } else {

                        item.setValue(itemValue);

                    }
                } catch (ManagementException e) {
                    logger.error(e);
                    throw new SAXException(e);
                }
            }
        }
    }
}
