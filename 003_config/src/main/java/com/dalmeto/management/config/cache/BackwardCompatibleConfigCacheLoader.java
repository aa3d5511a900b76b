/*
 * Supplies a fixed table of configuration key paths for a cache loader: each call to loadData
 * builds a fresh HashMap and has loadBackwardCompatibleNamesMap fill it with path pairs, where
 * each value is the key path with one more segment in front of it. The pairs are grouped by the
 * top-level segment of the key: financial services, event manager, product services, party,
 * third-party adapters and common services. getData answers null for every key, so the table is
 * reachable only through the whole map that loadData returns. No state is kept between calls, so
 * each caller gets its own map.
 */
package com.dalmeto.management.config.cache;

import com.ibm.mdm.cache.impl.CacheLoaderImpl;

import java.util.HashMap;

/**
 * Cache loader whose data is a static name map; it declares no instance fields of its own.
 */
public class BackwardCompatibleConfigCacheLoader extends CacheLoaderImpl {

	/**
	 * Public static final with a constant initializer, so Java inlines this text into any class
	 * that reads it; changing it means recompiling those readers too.
	 */
	public static final String copyright = "Licensed Materials -- Property of Example Corp\n" + "(c) Copyright Example Corp. 2007, 2011\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * Only runs the parent constructor; the map is not built here but anew on each loadData call.
     */
    public BackwardCompatibleConfigCacheLoader() {
        super();
    }

    /**
     * Fills the given map in place and returns nothing; the caller owns the map. Entries go in
     * with HashMap.put, so putting a key twice keeps only the later value, and the order of the
     * lines has no effect on the result. A null map throws NullPointerException on the first put.
     * The raw HashMap type means any key or value type would be accepted without compile-time
     * checks.
     */
    private void loadBackwardCompatibleNamesMap(HashMap oMap) {
        // Financial Service
        oMap.put("/FinancialServices/Contract/Search/maxResults", "/IBM/FinancialServices/Contract/Search/maxResults");
        
        // Five message-queue connection settings: queue manager name, host, channel, port and
        // queue name. As everywhere in this method, the value is the key with one more leading
        // segment, e.g. a key starting /EventManager/Integration becomes a value whose second
        // segment is EventManager.
        oMap.put("/EventManager/Integration/WebSphereMQ/MQQueueManager/name", "/IBM/EventManager/Integration/WebSphereMQ/MQQueueManager/name");
        oMap.put("/EventManager/Integration/WebSphereMQ/MQEnvironment/hostName", "/IBM/EventManager/Integration/WebSphereMQ/MQEnvironment/hostName");
        oMap.put("/EventManager/Integration/WebSphereMQ/MQEnvironment/channel", "/IBM/EventManager/Integration/WebSphereMQ/MQEnvironment/channel");
        oMap.put("/EventManager/Integration/WebSphereMQ/MQEnvironment/port", "/IBM/EventManager/Integration/WebSphereMQ/MQEnvironment/port");
        oMap.put("/EventManager/Integration/WebSphereMQ/MQQueue/name", "/IBM/EventManager/Integration/WebSphereMQ/MQQueue/name");
        // The map pairs paths only: even though this key ends in className, its value is still a
        // path, not a class name.
        oMap.put("/EventManager/QueueExplorer/className", "/IBM/EventManager/QueueExplorer/className");

        // Single product-services entry; since a HashMap has no order, where it sits in the method
        // matters only for reading.
        oMap.put("/ProductServices/RevisionHistory/DateRange/maxYears", "/IBM/ProductServices/RevisionHistory/DateRange/maxYears");

        // Party Management Services
        oMap.put("/Party/PhoneticSearch/threshHold", "/IBM/Party/PhoneticSearch/threshHold");
        // Phonetic search settings come in pairs per search kind (person name, address,
        // organization name), one enabled flag and one maxLength each. A key left out here makes
        // get return null for it in the returned map.
        oMap.put("/Party/PhoneticSearch/PersonNameSearch/maxLength", "/IBM/Party/PhoneticSearch/PersonNameSearch/maxLength");
        oMap.put("/Party/PhoneticSearch/PersonNameSearch/enabled", "/IBM/Party/PhoneticSearch/PersonNameSearch/enabled");
        oMap.put("/Party/PhoneticSearch/AddressSearch/enabled", "/IBM/Party/PhoneticSearch/AddressSearch/enabled");
        oMap.put("/Party/PhoneticSearch/AddressSearch/maxLength", "/IBM/Party/PhoneticSearch/AddressSearch/maxLength");
        oMap.put("/Party/PhoneticSearch/OrganizationNameSearch/enabled", "/IBM/Party/PhoneticSearch/OrganizationNameSearch/enabled");
        oMap.put("/Party/PhoneticSearch/OrganizationNameSearch/maxLength", "/IBM/Party/PhoneticSearch/OrganizationNameSearch/maxLength");
        // Three suspect-processing keys share the /Party/SuspectProcessing prefix; each must be
        // spelled exactly as callers look it up, because HashMap matching uses exact,
        // case-sensitive String equality.
        oMap.put("/Party/SuspectProcessing/enabled", "/IBM/Party/SuspectProcessing/enabled");
        oMap.put("/Party/SuspectProcessing/AddParty/returnSuspect", "/IBM/Party/SuspectProcessing/AddParty/returnSuspect");
        oMap.put("/Party/SuspectProcessing/PersistDuplicateParties/enabled", "/IBM/Party/SuspectProcessing/PersistDuplicateParties/enabled");
        oMap.put("/Party/CriticalDataChangeProcessing/enabled", "/IBM/Party/CriticalDataChangeProcessing/enabled");
        oMap.put("/Party/Standardizer/Name/className", "/IBM/Party/Standardizer/Name/className");
        oMap.put("/Party/Standardizer/Address/className", "/IBM/Party/Standardizer/Address/className");
        // A single search limit with no enabled partner, unlike the phonetic keys above.
        oMap.put("/Party/Search/maxResults", "/IBM/Party/Search/maxResults");
        // Mixed case in a segment, such as Threshold here versus threshHold above, is part of the
        // key; String.equals treats differently cased paths as different keys.
        oMap.put("/Party/DUNSNumber/ConfidenceCode/Threshold", "/IBM/Party/DUNSNumber/ConfidenceCode/Threshold");
        // Key and value carry the same segment spelling; a spelling change has to be made on both
        // sides to keep the one-extra-segment pattern.
        oMap.put("/Party/CollapseMutipleParties/collapsedPartiesNumberLimit", "/IBM/Party/CollapseMutipleParties/collapsedPartiesNumberLimit");

        // Common Third Party Adapters
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/jobName", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/jobName");
        // Each standardization job in this group (address, organization name, person name) has
        // seven keys: jobName, a converter className, input name and map, and output name, map and
        // failureIndicators.
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/Converter/className", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/Converter/className");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Input/name", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Input/name");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Input/map", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Input/map");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Output/name", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Output/name");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Output/map", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Output/map");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Output/failureIndicators", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeAddress/AttributesMap/Output/failureIndicators");
        // Each matching job (person, organization) has jobName, a converter className and three
        // DesiredTypes keys: nameUsage, addressUsage and identification.
        oMap.put("/ThirdPartyAdapters/QualityStage/MatchPerson/jobName", "/IBM/ThirdPartyAdapters/QualityStage/MatchPerson/jobName");
        oMap.put("/ThirdPartyAdapters/QualityStage/MatchPerson/Converter/className", "/IBM/ThirdPartyAdapters/QualityStage/MatchPerson/Converter/className");
        oMap.put("/ThirdPartyAdapters/QualityStage/MatchPerson/DesiredTypes/nameUsage", "/IBM/ThirdPartyAdapters/QualityStage/MatchPerson/DesiredTypes/nameUsage");
        oMap.put("/ThirdPartyAdapters/QualityStage/MatchPerson/DesiredTypes/addressUsage", "/IBM/ThirdPartyAdapters/QualityStage/MatchPerson/DesiredTypes/addressUsage");
        oMap.put("/ThirdPartyAdapters/QualityStage/MatchPerson/DesiredTypes/identification", "/IBM/ThirdPartyAdapters/QualityStage/MatchPerson/DesiredTypes/identification");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/jobName", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/jobName");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/Converter/className", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/Converter/className");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Output/failureIndicators", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Output/failureIndicators");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Output/name", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Output/name");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Output/map", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Output/map");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Input/map", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Input/map");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Input/name", "/IBM/ThirdPartyAdapters/QualityStage/StandardizeOrganizationName/AttributesMap/Input/name");
        // Six server connection keys for the adapter: transactional, projectDirectory, traceLevel,
        // hostName, unicode and port.
        oMap.put("/ThirdPartyAdapters/QualityStage/Server/transactional", "/IBM/ThirdPartyAdapters/QualityStage/Server/transactional");
        oMap.put("/ThirdPartyAdapters/QualityStage/Server/projectDirectory", "/IBM/ThirdPartyAdapters/QualityStage/Server/projectDirectory");
        oMap.put("/ThirdPartyAdapters/QualityStage/Server/traceLevel", "/IBM/ThirdPartyAdapters/QualityStage/Server/traceLevel");
        oMap.put("/ThirdPartyAdapters/QualityStage/Server/hostName", "/IBM/ThirdPartyAdapters/QualityStage/Server/hostName");
        oMap.put("/ThirdPartyAdapters/QualityStage/Server/unicode", "/IBM/ThirdPartyAdapters/QualityStage/Server/unicode");
        oMap.put("/ThirdPartyAdapters/QualityStage/Server/port", "/IBM/ThirdPartyAdapters/QualityStage/Server/port");
        oMap.put("/ThirdPartyAdapters/QualityStage/MatchOrganization/jobName", "/IBM/ThirdPartyAdapters/QualityStage/MatchOrganization/jobName");
        oMap.put("/ThirdPartyAdapters/QualityStage/MatchOrganization/DesiredTypes/nameUsage", "/IBM/ThirdPartyAdapters/QualityStage/MatchOrganization/DesiredTypes/nameUsage");
        oMap.put("/ThirdPartyAdapters/QualityStage/MatchOrganization/DesiredTypes/identification", "/IBM/ThirdPartyAdapters/QualityStage/MatchOrganization/DesiredTypes/identification");
        oMap.put("/ThirdPartyAdapters/QualityStage/MatchOrganization/DesiredTypes/addressUsage", "/IBM/ThirdPartyAdapters/QualityStage/MatchOrganization/DesiredTypes/addressUsage");
        oMap.put("/ThirdPartyAdapters/QualityStage/MatchOrganization/Converter/className", "/IBM/ThirdPartyAdapters/QualityStage/MatchOrganization/Converter/className");
        // The only adapter key under Client rather than under a job or under Server.
        oMap.put("/ThirdPartyAdapters/QualityStage/Client/className", "/IBM/ThirdPartyAdapters/QualityStage/Client/className");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/jobName", "/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/jobName");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Output/name", "/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Output/name");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Output/map", "/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Output/map");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Output/failureIndicators", "/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Output/failureIndicators");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Input/name", "/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Input/name");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Input/map", "/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/AttributesMap/Input/map");
        oMap.put("/ThirdPartyAdapters/QualityStage/StandardizePersonName/Converter/className", "/IBM/ThirdPartyAdapters/QualityStage/StandardizePersonName/Converter/className");

        // DWL Common Services
        oMap.put("/DWLCommonServices/TAIL/maxRecords", "/IBM/DWLCommonServices/TAIL/maxRecords");
        // TAIL has an enabled flag here and a maxRecords limit just above; both are mapped, so
        // either name resolves.
        oMap.put("/DWLCommonServices/TAIL/enabled", "/IBM/DWLCommonServices/TAIL/enabled");
        oMap.put("/DWLCommonServices/AccessToken/AccessTokenAccessor/className", "/IBM/DWLCommonServices/AccessToken/AccessTokenAccessor/className");
        // These two PhoneticSearch keys sit under common services and are separate from the
        // /Party/PhoneticSearch keys above; both families are kept because their paths differ.
        oMap.put("/DWLCommonServices/PhoneticSearch/extensionElementId", "/IBM/DWLCommonServices/PhoneticSearch/extensionElementId");
        oMap.put("/DWLCommonServices/PhoneticSearch/extensionId", "/IBM/DWLCommonServices/PhoneticSearch/extensionId");
        oMap.put("/DWLCommonServices/ExtensionFramework/enabled", "/IBM/DWLCommonServices/ExtensionFramework/enabled");
        oMap.put("/DWLCommonServices/Validation/External/enabled", "/IBM/DWLCommonServices/Validation/External/enabled");
        oMap.put("/DWLCommonServices/XML/useValidatingParser", "/IBM/DWLCommonServices/XML/useValidatingParser");
        // Segment names with underscores, like Character_only_tags, are copied unchanged into the
        // value.
        oMap.put("/DWLCommonServices/XML/Character_only_tags", "/IBM/DWLCommonServices/XML/Character_only_tags");
        oMap.put("/DWLCommonServices/Notifications/enabled", "/IBM/DWLCommonServices/Notifications/enabled");
        oMap.put("/DWLCommonServices/Notifications/defaultLanguage", "/IBM/DWLCommonServices/Notifications/defaultLanguage");
        oMap.put("/DWLCommonServices/RedundantUpdate/enabled", "/IBM/DWLCommonServices/RedundantUpdate/enabled");
        oMap.put("/DWLCommonServices/Report/Listener/enabled", "/IBM/DWLCommonServices/Report/Listener/enabled");
        oMap.put("/DWLCommonServices/Report/Broadcaster/enabled", "/IBM/DWLCommonServices/Report/Broadcaster/enabled");
        // Only provider class name with suffix _1 is mapped alongside the provider count; a key
        // with a higher suffix has no entry, so get on it returns null.
        oMap.put("/DWLCommonServices/Security/number_of_transaction_authorization_providers", "/IBM/DWLCommonServices/Security/number_of_transaction_authorization_providers");
        oMap.put("/DWLCommonServices/Security/transaction_authorization_provider_class_name_1", "/IBM/DWLCommonServices/Security/transaction_authorization_provider_class_name_1");
        oMap.put("/DWLCommonServices/Security/enabled", "/IBM/DWLCommonServices/Security/enabled");
        // Four SAML keys: a data parser setting, the namespace and name of the user-roles
        // attribute, and an XML validation flag.
        oMap.put("/DWLCommonServices/Security/SAML/security_data_parser", "/IBM/DWLCommonServices/Security/SAML/security_data_parser");
        oMap.put("/DWLCommonServices/Security/SAML/SAML_userRoles_Attribute_AttributeNamespace", "/IBM/DWLCommonServices/Security/SAML/SAML_userRoles_Attribute_AttributeNamespace");
        oMap.put("/DWLCommonServices/Security/SAML/SAML_userRoles_Attribute_AttributeName", "/IBM/DWLCommonServices/Security/SAML/SAML_userRoles_Attribute_AttributeName");
        oMap.put("/DWLCommonServices/Security/SAML/SAML_XML_Validation/enabled", "/IBM/DWLCommonServices/Security/SAML/SAML_XML_Validation/enabled");
        // PerformanceTracking has one level key followed by many per-area enabled flags; each area
        // is its own key, so a new area needs its own line here.
        oMap.put("/DWLCommonServices/PerformanceTracking/level", "/IBM/DWLCommonServices/PerformanceTracking/level");
        oMap.put("/DWLCommonServices/PerformanceTracking/ComponentLayerExtension/enabled", "/IBM/DWLCommonServices/PerformanceTracking/ComponentLayerExtension/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/Standardization/enabled", "/IBM/DWLCommonServices/PerformanceTracking/Standardization/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/ARM40TransactionFactory/className", "/IBM/DWLCommonServices/PerformanceTracking/ARM40TransactionFactory/className");
        oMap.put("/DWLCommonServices/PerformanceTracking/ExternalBusinessRules/enabled", "/IBM/DWLCommonServices/PerformanceTracking/ExternalBusinessRules/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/ResponseConstructor/enabled", "/IBM/DWLCommonServices/PerformanceTracking/ResponseConstructor/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/ComponentLayer/enabled", "/IBM/DWLCommonServices/PerformanceTracking/ComponentLayer/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/SuspectProcessing/enabled", "/IBM/DWLCommonServices/PerformanceTracking/SuspectProcessing/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/DatabaseQuery/enabled", "/IBM/DWLCommonServices/PerformanceTracking/DatabaseQuery/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/ControllerLayer/enabled", "/IBM/DWLCommonServices/PerformanceTracking/ControllerLayer/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/SecurityAuthorization/enabled", "/IBM/DWLCommonServices/PerformanceTracking/SecurityAuthorization/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/InternalValidation/enabled", "/IBM/DWLCommonServices/PerformanceTracking/InternalValidation/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/Notification/enabled", "/IBM/DWLCommonServices/PerformanceTracking/Notification/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/RequestParser/enabled", "/IBM/DWLCommonServices/PerformanceTracking/RequestParser/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/RequestHandler/enabled", "/IBM/DWLCommonServices/PerformanceTracking/RequestHandler/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/ControllerLayerExtension/enabled", "/IBM/DWLCommonServices/PerformanceTracking/ControllerLayerExtension/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/ExternalValidation/enabled", "/IBM/DWLCommonServices/PerformanceTracking/ExternalValidation/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/PartyMatcher/enabled", "/IBM/DWLCommonServices/PerformanceTracking/PartyMatcher/enabled");
        oMap.put("/DWLCommonServices/PerformanceTracking/TransactionManager/enabled", "/IBM/DWLCommonServices/PerformanceTracking/TransactionManager/enabled");
        // Last entry; nothing is returned because the caller's map is filled in place.
        oMap.put("/DWLCommonServices/PerformanceTracking/ThirdPartyExtension/enabled", "/IBM/DWLCommonServices/PerformanceTracking/ThirdPartyExtension/enabled");

    }

    /**
     * Answers null for every key, including keys that the map from loadData holds, so single-key
     * lookups against this loader never find a value.
     */
    public Object getData(Object key) {
        return null;
    }

    /**
     * Builds a new map on every call, so callers can change the result without affecting later
     * calls; nothing is stored in this object.
     */
    public HashMap loadData() {
        HashMap oMap = new HashMap();
        // Must run before the return; without it the caller would get an empty map.
        loadBackwardCompatibleNamesMap(oMap);
        // Returns the map filled above; the caller owns it from here.
        return oMap;
    }
}
