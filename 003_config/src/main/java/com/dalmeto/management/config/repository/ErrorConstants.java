/*
 * Turns private message keys into error text for the configuration repository, kept in public
 * static final strings. Each public constant calls ResourceBundleHelper.resolve with the same
 * bundle name and one private key, once, when the class is first initialized. Callers then read
 * the resolved string as an exception message, as Instance.refresh does with READ_ONLY_ERROR.
 */
package com.dalmeto.management.config.repository;

import com.dalmeto.common.globalization.util.ResourceBundleHelper;

/**
 * Contains a list of common errors
 */
public class ErrorConstants {

	public static final String copyright = "Licensed Materials -- Property of Example Vendor\n"
			+ "(c) Copyright Example Vendor Inc. 2005, 2014\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA "
			+ "ADP Schedule Contract with Example Vendor Inc.";

	/**
	 * The keys stay private, so other classes reach only the resolved text held in the public
	 * constants below.
	 */
	private static final String ERROR_INVALID_OPERATION_SINCE_CLOSED = "Error_ErrorConstants_InvalidOperationSinceClosed";

	private static final String ERROR_INVALID_URI = "Error_ErrorConstants_InvalidURI";

	private static final String ERROR_INVALID_OPERATION_SINCE_READONLY = "Error_ErrorConstants_InvalidOperationSinceReadOnly";

	private static final String ERROR_INVALID_DATE = "Error_ErrorConstants_InvalidDate";
	
	private static final String ERROR_EMPTY_ROOT_NODE = "Error_ErrorConstants_EmptyRootNode";

	private static final String ERROR_OPERATION_NOT_SUPPORT = "Error_ErrorConstants_OperationNotSupport";

	private static final String ERROR_INVALID_TRANDATE = "Error_ErrorConstants_InvalidTranDate";

	/**
	 * Resolved once during class initialization and reused afterwards, so a later change to the
	 * bundle shows only after the class is loaded again.
	 */
	public static final String CLOSED_ERROR = ResourceBundleHelper
			.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
					ERROR_INVALID_OPERATION_SINCE_CLOSED);

	public static final String URI_IS_INVALID = ResourceBundleHelper.resolve(
			"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", ERROR_INVALID_URI);

	/**
	 * Instance.refresh uses this as the IllegalStateException message when a read-only instance is
	 * refreshed.
	 */
	public static final String READ_ONLY_ERROR = ResourceBundleHelper
			.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
					ERROR_INVALID_OPERATION_SINCE_READONLY);

	public static final String DATE_IS_INVALID = ResourceBundleHelper.resolve(
			"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", ERROR_INVALID_DATE);

	public static final String ROOT_IS_EMPTY = ResourceBundleHelper.resolve(
			"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", ERROR_EMPTY_ROOT_NODE);

	public static final String OPERATION_NOT_SUPPORT_FOR_INSTANCE = ResourceBundleHelper.resolve(
			"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", ERROR_OPERATION_NOT_SUPPORT);

	public static final String TRANDATE_IS_INVALID = ResourceBundleHelper
			.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
					ERROR_INVALID_TRANDATE);

}
