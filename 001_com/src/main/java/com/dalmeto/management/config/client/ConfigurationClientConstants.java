package com.dalmeto.management.config.client;

public class ConfigurationClientConstants extends
        com.dalmeto.management.config.cache.ConfigurationClientConstants {

    public static final  String copyright = 
        "Licensed Materials -- Property of Sample Software Ltd.\n" +
        "(c) Copyright Sample Software Ltd. 2005, 2014\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Software Ltd.";

}
