/*
 * Holds the settings of one forwarding rule and hands them to the components that read them. A
 * rule has four groups of settings: what it matches (DIMSE services, SOP classes, calling AE
 * titles), where it sends (destination URIs, AE title substitutions, a receive schedule), how key
 * object selection documents are built and published, and where migration data is taken from. Most
 * members are plain accessors; the ones with logic normalize empty collections to null, parse enum
 * names, expand system properties or cache a loaded map. getInfoSource returns this object for
 * each info-source view it serves, so one instance answers all of them. The constructor binds the
 * spool extension that later resolves the KOS creation directory.
 */
package com.dalvelia.ihe.service.dicomproxy.config;

import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.config.xds.EventCode;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.xdskos.IForwardInfoSource;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.arc.handler.xdskos.IPatientIdInfoSource;
import com.dalvelia.ihe.service.dicomproxy.config.common.MigrationTimeStamps;
import com.dalvelia.utils.tree.SimpleTreeNode;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dcm4che3.net.Dimse;
import org.dcm4che3.util.StringUtils;
import org.dcm4chee.arc.conf.Duration;

/**
 * Implements several info-source interfaces at once so that getInfoSource can return the same
 * object for each requested view instead of a separate adapter.
 */
public class ForwardRule
    implements
        Serializable,
        IArcHandlerInfoSource,
        IKosInfoSource,
        IPatientIdInfoSource,
        IForwardInfoSource,
        IMigrationInfoSource {

    /**
     * The three match lists start empty rather than null, so a rule built through the constructor
     * can be read before any setter runs; a setter given null replaces that empty list with null.
     */
    private List<Dimse> dimse = new ArrayList<Dimse>(0);
    private List<String> sopClasses = new ArrayList<String>(0);
    private List<String> callingAETs = new ArrayList<String>(0);
    /**
     * Each entry is either an AE title written as "aet:" plus the title, or a template URI; only
     * the first entry decides which kind the rule uses, see containsTemplateURI.
     */
    private List<String> destinationURI = new ArrayList<String>(1);
    private List<String> arcHandlers = new ArrayList<String>(5);
    private String securityRule;
    private String useCallingAET;
    private Map<String, String> mapCallingAETitle;
    private String useMoveAET;
    private Map<String, String> mapMoveAETitle;
    private String useKosRetrieveAET;
    private String useKosRetrieveLocationUid;
    private KosAEExtension.MergingRule kosMergingRule;
    /**
     * Starts as a fresh default Schedule, so getReceiveSchedule is non-null until
     * setReceiveSchedule is passed null.
     */
    private Schedule receiveSchedule = new Schedule();
    private boolean exclusiveUseDefinedTC;
    private String commonName;
    private String mpps2DoseSrTemplateURI;
    private String doseSrIODTemplateURI;
    private String patIdDomain;
    private String patIdNamespace;
    private boolean failOnStoreError;
    private KosAEExtension.PixFailureBehaviour pixFailureBehaviour;
    private String kosTitle;
    private String kosDescription;

    private String kosDocClass;
    private String kosDocType;
    private String kosDocFunction;
    private String kosDocConfidentiality;
    private String kosDocFacility;
    private String kosAuthor;
    private String kosAuthorInstitution;
    private String kosAuthorRole;
    private String kosAssigningAuthorityAccessionNumber;
    private boolean kosAssigningAuthorityAccessionNumberOverride;

    /**
     * Null here means "none configured"; the setter turns an empty array into null, so readers
     * need only a null check and not also a length check.
     */
    private String[] kosReferencedIds;
    private XDSFlag[] kosXDSFlags;
    private String kosInfoQueryPolicy;
    private boolean kosAppendAPPCCodes;
    private String kosXDSSourceId;
    private String kosObserverName;
    private String kosLanguageCode;
    private boolean kosElgaTitle;
    private Map<String, String> kosFucoMapping;
    private String[] kosModalityPriority;
    private boolean kosAppendAcquisitionModality;
    private boolean kosAppendAnatomicRegions;
    private boolean kosAppendStudyInstanceUID;
    private String kosXDSDocumentUniqueIdOID;
    private EventCode[] kosXDSEventCodes;
    /**
     * Three-level map stored by reference with no normalization; an empty outer map stays empty
     * rather than becoming null.
     */
    private Map<String, Map<String, Map<String, String>>> multiMaps;
    private String[] kosAppendAPPCCodeSchemeFilter;
    private boolean kosLegacyQuery;
    private String kosElgaTitleDelimiter;
    private boolean kosAllowMultipleRefIdEntries;
    private String[] kosAttributesCoercers;
    private boolean kosDoCacheSync;
    private String kosDoCacheSyncMoveAET;
    /**
     * Milliseconds, not a Duration: 0 until the setter is first called, -1 once it has been called
     * with null, otherwise seconds times 1000.
     */
    private long kosDoCacheSyncGraceTime;
    private int kosDoCacheSyncRetryStep;
    private String[] kosReplaceAttributes;
    private Map<String, Map<String, IHECode>> appcCodeMaps;
    private boolean kosUseAppcCodeServer;
    private boolean kosAllowIncompleteAppcCodes;
    private boolean kosComplementAppcCodes;
    private boolean kosEnableA2R2;
    private Map<String, Map<String, Map<String, String>>> a2r2ValuesConfigs;
    private boolean kosAppcLogicNew;
    private Map<String, String[]> kosAdditionalQueryTags;
    private Map<String, String[]> kosAdditionalKosTags;
    private Map<String, String[]> kosAppcDcmFields;
    private boolean kosQuery;
    private boolean kosCleaner;
    private boolean kosCleanerUseWhitelist;
    private boolean kosCleanerUseBlacklist;
    /**
     * Whitelist and blacklist trees with Integer keys and Integer values, kept by reference as
     * passed in.
     */
    private SimpleTreeNode<Integer, Integer> kosCleanerWhitelist;
    private SimpleTreeNode<Integer, Integer> kosCleanerBlacklist;
    private boolean kosDeleteDocument;
    private boolean kosAppcCodeServerIgnoreErrors;
    private boolean kosAppcCodeServerQueryWithThreads;
    private boolean kosAppendSetId;
    private String kosSetIdEntry;
    private boolean kosStudyPatReassignment;
    private boolean kosStudyPatReassignmentCheckPatientIdTask;
    private String[] kosAllowedInstitutionNamesToElga;
    private int kosTitleLimit;
    private int kosDescriptionLimit;
    private int kosElgaTitleAppcLimit;

    private String migOrigBase;
    private String migStmpBase;
    /**
     * Cache filled by getMigTimeStampMapping on its first successful call; no setter writes or
     * clears it.
     */
    private Map<String, String> migTimeStamps;
    private boolean migDoAttributesCoercion;
    private String migAttributesCoercionAET;
    private String migAttributesCoercionSpecificCharsetQuery;
    private boolean migDoInstanceUIDCoercion;

    private String description;
    /**
     * Supplies the base directory for getKOSCreationDirectoryPath; it is set only by the
     * constructor and cannot be replaced later.
     */
    private SpoolAEExtension spool;

    /**
     * kosDeleteDocument is the only flag set to true here; every other boolean field starts at the
     * Java default of false until its setter is called.
     */
    public ForwardRule(SpoolAEExtension spool) {
        this.spool = spool;
        this.kosDeleteDocument = true;
    }

    /**
     * Delegates to the spool extension with the fixed entry name "kos" and passes mkdirs through
     * unchanged; any IOException it raises propagates to the caller.
     */
    public File getKOSCreationDirectoryPath(boolean mkdirs) throws IOException {
        return spool.assureAbsolutePath(mkdirs, "kos");
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes entries changes this rule
     * directly.
     */
    public List<Dimse> getDimse() {
        return dimse;
    }

    public void setDimse(List<Dimse> dimse) {
        this.dimse = dimse;
    }

    public List<String> getSopClasses() {
        return sopClasses;
    }

    public void setSopClasses(List<String> sopClasses) {
        this.sopClasses = sopClasses;
    }

    public List<String> getCallingAETs() {
        return callingAETs;

    }

    public void setCallingAETs(List<String> callingAETs) {
        this.callingAETs = callingAETs;
    }

    /**
     * Returns the raw list, prefixes included; getDestinationAETitles and getDestinationTemplate
     * are the derived views of the same list.
     */
    public List<String> getDestinationURI() {
        return destinationURI;
    }

    /**
     * Yields the first entry only when containsTemplateURI says it is a template. Example:
     * ["aet:PACS1"] gives null, while ["tmpl/out.xml", "aet:PACS1"] gives "tmpl/out.xml". Like
     * containsTemplateURI it needs at least one entry.
     */
    public String getDestinationTemplate() {
        if (containsTemplateURI()) return destinationURI.get(0);
        return null;
    }

    /**
     * Builds a new list on each call by keeping the "aet:" entries and cutting the four prefix
     * characters. Example: ["aet:PACS1", "tmpl/x", "aet:PACS2"] gives ["PACS1", "PACS2"]; the
     * template entry is skipped, and a list without any prefixed entry gives an empty list, never
     * null.
     */
    public List<String> getDestinationAETitles() {
        final List<String> aets = new ArrayList<String>();

        for (String aet : destinationURI)
            if (aet.startsWith("aet:")) aets.add(aet.substring(4));

        return aets;
    }

    /**
     * Looks at index 0 only, so ["aet:A", "tmpl/x"] yields false even though a template follows.
     * An empty list makes get(0) throw IndexOutOfBoundsException, so at least one destination must
     * be set before this or getDestinationTemplate is called.
     */
    public boolean containsTemplateURI() {
        return !destinationURI.get(0).startsWith("aet:");
    }

    /**
     * Stores the caller's list by reference; the plural setter name pairs with getDestinationURI
     * for the same field.
     */
    public void setDestinationURIs(List<String> destinationURI) {
        this.destinationURI = destinationURI;
    }

    public void setArcHandlers(List<String> arcHandlers) {
        this.arcHandlers = arcHandlers;
    }

    @Override
    public List<String> getArcHandlers() {
        return arcHandlers;
    }

    public String getSecurityRule() {
        return securityRule;
    }

    public void setSecurityRule(String securityRule) {
        this.securityRule = securityRule;
    }

    public String getUseCallingAET() {
        return useCallingAET;
    }

    public void setUseCallingAET(String useCallingAETitle) {
        this.useCallingAET = useCallingAETitle;
    }

    /**
     * Accessor names drop the "Title" suffix of the field; the map is returned and stored by
     * reference.
     */
    public Map<String, String> getMapCallingAET() {
        return mapCallingAETitle;
    }

    public void setMapCallingAET(Map<String, String> mapCallingAETitle) {
        this.mapCallingAETitle = mapCallingAETitle;
    }

    public String getUseMoveAET() {
        return useMoveAET;
    }

    public void setUseMoveAET(String useMoveAETitle) {
        this.useMoveAET = useMoveAETitle;
    }

    public Map<String, String> getMapMoveAET() {
        return mapMoveAETitle;
    }

    public void setMapMoveAET(Map<String, String> mapMoveAETitle) {
        this.mapMoveAETitle = mapMoveAETitle;
    }

    public String getUseKosRetrieveAET() {
        return useKosRetrieveAET;
    }

    public void setUseKosRetrieveAET(String useKosRetrieveAETitle) {
        this.useKosRetrieveAET = useKosRetrieveAETitle;
    }

    public String getUseKosRetrieveLocUid() {
        return useKosRetrieveLocationUid;
    }

    public void setUseKosRetrieveLocUid(String useKosRetrieveLocationUid) {
        this.useKosRetrieveLocationUid = useKosRetrieveLocationUid;
    }

    public KosAEExtension.MergingRule getKosMergingRule() {
        return kosMergingRule;
    }

    /**
     * The field holds the enum while the setter takes its name, so a stored rule reads back as a
     * constant whose name() equals the string that was passed in.
     */
    public void setKosMergingRule(String mergingRule) {
        this.kosMergingRule = mergingRule != null ? KosAEExtension.MergingRule.valueOf(mergingRule) : null;
    }

    public Schedule getReceiveSchedule() {
        return receiveSchedule;
    }

    /**
     * Accepts null, which drops the default Schedule set at field initialization.
     */
    public void setReceiveSchedule(Schedule receiveTime) {
        this.receiveSchedule = receiveTime;
    }

    public boolean isExclusiveUseDefinedTC() {
        return exclusiveUseDefinedTC;
    }

    public void setExclusiveUseDefinedTC(boolean exclusiveUseDefinedTC) {
        this.exclusiveUseDefinedTC = exclusiveUseDefinedTC;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getMpps2DoseSrTemplateURI() {
        return mpps2DoseSrTemplateURI;
    }

    public void setMpps2DoseSrTemplateURI(String conversionUri) {
        this.mpps2DoseSrTemplateURI = conversionUri;
    }

    public String getDoseSrIODTemplateURI() {
        return doseSrIODTemplateURI;
    }

    public void setDoseSrIODTemplateURI(String doseSrValidateIODTemplateURI) {
        this.doseSrIODTemplateURI = doseSrValidateIODTemplateURI;
    }

    public String getPatientIdDomain() {
        return patIdDomain;
    }

    public void setPatientIdDomain(String patIdDomain) {
        this.patIdDomain = patIdDomain;
    }

    public String getPatientIdNamespace() {
        return patIdNamespace;
    }

    public void setPatientIdNamespace(String patIdNamespace) {
        this.patIdNamespace = patIdNamespace;
    }

    public String getKosTitle() {
        return kosTitle;
    }

    public void setKosTitle(String kosTitle) {
        this.kosTitle = kosTitle;
    }

    public String getKosDescription() {
        return kosDescription;
    }

    public void setKosDescription(String kosDescription) {
        this.kosDescription = kosDescription;
    }

    public String getKosDocClass() {
        return kosDocClass;
    }

    public void setKosDocClass(String kosDocClass) {
        this.kosDocClass = kosDocClass;
    }

    public String getKosDocType() {
        return kosDocType;
    }

    public void setKosDocType(String kosDocType) {
        this.kosDocType = kosDocType;
    }

    public String getKosDocFunction() {
        return kosDocFunction;
    }

    public void setKosDocFunction(String kosDocFunction) {
        this.kosDocFunction = kosDocFunction;
    }

    public String getKosDocConfidentiality() {
        return kosDocConfidentiality;
    }

    public void setKosDocConfidentiality(String kosDocConfidentiality) {
        this.kosDocConfidentiality = kosDocConfidentiality;
    }

    public String getKosDocFacility() {
        return kosDocFacility;
    }

    public void setKosDocFacility(String kosDocFacility) {
        this.kosDocFacility = kosDocFacility;
    }

    public String getKosAuthor() {
        return kosAuthor;
    }

    public void setKosAuthor(String kosAuthor) {
        this.kosAuthor = kosAuthor;
    }

    public String getKosAuthorInstitution() {
        return kosAuthorInstitution;
    }

    public void setKosAuthorInstitution(String kosAuthorInstitution) {
        this.kosAuthorInstitution = kosAuthorInstitution;
    }

    public String getKosAuthorRole() {
        return kosAuthorRole;
    }

    public void setKosAuthorRole(String kosAuthorRole) {
        this.kosAuthorRole = kosAuthorRole;
    }

    public String getKosAssigningAuthorityAccessionNumber() {
        return kosAssigningAuthorityAccessionNumber;
    }

    public void setKosAssigningAuthorityAccessionNumber(String kosAssigningAuthorityAccessionNumber) {
        this.kosAssigningAuthorityAccessionNumber = kosAssigningAuthorityAccessionNumber;
    }

    public boolean isKosAssigningAuthorityAccessionNumberOverride() {
        return kosAssigningAuthorityAccessionNumberOverride;
    }

    public void setKosAssigningAuthorityAccessionNumberOverride(boolean kosAssigningAuthorityAccessionNumberOverride) {
        this.kosAssigningAuthorityAccessionNumberOverride = kosAssigningAuthorityAccessionNumberOverride;
    }

    public String[] getKosReferencedIds() {
        return kosReferencedIds;
    }

    /**
     * Normalizes an empty array to null before storing; a non-empty array is kept by reference.
     * Example: new String[0] is stored as null, and {"A"} is stored as that same array.
     */
    public void setKosReferencedIds(String[] kosReferencedIds) {
        if (kosReferencedIds != null && kosReferencedIds.length == 0) kosReferencedIds = null;
        this.kosReferencedIds = kosReferencedIds;
    }

    public XDSFlag[] getKosXDSFlags() {
        return kosXDSFlags;
    }

    /**
     * Same empty-to-null rule as setKosReferencedIds, applied to the XDS flag array.
     */
    public void setKosXDSFlags(XDSFlag[] kosXDSFlags) {
        if (kosXDSFlags != null && kosXDSFlags.length == 0) kosXDSFlags = null;
        this.kosXDSFlags = kosXDSFlags;
    }

    public String getKosInfoQueryPolicy() {
        return kosInfoQueryPolicy;
    }

    public void setKosInfoQueryPolicy(String kosInfoQueryPolicy) {
        this.kosInfoQueryPolicy = kosInfoQueryPolicy;
    }

    /**
     * Uses a "get" prefix for a boolean, unlike the "is" getters elsewhere in this class.
     */
    public boolean getFailOnStoreError() {
        return failOnStoreError;
    }

    public void setFailOnStoreError(boolean failOnStoreError) {
        this.failOnStoreError = failOnStoreError;
    }

    public KosAEExtension.PixFailureBehaviour getPixFailureBehaviour() {
        return this.pixFailureBehaviour;
    }

    /**
     * Null clears the behaviour, as in setKosMergingRule. Any other value must match an enum
     * constant name exactly, or valueOf throws IllegalArgumentException.
     */
    public void setPixFailureBehaviour(String behaviour) {
        this.pixFailureBehaviour = behaviour != null ? KosAEExtension.PixFailureBehaviour.valueOf(behaviour) : null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isKosAppendAPPCCodes() {
        return kosAppendAPPCCodes;
    }

    public void setKosAppendAPPCCodes(boolean kosAppendAPPCCodes) {
        this.kosAppendAPPCCodes = kosAppendAPPCCodes;
    }

    public String getKosXDSSourceId() {
        return kosXDSSourceId;
    }

    public void setKosXDSSourceId(String kosXDSSourceId) {
        this.kosXDSSourceId = kosXDSSourceId;
    }

    public String getKosObserverName() {
        return kosObserverName;
    }

    public void setKosObserverName(String kosObserverName) {
        this.kosObserverName = kosObserverName;
    }

    public String getKosLanguageCode() {
        return kosLanguageCode;
    }

    public void setKosLanguageCode(String kosLanguageCode) {
        this.kosLanguageCode = kosLanguageCode;
    }

    public boolean isKosElgaTitle() {
        return kosElgaTitle;
    }

    public void setKosElgaTitle(boolean kosElgaTitle) {
        this.kosElgaTitle = kosElgaTitle;
    }

    public String[] getKosModalityPriority() {
        return kosModalityPriority;
    }

    /**
     * Same empty-to-null normalization as the other array setters; a given non-empty order is kept
     * as is.
     */
    public void setKosModalityPriority(String[] kosModalityPriority) {
        if (kosModalityPriority != null && kosModalityPriority.length == 0) kosModalityPriority = null;
        this.kosModalityPriority = kosModalityPriority;
    }

    /**
     * @return the kosFucoMapping
     */
    public Map<String, String> getKosFucoMapping() {
        return kosFucoMapping;
    }

    /**
     * @param kosFucoMapping the kosFucoMapping to set
     */
    public void setKosFucoMapping(Map<String, String> kosFucoMapping) {
        // Extends the empty-to-null rule to a map: a map of size 0 is stored as null, a filled map
        // is kept by reference.
        if (kosFucoMapping != null && kosFucoMapping.size() == 0) kosFucoMapping = null;
        this.kosFucoMapping = kosFucoMapping;
    }

    public boolean isKosAppendAcquisitionModalities() {
        return kosAppendAcquisitionModality;
    }

    public void setKosAppendAcquisitionModality(boolean kosAppendAcquisitionModality) {
        this.kosAppendAcquisitionModality = kosAppendAcquisitionModality;
    }

    public boolean isKosAppendAnatomicRegions() {
        return kosAppendAnatomicRegions;
    }

    public void setKosAppendAnatomicRegions(boolean kosAppendAnatomicRegions) {
        this.kosAppendAnatomicRegions = kosAppendAnatomicRegions;
    }

    public boolean isKosAppendStudyInstanceUID() {
        return kosAppendStudyInstanceUID;
    }

    public void setKosAppendStudyInstanceUID(boolean kosAppendStudyInstanceUID) {
        this.kosAppendStudyInstanceUID = kosAppendStudyInstanceUID;
    }

    public String getKosXDSDocumentUniqueIdOID() {
        return kosXDSDocumentUniqueIdOID;
    }

    public void setKosXDSDocumentUniqueIdOID(String kosXDSDocumentUniqueIdOID) {
        this.kosXDSDocumentUniqueIdOID = kosXDSDocumentUniqueIdOID;
    }

    public EventCode[] getKosXDSEventCodes() {
        return kosXDSEventCodes;
    }

    /**
     * Empty event code arrays become null, following the same rule as the other normalized array
     * setters.
     */
    public void setKosXDSEventCodes(EventCode[] kosXDSEventCodes) {
        if (kosXDSEventCodes != null && kosXDSEventCodes.length == 0) kosXDSEventCodes = null;
        this.kosXDSEventCodes = kosXDSEventCodes;
    }

    public Map<String, Map<String, Map<String, String>>> getMultiMaps() {
        return multiMaps;
    }

    public void setMultiMaps(Map<String, Map<String, Map<String, String>>> multiMaps) {
        this.multiMaps = multiMaps;
    }

    public String[] getKosAppendAPPCCodeSchemeFilter() {
        return kosAppendAPPCCodeSchemeFilter;
    }

    /**
     * Unlike setKosReferencedIds and the other normalizing setters, this one stores an empty array
     * as it is, so readers may see a zero-length filter as well as null.
     */
    public void setKosAppendAPPCCodeSchemeFilter(String[] kosAppendAPPCCodeSchemeFilter) {
        this.kosAppendAPPCCodeSchemeFilter = kosAppendAPPCCodeSchemeFilter;
    }

    public boolean isKosLegacyQuery() {
        return kosLegacyQuery;
    }

    public void setKosLegacyQuery(boolean kosLegacyQuery) {
        this.kosLegacyQuery = kosLegacyQuery;
    }

    public String getKosElgaTitleDelimiter() {
        return kosElgaTitleDelimiter;
    }

    public void setKosElgaTitleDelimiter(String kosElgaTitleDelimiter) {
        this.kosElgaTitleDelimiter = kosElgaTitleDelimiter;
    }

    public boolean isKosAllowMultipleRefIdEntries() {
        return kosAllowMultipleRefIdEntries;
    }

    public void setKosAllowMultipleRefIdEntries(boolean kosAllowMultipleRefIdEntries) {
        this.kosAllowMultipleRefIdEntries = kosAllowMultipleRefIdEntries;
    }

    /**
     * @return the kosAttributesCoercers
     */
    public String[] getKosAttributesCoercers() {
        return kosAttributesCoercers;
    }

    /**
     * @param kosAttributesCoercers the kosAttributesCoercers to set
     */
    public void setKosAttributesCoercers(String[] kosAttributesCoercers) {
        // No empty-to-null normalization here, so an empty coercer array is kept as given.
        this.kosAttributesCoercers = kosAttributesCoercers;
    }

    public boolean isKosDoCacheSync() {
        return kosDoCacheSync;
    }

    public void setKosDoCacheSync(boolean kosDoCacheSync) {
        this.kosDoCacheSync = kosDoCacheSync;
    }

    public String getKosDoCacheSyncMoveAET() {
        return kosDoCacheSyncMoveAET;
    }

    public void setKosDoCacheSyncMoveAET(String kosDoCacheSyncMoveAET) {
        this.kosDoCacheSyncMoveAET = kosDoCacheSyncMoveAET;
    }

    /**
     * Returns the value already converted to milliseconds by the setter; -1 and 0 mean unset, as
     * described at the field.
     */
    public long getKosDoCacheSyncGraceTimeMillis() {
        return kosDoCacheSyncGraceTime;
    }

    /**
     * Converts once at set time from the Duration's whole seconds to milliseconds. Example: a
     * Duration of 30 seconds gives 30 * 1000L = 30000; null gives -1.
     */
    public void setKosDoCacheSyncGraceTime(Duration kosDoCacheSyncGraceTime) {
        this.kosDoCacheSyncGraceTime = kosDoCacheSyncGraceTime != null ? kosDoCacheSyncGraceTime.getSeconds() * 1000L
            : -1L;
    }

    public int getKosDoCacheSyncRetryStep() {
        return kosDoCacheSyncRetryStep;
    }

    public void setKosDoCacheSyncRetryStep(int kosDoCacheSyncRetryStep) {
        this.kosDoCacheSyncRetryStep = kosDoCacheSyncRetryStep;
    }

    public String[] getKosReplaceAttributes() {
        return kosReplaceAttributes;
    }

    /**
     * Stored by reference with no normalization, as are the later arrays of institution names.
     */
    public void setKosReplaceAttributes(String[] kosReplaceAttributes) {
        this.kosReplaceAttributes = kosReplaceAttributes;
    }

    public Map<String, Map<String, IHECode>> getAppcCodeMaps() {
        return appcCodeMaps;
    }

    /**
     * Nested map of code maps stored by reference; no copy is taken, so later changes by the
     * caller show through.
     */
    public void setAppcCodeMaps(Map<String, Map<String, IHECode>> appcCodeMaps) {
        this.appcCodeMaps = appcCodeMaps;
    }

    public boolean isKosUseAppcCodeServer() {
        return kosUseAppcCodeServer;
    }

    public void setKosUseAppcCodeServer(boolean kosUseAppcCodeServer) {
        this.kosUseAppcCodeServer = kosUseAppcCodeServer;
    }

    public boolean isKosAllowIncompleteAppcCodes() {
        return kosAllowIncompleteAppcCodes;
    }

    public void setKosAllowIncompleteAppcCodes(boolean kosAllowIncompleteAppcCodes) {
        this.kosAllowIncompleteAppcCodes = kosAllowIncompleteAppcCodes;
    }

    public boolean isKosComplementAppcCodes() {
        return kosComplementAppcCodes;
    }

    public void setKosComplementAppcCodes(boolean kosComplementAppcCodes) {
        this.kosComplementAppcCodes = kosComplementAppcCodes;
    }

    public boolean isKosEnableA2R2() {
        return kosEnableA2R2;
    }

    public void setKosEnableA2R2(boolean kosEnableA2R2) {
        this.kosEnableA2R2 = kosEnableA2R2;
    }

    public Map<String, Map<String, Map<String, String>>> getA2R2ValuesConfigs() {
        return a2r2ValuesConfigs;
    }

    public void setA2R2ValuesConfigs(Map<String, Map<String, Map<String, String>>> a2r2ValuesConfigs) {
        this.a2r2ValuesConfigs = a2r2ValuesConfigs;
    }

    public boolean isKosAppcLogicNew() {
        return kosAppcLogicNew;
    }

    public void setKosAppcLogicNew(boolean kosAppcLogicNew) {
        this.kosAppcLogicNew = kosAppcLogicNew;
    }

    public Map<String, String[]> getKosAdditionalQueryTags() {
        return kosAdditionalQueryTags;
    }

    /**
     * @param kosAdditionalQueryTags the kosAdditionalQueryTags to set
     */
    public void setKosAdditionalQueryTags(Map<String, String[]> kosAdditionalQueryTags) {
        this.kosAdditionalQueryTags = kosAdditionalQueryTags;
    }

    public Map<String, String[]> getKosAdditionalKosTags() {
        return kosAdditionalKosTags;
    }

    public void setKosAdditionalKosTags(Map<String, String[]> kosAdditionalKosTags) {
        this.kosAdditionalKosTags = kosAdditionalKosTags;
    }

    /**
     * This setter and those for kosQuery and the cleaner settings below store their values with no
     * matching getter in this class.
     */
    public void setKosAppcDcmFields(Map<String, String[]> kosAppcDcmFields) {
        this.kosAppcDcmFields = kosAppcDcmFields;
    }

    public void setKosQuery(boolean kosQuery) {
        this.kosQuery = kosQuery;
    }

    public void setKosCleaner(boolean kosCleaner) {
        this.kosCleaner = kosCleaner;
    }

    public void setKosCleanerUseWhitelist(boolean kosCleanerUseWhitelist) {
        this.kosCleanerUseWhitelist = kosCleanerUseWhitelist;
    }

    public void setKosCleanerUseBlacklist(boolean kosCleanerUseBlacklist) {
        this.kosCleanerUseBlacklist = kosCleanerUseBlacklist;
    }

    /**
     * The tree is kept by reference, so changes made to it after this call are visible through
     * this rule.
     */
    public void setKosCleanerWhitelist(SimpleTreeNode<Integer, Integer> kosCleanerWhitelist) {
        this.kosCleanerWhitelist = kosCleanerWhitelist;
    }

    public void setKosCleanerBlacklist(SimpleTreeNode<Integer, Integer> kosCleanerBlacklist) {
        this.kosCleanerBlacklist = kosCleanerBlacklist;
    }

    /**
     * True by default from the constructor, unlike the other flags.
     */
    public boolean isKosDeleteDocument() {
        return kosDeleteDocument;
    }

    public void setKosDeleteDocument(boolean kosDeleteDocument) {
        this.kosDeleteDocument = kosDeleteDocument;
    }

    public boolean isKosAppcCodeServerIgnoreErrors() {
        return kosAppcCodeServerIgnoreErrors;
    }

    public void setKosAppcCodeServerIgnoreErrors(boolean kosAppcCodeServerIgnoreErrors) {
        this.kosAppcCodeServerIgnoreErrors = kosAppcCodeServerIgnoreErrors;
    }

    public boolean isKosAppcCodeServerQueryWithThreads() {
        return kosAppcCodeServerQueryWithThreads;
    }

    public void setKosAppcCodeServerQueryWithThreads(boolean kosAppcCodeServerQueryWithThreads) {
        this.kosAppcCodeServerQueryWithThreads = kosAppcCodeServerQueryWithThreads;
    }

    public boolean isKosAppendSetId() {
        return kosAppendSetId;
    }

    public void setKosAppendSetId(boolean kosAppendSetId) {
        this.kosAppendSetId = kosAppendSetId;
    }

    public String getKosSetIdEntry() {
        return kosSetIdEntry;
    }

    public void setKosSetIdEntry(String kosSetIdEntry) {
        this.kosSetIdEntry = kosSetIdEntry;
    }

    public boolean isKosStudyPatReassignment() {
        return kosStudyPatReassignment;
    }

    public void setKosStudyPatReassignment(boolean kosStudyPatReassignment) {
        this.kosStudyPatReassignment = kosStudyPatReassignment;
    }

    public boolean isKosStudyPatReassignmentCheckPatientIdTask() {
        return kosStudyPatReassignmentCheckPatientIdTask;
    }

    public void setKosStudyPatReassignmentCheckPatientIdTask(boolean kosStudyPatReassignmentCheckPatientIdTask) {
        this.kosStudyPatReassignmentCheckPatientIdTask = kosStudyPatReassignmentCheckPatientIdTask;
    }

    public String[] getKosAllowedInstitutionNamesToElga() {
        return kosAllowedInstitutionNamesToElga;
    }

    public void setKosAllowedInstitutionNamesToElga(String[] kosAllowedInstitutionNamesToElga) {
        this.kosAllowedInstitutionNamesToElga = kosAllowedInstitutionNamesToElga;
    }

    /**
     * Stores the raw value; system property references in it are expanded only when it is read.
     */
    public void setMigOriginalFileBase(String origBase) {
        this.migOrigBase = origBase;
    }

    /**
     * Expands ${...} system property references on every call through dcm4che StringUtils, so a
     * property set after configuration is still picked up. Example: "${data.dir}/orig" with
     * data.dir set to "/var/d" reads back as "/var/d/orig".
     */
    @Override
    public String getMigOriginalFileBase() {
        return StringUtils.replaceSystemProperties(migOrigBase);
    }

    /**
     * Changing the stamps base does not clear migTimeStamps, so once the map is cached a new base
     * has no effect on getMigTimeStampMapping.
     */
    public void setMigStampsFileBase(String stmpBase) {
        this.migStmpBase = stmpBase;
    }

    /**
     * Returns the raw value without expanding system properties, unlike getMigOriginalFileBase.
     */
    public String getMigStampsFileBase() {
        return migStmpBase;
    }

    /**
     * Returns null when no stamps base is configured, before the cache is checked, so the cache is
     * never used in that case.
     */
    @Override
    public Map<String, String> getMigTimeStampMapping() throws IOException {
        if (migStmpBase == null) return null;

        // Once set, the cached map is returned as is. A failed build caches nothing, so the load
        // is tried again on the next call.
        if (migTimeStamps != null) return migTimeStamps;
        // Builds the lookup from the expanded base; an IOException from the build propagates, and
        // migTimeStamps keeps its previous value.
        migTimeStamps = MigrationTimeStamps.buildCreationLookup(
            StringUtils.replaceSystemProperties(migStmpBase), true);
        return migTimeStamps;
    }

    /**
     * @param migDoAttributesCoercion the migDoAttributesCoercion to set
     */
    public void setDoAttributesCoercion(boolean migDoAttributesCoercion) {
        this.migDoAttributesCoercion = migDoAttributesCoercion;
    }

    @Override
    public boolean doAttributesCoercion() {
        return migDoAttributesCoercion;
    }

    /**
     * @param migAttributesCoercionAET the migAttributesCoercionAET to set
     */
    public void setAttributesCoercionAET(String migAttributesCoercionAET) {
        this.migAttributesCoercionAET = migAttributesCoercionAET;
    }

    @Override
    public String getAttributesCoercionAET() {
        return migAttributesCoercionAET;
    }

    /**
     * @param migAttributesCoercionSpecificCharsetQuery the migAttributesCoercionSpecificCharsetQuery to set
     */
    public void setAttributesCoercionSpecificCharsetQuery(String migAttributesCoercionSpecificCharsetQuery) {
        this.migAttributesCoercionSpecificCharsetQuery = migAttributesCoercionSpecificCharsetQuery;
    }

    @Override
    public String getAttributesCoercionSpecificCharsetQuery() {
        return migAttributesCoercionSpecificCharsetQuery;
    }

    public void setDoInstanceUIDCoercion(boolean migDoInstanceUIDCoercion) {
        this.migDoInstanceUIDCoercion = migDoInstanceUIDCoercion;
    }

    @Override
    public boolean doInstanceUIDCoercion() {
        return migDoInstanceUIDCoercion;
    }

    /**
     * The three limits start at 0 and are stored as given; no range check is made on set.
     */
    public int getKosTitleLimit() {
        return kosTitleLimit;
    }

    public void setKosTitleLimit(int kosTitleLimit) {
        this.kosTitleLimit = kosTitleLimit;
    }

    public int getKosDescriptionLimit() {
        return kosDescriptionLimit;
    }

    public void setKosDescriptionLimit(int kosDescriptionLimit) {
        this.kosDescriptionLimit = kosDescriptionLimit;
    }

    public int getKosElgaTitleAppcLimit() {
        return kosElgaTitleAppcLimit;
    }

    public void setKosElgaTitleAppcLimit(int kosElgaTitleAppcLimit) {
        this.kosElgaTitleAppcLimit = kosElgaTitleAppcLimit;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getInfoSource(Class<T> clazz) {
        // Compares with equals, so only these exact interface classes match. Asking for
        // ForwardRule.class, IArcHandlerInfoSource.class or any other type returns null. The
        // unchecked cast holds because the class implements each of the four interfaces it returns
        // itself for.
        if (clazz.equals(IKosInfoSource.class)) return (T) this;
        if (clazz.equals(IPatientIdInfoSource.class)) return (T) this;
        if (clazz.equals(IForwardInfoSource.class)) return (T) this;
        if (clazz.equals(IMigrationInfoSource.class)) return (T) this;
        return null;
    }

    @Override
    public String toString() {
        return commonName;
    }
}
