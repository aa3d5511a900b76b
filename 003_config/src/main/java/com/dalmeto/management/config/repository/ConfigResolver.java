/*
 * Hands a SAX parser one fixed schema text whenever it asks to resolve an external entity. The
 * constructor refuses a null reader and throws with a localized message instead. Each call to
 * resolveEntity wraps that same reader in a new InputSource and keeps the public and system ids
 * the parser asked for.
 */
package com.dalmeto.management.config.repository;

import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConfigResolver implements EntityResolver {

	public static final String copyright = "Licensed Materials -- Property of Example Corp\n(c) Copyright Example Corp. 2005, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	private Reader schemaReader;

	private static final String EXCEPTION_CONFIGRESOLVER_SCHEMA_READER_IS_NULL = "Exception_ConfigResolver_SchemaReaderIsNull";


	public ConfigResolver(Reader schemaReader) {
		if (schemaReader == null)
			throw new IllegalArgumentException(
					ResourceBundleHelper.resolve(
					        "com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
							EXCEPTION_CONFIGRESOLVER_SCHEMA_READER_IS_NULL));
							
		this.schemaReader = schemaReader;
	}

	/**
	 * Every call reuses the one stored reader, so a second resolution reads on from wherever the
	 * first one stopped.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {

		// every entity resolves to the configured schema
		InputSource is = new InputSource(schemaReader);
		is.setSystemId(systemId);
		is.setPublicId(publicId);

		return is;
	}

}
