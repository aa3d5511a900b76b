/*
 * Builds and hands out one shared read-only facade over a configuration repository, and answers
 * lookups of config items and nodes by canonical path name. Construction first runs init, which
 * fills a static map of old item paths to new ones and copies the application name and version out
 * of a shared topology cache. The constructor then finds a Repository, either from that cache or
 * from a factory keyed by a URI, walks from application to deployment and an optional instance,
 * and opens a read ConfigSession. The getConfiguration methods guard the single instance with
 * double-checked locking on the class, or, inside an OSGi framework, wait for a config manager
 * service to register. Every lookup, context and refresh method then goes through the one
 * ConfigSession held by that instance, and the static getters expose the names recorded during the
 * last construction.
 */
package com.dalmeto.management.config.client;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.cache.CacheFactory;
import com.dalmeto.management.config.cache.GenericCache;
import com.dalmeto.management.config.repository.Application;
import com.dalmeto.management.config.repository.ConfigItem;
import com.dalmeto.management.config.repository.ConfigSession;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.Deployment;
import com.dalmeto.management.config.repository.Instance;
import com.dalmeto.management.config.repository.Node;
import com.dalmeto.management.config.repository.Repository;
import com.dalmeto.management.config.repository.RepositoryFactory;
import com.dalmeto.management.config.repository.RepositoryFactoryManager;
import com.dalmeto.management.config.repository.TopologySession;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This class is facade class for Configuration API.
 *
 */
public class Configuration {
  public static final String copyright = "Licensed Materials -- Property of Acme Corp.\n" + //$NON-NLS-1$
    "(c) Copyright Acme Corp. 2005, 2014\n" + //$NON-NLS-1$
    "US Government Users Restricted Rights - " + //$NON-NLS-1$
    "Use, duplication or disclosure restricted by " + //$NON-NLS-1$
    "GSA ADP Schedule Contract with Acme Corp."; //$NON-NLS-1$
  /**
   * One logger serves every static and instance method; each finer, fine and info call below is
   * wrapped in a level check so its message string is only built when that level is enabled.
   */
  private static final IDWLLogger logger = DWLLoggerManager.getLogger(Configuration.class);
  /**
   * The shared facade. It is volatile because getConfiguration tests it without holding the lock;
   * under the Java memory model this makes a thread that sees a non-null value also see a fully
   * constructed object. A forced initialization replaces it outright.
   */
  private static volatile Configuration configuration = null;
  /**
   * Class-level and written only by init from the topology cache, so the value outlives any one
   * instance. If a later init cannot read the cache, this keeps the value from the earlier
   * successful run, and the constructor's emptiness check then passes with that older name.
   */
  private static String applicationName = null;
  /**
   * Set together with applicationName in init, and read as a pair by the constructor's check and
   * by topologySession.getApplication.
   */
  private static String applicationVersion = null;
  /**
   * Reassigned from ConfigurationClientConstants on every construction, and then used to pick the
   * deployment under the application.
   */
  private static String deploymentName = null;
  /**
   * Also reassigned from the constants on every construction; the constructor turns an empty
   * string into null, so getInstanceName returns null rather than "" when no instance is
   * configured.
   */
  private static String instanceName = null;
  /**
   * Assigned once, at the end of the constructor. Every lookup, context and refresh method of the
   * instance dereferences it, so it is never read before construction has finished.
   */
  private ConfigSession configSession;
  /**
   * These constants are keys into the ConfigurationClientStrings resource bundle, not message
   * text; ResourceBundleHelper.resolve turns each one into localized text for an exception or a
   * log line.
   */
  private static final String EXCEPTION_MUST_SET_APP_NAME_VERSION = "Exception_Configuration_MustSetAppNameAndVersion"; //$NON-NLS-1$
  private static final String EXCEPTION_NULL_CONTEXT = "Exception_Configuration_NullContext"; //$NON-NLS-1$
  private static final String ERROR_INCOMPLETE_MANIFEST = "Error_Configuration_InCompleteManifest"; //$NON-NLS-1$
  private static final String ERROR_GET_URL_FAILED = "Error_Configuration_GetURLFailed"; //$NON-NLS-1$
  private static final String EXCEPTION_NULL_CONFIGITEM = "Exception_Configuration_NullConfigItem"; //$NON-NLS-1$
  private static final String INFO_TOPOLOGYCACHE_NOT_FOUND = "Info_Configuration_TopologyCacheNotFound"; //$NON-NLS-1$
  private static final String INFO_CATCHEXCEPTION = "Info_Configuration_CatchException"; //$NON-NLS-1$
  private static final String INFO_CLASSPATH = "Info_Configuration_ClassPath"; //$NON-NLS-1$
  private static final String INFO_APPLICATION_NAME = "Info_Configuration_FoundApplicationName"; //$NON-NLS-1$
  private static final String INFO_APPLICATION_VERSION = "Info_Configuration_FoundApplicationVersion"; //$NON-NLS-1$
  private static final String INFO_LOOK_APPNAME_VERSION = "Info_Configuration_LookApplicationNameVersion"; //$NON-NLS-1$
  private static final String INFO_FAILED_APPLICATION_NAME_VERSION = "Info_Configuration_FailedApplicationNameVersion";
  private static final String INFO_GETCONFIGITEM_NAME_VALUE = "Info_Configuration_GetConfigItemNameValue"; //$NON-NLS-1$
  /**
   * Static map from an item path to a matching path, shared by all instances. init only fills it
   * when it is missing or holds no entries.
   */
  private static GenericCache backwardCompatibleNamesMap = null;
  /**
   * Static handle on the shared topology cache. The code reads three keys from it:
   * "ApplicationName", "ApplicationVersion" and "Repository".
   */
  private static GenericCache topologyCache = null;
        
        /**
         * Prepares the static state that the constructor relies on. It locks the instance being
         * built while it writes class-level fields. Every failure in the topology step is caught
         * inside, so the method always returns normally; the only sign of failure is
         * applicationName or applicationVersion staying null, which the constructor checks right
         * after the call.
         */
        private synchronized void init() {

    		if (logger.isFinerEnabled()) {
    			logger.finer("ENTER " + Configuration.class.getName() + " static"); //$NON-NLS-1$ //$NON-NLS-2$
    		}

    		// The CacheFactory singleton supplies both caches, each looked up by a region name and
    		// a cache name.
    		CacheFactory cacheController = CacheFactory.getInstance();
    		Configuration.backwardCompatibleNamesMap = cacheController.getCache("ConfigurationRepository","BackwardCompatibleConfigCache");
            // No named cache exists yet, so a session cache is created under "BACK_WARD" and
            // filled straight away. Without the fill, the new cache would start out empty.
            if ( Configuration.backwardCompatibleNamesMap == null) {

              Configuration.backwardCompatibleNamesMap = cacheController.getSessionCache("ConfigurationRepository","BACK_WARD",null);
              Configuration.loadBackwardCompatibleNamesMap();

            } else {
                // An existing cache with no entries is refilled. A non-empty one is left as it is,
                // so repeated constructions do not put the same pairs again.
                if (Configuration.backwardCompatibleNamesMap.size() == 0) {
                    Configuration.loadBackwardCompatibleNamesMap();
                }
            }
    		// Each of the three failure cases below throws the same generic Exception, which the
    		// catch at the end of this block takes at once. The throw serves only to jump to the
    		// logging code; nothing escapes init from here.
    		try {
                // look up application name and version from the topology cache
                topologyCache = cacheController.getCache("ConfigurationRepository","TopologySessionCache");
                // This check only adds a fine-level log line; the throw for the same missing cache
                // follows in the next check.
                if (topologyCache == null) {
                	if (logger.isFineEnabled()) {
                        logger.fine(ResourceBundleHelper.resolve("com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
                				INFO_TOPOLOGYCACHE_NOT_FOUND));
                	}
                }
                // The checks run in order: cache, then name, then version, and the first one
                // missing stops the step. For example, a cache that holds "ApplicationName" but
                // not "ApplicationVersion" throws at the third test, and neither static field is
                // written.
                if (topologyCache == null) {
                	throw new Exception("Failed to initialized application.");
                } else if (topologyCache.get("ApplicationName") == null) {
                	throw new Exception("Failed to initialized application.");
                } else if (topologyCache.get("ApplicationVersion") == null) {
                	throw new Exception("Failed to initialized application.");
                } else {
                    // Both fields are assigned only after all three checks pass. Each cached
                    // object is turned into a String with toString, so any stored type is
                    // accepted.
                    applicationName = topologyCache.get("ApplicationName").toString();
                    applicationVersion = topologyCache.get("ApplicationVersion").toString();
                }
     		} catch (Exception e) {
    			// The exception is logged at error level, followed by a localized info message;
    			// the names stay as they were before this call.
    			logger.error(e);
    			if (logger.isInfoEnabled()) {
    				logger.info(ResourceBundleHelper.resolve("com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
    						INFO_CATCHEXCEPTION));
                }
    		}
    	if (logger.isFinerEnabled()) {
    		logger.finer("RETURN " + Configuration.class.getName() + " static"); //$NON-NLS-1$ //$NON-NLS-2$
    	}
    }


      /**
       * Puts a fixed set of pairs into the shared map. In each pair the key is an item path, such
       * as "/Party/Search/maxResults", and the value is that same path with one extra top-level
       * segment in front. The method expects backwardCompatibleNamesMap to be non-null already,
       * which init arranges before calling it.
       */
      private static void loadBackwardCompatibleNamesMap() {
          Configuration.backwardCompatibleNamesMap.put("/FinancialServices/Contract/Search/maxResults","/IBM/FinancialServices/Contract/Search/maxResults");
          Configuration.backwardCompatibleNamesMap.put("/EventManager/Integration/WebSphereMQ/MQQueueManager/name","/IBM/EventManager/Integration/WebSphereMQ/MQQueueManager/name");
          Configuration.backwardCompatibleNamesMap.put("/EventManager/Integration/WebSphereMQ/MQEnvironment/hostName","/IBM/EventManager/Integration/WebSphereMQ/MQEnvironment/hostName");
          Configuration.backwardCompatibleNamesMap.put("/EventManager/Integration/WebSphereMQ/MQEnvironment/channel","/IBM/EventManager/Integration/WebSphereMQ/MQEnvironment/channel");
          Configuration.backwardCompatibleNamesMap.put("/EventManager/Integration/WebSphereMQ/MQEnvironment/port","/IBM/EventManager/Integration/WebSphereMQ/MQEnvironment/port");
          Configuration.backwardCompatibleNamesMap.put("/EventManager/Integration/WebSphereMQ/MQQueue/name","/IBM/EventManager/Integration/WebSphereMQ/MQQueue/name");
          Configuration.backwardCompatibleNamesMap.put("/EventManager/QueueExplorer/className","/IBM/EventManager/QueueExplorer/className");
          Configuration.backwardCompatibleNamesMap.put("/ProductServices/RevisionHistory/DateRange/maxYears","/IBM/ProductServices/RevisionHistory/DateRange/maxYears");
          Configuration.backwardCompatibleNamesMap.put("/Party/PhoneticSearch/threshHold","/IBM/Party/PhoneticSearch/threshHold");
          Configuration.backwardCompatibleNamesMap.put("/Party/PhoneticSearch/PersonNameSearch/maxLength","/IBM/Party/PhoneticSearch/PersonNameSearch/maxLength");
          Configuration.backwardCompatibleNamesMap.put("/Party/PhoneticSearch/PersonNameSearch/enabled","/IBM/Party/PhoneticSearch/PersonNameSearch/enabled");
          Configuration.backwardCompatibleNamesMap.put("/Party/PhoneticSearch/AddressSearch/enabled","/IBM/Party/PhoneticSearch/AddressSearch/enabled");
          Configuration.backwardCompatibleNamesMap.put("/Party/PhoneticSearch/AddressSearch/maxLength","/IBM/Party/PhoneticSearch/AddressSearch/maxLength");
          Configuration.backwardCompatibleNamesMap.put("/Party/PhoneticSearch/OrganizationNameSearch/enabled","/IBM/Party/PhoneticSearch/OrganizationNameSearch/enabled");
          Configuration.backwardCompatibleNamesMap.put("/Party/PhoneticSearch/OrganizationNameSearch/maxLength","/IBM/Party/PhoneticSearch/OrganizationNameSearch/maxLength");
          Configuration.backwardCompatibleNamesMap.put("/Party/SuspectProcessing/enabled","/IBM/Party/SuspectProcessing/enabled");
          Configuration.backwardCompatibleNamesMap.put("/Party/SuspectProcessing/AddParty/returnSuspect","/IBM/Party/SuspectProcessing/AddParty/returnSuspect");
          Configuration.backwardCompatibleNamesMap.put("/Party/SuspectProcessing/PersistDuplicateParties/enabled","/IBM/Party/SuspectProcessing/PersistDuplicateParties/enabled");
          Configuration.backwardCompatibleNamesMap.put("/Party/CriticalDataChangeProcessing/enabled","/IBM/Party/CriticalDataChangeProcessing/enabled");
          Configuration.backwardCompatibleNamesMap.put("/Party/Standardizer/Name/className","/IBM/Party/Standardizer/Name/className");
          Configuration.backwardCompatibleNamesMap.put("/Party/Standardizer/Address/className","/IBM/Party/Standardizer/Address/className");
          Configuration.backwardCompatibleNamesMap.put("/Party/Search/maxResults","/IBM/Party/Search/maxResults");
          Configuration.backwardCompatibleNamesMap.put("/Party/DUNSNumber/ConfidenceCode/Threshold","/IBM/Party/DUNSNumber/ConfidenceCode/Threshold");
          Configuration.backwardCompatibleNamesMap.put("/Party/CollapseMutipleParties/collapsedPartiesNumberLimit","/IBM/Party/CollapseMutipleParties/collapsedPartiesNumberLimit");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/jobName","/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/jobName");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/Converter/className","/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/Converter/className");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Input/name","/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Input/name");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Input/map","/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Input/map");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Output/name","/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Output/name");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Output/map","/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Output/map");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Output/failureIndicators","/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Output/failureIndicators");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/MatchPerson/jobName","/IBM/ThirdPartyAdapters/QualityStage/MatchPerson/jobName");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/MatchPerson/Converter/className","/IBM/ThirdPartyAdapters/QualityStage/MatchPerson/Converter/className");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/MatchPerson/DesiredTypes/nameUsage","/IBM/ThirdPartyAdapters/QualityStage/MatchPerson/DesiredTypes/nameUsage");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/MatchPerson/DesiredTypes/addressUsage","/IBM/ThirdPartyAdapters/QualityStage/MatchPerson/DesiredTypes/addressUsage");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/MatchPerson/DesiredTypes/identification","/IBM/ThirdPartyAdapters/QualityStage/MatchPerson/DesiredTypes/identification");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/jobName","/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/jobName");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/Converter/className","/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/Converter/className");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Output/failureIndicators","/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Output/failureIndicators");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Output/name","/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Output/name");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Output/map","/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Output/map");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Input/map","/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Input/map");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Input/name","/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Input/name");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/Server/transactional","/IBM/ThirdPartyAdapters/QualityStage/Server/transactional");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/Server/projectDirectory","/IBM/ThirdPartyAdapters/QualityStage/Server/projectDirectory");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/Server/traceLevel","/IBM/ThirdPartyAdapters/QualityStage/Server/traceLevel");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/Server/hostName","/IBM/ThirdPartyAdapters/QualityStage/Server/hostName");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/Server/unicode","/IBM/ThirdPartyAdapters/QualityStage/Server/unicode");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/Server/port","/IBM/ThirdPartyAdapters/QualityStage/Server/port");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/MatchOrganization/jobName","/IBM/ThirdPartyAdapters/QualityStage/MatchOrganization/jobName");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/MatchOrganization/DesiredTypes/nameUsage","/IBM/ThirdPartyAdapters/QualityStage/MatchOrganization/DesiredTypes/nameUsage");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/MatchOrganization/DesiredTypes/identification","/IBM/ThirdPartyAdapters/QualityStage/MatchOrganization/DesiredTypes/identification");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/MatchOrganization/DesiredTypes/addressUsage","/IBM/ThirdPartyAdapters/QualityStage/MatchOrganization/DesiredTypes/addressUsage");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/MatchOrganization/Converter/className","/IBM/ThirdPartyAdapters/QualityStage/MatchOrganization/Converter/className");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/Client/className","/IBM/ThirdPartyAdapters/QualityStage/Client/className");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/jobName","/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/jobName");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Output/name","/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Output/name");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Output/map","/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Output/map");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Output/failureIndicators","/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Output/failureIndicators");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Input/name","/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Input/name");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Input/map","/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Input/map");
          Configuration.backwardCompatibleNamesMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/Converter/className","/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/Converter/className");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/TAIL/maxRecords","/IBM/DWLCommonServices/TAIL/maxRecords");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/TAIL/enabled","/IBM/DWLCommonServices/TAIL/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/AccessToken/AccessTokenAccessor/className","/IBM/DWLCommonServices/AccessToken/AccessTokenAccessor/className");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PhoneticSearch/extensionElementId","/IBM/DWLCommonServices/PhoneticSearch/extensionElementId");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PhoneticSearch/extensionId","/IBM/DWLCommonServices/PhoneticSearch/extensionId");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/ExtensionFramework/enabled","/IBM/DWLCommonServices/ExtensionFramework/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/Validation/External/enabled","/IBM/DWLCommonServices/Validation/External/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/XML/useValidatingParser","/IBM/DWLCommonServices/XML/useValidatingParser");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/XML/Character_only_tags","/IBM/DWLCommonServices/XML/Character_only_tags");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/Notifications/enabled","/IBM/DWLCommonServices/Notifications/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/Notifications/defaultLanguage","/IBM/DWLCommonServices/Notifications/defaultLanguage");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/RedundantUpdate/enabled","/IBM/DWLCommonServices/RedundantUpdate/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/Report/Listener/enabled","/IBM/DWLCommonServices/Report/Listener/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/Report/Broadcaster/enabled","/IBM/DWLCommonServices/Report/Broadcaster/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/Security/number_of_transaction_authorization_providers","/IBM/DWLCommonServices/Security/number_of_transaction_authorization_providers");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/Security/transaction_authorization_provider_class_name_1","/IBM/DWLCommonServices/Security/transaction_authorization_provider_class_name_1");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/Security/enabled","/IBM/DWLCommonServices/Security/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/Security/SAML/security_data_parser","/IBM/DWLCommonServices/Security/SAML/security_data_parser");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/Security/SAML/SAML_userRoles_Attribute_AttributeNamespace","/IBM/DWLCommonServices/Security/SAML/SAML_userRoles_Attribute_AttributeNamespace");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/Security/SAML/SAML_userRoles_Attribute_AttributeName","/IBM/DWLCommonServices/Security/SAML/SAML_userRoles_Attribute_AttributeName");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/Security/SAML/SAML_XML_Validation/enabled","/IBM/DWLCommonServices/Security/SAML/SAML_XML_Validation/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/level","/IBM/DWLCommonServices/PerformanceTracking/level");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/ComponentLayerExtension/enabled","/IBM/DWLCommonServices/PerformanceTracking/ComponentLayerExtension/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/Standardization/enabled","/IBM/DWLCommonServices/PerformanceTracking/Standardization/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/ARM40TransactionFactory/className","/IBM/DWLCommonServices/PerformanceTracking/ARM40TransactionFactory/className");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/ExternalBusinessRules/enabled","/IBM/DWLCommonServices/PerformanceTracking/ExternalBusinessRules/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/ResponseConstructor/enabled","/IBM/DWLCommonServices/PerformanceTracking/ResponseConstructor/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/ComponentLayer/enabled","/IBM/DWLCommonServices/PerformanceTracking/ComponentLayer/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/SuspectProcessing/enabled","/IBM/DWLCommonServices/PerformanceTracking/SuspectProcessing/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/DatabaseQuery/enabled","/IBM/DWLCommonServices/PerformanceTracking/DatabaseQuery/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/ControllerLayer/enabled","/IBM/DWLCommonServices/PerformanceTracking/ControllerLayer/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/SecurityAuthorization/enabled","/IBM/DWLCommonServices/PerformanceTracking/SecurityAuthorization/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/InternalValidation/enabled","/IBM/DWLCommonServices/PerformanceTracking/InternalValidation/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/Notification/enabled","/IBM/DWLCommonServices/PerformanceTracking/Notification/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/RequestParser/enabled","/IBM/DWLCommonServices/PerformanceTracking/RequestParser/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/RequestHandler/enabled","/IBM/DWLCommonServices/PerformanceTracking/RequestHandler/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/ControllerLayerExtension/enabled","/IBM/DWLCommonServices/PerformanceTracking/ControllerLayerExtension/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/ExternalValidation/enabled","/IBM/DWLCommonServices/PerformanceTracking/ExternalValidation/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/PartyMatcher/enabled","/IBM/DWLCommonServices/PerformanceTracking/PartyMatcher/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/TransactionManager/enabled","/IBM/DWLCommonServices/PerformanceTracking/TransactionManager/enabled");
          Configuration.backwardCompatibleNamesMap.put("/DWLCommonServices/PerformanceTracking/ThirdPartyExtension/enabled","/IBM/DWLCommonServices/PerformanceTracking/ThirdPartyExtension/enabled");

    }
    /**
     * Configuration facade class constructor
     * 
     * @throws ManagementException
     */
    private Configuration() throws ManagementException{


        // Used only to build the trace text for entry and return.
        final String METHOD_NAME = "Configuration";
    	if (logger.isFinerEnabled()) {
    		logger.finer("ENTER " + Configuration.class.getName() + " " + METHOD_NAME); //$NON-NLS-1$ //$NON-NLS-2$
    	}
		// Must run before the check below, because that check reads the two fields that init sets
		// from the topology cache.
		init(); // init will set applicationName and applicationVersion if the topology cache provides them.
		
		// 1. resolve the repository by looking up the known RepositoryFactories
        String uriString = ConfigurationClientConstants.REPOSITORY_URI;
        // Deployment and instance names come from the client constants, not from the topology
        // cache, and are reset on every construction.
        deploymentName = ConfigurationClientConstants.DEPLOYMENT_NAME;
        instanceName = ConfigurationClientConstants.INSTANCE_NAME;
        // A null or empty name or version stops construction with an unchecked
        // IllegalStateException, not the declared ManagementException. For example, a version of
        // "" has length 0 and throws here, before any repository is touched.
        if (applicationName == null || applicationName.length() <= 0 || applicationVersion == null || applicationVersion.length() <= 0) {
            if (logger.isFinerEnabled()) {
                logger.finer("RETURN " + Configuration.class.getName() + " " + METHOD_NAME); //$NON-NLS-1$ //$NON-NLS-2$
            }
            throw new IllegalStateException(ResourceBundleHelper.resolve("com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
                        EXCEPTION_MUST_SET_APP_NAME_VERSION));
        }
        // The URI is parsed before the cached repository is checked. A malformed REPOSITORY_URI
        // therefore fails construction even when the topology cache already holds a Repository.
        // The parse error is logged and then wrapped in a ManagementException.
        URI repositoryURI;
        try {
            repositoryURI = new URI(uriString);
        } catch (URISyntaxException e) {
            logger.error(e);
        	if (logger.isFinerEnabled()) {
        		logger.finer("RETURN " + Configuration.class.getName() + " " + METHOD_NAME); //$NON-NLS-1$ //$NON-NLS-2$
        	}
            throw new ManagementException(e);
        }
        
        Repository repository = null;
    
        // An empty topology cache counts the same as a missing one, so no "Repository" lookup is
        // made and the factory path below is used.
        if ((Configuration.topologyCache != null) && (Configuration.topologyCache.size() > 0)) {

          repository = (Repository)Configuration.topologyCache.get("Repository");

         } 

        // Fallback path: RepositoryFactoryManager picks a factory for the URI, and that factory
        // builds the Repository, with null passed as the second argument.
        if (repository == null) {

            RepositoryFactory repositoryFactory = RepositoryFactoryManager.getRepositoryFactory(repositoryURI);

            // 2. Create TopologySession by getting a Repository from the factory and then looking up the application name.
            repository = repositoryFactory.getRepository(repositoryURI, null);

        }
        // The topology session resolves the application by the name and version that init copied;
        // the deployment, and possibly an instance, are then found under it.
        TopologySession topologySession = repository.createTopologySession();
        Application application = topologySession.getApplication(
        		applicationName, applicationVersion);

        // 3. Create ConfigSession by looking up the deployment name
        Deployment deployment = application.getDeployment(deploymentName);
        // The instance stays null unless a non-empty instance name is configured.
        Instance instance = null;
        // An empty string and null are treated alike. The else branch normalizes "" to null so the
        // static getter reports no instance.
        if ((instanceName != null) && (!instanceName.equals("")) ) { //$NON-NLS-1$
            instance = deployment.getInstance(instanceName);
        } else {
            instanceName = null;
        }
        // The session is scoped to the instance when one was found. Otherwise it falls back to the
        // whole deployment, including the case where a name was given but getInstance yielded
        // null; instanceName then still holds that name.
        if (instance != null) {
            configSession = repository.createReadConfigSession(instance);
        } else {
            configSession = repository.createReadConfigSession(deployment);
        }
    	if (logger.isFinerEnabled()) {
    		logger.finer("RETURN " + Configuration.class.getName() + " " + METHOD_NAME); //$NON-NLS-1$ //$NON-NLS-2$
    	}

    }

    /**
     * Get existing configuration facade instance
     * @param forceInitialization if true create a new facade instance
     * @return the instance of Configuration
     * @throws ManagementException
     */
    public static Configuration getConfiguration(boolean forceInitialization) throws ManagementException{
        // A forced call always builds a fresh facade and replaces the shared one. The class lock
        // serializes it with lazy creation, but callers that already hold the old object keep
        // using it and its old ConfigSession.
        if (forceInitialization) {
            synchronized (Configuration.class) {
                configuration = new Configuration();
            }
        } else {
            // Double-checked locking. The unlocked test is the fast path once an instance exists.
            // The second test, inside the lock, stops two threads that both saw null from each
            // building their own instance.
            if (null == configuration) {
                synchronized (Configuration.class) {
                    if (null == configuration) {
                        configuration = new Configuration();
                    }
                }
            }
        }
        return configuration;
    }

  
  /**
   * Get existing configuration facade instance
   * @return the instance of Configuration
   * @throws ManagementException
   */
  public static Configuration getConfiguration()  throws ManagementException{
      // Only acts when no facade exists yet; otherwise it returns the current one at once.
      if (null == configuration) {
          // Outside an OSGi framework FrameworkUtil finds no bundle, so the call falls through to
          // the lazy path, which builds the facade itself.
          Bundle b = FrameworkUtil.getBundle(Configuration.class);
          if(null == b) 
              return getConfiguration(false);
          BundleContext bc = b.getBundleContext();
          // Tracks the service registered under that class-name string. The null customizer means
          // the tracker's default behaviour is used.
          ServiceTracker st = new ServiceTracker(bc, "com.ibm.mdm.server.config.api.ConfigManager", null);
          st.open();
          try {

              if(logger.isInfoEnabled()) logger.info("Waiting for ConfigManager to finish initalization...");
              // 90 * 1000 = 90000 milliseconds. waitForService returns the service object, or null
              // if none appears within that time, and the two outcomes are only logged
              // differently.
              Object obj = st.waitForService(90*1000); // Wait 90 sec for the ConfigManager service
              if(obj != null) {
                  if(logger.isInfoEnabled()) logger.info("ConfigManager finished initalization...");
              } else {
                  logger.error("ConfigManager initalization timeout (90 sec).... failed to resolved ConfigManager.");
              }
          } catch (InterruptedException e) {
              // The interrupt is kept for the caller; continue with the current configuration
              Thread.currentThread().interrupt();
          } finally {
              // The tracker is closed on every path, including timeout and interrupt, so it does
              // not keep listening after the wait.
              st.close();
          }
      }

      // This path does not construct the facade itself. It returns whatever the static field holds
      // once the wait ends, which is null if nothing has built the facade in the meantime.
      return configuration;
  }

  /**
   * Create a ConfigContext.
   * 
   * @return ConfigContext
   * @throws ConfigurationRepositoryException
   */
  public ConfigContext createContext() throws ConfigurationRepositoryException{
		// Wraps the session's config item map in a ConfigContextImpl. The resulting context is
		// what the two-argument getNode and getConfigItem read from.
		final String METHOD_NAME = "createContext";
  	if (logger.isFinerEnabled()) {
  		logger.finer("ENTER " + Configuration.class.getName() + " " + METHOD_NAME); //$NON-NLS-1$ //$NON-NLS-2$
  	}
      // The map is taken from configSession, so the context reflects the session that this facade
      // instance opened.
      GenericCache configItemsMap = configSession.getConfigItemsMap();
      ConfigContext configContext = new ConfigContextImpl(configItemsMap); 
  	if (logger.isFinerEnabled()) {
  		logger.finer("RETURN " + Configuration.class.getName() + " " + METHOD_NAME); //$NON-NLS-1$ //$NON-NLS-2$
  	}
      return configContext;
  }
  
  /**
   * This method return a group of nodes, which belongs to a Node(path).
   * 
   * @param canonicalName
   * @return
   * @throws ConfigurationRepositoryException
   */
  public Node getNode(String canonicalName) throws ConfigurationRepositoryException{
  	// Delegates directly to the session. Unlike the context overload below, it has no null check
  	// of its own.
  	return configSession.getNode(canonicalName);
  }
  
  /**
   * This method return a Group of nodes, which belongs to a Node(path) in a ConfigContext.
   * 
   * @param canonicalName
   * @param context
   * @return
   * @throws ConfigurationRepositoryException
   */
  public Node getNode(String canonicalName, ConfigContext context) throws ConfigurationRepositoryException{     
      // A null context is rejected with an IllegalArgumentException carrying localized text.
      // Otherwise the path is resolved starting from the context's root node.
      if (context == null) {
          throw new IllegalArgumentException(ResourceBundleHelper.resolve("com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
                  EXCEPTION_NULL_CONTEXT));
      }
      return context.getRootNode().getNode(canonicalName);
  }

  /**
   * This method will return the configItem in ConfigSession.
   * 
   * @param canonicalName
   * @return
   * @throws ConfigurationRepositoryException
   */
  public ConfigItem getConfigItem(String canonicalName) throws ConfigurationRepositoryException{
  	// Used only in the warning text for a missing item.
  	final String METHOD_NAME = "getConfigItem";
	// An exact-key lookup in the session's item map; the canonical name is used as given and is
	// not translated through backwardCompatibleNamesMap.
	GenericCache configItemsMap = configSession.getConfigItemsMap();
	ConfigItem configItem = (ConfigItem) configItemsMap.get(canonicalName);
      // A missing item is logged as a warning with its name, then reported as an unchecked
      // IllegalArgumentException. Callers that are not sure an item exists can ask
      // doesConfigItemExist first.
      if (configItem == null) {
          if (logger.isWarnEnabled()) {
              logger.warn(METHOD_NAME + ": Item Name " + canonicalName + " cannot be found!"); //$NON-NLS-1$
          }
          throw new IllegalArgumentException(ResourceBundleHelper.resolve("com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
                  EXCEPTION_NULL_CONFIGITEM));
      }
      // The item's value is read only when fine logging is on; the message receives the name and
      // the value as its two arguments.
      if (logger.isFineEnabled()) {
    	  //debug entry if needed
          String itemValue = configItem.getValue();
          logger.fine(ResourceBundleHelper.resolve("com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
  				INFO_GETCONFIGITEM_NAME_VALUE, new Object[]{canonicalName, itemValue}));
      }
      return configItem;

  }
  
  /**
   * This method return a ConfigItem, which belongs to a ConfigItem(path) in a ConfigContext.
   * 
   * @param canonicalName
   * @param context
   * @return
   * @throws ConfigurationRepositoryException
   */
  public ConfigItem getConfigItem(String canonicalName, ConfigContext context) throws ConfigurationRepositoryException{
		// Used only in the warning text for a missing item.
		final String METHOD_NAME = "getConfigItem";
      // Same rule as getNode with a context: a null context fails fast before any lookup.
      if (context == null) {
          throw new IllegalArgumentException(ResourceBundleHelper.resolve("com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
                  EXCEPTION_NULL_CONTEXT));
      }
      // Reads the item map held by the context instead of the session's; the missing-item and
      // logging behaviour is the same as in the one-argument overload.
      GenericCache configItemsMap = context.getConfigItemsMap();
      ConfigItem configItem = (ConfigItem) configItemsMap.get(canonicalName); 
      if (configItem == null) {
          if (logger.isWarnEnabled()) {
              logger.warn(METHOD_NAME + ": Item Name " + canonicalName + " cannot be found!"); //$NON-NLS-1$
          }
          throw new IllegalArgumentException(ResourceBundleHelper.resolve("com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
                  EXCEPTION_NULL_CONFIGITEM));
      }
      if (logger.isFineEnabled()) {
    	  //debug entry if needed
          String itemValue = configItem.getValue();
          logger.fine(ResourceBundleHelper.resolve("com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
  				INFO_GETCONFIGITEM_NAME_VALUE, new Object[]{canonicalName, itemValue}));
      }
      return configItem;  

  }
  /**
   * Refresh configuration repository so all the ConfigSession object exists will be updated.
   * 
   * @throws ConfigurationRepositoryException
   */
  public synchronized void refresh() throws ConfigurationRepositoryException {
	  // Synchronized on the facade, so two refresh calls through the same instance do not overlap.
	  // The actual work is the session's partial refresh.
	  configSession.partialRefresh();
  }

  /**
   * Refresh configuration repository so all the ConfigSession object exists will 
   * be updated with updatedItems map.
   * 
   * @throws ConfigurationRepositoryException
   */
  public synchronized void refresh(Map updatedItems) throws ConfigurationRepositoryException {
      // Hands the caller's raw Map straight to the session's refresh; its expected contents are
      // whatever ConfigSession.refresh accepts.
      configSession.refresh(updatedItems);
  }

  /**
   * Like the other three static getters, it returns the value recorded by the most recent
   * construction, or null if no facade has been built yet.
   */
  public static String getApplicationName()
  {
      return applicationName;
  }

  /**
   * Set by init together with the application name, so both reflect the same topology cache read.
   */
  public static String getApplicationVersion()
  {
      return applicationVersion;
  }

  /**
   * Reflects the constants value copied during the last construction.
   */
  public static String getDeploymentName()
  {
      return deploymentName;
  }

  /**
   * Returns null both before construction and when the configured instance name was empty.
   */
  public static String getInstanceName()
  {
      return instanceName;
  }
  
  /**
   * Returns if a configItem exists in the repository.
   * 
   * @param canonicalName
   *            the config item full name
   * @return true or false
   * @throws ConfigurationRepositoryException
   */
  public boolean doesConfigItemExist(String canonicalName) throws ConfigurationRepositoryException {
      // Reads the same session map as getConfigItem, but answers with a boolean instead of
      // throwing when the name is absent.
      GenericCache configItemsMap = configSession.getConfigItemsMap();
      // containsKey tests the exact canonical name only; no alternate path from the compatibility
      // map is tried.
      if(configItemsMap.containsKey(canonicalName)){
          return true;
      }else{
          return false;
      }
  }


}
