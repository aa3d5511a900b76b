package com.dalmeto.management.config.repository;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.definition.ConfigDefinitionSchema;
import com.dalmeto.management.config.definition.ConfigDefinitionSchemaElement;
import com.dalmeto.management.config.definition.ConfigDefinitionSchemaNode;
import com.dalmeto.management.config.definition.NoItemDefinitionExistException;
import com.dalmeto.management.config.repository.database.ConfigDocumentHandler;
import com.dalmeto.management.config.repository.database.ConfigErrorHandler;
import com.dalmeto.management.util.ManagementUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Represents a node within a configuration tree structure.
 */

public abstract class Node extends ConfigElement {
	public final static String copyright = "Licensed Materials -- Property of Example Software Co.\n"
		+ "(c) Copyright Example Software Co. 2005, 2011\nUS Government Users Restricted Rights - "
		+ "Use, duplication or disclosure restricted by GSA ADP " + "Schedule Contract with Example Software Co.";

	private static final String NEW_LINE_STRING = "\n";
	private static final String INDENT_STRING = "\t";
	private static final String SCHEMA_HEAD_FIRSTLINE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String SCHEMA_HEAD_INSTANCE = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
	private static final String SCHEMA_HEAD_LOCATION = "xsi:noNamespaceSchemaLocation=";
	private static final String SCHEMA_NAME = "dwl-config.xsd";

	private final static IDWLLogger logger = DWLLoggerManager.getLogger(Node.class);

	protected Deployment deployment;
	protected Instance instance;
	static private final String EXCEPTION_INVALIDNODE = "Exception_Node_InvalidNode";
	static private final String EXCEPTION_ITEM_NOT_FOUND = "Exception_Node_ItemNotFound";
	static private final String EXCEPTION_NODE_NOT_FOUND = "Exception_Node_NodeNotFound";

	protected Node(String name, Node parent, boolean isNew, String lastUpdateUser, boolean readOnly) {
		super(name, parent, isNew, lastUpdateUser, readOnly);
		// Both child sets are null while the superclass constructor runs. childNodes gets its set
		// from its field initializer, childItems here.
		childItems = new HashSet();
	}

	/**
	 * Add a new Item to this node.
	 * 
	 * @param name
	 *            the name of the item.
	 * 
	 * @param value
	 *            the value of the item.
	 * 
	 * @return the newly added Item.
	 * 
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if there is a
	 *             problem creating the item.
	 */
	public abstract Item addItem(String name, String value, String type, boolean isInstanceSpecific, boolean isDynamic)
		throws ConfigurationRepositoryException;
	
	/**
	 * Add a new encrypted Item to this node.
	 * 
	 * @param name
	 *            the name of the item.
	 * 
	 * @param value
	 *            the value of the item.
	 * 
	 * @return the newly added Item.
	 * 
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if there is a
	 *             problem creating the item.
	 */
	public abstract Item addItem(String name, String value, String type, boolean isInstanceSpecific, boolean isDynamic, boolean isEncrypted)
		throws ConfigurationRepositoryException;

	/**
	 * Add an extended Item to this node.
	 * 
	 * @param name
	 *            the name of the item.
	 * 
	 * @param value
	 *            the value of the item.
	 * 
	 * @return the newly added Item.
	 * 
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if there is a
	 *             problem creating the item.
	 */
	public abstract Item addExtendedItem(String name, String value, String type, boolean isInstanceSpecific, boolean isDynamic)
		throws ConfigurationRepositoryException;

	/**
	 * Add a new Node under this node.
	 * 
	 * @param name
	 *            the name of the node.
	 * 
	 * @return the newly added Node.
	 * 
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if there is a
	 *             problem creating the node.
	 */
	public abstract Node addNode(String name, boolean isInstanceSpecific) throws ConfigurationRepositoryException;

	/**
	 * Return all child items contains by this node.
	 * 
	 * @return a Set of child Items.
	 */
	public Set getChildItems() {
		// Returns a new set holding only non-deleted items, the same Item objects as in
		// childItems.
		Set resultItems = new HashSet();
		Iterator i = childItems.iterator();
		while (i.hasNext()) {
			Item item = (Item) i.next();
			if (!item.isDeleted()) {
				resultItems.add(item);
			}
		}

		return resultItems;
	}

	/**
	 * Return all child nodes contains by this node
	 * 
	 * @return a Set of child Nodes.
	 */
	public Set getChildNodes() {
		Set resultNodes = new HashSet();
		Iterator i = childNodes.iterator();
		while (i.hasNext()) {
			Node node = (Node) i.next();
			if (!node.isDeleted()) {
				resultNodes.add(node);
			}
		}

		return resultNodes;
	}

	/**
	 * Return an Item.
	 * 
	 * @param name
	 *            the name or canonical name of the Item to be returned.
	 * 
	 * @return the Item.
	 * 
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if there is a
	 *             problem obtaining the Item or it can not be found.
	 */
	public Item getItem(String name) throws ConfigurationRepositoryException {
		return getItem(name, true);
	}

	/**
	 * Return an Item.
	 * 
	 * @param name
	 *            the name or canonical name of the Item to be returned.
	 * @param throwError
	 *            true if an exception should be thrown when the item can not
	 *            be found. Otherwise, return null if the item can not be found.
	 * 
	 * 
	 * @return the Item or null if an Item with that name can not be found.
	 * 
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if there is a
	 *             problem obtaining the Item.
	 */
	public Item getItem(String name, boolean throwError) throws ConfigurationRepositoryException {

		// Items directly under the root are checked first, by exact name, so they shadow this
		// node's own item of the same name. For example, getItem("x") on any node returns the
		// root's "x" when one exists.
		Item item = getExtendedItem(name);
		if (item == null) {
			// A name containing "/" must start with it: "/a/b/x" is canonical and "a/b/x" is
			// rejected. A null name ends in a NullPointerException.
			if (name.indexOf("/") != -1 && !name.startsWith("/")) {
				throw new ConfigurationRepositoryException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
					EXCEPTION_INVALIDNODE, new Object[] { name }));
			}

			// Without "/" the name is relative to this node. With "/", resolution starts from the
			// root whichever node this is.
			if (name.indexOf("/") == -1) {
				return getItemByRelativeName(name, throwError);
			} else {
				return getItemByCanonicalName(name, throwError);
			}
		} else {
			return item;
		}
	}

	/**
	 * Looks only at the root node's direct items and returns null on a miss.
	 */
	private Item getExtendedItem(String name) {
		Item extendedItem = null;
		try {
			extendedItem = getRootNode().getItemByRelativeName(name, false);
		} catch (ElementNotFoundException e) {
			e.printStackTrace();
		}
		return extendedItem;
	}

	/**
	 * Return a child Item.
	 * 
	 * @param name
	 *            the name of the child Item to be returned.
	 * 
	 * @return the child Item or null if an Item with that name can not be
	 *         found.
	 */
	private Item retriveItembyRelativeName(String name) {
		Item item = null;

		Iterator i = childItems.iterator();
		while (i.hasNext()) {
			item = (Item) i.next();

			// Deleted items are skipped. item is reset on each miss, so the loop ends with null
			// when nothing matched.
			if (!item.isDeleted() && name.equals(item.getName())) {
				break;
			} else {
				item = null;
			}
		}

		return item;

	}

	/**
	 * Return a child Item for a given Canonical name.
	 * 
	 * @param name
	 *            the Canonical name of the Item to be returned.
	 * 
	 * @return the Item or null if an Item with that name can not be found.
	 */
	private Item retriveItembyCanonicalName(String name) {
		Item item = null;
		int lastIndex = name.lastIndexOf("/");
		String parentNodeName = name.substring(0, lastIndex);
		String itemName = name.substring(lastIndex + 1);

		Node parent = retriveNodebyCanonicalName(parentNodeName);
		if (parent != null) {
			item = parent.retriveItembyRelativeName(itemName);
		}

		return item;
	}

	/**
	 * Return a child Node.
	 * 
	 * @param name
	 *            the name of the child Node to be returned.
	 * 
	 * @return the child Node or null if an Node with that name can not be
	 *         found.
	 */
	private Node retriveNodebyRelativeName(String name) {
		Node node = null;

		Iterator i = childNodes.iterator();
		while (i.hasNext()) {
			node = (Node) i.next();

			if (!node.isDeleted() && name.equals(node.getName())) {
				break;
			} else {
				node = null;
			}
		}

		return node;
	}

	/**
	 * Return a child Node for a given canonical name.
	 * 
	 * @param name
	 *            the canonical name of the child Node to be returned.
	 * 
	 * @return the child Node or null if an Node with that name can not be
	 *         found.
	 */
	private Node retriveNodebyCanonicalName(String name) {
		// Resolution always starts at the root, not at this node, and a missing leading "/" is
		// ignored. An empty path or "/" returns the root itself, and the walk ends with null at
		// the first missing segment.
		Node parent = getRootNode();

		StringTokenizer st = new StringTokenizer(name, "/");
		while (parent != null && st.hasMoreElements()) {
			String nodeName = (String) st.nextElement();
			parent = parent.retriveNodebyRelativeName(nodeName);
		}
		return parent;
	}

	/**
	 * Return an Item.
	 * 
	 * @param name
	 *            the name or canonical name of the Item to be returned.
	 * 
	 * @return the Item or null if an Item with that name can not be found.
	 */
	public Item findItem(String name) {
		// Unlike getItem, this never throws and accepts canonical names without a leading "/".
		// "/x" resolves through the root to the root's item "x".
		Item item = getExtendedItem(name);
		if (item != null) {
			return item;
		} else {
			if (name.indexOf("/") == -1) {
				return retriveItembyRelativeName(name);
			} else {
				return retriveItembyCanonicalName(name);
			}
		}
	}

	/**
	 * Return a child Node.
	 * 
	 * @param name
	 *            the name or canonical name of the child Node to be returned.
	 * 
	 * @return the child Node.
	 * 
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if an error
	 *             occurs obtaining the Node.
	 */
	public Node getNode(String name) throws ConfigurationRepositoryException {
		return getNode(name, true);
	}

	/**
	 * Return a child Node.
	 * 
	 * @param name
	 *            the name or canonical name of the child Node to be returned.
	 * @param throwError
	 *            true if an exception should be thrown when the node can not
	 *            be found. Otherwise, return null if the node can not be found.
	 * 
	 * @return the child Node.
	 * 
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if an error
	 *             occurs obtaining the Node.
	 */
	public Node getNode(String name, boolean throwError) throws ConfigurationRepositoryException {

		if (name.indexOf("/") != -1 && !name.startsWith("/")) {
			throw new ConfigurationRepositoryException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
				EXCEPTION_INVALIDNODE, new Object[] { name }));
		}
		// Same name rules as getItem but without the root-level shortcut, so a relative name
		// searches only this node's children.
		if (name.indexOf("/") == -1) {
			return getNodeByRelativeName(name, throwError);
		} else {
			return getNodeByCanonicalName(name, throwError);
		}
	}

	/**
	 * Return a child Node or null of that child Node is not found.
	 * 
	 * @param name
	 *            the name of the child Node to be found.
	 * 
	 * @return the child Node or null if there is no child Node with that name.
	 */
	public Node findNode(String name) {
		// Never throws. Unlike getNode, a name like "a/b" is accepted and resolved from the root.
		if (name.indexOf("/") == -1) {
			return retriveNodebyRelativeName(name);
		} else {
			return retriveNodebyCanonicalName(name);
		}
	}

	public Object clone() {
		// super.clone leaves the copy sharing this node's child sets, so fresh sets are installed
		// before deep-copying. Each copied child is re-parented to the copy, and deleted children
		// are copied too because the raw sets are iterated.
		Node nodeCopy = (Node) super.clone();
		nodeCopy.childNodes = new HashSet();
		nodeCopy.childItems = new HashSet();
		Iterator i = childNodes.iterator();
		while (i.hasNext()) {
			Node childNodeCopy = (Node) ((Node) (i.next())).clone();
			nodeCopy.childNodes.add(childNodeCopy);
			childNodeCopy.parentNode = nodeCopy;
		}
		i = childItems.iterator();
		while (i.hasNext()) {
			Item childItemCopy = (Item) ((Item) (i.next())).clone();
			nodeCopy.childItems.add(childItemCopy);
			childItemCopy.parentNode = nodeCopy;
		}
		return nodeCopy;
	}

	public void delete() throws ConfigurationRepositoryException {
		// Iterates the filtered copies from getChildItems and getChildNodes. Deleted children are
		// therefore not deleted again, and changes to the child sets during a child's delete
		// cannot disturb these loops. Children are deleted before this node's own super.delete.
		Iterator i = getChildItems().iterator();
		while (i.hasNext()) {
			Item childItem = (Item) i.next();
			childItem.delete();
		}
		i = getChildNodes().iterator();
		while (i.hasNext()) {
			Node childNode = (Node) i.next();
			childNode.delete();
		}
		super.delete();
	}

	/**
	 * Export configuration item values in the specified output stream as XML
	 * stream.
	 * 
	 * @param config
	 *            specifies the output stream that the configuration be written
	 *            to.
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if any exception
	 *             occurs.
	 */
	public void exportConfig(Writer config) throws ConfigurationRepositoryException {
		BufferedWriter bw = new BufferedWriter(config);
		// getApplication throws UnsupportedOperationException unless this is the root node, so
		// export works only from the root. The writer is flushed but left open.
		toXML(getApplication(), bw);
		try {
			bw.flush();
		} catch (IOException e) {
			logger.error(e);
			if (logger.isErrorEnabled()) {
				logger.error(e.toString());
			}
			throw new ConfigurationRepositoryException(e);
		}
	}

	/**
	 * Import configuration from the specified input stream.
	 * 
	 * @param config
	 *            specifies the input stream that configuration item information
	 *            will be read from.
	 * 
	 * @param configSchema
	 *            specifies the input stream that the configuration schema will
	 *            be read from.
	 * 
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if there is a
	 *             problem loading the configuration.
	 */
	public void importConfig(Reader config, Reader configSchema) throws ConfigurationRepositoryException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			XMLReader theParser = saxParser.getXMLReader();
			theParser.setErrorHandler(new ConfigErrorHandler());

			// The whole schema is read into memory, up to 512 chars per read, because the document
			// handler takes it as a string. The loop ends when read returns -1 at end of stream,
			// and neither reader is closed here.
			int bfferSize = 512;

			StringBuffer sb = new StringBuffer();
			char[] b = new char[bfferSize];
			int n;

			// Read a block. if it gets any chars, append them.
			while ((n = configSchema.read(b)) > 0) {
				sb.append(b, 0, n);
			}
			String schema = sb.toString();

			saxParser.parse(new InputSource(config), new ConfigDocumentHandler(this, schema));
		} catch (Exception e) {
			// Any failure during setup, reading or parsing is logged and rethrown wrapped in
			// ConfigurationRepositoryException.
			logger.error(e);
			if (logger.isErrorEnabled()) {
				logger.error(e.toString());
			}
			throw new ConfigurationRepositoryException(e);
		}

	}

	public Application getApplication() {
		// Deployment and instance are held only by the root node. On every child node these
		// accessors throw UnsupportedOperationException.
		if (parentNode != null) {
			throw new UnsupportedOperationException();
		}
		return deployment.getApplication();
	}

	public Deployment getDeployment() {
		if (parentNode != null) {
			throw new UnsupportedOperationException();
		}
		return deployment;
	}

	public void setDeployment(Deployment deployment) {
		if (parentNode != null) {
			throw new UnsupportedOperationException();
		}
		this.deployment = deployment;
	}

	public Instance getInstance() {
		if (parentNode != null) {
			throw new UnsupportedOperationException();
		}
		return instance;
	}

	public void setInstance(Instance instance) {
		if (parentNode != null) {
			throw new UnsupportedOperationException();
		}
		this.instance = instance;
		// The deployment is taken from the instance so the two always agree. A null instance
		// throws NullPointerException.
		this.deployment = instance.getDeployment();
	}

	protected abstract Item loadItem(String name) throws ConfigurationRepositoryException;

	protected abstract Node loadNode(String name) throws ConfigurationRepositoryException;

	void refresh() {
		// The recursion clears descendants first, then this node drops all its children.
		// Afterwards every getter sees an empty node.
		Iterator i = childNodes.iterator();
		while (i.hasNext()) {
			Node childNode = (Node) i.next();
			childNode.refresh();
		}
		childItems.clear();
		childNodes.clear();
	}

	protected void removeFromParent() {
		// Detaches only from the parent's node set. On the root this throws NullPointerException
		// because parentNode is null.
		parentNode.childNodes.remove(this);
	}

	/**
	 * Return the Configuration definition schema from the given application.
	 * 
	 * @param application
	 *            application to get the config defination schema from.
	 * @return the Configuration defination schema.
	 * 
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if there is a
	 *             problem getting the Configuration defination schema for the
	 *             passed application.
	 */
	private ConfigDefinitionSchema getConfigSchemaDef(Application application) throws ConfigurationRepositoryException {
		ConfigDefinitionSchema configDefSchema = null;
		String schema = application.getSchema();
		try {
			// The application's schema is parsed anew on every call, and any failure is wrapped.
			configDefSchema = new ConfigDefinitionSchema(schema);
		} catch (Exception e) {
			logger.error(e);
			if (logger.isErrorEnabled()) {
				logger.error(e.toString());
			}
			throw new ConfigurationRepositoryException(e);
		}

		return configDefSchema;
	}

	/**
	 * Return a child Node for a given relative name.
	 * 
	 * @param name
	 *            the relative name of the child Node to be returned.
	 * 
	 * @param throwError,
	 *            if the value is set to true, and the name is not found in the
	 *            child node and exception will be thrown. return the child Node
	 *            or null if an Node with that name can not be found and
	 *            throwError flag is set to false.
	 */
	private Node getNodeByRelativeName(String name, boolean throwError) throws ElementNotFoundException {
		Node node = null;
		boolean findNode = false;

		Iterator i = childNodes.iterator();
		while (i.hasNext()) {
			node = (Node) i.next();

			// node keeps the last child visited even when nothing matched, so only findNode
			// decides the result.
			if (!node.isDeleted() && name.equals(node.getName())) {
				findNode = true;
				break;
			}

		}

		if (!findNode) {
			if (throwError) {
				if (logger.isFineEnabled()) {
					logger.fine("Couldn't find node " + getCanonicalName() + "/" + name);
				}

				throw new ElementNotFoundException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
					EXCEPTION_NODE_NOT_FOUND, new Object[] { getCanonicalName() + "/" + name }));
			} else {
				return null;
			}
		}

		return node;
	}

	/**
	 * Return a child Node for a given canonical name.
	 * 
	 * @param name
	 *            the canonical name of the child Node to be returned.
	 * @return the child Node or null if an Node with that name can not be
	 *         found.
	 */
	private Node getNodeByCanonicalName(String name, boolean throwError) throws ConfigurationRepositoryException {
		Node parent = getRootNode();
		// A path with no segments, such as "/" or "", is the root itself.
		Node node = parent;

		// StringTokenizer drops empty segments, so "/a//b" and "/a/b/" walk the same nodes, "a"
		// then "b".
		StringTokenizer st = new StringTokenizer(name, "/");
		while (st.hasMoreElements()) {
			String nodeName = (String) st.nextElement();
			// Each segment is looked up by relative name under the node reached so far. With
			// throwError set, a missing segment already throws there, naming that node's path.
			node = parent.getNode(nodeName, throwError);
			if (node != null) {
				parent = node;
			} else {
				if (throwError) {
					throw new ElementNotFoundException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
						EXCEPTION_NODE_NOT_FOUND, new Object[] { name }));
				} else {
					return null;
				}
			}

		}
		return node;
	}

	/**
	 * Return an Item.
	 * 
	 * @param name
	 *            the name of the Item to be returned.
	 * 
	 * @param throwError,
	 *            if the value is set to true, and the name of the item is not
	 *            found, then and exception will be thrown.
	 * 
	 * 
	 * @return the Item or null if an Item with that name can not be found.
	 */
	private Item getItemByRelativeName(String name, boolean throwError) throws ElementNotFoundException {
		Item item = null;
		boolean findItem = false;

		Iterator i = childItems.iterator();
		while (i.hasNext()) {
			item = (Item) i.next();
			// As with nodes, item holds the last child visited, and only findItem says whether it
			// matched.
			if (!item.isDeleted() && name.equals(item.getName())) {
				findItem = true;
				break;
			}
		}

		if (!findItem && throwError) {

			if (logger.isFineEnabled()) {
				logger.fine("Couldn't find item " + getCanonicalName() + "/" + name);
			}
			throw new ElementNotFoundException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
				EXCEPTION_ITEM_NOT_FOUND, new Object[] { getCanonicalName() + "/" + name }));
		}

		return (!findItem) ? null : item;
	}

	/**
	 * Return an Item for the given canonical name.
	 * 
	 * @param name
	 *            the canonical name of the item.
	 * 
	 * @param throwError,
	 *            if the value is set to true, and the name of the item is not
	 *            found, then and exception will be thrown.
	 * 
	 * @return the Item or null if an Item with that name can not be found.
	 * 
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if there is a
	 *             problem obtaining the Item.
	 */

	private Item getItemByCanonicalName(String name, boolean throwError) throws ConfigurationRepositoryException {
		// Splits at the last "/": "/a/b/x" gives the parent path "/a/b" and the item name "x".
		int lastIndex = name.lastIndexOf("/");
		String parentNodeName = name.substring(0, lastIndex);
		String itemName = name.substring(lastIndex + 1);
		Node parentNode = getNodeByCanonicalName(parentNodeName, throwError);
		if (parentNode != null) {
			return parentNode.getItemByRelativeName(itemName, throwError);
		}

		return null;
	}

	/**
	 * Return a ordered list of all child Node names for the specific conf node
	 * in the app schema.
	 * 
	 * @return orderedChildNodeslist.
	 * 
	 * @throws ConfigurationRepositoryException
	 *             a ConfigurationRepositoryException is thrown if any exception
	 *             occurs.
	 */
	private ArrayList getOrderedChildNodesNameList(Application application) throws ConfigurationRepositoryException {
		ArrayList orderedChildNodesNameList = new ArrayList();
		ConfigDefinitionSchemaNode schemaNode;
		/*
		 * assumes the root node name stays the same across applications.
		 */
		String elementName = "/" + "MDMMergedConfiguration" + this.getCanonicalName();

		try {
			schemaNode = getConfigSchemaDef(application).getNode(elementName, false);
			// Returns null, not an empty list, when the schema has no element for this node.
			if (schemaNode == null) {
				return null;
			}
			List elementList = schemaNode.getAllChildNodes();

			for (int i = 0; i < elementList.size(); i++) {
				ConfigDefinitionSchemaElement configDefElement = (ConfigDefinitionSchemaElement) elementList.get(i);
				orderedChildNodesNameList.add(configDefElement.getName());
			}
		} catch (ManagementException e) {
			logger.error(e);
			if (logger.isErrorEnabled()) {
				logger.error(e.toString());
			}
			throw new ConfigurationRepositoryException(e);
		}
		return orderedChildNodesNameList;
	}

	/**
	 * Return the XML Header for export of configuration.
	 */
	private String getXMLHeader() {
		// Produces the normalized node name, the xsi namespace declaration and
		// noNamespaceSchemaLocation="dwl-config.xsd", separated by spaces, without angle brackets.
		StringBuffer sb = new StringBuffer();

		// -----------------------<RootNodeName >---------------------
		sb.append(ConfigDefinitionSchema.normalizeName(name));
		sb.append(" ");

		// -----------------<head instructions>-----------------------
		sb.append(SCHEMA_HEAD_INSTANCE);
		sb.append(" ");
		sb.append(SCHEMA_HEAD_LOCATION);
		sb.append("\"");
		sb.append(SCHEMA_NAME);
		sb.append("\"");
		// -----------------</head instructions>-----------------------
		return sb.toString();
	}

	private void appendIndention(StringBuffer sb, int indentionCount) {
		// A count of 0 or less appends nothing, and 2 appends two tabs.
		for (int i = 0; i < indentionCount; i++) {
			sb.append(INDENT_STRING);
		}
	}

	/**
	 * Mark the given node, its child nodes and items for deletion.
	 * 
	 * @param node -
	 *            a config model node
	 */
	private void markDelete(Node node) {
		// Sets dirtyMarkers to 3 on the node, its items and every descendant, depth first. The raw
		// sets are used, so already deleted children are marked too.
		node.dirtyMarkers = 3;
		Set childNodes = node.childNodes;
		Set childItems = node.childItems;
		Iterator i = childItems.iterator();
		while (i.hasNext()) {
			Item childItem = (Item) i.next();
			childItem.dirtyMarkers = 3;
		}
		i = childNodes.iterator();
		while (i.hasNext()) {
			Node childNode = (Node) i.next();
			markDelete(childNode);
		}
	}

	/**
	 * Dump the config model to an xml config file.
	 * 
	 * @param application
	 * @param bw -
	 *            output writer
	 * @throws ConfigurationRepositoryException
	 */
	private void toXML(Application application, BufferedWriter bw) throws ConfigurationRepositoryException {
		// Export starts from the application's merged XML, overwrites item attributes with the
		// in-memory values, then serializes. The root writes the whole document element; any other
		// node writes only the element its canonical name selects as an XPath.
		org.w3c.dom.Element docElement = getDocElement(application);
		replaceChildrenItemsValue(docElement);
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();

		Transformer transformer;
		try {
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = null;
			if (parentNode == null) {
				domSource = new DOMSource(docElement);
			} else {
				org.w3c.dom.Node thisNodeElement = (org.w3c.dom.Node) xpath.evaluate(getCanonicalName(), docElement, XPathConstants.NODE);
				domSource = new DOMSource(thisNodeElement);
			}

			StreamResult result = new StreamResult(bw);
			transformer.transform(domSource, result);

		} catch (Exception e) {
			logger.error(e);
			throw new ConfigurationRepositoryException(e);
		}

	}

	/**
	 * Walks the raw child sets, deleted entries included, and recurses into all descendants over
	 * the same DOM. An item that the merged XML does not hold is skipped rather than stopping the
	 * export.
	 */
	private void replaceChildrenItemsValue(org.w3c.dom.Element docElement) {
		// update the values of items and all its children node
		Iterator i = childItems.iterator();
		while (i.hasNext()) {
			Item item = (Item) i.next();
			try {
				org.w3c.dom.Attr itemAttr = ManagementUtil.locateConfigItem(docElement, item.getCanonicalName());
				if (itemAttr != null) {
					itemAttr.setNodeValue(item.getValue());
				}
			} catch (NoItemDefinitionExistException e) {
				logger.error(e);
				if (logger.isErrorEnabled()) {
					logger.error(e);
				}
			}
		}
		i = childNodes.iterator();
		while (i.hasNext()) {
			Node childNode = (Node) i.next();
			childNode.replaceChildrenItemsValue(docElement);
		}

	}

	private org.w3c.dom.Element getDocElement(Application application) throws ConfigurationRepositoryException {
		String mergedXml = application.getMergedXml();
		Document xmlDocument;
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// The merged XML is parsed namespace aware, and any parse failure is logged and
			// wrapped.
			docFactory.setNamespaceAware(true);
			// do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			xmlDocument = docBuilder.parse(new InputSource(new StringReader(mergedXml)));
		} catch (Exception e) {
			logger.error(e);
			if (logger.isErrorEnabled()) {
				logger.error(e.getLocalizedMessage());
			}
			throw new ConfigurationRepositoryException(e);
		}
		return xmlDocument.getDocumentElement();
	}

	/**
	 * Return True if this node or any of its descendant nodes has a dynamic
	 * item with dirty marker 2.
	 * 
	 * @return boolean.
	 */
	public boolean hasDynamicItemChange() {
		boolean hasDynamicItemChangeFlag = false;
		Item item = null;

		Iterator i = childItems.iterator();
		while (i.hasNext()) {
			item = (Item) i.next();
			// Only items with dirtyMarkers 2 and the dynamic flag count. The search is depth first
			// and stops at the first hit.
			if (item.dirtyMarkers == 2 && item.isDynamic) {
				hasDynamicItemChangeFlag = true;
				return hasDynamicItemChangeFlag;
			}
		}

		if (!hasDynamicItemChangeFlag) {
			Node childnode = null;
			Iterator i1 = childNodes.iterator();
			while (i1.hasNext()) {
				childnode = (Node) i1.next();
				boolean flag = childnode.hasDynamicItemChange();
				if (flag) {
					return flag;
				}
			}
		}
		return hasDynamicItemChangeFlag;
	}

	/**
	 * Return a collection of all the changed dynamic items name and values of
	 * this node and its descendant nodes.
	 * 
	 * @return Map.
	 */

	public Map getChangedDynamicItems() {

		// The result is a synchronized map. An empty map means no matching dynamic item at or
		// below this node.
		Map<String, String> changedDynamicItems = Collections.synchronizedMap(new HashMap<String, String>());
		Item item = null;

		// add this node's direct children dynamic items to map
		Iterator i = childItems.iterator();
		while (i.hasNext()) {
			item = (Item) i.next();
			// The test uses this node's instance-specific flag, not the item's. Instance-specific
			// nodes also report dynamic items with dirtyMarkers 1, while other nodes report only
			// 2.
			if (!isInstanceSpecific()) {
				if (item.dirtyMarkers == 2 && item.isDynamic) {
					changedDynamicItems.put(item.getCanonicalName(), item.getValue());
				}
			} else {
				if ((item.dirtyMarkers == 2 || item.dirtyMarkers == 1) && item.isDynamic) {
					changedDynamicItems.put(item.getCanonicalName(), item.getValue());
				}
			}
		}
		// get all the children dynamic items added to map
		Iterator i1 = childNodes.iterator();
		while (i1.hasNext()) {
			Node childnode = (Node) i1.next();
			// Entries are keyed by canonical name and merged upward. If a key repeats, putAll
			// overwrites the earlier value.
			Map changedDynamicItemsOfChildNodes = childnode.getChangedDynamicItems();
			if (changedDynamicItemsOfChildNodes.size() != 0) {
				changedDynamicItems.putAll(changedDynamicItemsOfChildNodes);
			}
		}

		return changedDynamicItems;

	}

	public boolean isRootNode() {
		return (parentNode == null);
	}

	/**
	 * Raw child sets, deleted entries included. getChildItems and getChildNodes give only
	 * non-deleted children.
	 */
	public Set childItems;
	public Set childNodes = new HashSet();
}
