/*
 * Static helpers for the management layer. They build JMX object names from parts and parse them
 * into ObjectName, make numeric IDs and report the default locale. They also escape XML reserved
 * characters, decide from a config definition schema whether an item is dynamic, and locate an
 * item's attribute in a config document by XPath. Failures are logged and rethrown as
 * ManagementException or as the config definition exceptions.
 */
package com.dalmeto.management.util;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.constants.ConfigurationConstants;
import com.dalmeto.management.config.definition.ConfigDefinitionSchema;
import com.dalmeto.management.config.definition.ConfigDefinitionSchemaItem;
import com.dalmeto.management.config.definition.NoItemDefinitionExistException;
import com.dalmeto.management.config.definition.NodeConformanceException;
import com.dalmeto.management.config.definition.NodeNotFoundException;

import java.util.Locale;

import javax.management.ObjectName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ManagementUtil {
	
	public static final String copyright = "Licensed Materials -- Property of Northwind Systems\n(c) Copyright Northwind Systems 2005, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Systems."; //$NON-NLS-1$
		
	private static final IDWLLogger logger = DWLLoggerManager.getLogger(ManagementUtil.class);
	private static final String ULTIMATE_LOCALE = "en";
	
	/**
	 * Example: j2ee true, type Config, deployment app1, instance srv1, filter name=x gives
	 * DWL:type=Config,deployment=app1,J2EEApplication=app1,instance=srv1,J2EEServer=srv1,name=x;
	 * with j2ee false the J2EE keys are left out.
	 */
	public static String constructMBeanName(boolean j2ee, String mbeanTypeValue,
			String deploymentName, String instanceName, String additionalFilter){
		
		
		StringBuffer strBuf = new StringBuffer();
		
		strBuf.append("DWL").append(":");

		strBuf.append("type");
		strBuf.append("=");
		strBuf.append(mbeanTypeValue);

		// A null or empty deployment or instance adds no key at all, so the name then holds only
		// the parts that were given.
		if(deploymentName != null && !deploymentName.equals("")){
		
			strBuf.append(",")
				.append("deployment")
				.append("=")
				.append(deploymentName);
			
			if(j2ee)
				strBuf.append(",")
					.append("J2EEApplication")
					.append("=")
					.append(deploymentName);
		}
		if(instanceName != null && !instanceName.equals("")){
			
			strBuf.append(",")
				.append("instance")
				.append("=")
				.append(instanceName);
			
			if(j2ee)
				strBuf.append(",")
					.append("J2EEServer")
					.append("=")
					.append(instanceName);			
		}
		
		// The filter is appended as is, so it can carry more key=value pairs or the * wildcard
		// that turns the name into a query pattern.
		if(additionalFilter != null && !additionalFilter.equals("")){
			strBuf.append(",")
				.append(additionalFilter);
		}
		
		return strBuf.toString();
	}
	
	public static ObjectName constructMBeanObjectName(boolean j2ee, String mbeanTypeValue,
			String deploymentName, String instanceName, String additionalFilter)
	throws ManagementException {
		
		String mbeanObjectName = constructMBeanName(j2ee, mbeanTypeValue, deploymentName,
				instanceName, additionalFilter);
		
		return constructMBeanObjectName(mbeanObjectName);
	}
	
	public static ObjectName constructMBeanObjectName(String mbeanObjectName)
	throws ManagementException {
		

		if(logger.isFinerEnabled())
			logger.finer("ENTER "+ManagementUtil.class.getName() + " constructMBeanObjectName "+mbeanObjectName);
		ObjectName objName = null;
		
		try {
			// A string that is not a valid object name, such as one without a domain separator,
			// becomes ManagementException.
			objName = ObjectName.getInstance(mbeanObjectName);
		}catch(javax.management.MalformedObjectNameException e) {
			logger.error(e);
			if(logger.isFineEnabled())
				logger.fine("The name "+mbeanObjectName+" produced an exception "+e);
			throw new ManagementException(e);
		}
		if(logger.isFinerEnabled()){
			logger.finer("RETURN "+ManagementUtil.class.getName() + " constructMBeanObjectName "+objName);
		}	
		return objName;
	}
	
	/**
	 * The ID joins a random prefix from 0 to 999 with the current milliseconds, e.g. 7 and 123456
	 * give 7123456; a prefix of 0 parses away, leaving the time alone, and the up to 16 digits
	 * always fit in a long.
	 */
	public static Long generateID( ) {
		Long timeId = new Long(System.currentTimeMillis());
		int randomInt = (int)Math.floor(Math.random()*1000);
		Double randomId = new Double(randomInt);
		
		String uniqueId = String.valueOf(randomId.intValue())+timeId.toString();
		
		return new Long(uniqueId);
		
	}
	
	public static String getRuntimeLocale(){
		// Returns the default locale's string form, e.g. en_US, as the string form of the locale
		// used by getRuntimeULocale.
		return java.util.Locale.getDefault().toString();
	}
	
	public static Locale getRuntimeULocale(){
		return java.util.Locale.getDefault();
	}
	
	public static String escapeReservedXmlChar(String str) {
		if(str == null)
			return str;
		
		// The ampersand is replaced first; done later, it would turn the entities made by the
		// other steps into &amp;lt; and similar.
		String tmpStr = str.replaceAll("&", "&amp;");
		tmpStr = tmpStr.replaceAll("<", "&lt;");
		tmpStr = tmpStr.replaceAll(">", "&gt;");
		tmpStr = tmpStr.replaceAll("\"", "&quot;");
		tmpStr = tmpStr.replaceAll("'", "&apos;");
		return tmpStr;
		
	}

	/**
	 * Whether an item is dynamic, i.e. its changes take effect at run time. An item the schema
	 * does not define is an extended parameter, and extended parameters are dynamic.
	 */
	public static boolean isDynamic(String itemName, ConfigDefinitionSchema schema)
	throws NodeNotFoundException, NodeConformanceException {
		ConfigDefinitionSchemaItem item = schema.getItem(itemName, false);
		return item == null || item.isDynamic();
	}

	public static boolean isDynamic(String itemName, String schema)
	throws SAXException, NodeNotFoundException, NodeConformanceException {
		// The schema text is parsed into a new ConfigDefinitionSchema on each call, so a parse
		// failure reaches the caller as SAXException.
		return isDynamic(itemName, new ConfigDefinitionSchema(schema));
	}

	/**
	 * Finds the attribute that holds an item in a merged config document: /A/B/c is attribute c
	 * of element A/B below the document element, and a name without "/" is an extended
	 * parameter's value attribute.
	 * @return the attribute, or null where the document has none for the item
	 */
	public static Attr locateConfigItem(Element docElement, String itemName)
	throws NoItemDefinitionExistException {
		String path;
		// The name is split at its last separator: the part before becomes a relative element path
		// below the document element, and the part after becomes the attribute name.
		int lastSeparator = itemName.lastIndexOf(ConfigurationConstants.ITEM_NAME_SEPERATOR);
		if (lastSeparator < 0) {
			// With no separator the whole name is quoted inside the extended parameter expression.
			path = "." + ConfigurationConstants.XPATH_EXTENDED_PARAM_START + "'" + itemName + "'"
					+ ConfigurationConstants.XPATH_EXTENDED_PARAM_END;
		} else {
			path = "." + itemName.substring(0, lastSeparator) + ConfigurationConstants.ITEM_NAME_SEPERATOR
					+ ConfigurationConstants.XPATH_Attr + itemName.substring(lastSeparator + 1);
		}
		try {
			// Evaluating as NODE gives null when nothing matches; an expression that cannot be
			// compiled becomes NoItemDefinitionExistException.
			return (Attr) XPathFactory.newInstance().newXPath().evaluate(path, docElement, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			logger.error(e);
			throw new NoItemDefinitionExistException(e);
		}
	}
}
