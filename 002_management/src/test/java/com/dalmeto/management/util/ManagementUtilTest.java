/*
 * Exercises the configuration definition schema and ManagementUtil helpers on a small inline XML
 * Schema. It covers whether an item is dynamic, how schema nodes are found by path, which
 * malformed schemas are refused, how items are located in a merged configuration document, and how
 * MBean object names are built.
 */
package com.dalmeto.management.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmeto.management.config.definition.ConfigDefinitionSchema;
import com.dalmeto.management.config.definition.ConfigDefinitionSchemaElement;
import com.dalmeto.management.config.definition.NodeConformanceException;
import com.dalmeto.management.config.definition.NodeNotFoundException;

import java.io.StringReader;
import java.util.List;

import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ManagementUtilTest {

	/**
	 * The root MDMMergedConfiguration holds IBM, which holds Party and Search. Only Party's
	 * maxResults attribute is flagged dynamic="true"; mode has no flag. Item paths given to
	 * ManagementUtil below leave the root element out.
	 */
	static final String SCHEMA = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xsd:element name=\"MDMMergedConfiguration\"><xsd:complexType><xsd:all>"
			+ "<xsd:element name=\"IBM\"><xsd:complexType><xsd:all>"
			+ "<xsd:element name=\"Party\"><xsd:complexType>"
			+ "<xsd:attribute name=\"maxResults\" type=\"xsd:int\" dynamic=\"true\"/>"
			+ "<xsd:attribute name=\"mode\" type=\"xsd:string\"/>"
			+ "</xsd:complexType></xsd:element>"
			+ "<xsd:element name=\"Search\"><xsd:complexType/></xsd:element>"
			+ "</xsd:all></xsd:complexType></xsd:element>"
			+ "</xsd:all></xsd:complexType></xsd:element></xsd:schema>";

	@Test
	public void schemaGivesNodesAndDynamicItems() throws Exception {
		ConfigDefinitionSchema schema = new ConfigDefinitionSchema(SCHEMA);
		assertTrue(ManagementUtil.isDynamic("/IBM/Party/maxResults", schema));
		// isDynamic also accepts the schema as plain text; mode has no dynamic flag, so it reads
		// as not dynamic.
		assertFalse(ManagementUtil.isDynamic("/IBM/Party/mode", SCHEMA));
		// an extended parameter is not in the schema and is dynamic
		assertNull(schema.getItem("tracing", false));
		assertTrue(ManagementUtil.isDynamic("tracing", schema));

		// Schema node paths, unlike item paths, include the root element; the children come back
		// in schema order, Party before Search.
		List children = schema.getNode("/MDMMergedConfiguration/IBM", false).getAllChildNodes();
		assertEquals(2, children.size());
		assertEquals("Party", ((ConfigDefinitionSchemaElement) children.get(0)).getName());
		assertEquals("Search", ((ConfigDefinitionSchemaElement) children.get(1)).getName());
		assertNull(schema.getNode("/MDMMergedConfiguration/Nothing", false));
		try {
			// With true, a path that matches no node throws NodeNotFoundException instead of
			// returning null; this path lacks the root element.
			schema.getNode("/IBM/Party", true);
			fail("a path without the root element is no node");
		} catch (NodeNotFoundException expected) {
		}
	}

	@Test
	public void schemaWithoutRootOrNamesIsRefused() throws Exception {
		try {
			new ConfigDefinitionSchema("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"/>");
			fail("no root element");
		} catch (NodeNotFoundException expected) {
		}
		try {
			// Removing the name attribute leaves the Search element nameless, which the
			// constructor rejects.
			new ConfigDefinitionSchema(SCHEMA.replace("name=\"Search\"", ""));
			fail("element without a name");
		} catch (NodeConformanceException expected) {
		}
	}

	@Test
	public void locateConfigItemFindsAttributesAndExtendedParameters() throws Exception {
		Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<MDMMergedConfiguration><IBM><Party maxResults=\"10\"/></IBM><ExtendedConfigParams>"
						+ "<ExtendedParam name=\"tracing\" value=\"on\"/></ExtendedConfigParams></MDMMergedConfiguration>")))
				.getDocumentElement();
		// A path ending in an attribute name gives that attribute of the matching element, while a
		// bare name such as tracing is matched against ExtendedParam names. A missing attribute or
		// parameter gives null.
		assertEquals("10", ManagementUtil.locateConfigItem(doc, "/IBM/Party/maxResults").getValue());
		assertEquals("on", ManagementUtil.locateConfigItem(doc, "tracing").getValue());
		assertNull(ManagementUtil.locateConfigItem(doc, "/IBM/Party/mode"));
		assertNull(ManagementUtil.locateConfigItem(doc, "other"));
	}

	@Test
	public void objectNameKeepsTheAdditionalFilter() throws Exception {
		// The additional filter kind=k is appended to the type, deployment and instance keys.
		// ObjectName equality ignores key order, so only the set of key pairs is compared.
		assertEquals(new ObjectName("DWL:type=T,deployment=d,instance=i,kind=k"),
				ManagementUtil.constructMBeanObjectName(false, "T", "d", "i", "kind=k"));
	}
}
