package com.dalmeto.common.globalization.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resolves message keys against the library's message bundles. It never throws: where the bundle
 * or the key is missing, the key itself is returned.
 */
public class ResourceBundleHelper {

	private ResourceBundleHelper() {
	}

	public static String resolve(String bundleName, String key) {
		return resolve(bundleName, key, null, Locale.getDefault(), false);
	}

	public static String resolve(String bundleName, String key, Object[] args) {
		return resolve(bundleName, key, args, Locale.getDefault(), false);
	}

	public static String resolve(String bundleName, String key, String locale, boolean showKey) {
		return resolve(bundleName, key, null, locale, showKey);
	}

	/**
	 * @param locale a locale such as "en_US"
	 * @param showKey whether the message key is written before the text
	 */
	public static String resolve(String bundleName, String key, Object[] args, String locale,
			boolean showKey) {
		String[] parts = locale == null ? new String[0] : locale.split("_", 3);
		Locale theLocale = parts.length == 0 || parts[0].length() == 0 ? Locale.getDefault()
				: new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
		return resolve(bundleName, key, args, theLocale, showKey);
	}

	private static String resolve(String bundleName, String key, Object[] args, Locale locale,
			boolean showKey) {
		if (bundleName == null || key == null) {
			return key;
		}
		String text;
		try {
			text = ResourceBundle.getBundle(bundleName, locale, ResourceBundleHelper.class.getClassLoader())
					.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		if (args != null && args.length > 0) {
			text = new MessageFormat(text, locale).format(args);
		}
		return showKey ? key + ": " + text : text;
	}
}
