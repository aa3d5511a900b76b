package com.dalmeto.management;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BootstrapConfig
{
	public static final String copyright = "Licensed Materials -- Property of Sample Vendor\n"
		+"(c) Copyright Sample Vendor 2006, 2014\n"
		+"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

    private static final String BUNDLE_NAME = "config.bootstrap"; //$NON-NLS-1$
    private static final IDWLLogger logger=DWLLoggerManager.getLogger(BootstrapConfig.class);

    /**
     * Loaded once when the class initializes. If the config.bootstrap bundle cannot be found,
     * getBundle throws MissingResourceException, and every later use of this class fails to
     * initialize.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    private BootstrapConfig()
    {
    }

    /**
     * get a string value , return a 'default' value if the key doesn't exist.  
     * @param key
     * @param defaultValue
     * @return
     */
    public static String getString(String key, String defaultValue)
    {
        // A missing key is not an error here. It is logged at fine level only, and the caller's
        // default is returned unchanged, even when that default is null.
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
        	// key not found, return default value.
            logger.fine(e);
            return defaultValue;
        }
    }

    /**
     * get a string value given its key.  
     * @param key
     * @return
     */
    public static String getString(String key)
    {
        // Unlike the two-argument form, this throws MissingResourceException when the key is
        // absent.
        return RESOURCE_BUNDLE.getString(key);
    }
    
    /**
     * Gets a map of keys and values for which each of its elements' key begins with the keyPrefix.  
     * @param keyPrefix item's key has given prefix prefix  
     * @return
     */
    public static Map getMap(String keyPrefix)
    {
        return getMap(keyPrefix, false);
    }

    /**
     * Gets a map of keys and values for which each of its elements' key begins with the keyPrefix.
     * If omitPrefix is set, the keyPrefix is removed from each key before the key and its
     * corresponding value are put into the map.
     * @param keyPrefix item's key has given prefix prefix
     * @param omitPrefix whether key prefix should be removed or not in the map 
     * @return
     */
    public static Map getMap(String keyPrefix, boolean omitPrefix)
    {
        // retrieve all the keys in the properties file
        Enumeration enumeration = RESOURCE_BUNDLE.getKeys();
        // The map is a HashMap, so the bundle's key order is not kept.
        Map map = new HashMap();
        List list = new ArrayList();
        String key = null;
        String newKey = null;
        // A null prefix throws NullPointerException here. An empty prefix matches every key in the
        // bundle.
        int keyStart = keyPrefix.length();
        
        while (enumeration.hasMoreElements())
        {
            key = (String) enumeration.nextElement();
            if(key.startsWith(keyPrefix))
            {
                if(omitPrefix)
                {
                    // For example, prefix "db." with key "db.url" stores "url". A key equal to the
                    // prefix itself is stored under "".
                    newKey = key.substring(keyStart);
                }
                else
                {
                    newKey = key;
                }
                try
                {
                    // The key comes from the bundle's own enumeration, so a lookup failure is
                    // treated as unexpected and rethrown unchecked.
                    map.put(newKey, RESOURCE_BUNDLE.getString(key));
                }
                catch (MissingResourceException mre)
                {
                    logger.error(mre);
                    throw new RuntimeException(mre);
                }
            }
        }
        return map;
    }
}
