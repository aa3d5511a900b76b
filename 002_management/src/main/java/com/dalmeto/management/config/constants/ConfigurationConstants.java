package com.dalmeto.management.config.constants;

public class ConfigurationConstants
{
    public static final String copyright = "Licensed Materials -- Property of Sample Vendor\n"
            + "(c) Copyright Sample Vendor 2006, 2014\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

    /**
     * This is the root of the hierarchy where the user defined API would
     * register the configuration items defined in the code. This would be added
     * as the PARENTNODE of the configuration items that do not have a parent
     * item e.g. on config item name level - if ITEM A has a parentNode set as
     * MDMMergedConfiguration then this item would be read in as the parent item
     * of ITEM A and for ITEM B has a parentNode set as x.y.z would be read in
     * as the parent item of ITEM B
     */
    public static final String MERGEDROOT = "MDMMergedConfiguration";
    
    /**
     * The value is the XML Schema element name "complexType".
     */
    public static final String COMPLEXTTYP = "complexType";
    public static final String ALL = "all";
    public static final String XMLNS_ATTRIBUTE = "xmlns:xsi";
    /**
     * The namespace prefix placed before schema element names, as in "xsd:complexType".
     */
    public static final String prefix = "xsd";
    
    // ITEM NAME SEPERATOR      
    public static final String ITEM_NAME_SEPERATOR = "/" ;
    // XPATH ATTRIBUTE
    public static final String XPATH_Attr = "@";
    
    public static final String VERSION = "version";
    
    /**
     * Separates the parts of a version string, as in "1.2".
     */
    public static final String VERSION_SEPERATOR = ".";
    
    public static final String XPATH_EXTENDED_PARAM_START="/ExtendedConfigParams/ExtendedParam[@name=";
    public static final String XPATH_EXTENDED_PARAM_END="]/@value";
}
