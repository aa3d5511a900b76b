package com.dalmeto.management.config.repository.database;

import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parsing errors that occur with the config data are handled by this class.
 */

public class ConfigErrorHandler implements ErrorHandler {
	/**
	 * A string that contains copyright statement.
	 */
	public static final java.lang.String copyright = "Licensed Materials -- Property of Acme Software\n"
			+ "(c) Copyright Acme Software 2005, 2011\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software";

	/**
	 * Field EXCEPTION_ERR.
	 */
	private static final String EXCEPTION_ERR = "Exception_ConfigErrorHandler_Err";
    
	public ConfigErrorHandler() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
	 */
	public void error(SAXParseException exception) throws SAXException {

		// Angle brackets become spaces, so "<Server>" becomes " Server ". The message then carries
		// no markup characters into the resolved text.
		String strArg = removeReservedTags(exception.toString());

		// Errors and fatal errors both stop the parse. The line and column numbers follow the
		// message as the second and third inserts.
		throw new SAXException(ResourceBundleHelper.resolve(
				"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
				EXCEPTION_ERR, new Object[] { strArg,
						new Integer(exception.getLineNumber()),
						new Integer(exception.getColumnNumber()) }));
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	public void fatalError(SAXParseException exception) throws SAXException {

		String strArg = removeReservedTags(exception.toString());

		throw new SAXException(ResourceBundleHelper.resolve(
				"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
				EXCEPTION_ERR, new Object[] { strArg,
						new Integer(exception.getLineNumber()),
						new Integer(exception.getColumnNumber()) }));
	}
    
	/**
     * Removes reserved tags.
     * 
     * @param strArg String value
     * @return String value with reserved tags removed
     */
    public String removeReservedTags(String strArg) {
        // Characters are replaced, never removed, so the length stays the same.
        strArg = strArg.replace('<', ' ');
        strArg = strArg.replace('>', ' ');
        return strArg;
    }

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
	 */
	public void warning(SAXParseException exception) throws SAXException {
		// Warnings are ignored at this time
		removeReservedTags(exception.toString());
	}
}
