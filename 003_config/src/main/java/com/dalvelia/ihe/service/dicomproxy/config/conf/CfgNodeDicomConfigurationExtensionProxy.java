/*
 * Moves DICOM proxy settings in both directions between dcm4che Device and ApplicationEntity
 * objects and an ICfgNode tree. On load, the two loadFrom overrides read marker flags. When a flag
 * is set, they attach proxy, spool and KOS extensions and fill scalar settings. loadChilds then
 * fills retries, forward options, forward rules and attribute coercions; most forward-rule values
 * fall back from the rule node to the AE node to the device node. On store, storeTo and
 * storeChilds write a subset of these values. storeDiffs and mergeChilds write only changed values
 * and delete child nodes that no longer exist, matching retries by retry object, options by
 * destination AET and rules by common name.
 */
package com.dalvelia.ihe.service.dicomproxy.config.conf;

import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.config.spool.SpoolDeviceExtension;
import com.dalvelia.arc.handler.config.xds.EventCode;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.config.ConfigNames;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardOption;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyDeviceExtension;
import com.dalvelia.ihe.service.dicomproxy.config.Retry;
import com.dalvelia.ihe.service.dicomproxy.config.Schedule;
import com.dalvelia.ihe.service.dicomproxy.config.common.RetryObject;
import com.dalvelia.thirdparty.dcm4che3.DcmUtils;
import com.dalvelia.utils.tree.SimpleTreeNode;
import com.dalvelia.utils.tree.SimpleTreeNodeCreator;

import java.io.File;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.Dimse;
import org.dcm4chee.arc.conf.Duration;

/**
 * Overrides the read, write, diff and merge hooks of CfgNodeDicomConfigurationExtension for the
 * proxy extensions. It adds no state of its own beyond the shared IHECode provider; the inherited
 * config field handles attribute coercions.
 */
public class CfgNodeDicomConfigurationExtensionProxy extends CfgNodeDicomConfigurationExtension {

	/**
	 * Shared value provider that turns one attribute map from a stored string mapping into an
	 * IHECode; loadAppcCodeMaps passes it to CfgNodeUtils.stringMappings at all three
	 * configuration levels.
	 */
	public static final CfgNodeUtils.StringMappingEntryValueProvider<IHECode> StringMappingEntryValueProviderIheCode = new CfgNodeUtils.StringMappingEntryValueProvider<IHECode>() {
		@Override
		public IHECode createEntryValue(Map<String, String> attributes) {
			// A null or empty attribute map yields null rather than an IHECode built from all-null
			// parts.
			IHECode value = null;
			if (attributes != null && !attributes.isEmpty()) {
				String code = attributes.get("code");
				String schema = attributes.get("schema");
				String display = attributes.get("display");
				// Missing "code", "schema" or "display" entries become null arguments. The code
				// value is passed as both the first and the third constructor argument.
				value = new IHECode(code, schema, code, display);
			}
			return value;
		}
	};

	/**
	 * Writes device-level proxy settings only when the device carries both a ProxyDeviceExtension
	 * and a SpoolDeviceExtension; otherwise nothing is written, not even the marker flag.
	 */
	@Override protected void storeTo(Device device, ICfgNode prefs)
	{
		ProxyDeviceExtension proxyDev = device.getDeviceExtension(ProxyDeviceExtension.class);
		if (proxyDev == null) return;

		SpoolDeviceExtension spoolDev = device.getDeviceExtension(SpoolDeviceExtension.class);
		if (spoolDev == null)
			return;
		
		// This marker is what loadFrom(Device, ICfgNode) checks before it builds any proxy
		// extension, so a device without it loads as a plain device.
		prefs.putBoolean("dcmProxyDevice", true);
		// storeNotNull skips null values, so loadFrom's defaults apply again on reload; for
		// example, a null cleaner interval is not written and reads back as PT30S.
		CfgNodeUtils.storeNotNull(prefs, "spoolSchedulerGracetime",  spoolDev.getScheduleGracetime());
		CfgNodeUtils.storeNotNull(prefs, "spoolCleanerInterval",  proxyDev.getCleanerInterval());
		CfgNodeUtils.storeNotNull(prefs, "dcmMaxTimeToKeepPartFiles",  proxyDev.getMaxTimeToKeepPartFiles());
		CfgNodeUtils.storeNotNull(prefs, "dcmForwardThreads", proxyDev.getForwardThreads());
		CfgNodeUtils.storeNotNull(prefs, "dcmProxyConfigurationStaleTimeout", proxyDev.getConfigurationStaleTimeout());
	}

	/**
	 * Writes AE-level proxy settings only when the AE has both a ProxyAEExtension and a
	 * SpoolAEExtension; child collections are written separately by storeChilds.
	 */
	@Override protected void storeTo(ApplicationEntity ae, ICfgNode prefs)
	{
		ProxyAEExtension proxyAEE = ae.getAEExtension(ProxyAEExtension.class);
		if (proxyAEE == null) return;

		SpoolAEExtension spoolAEE = ae.getAEExtension(SpoolAEExtension.class);
		if (spoolAEE == null) return;

		// Marker checked by loadFrom(ApplicationEntity, ...) before it attaches the proxy and KOS
		// extensions.
		prefs.putBoolean("dcmProxyNetworkAE", true);
		// Of the spool directories, only the process directory is written here. loadFrom reads the
		// success, failed, critical and retry directories from the AE node first and from the
		// device node second.
		CfgNodeUtils.storeNotNull(prefs, "spoolProcessDirectory", spoolAEE.getSpoolDirectory());
		CfgNodeUtils.storeNotNull(prefs, "dcmAcceptDataOnFailedAssociation", proxyAEE.isAcceptDataOnFailedAssociation());
		CfgNodeUtils.storeNotNull(prefs, "dcmEnableAuditLog", proxyAEE.isEnableAuditLog());
		CfgNodeUtils.storeNotNull(prefs, "dcmDeleteFailedDataWithoutRetryConfiguration", proxyAEE.isDeleteFailedDataWithoutRetryConfiguration());
		CfgNodeUtils.storeNotNull(prefs, "dcmDestinationAET", proxyAEE.getFallbackDestinationAET());
		CfgNodeUtils.storeNotNull(prefs, "dcmMergeStgCmtMessagesUsingANDLogic", proxyAEE.isMergeStgCmtMessagesUsingANDLogic());
	}

	/**
	 * Runs only for nodes flagged dcmProxyDevice. It attaches a new ProxyDeviceExtension next to
	 * the spool extension from SpoolDeviceExtension.assureSpool, then fills both with durations
	 * and a thread count that each have a default.
	 */
	@Override
	protected void loadFrom(Device device, ICfgNode prefs) throws ConfigurationException, CertificateException
	{
		if (!prefs.getBoolean("dcmProxyDevice", false))
			return;

		// The spool extension comes from assureSpool, while the proxy extension is always newly
		// created and added to the device.
		SpoolDeviceExtension spoolDE = SpoolDeviceExtension.assureSpool( device );
		ProxyDeviceExtension proxyDE = new ProxyDeviceExtension();
		device.addDeviceExtension( proxyDE );
		
		// The grace time belongs to the spool extension, not the proxy one; it defaults to 60
		// seconds when the key is absent.
		spoolDE.setScheduleGracetime(		CfgNodeUtils.durationValue( prefs, "spoolSchedulerGracetime", Duration.valueOf("PT60S")) );
		
		proxyDE.setCleanerInterval(			CfgNodeUtils.durationValue( prefs, "spoolCleanerInterval", Duration.valueOf("PT30S")) );
		// Unlike the other durations, the cleaner grace time has no default and stays null when
		// spoolCleanerGracetime is absent.
		proxyDE.setCleanerGracetime(		CfgNodeUtils.durationValue( prefs, "spoolCleanerGracetime", null) );
		
		proxyDE.setMaxTimeToKeepPartFiles(	CfgNodeUtils.durationValue( prefs, "dcmMaxTimeToKeepPartFiles", Duration.valueOf("PT1H")) );
		// The stale timeout defaults to a zero-length duration when not configured.
		proxyDE.setConfigurationStaleTimeout(	CfgNodeUtils.durationValue( prefs, "dcmProxyConfigurationStaleTimeout", Duration.valueOf("PT0S")) );
		// Uses one forward thread when dcmForwardThreads is absent.
		proxyDE.setForwardThreads( prefs.getInt("dcmForwardThreads", 1));
	
	}

	/**
	 * Runs only for AE nodes flagged dcmProxyNetworkAE. It attaches a ProxyAEExtension and a
	 * KosAEExtension that are both built on the same spool extension, then reads spool directories
	 * and proxy switches. deNode supplies fallbacks for the directories.
	 */
	@Override
	protected void loadFrom(ApplicationEntity ae, ICfgNode aeNode, ICfgNode deNode)
	{
		if (!aeNode.getBoolean("dcmProxyNetworkAE", false))
			return;

		SpoolAEExtension spoolAEE = SpoolAEExtension.assureSpool( ae );
		// Proxy and KOS extensions receive the same SpoolAEExtension instance, so later changes to
		// spool settings through one are visible to the other.
		ProxyAEExtension proxyAEE = new ProxyAEExtension( spoolAEE );
		ae.addAEExtension( proxyAEE );

		// The KOS extension is added to every proxy AE; there is no separate flag for it.
		KosAEExtension kosAEE = new KosAEExtension( spoolAEE );
		ae.addAEExtension( kosAEE );
		
		// An explicit AE value wins. Otherwise res derives a per-AE directory from the
		// device-level value, and the result is null when neither level sets it.
		spoolAEE.setSpoolDirectory				(aeNode.get("spoolProcessDirectory",		res(aeNode, deNode, "spoolProcessDirectory")) );
		// These four directories fall back to the device node value unchanged, without the per-AE
		// suffix that res adds to the process directory.
		spoolAEE.setSpoolSuccessDirectory(aeNode.get("spoolSuccessDirectory", deNode.get("spoolSuccessDirectory", null) ) );
		spoolAEE.setSpoolFailedDirectory (aeNode.get("spoolFailedDirectory",  deNode.get("spoolFailedDirectory",  null) ) );
		spoolAEE.setSpoolCriticalDirectory (aeNode.get("spoolCriticalDirectory",  deNode.get("spoolCriticalDirectory",  null) ) );
		spoolAEE.setSpoolRetryDirectory (aeNode.get("spoolRetryDirectory",  deNode.get("spoolRetryDirectory",  null) ) );
		// These switches are read from the AE node only, with no device fallback, and default to
		// false.
		proxyAEE.setAcceptDataOnFailedAssociation( aeNode.getBoolean("dcmAcceptDataOnFailedAssociation", false) );
		proxyAEE.setAcceptDataOnFailure			( aeNode.getBoolean("dcmAcceptDataOnFailure", false) );
		proxyAEE.setEnableAuditLog			( aeNode.getBoolean("dcmEnableAuditLog", false) );
		proxyAEE.setDeleteFailedDataWithoutRetryConfiguration( aeNode.getBoolean("dcmDeleteFailedDataWithoutRetryConfiguration", false) );
		// The fallback destination AE title is AE-level only and stays null when not configured.
		proxyAEE.setFallbackDestinationAET	( aeNode.get("dcmDestinationAET", null));
        proxyAEE.setMergeStgCmtMessagesUsingANDLogic( aeNode.getBoolean("dcmMergeStgCmtMessagesUsingANDLogic", false) );
	}
	
	/**
	 * Derives a per-AE path from a device-level value by appending the AE node key and the
	 * platform file separator. For example, a device value "/spool/" and AE key "STORESCP" give
	 * "/spool/STORESCP/" on Unix.
	 */
	private String res(ICfgNode aeNode, ICfgNode deNode, String key) {
		String val = deNode.get(key, null);
		// Without a device-level value there is nothing to derive, so the caller's AE lookup ends
		// with null.
		if (val == null) return null;		
		return val + aeNode.getKey() + File.separator;
	}

	/**
	 * Loads the AE's child collections, but only if loadFrom above has already attached a
	 * ProxyAEExtension to this AE; otherwise it returns without reading any child node.
	 */
	@Override
	protected void loadChilds(ApplicationEntity ae, ICfgNode aeNode, ICfgNode deNode) throws ConfigurationException
	{
		ProxyAEExtension proxyAE = ae.getAEExtension( ProxyAEExtension.class );
		if (proxyAE == null) return;

		// Retries and forward options come only from the AE node, while forward rules also consult
		// the device node for inherited values.
		loadRetries(proxyAE, aeNode);	
		loadForwardOptions(proxyAE, aeNode);
		loadForwardRules(proxyAE, aeNode, deNode);

		// Attribute coercions are delegated to the inherited config object and filled into the
		// extension's own coercion collection.
		config.load(proxyAE.getAttributeCoercions(), aeNode );	
	}

    /**
     * Builds one ForwardRule per child of class dcmForwardRule and replaces the extension's rule
     * list with the result. Scalar values and most KOS settings are resolved through a rule, AE
     * and device chain, so a device-wide default can be overridden per AE and again per rule.
     */
    private void loadForwardRules(ProxyAEExtension proxyAE, ICfgNode paeNode, ICfgNode deNode ) throws ConfigurationException {
        List<ICfgNode> rulesNodes = paeNode.getConfigsByClass("dcmForwardRule");

        List<ForwardRule> rules = new ArrayList<>();
        for (int i=0; i<rulesNodes.size(); i++ ) {
            ICfgNode ruleNode = rulesNodes.get(i);
            // The node key acts as the fallback for both the common name and the description
            // further down.
            String ruleName = ruleNode.getKey();

            // Every rule is bound to the AE's spool extension, which loadFrom made the shared one.
            ForwardRule rule = new ForwardRule(proxyAE.getSpool());
            // DIMSE types, SOP classes, calling AETs, destinations and pre-store handlers are read
            // from the rule node alone, with no AE or device fallback.
            rule.setDimse(Arrays.asList(dimseArray(ruleNode, "dcmForwardRuleDimse")));
            rule.setSopClasses(Arrays.asList(CfgNodeUtils.stringArray(ruleNode, "dcmSOPClass")));
            rule.setCallingAETs(Arrays.asList(CfgNodeUtils.stringArray(ruleNode, "dcmFilterCallingAET")));
            rule.setDestinationURIs(Arrays.asList(CfgNodeUtils.stringArray(ruleNode, "forwardDestination")));
            rule.setArcHandlers(Arrays.asList(CfgNodeUtils.stringArray(ruleNode, "preStoreHandler")));

            // LOAD: first rule node, then paeNode, then deNode
            rule.setSecurityRule       ( ruleNode.get("dcmSecurityRule",              paeNode.get("dcmSecurityRule", deNode.get("dcmSecurityRule", null))) );
            rule.setUseCallingAET	   ( ruleNode.get("dcmUseCallingAET",       	  paeNode.get("dcmUseCallingAET", deNode.get("dcmUseCallingAET", null))));
            // The resolved value is a path to a map node, not the map itself. resolveMap turns it
            // into a from/to map and fails the whole load if the path points nowhere.
            rule.setMapCallingAET	   ( resolveMap(ruleNode.get("dcmMapCallingAET",  paeNode.get("dcmMapCallingAET", deNode.get("dcmMapCallingAET", null))),ruleNode));
            rule.setUseMoveAET	       ( ruleNode.get("dcmUseMoveAET",		      paeNode.get("dcmUseMoveAET", deNode.get("dcmUseMoveAET", null))));
            rule.setMapMoveAET	       ( resolveMap(ruleNode.get("dcmMapMoveAET",     paeNode.get("dcmMapMoveAET", deNode.get("dcmMapMoveAET", null))),ruleNode));
            rule.setUseKosRetrieveAET  	( ruleNode.get("dcmUseKosRetrieveAET",     paeNode.get("dcmUseKosRetrieveAET",    deNode.get("dcmUseKosRetrieveAET", null))));
            rule.setUseKosRetrieveLocUid( ruleNode.get("dcmUseKosRetrieveLocationUid", paeNode.get("dcmUseKosRetrieveLocationUid", deNode.get("dcmUseKosRetrieveLocationUid", null))));
            rule.setKosMergingRule( ruleNode.get("dcmKosMergingRule",  paeNode.get("dcmKosMergingRule",  deNode.get("dcmKosMergingRule", null))));
            // Boolean keys follow the same three-level chain, with false as the final default when
            // no level sets dcmFailOnStoreError.
            rule.setFailOnStoreError( ruleNode.getBoolean("dcmFailOnStoreError", paeNode.getBoolean("dcmFailOnStoreError", deNode.getBoolean("dcmFailOnStoreError", false))) );
            rule.setPixFailureBehaviour( ruleNode.get("dcmPixFailureBehaviour", paeNode.get("dcmPixFailureBehaviour", deNode.get("dcmPixFailureBehaviour", null))) );
            // Unlike its neighbours, this flag is taken from the rule node only.
            rule.setExclusiveUseDefinedTC(ruleNode.getBoolean("dcmExclusiveUseDefinedTC",Boolean.FALSE));
            rule.setCommonName         ( ruleNode.get("cn",                           ruleName ));

            // Each rule gets its own Schedule; days and hours stay null when the rule node does
            // not set them, and no AE or device schedule is inherited.
            Schedule schedule = new Schedule();
            schedule.setDays(ruleNode.get("dcmScheduleDays", null));
            schedule.setHours(ruleNode.get("dcmScheduleHours", null));
            rule.setReceiveSchedule		(schedule);
            rule.setMpps2DoseSrTemplateURI(ruleNode.get("dcmMpps2DoseSrTemplateURI", null));
            rule.setDoseSrIODTemplateURI(ruleNode.get("doseSrIODTemplateURI", null));
            // A rule without dicomDescription is described by its node key.
            rule.setDescription			(ruleNode.get("dicomDescription", ruleName));

            // KOS configuration: first rule node, then paeNode, then deNode
            rule.setPatientIdDomain		(ruleNode.get      ("ihePatientIdDomain",  paeNode.get("ihePatientIdDomain",  deNode.get("ihePatientIdDomain",  null))));
            rule.setPatientIdNamespace	(ruleNode.get      ("ihePatientIdNamespace",  paeNode.get("ihePatientIdNamespace",  deNode.get("ihePatientIdNamespace",  null))));
            // KOS query defaults to enabled when no level configures it.
            rule.setKosQuery	   		(ruleNode.getBoolean("xdsKosQuery", paeNode.getBoolean("xdsKosQuery", deNode.getBoolean("xdsKosQuery", Boolean.TRUE))));
            rule.setKosTitle			(ruleNode.get      ("xdsKosTitle", paeNode.get("xdsKosTitle", deNode.get("xdsKosTitle",  "KOS Document"))));
            // Both the title limit and the description limit fall back to 1000 when unset at every
            // level.
            rule.setKosTitleLimit	   	(ruleNode.getInt("xdsKosTitleLimit", paeNode.getInt ("xdsKosTitleLimit", deNode.getInt("xdsKosTitleLimit",  1000))));
            rule.setKosDescription		(ruleNode.get      ("xdsKosDescription", paeNode.get("xdsKosDescription", deNode.get("xdsKosDescription", "Radiology study"))));
            rule.setKosDescriptionLimit(ruleNode.getInt("xdsKosDescriptionLimit",  paeNode.getInt ("xdsKosDescriptionLimit",  deNode.getInt("xdsKosDescriptionLimit", 1000))));
            rule.setKosDocClass			(ruleNode.get      ("xdsKosDocumentClassCode", paeNode.get("xdsKosDocumentClassCode", deNode.get("xdsKosDocumentClassCode",  null))));
            rule.setKosDocType			(ruleNode.get      ("xdsKosDocumentTypeCode", paeNode.get("xdsKosDocumentTypeCode", deNode.get("xdsKosDocumentTypeCode",  null))));
            rule.setKosDocFunction		(ruleNode.get      ("xdsKosDocumentFunctionCode", paeNode.get("xdsKosDocumentFunctionCode", deNode.get("xdsKosDocumentFunctionCode", null))));
            rule.setKosDocConfidentiality(ruleNode.get      ("xdsKosDocumentConfidentialityCode",  paeNode.get("xdsKosDocumentConfidentialityCode", deNode.get("xdsKosDocumentConfidentialityCode", null))));
            rule.setKosDocFacility		(ruleNode.get      ("xdsKosDocumentFacilityCode", paeNode.get("xdsKosDocumentFacilityCode", deNode.get("xdsKosDocumentFacilityCode", null))));
            rule.setKosAuthor			(ruleNode.get      ("xdsKosAuthor", paeNode.get("xdsKosAuthor", deNode.get("xdsKosAuthor",  null))));
            rule.setKosAuthorInstitution(ruleNode.get      ("xdsKosAuthorInstitution", paeNode.get("xdsKosAuthorInstitution",  deNode.get("xdsKosAuthorInstitution", null))));
            rule.setKosAuthorRole		(ruleNode.get      ("xdsKosAuthorRole", paeNode.get("xdsKosAuthorRole", deNode.get("xdsKosAuthorRole",  null))));
            rule.setKosAssigningAuthorityAccessionNumber(ruleNode.get("xdsKosAssigningAuthorityAccessionNumber", paeNode.get("xdsKosAssigningAuthorityAccessionNumber", deNode.get("xdsKosAssigningAuthorityAccessionNumber", null))));
            rule.setKosAssigningAuthorityAccessionNumberOverride(ruleNode.getBoolean("xdsKosAssigningAuthorityAccessionNumberOverride", paeNode.getBoolean("xdsKosAssigningAuthorityAccessionNumberOverride", deNode.getBoolean("xdsKosAssigningAuthorityAccessionNumberOverride",  Boolean.FALSE))));
            // Array keys use the same chain; the innermost call passes no default, so an absent
            // key at all three levels leaves whatever stringArray returns in that case.
            rule.setKosReferencedIds	(CfgNodeUtils.stringArray(ruleNode, "xdsKosReferencedIds",  CfgNodeUtils.stringArray(paeNode, "xdsKosReferencedIds",  CfgNodeUtils.stringArray(deNode, "xdsKosReferencedIds"))));
            rule.setKosInfoQueryPolicy  (ruleNode.get      ("xdsKosInfoQueryPolicy", paeNode.get("xdsKosInfoQueryPolicy", deNode.get("xdsKosInfoQueryPolicy", "Called"))));
            rule.setKosAppendAPPCCodes	(ruleNode.getBoolean("xdsKosAppendAPPCCodes", paeNode.getBoolean("xdsKosAppendAPPCCodes", deNode.getBoolean("xdsKosAppendAPPCCodes",  Boolean.FALSE))));
            rule.setKosXDSSourceId	    (ruleNode.get      ("xdsKosSourceId", paeNode.get("xdsKosSourceId", deNode.get("xdsKosSourceId", null))));
            rule.setKosObserverName	    (ruleNode.get      ("xdsKosObserverName", paeNode.get("xdsKosObserverName", deNode.get("xdsKosObserverName",  null))));
            rule.setKosLanguageCode	    (ruleNode.get      ("xdsKosLanguageCode", paeNode.get("xdsKosLanguageCode", deNode.get("xdsKosLanguageCode",  "de-AT"))));
            rule.setKosElgaTitle			 (ruleNode.getBoolean("xdsKosElgaTitle", paeNode.getBoolean("xdsKosElgaTitle", deNode.getBoolean("xdsKosElgaTitle",  Boolean.FALSE))));
            // When no level sets this limit, -1 is passed on unchanged.
            rule.setKosElgaTitleAppcLimit    (ruleNode.getInt("xdsKosElgaTitleAppcLimit", paeNode.getInt ("xdsKosElgaTitleAppcLimit", deNode.getInt("xdsKosElgaTitleAppcLimit", -1))));
            rule.setKosModalityPriority      (CfgNodeUtils.stringArray(ruleNode, "xdsKosModalityPriority",  CfgNodeUtils.stringArray(paeNode, "xdsKosModalityPriority",  CfgNodeUtils.stringArray(deNode, "xdsKosModalityPriority"))));
            // Key/value maps are inherited as a whole: the rule-level lookup receives the AE
            // result, and the AE lookup receives the device result, as fallback.
            rule.setKosFucoMapping           (CfgNodeUtils.stringMap(ruleNode, "xdsKosFucoMapping",  CfgNodeUtils.stringMap(paeNode, "xdsKosFucoMapping",  CfgNodeUtils.stringMap(deNode, "xdsKosFucoMapping"))));
            rule.setKosAppendAcquisitionModality(ruleNode.getBoolean("xdsKosAppendAcquisitionModality", paeNode.getBoolean("xdsKosAppendAcquisitionModality", deNode.getBoolean("xdsKosAppendAcquisitionModality", Boolean.TRUE))));
            rule.setKosAppendAnatomicRegions(ruleNode.getBoolean("xdsKosAppendAnatomicRegions", paeNode.getBoolean("xdsKosAppendAnatomicRegions", deNode.getBoolean("xdsKosAppendAnatomicRegions", Boolean.TRUE))));
            rule.setKosAppendStudyInstanceUID(ruleNode.getBoolean("xdsKosAppendStudyInstanceUID", paeNode.getBoolean("xdsKosAppendStudyInstanceUID", deNode.getBoolean("xdsKosAppendStudyInstanceUID", Boolean.TRUE))));
            rule.setKosXDSDocumentUniqueIdOID(ruleNode.get("xdsKosDocumentUniqueIdOID", paeNode.get("xdsKosDocumentUniqueIdOID", deNode.get("xdsKosDocumentUniqueIdOID", null))));
            // Multi-maps are looked up without a key name, and the whole result of the lower level
            // is the fallback for the higher one, ending in null.
            rule.setMultiMaps(CfgNodeUtils.stringMultiMaps(ruleNode, CfgNodeUtils.stringMultiMaps(paeNode, CfgNodeUtils.stringMultiMaps(deNode, null))));
            // The Delimited variant is used for values stored as one delimited string rather than
            // as numbered entries.
            rule.setKosAppendAPPCCodeSchemeFilter(CfgNodeUtils.stringArrayDelimited(ruleNode, "xdsKosAppendAPPCCodeSchemeFilter", CfgNodeUtils.stringArrayDelimited(paeNode, "xdsKosAppendAPPCCodeSchemeFilter", CfgNodeUtils.stringArrayDelimited(deNode, "xdsKosAppendAPPCCodeSchemeFilter", null))));
            rule.setKosLegacyQuery(ruleNode.getBoolean("xdsKosLegacyQuery", paeNode.getBoolean("xdsKosLegacyQuery", deNode.getBoolean("xdsKosLegacyQuery", Boolean.TRUE))));
            rule.setKosElgaTitleDelimiter(ruleNode.get("xdsKosElgaTitleDelimiter", paeNode.get("xdsKosElgaTitleDelimiter", deNode.get("xdsKosElgaTitleDelimiter", " - "))));
            rule.setKosAllowMultipleRefIdEntries(ruleNode.getBoolean("xdsKosAllowMultipleRefIdEntries", paeNode.getBoolean("xdsKosAllowMultipleRefIdEntries", deNode.getBoolean("xdsKosAllowMultipleRefIdEntries", Boolean.TRUE))));
            // Here an empty array is the final default, so the setter never sees the null that the
            // stringArray chains without a default may produce.
            rule.setKosAttributesCoercers(CfgNodeUtils.stringArray(ruleNode, "setKosAttributesCoercers", CfgNodeUtils.stringArray(paeNode, "setKosAttributesCoercers", CfgNodeUtils.stringArray(deNode, "setKosAttributesCoercers", new String[0]))));
            rule.setKosDoCacheSync(ruleNode.getBoolean("kosDoCacheSync", paeNode.getBoolean("kosDoCacheSync", deNode.getBoolean("kosDoCacheSync", Boolean.FALSE))));
            rule.setKosDoCacheSyncMoveAET(ruleNode.get("kosDoCacheSyncMoveAET", paeNode.get("kosDoCacheSyncMoveAET", deNode.get("kosDoCacheSyncMoveAET", null))));
            // The cache sync grace time defaults to 5 seconds when unset at every level.
            rule.setKosDoCacheSyncGraceTime(CfgNodeUtils.durationValue( ruleNode, "kosDoCacheSyncGraceTime", CfgNodeUtils.durationValue( paeNode, "kosDoCacheSyncGraceTime", CfgNodeUtils.durationValue( deNode, "kosDoCacheSyncGraceTime",Duration.valueOf("PT5S")  ) ) ) );
            // The retry step defaults to 0 when no level configures it.
            rule.setKosDoCacheSyncRetryStep(ruleNode.getInt("kosDoCacheSyncRetryStep", paeNode.getInt("kosDoCacheSyncRetryStep", deNode.getInt("kosDoCacheSyncRetryStep", 0))));
            rule.setKosReplaceAttributes(CfgNodeUtils.stringArray(ruleNode, "kosReplaceAttributes", CfgNodeUtils.stringArray(paeNode, "kosReplaceAttributes", CfgNodeUtils.stringArray(deNode, "kosReplaceAttributes", new String[0]))));
            rule.setKosUseAppcCodeServer(ruleNode.getBoolean("kosUseAppcCodeServer", paeNode.getBoolean("kosUseAppcCodeServer", deNode.getBoolean("kosUseAppcCodeServer", Boolean.FALSE))));
            rule.setKosAllowIncompleteAppcCodes(ruleNode.getBoolean("kosAllowIncompleteAppcCodes", paeNode.getBoolean("kosAllowIncompleteAppcCodes", deNode.getBoolean("kosAllowIncompleteAppcCodes", Boolean.TRUE))));
            rule.setKosComplementAppcCodes(ruleNode.getBoolean("kosComplementAppcCodes", paeNode.getBoolean("kosComplementAppcCodes", deNode.getBoolean("kosComplementAppcCodes", Boolean.TRUE))));
            rule.setKosEnableA2R2(ruleNode.getBoolean("kosEnableA2R2", paeNode.getBoolean("kosEnableA2R2", deNode.getBoolean("kosEnableA2R2", Boolean.FALSE))));
            rule.setKosAppcLogicNew(ruleNode.getBoolean("kosAppcLogicNew", paeNode.getBoolean("kosAppcLogicNew", deNode.getBoolean("kosAppcLogicNew", Boolean.FALSE))));
            rule.setKosDeleteDocument(ruleNode.getBoolean("xdsKosDeleteDocument", paeNode.getBoolean("xdsKosDeleteDocument", deNode.getBoolean("xdsKosDeleteDocument", Boolean.FALSE))));
            rule.setKosAppcCodeServerIgnoreErrors(ruleNode.getBoolean("kosAppcCodeServerIgnoreErrors", paeNode.getBoolean("kosAppcCodeServerIgnoreErrors", deNode.getBoolean("kosAppcCodeServerIgnoreErrors", Boolean.TRUE))));
            rule.setKosAppcCodeServerQueryWithThreads(ruleNode.getBoolean("kosAppcCodeServerQueryWithThreads", paeNode.getBoolean("kosAppcCodeServerQueryWithThreads", deNode.getBoolean("kosAppcCodeServerQueryWithThreads", Boolean.FALSE))));
            rule.setKosAppendSetId(ruleNode.getBoolean("xdsKosAppendSetId", paeNode.getBoolean("xdsKosAppendSetId", deNode.getBoolean("xdsKosAppendSetId", Boolean.FALSE))));
            rule.setKosSetIdEntry(ruleNode.get("xdsKosSetIdEntry", paeNode.get("xdsKosSetIdEntry", deNode.get("xdsKosSetIdEntry", null))));
            rule.setKosStudyPatReassignment(ruleNode.getBoolean("kosStudyPatReassignment", paeNode.getBoolean("kosStudyPatReassignment", deNode.getBoolean("kosStudyPatReassignment", Boolean.FALSE))));
            rule.setKosStudyPatReassignmentCheckPatientIdTask(ruleNode.getBoolean("kosStudyPatReassignmentCheckPatientIdTask", paeNode.getBoolean("kosStudyPatReassignmentCheckPatientIdTask", deNode.getBoolean("kosStudyPatReassignmentCheckPatientIdTask", Boolean.TRUE))));
            rule.setKosAllowedInstitutionNamesToElga(CfgNodeUtils.stringArrayDelimited(ruleNode, "kosAllowedInstitutionNamesToElga", CfgNodeUtils.stringArrayDelimited(paeNode, "kosAllowedInstitutionNamesToElga", CfgNodeUtils.stringArrayDelimited(deNode, "kosAllowedInstitutionNamesToElga", null))));
            rule.setKosCleaner(ruleNode.getBoolean("kosCleaner", paeNode.getBoolean("kosCleaner", deNode.getBoolean("kosCleaner", Boolean.FALSE))));
            rule.setKosCleanerUseWhitelist(ruleNode.getBoolean("kosCleanerUseWhitelist", paeNode.getBoolean("kosCleanerUseWhitelist", deNode.getBoolean("kosCleanerUseWhitelist", Boolean.TRUE))));
            rule.setKosCleanerUseBlacklist(ruleNode.getBoolean("kosCleanerUseBlacklist", paeNode.getBoolean("kosCleanerUseBlacklist", deNode.getBoolean("kosCleanerUseBlacklist", Boolean.TRUE))));
            rule.setMigOriginalFileBase(ruleNode.get("migOriginalFileBase", paeNode.get("migOriginalFileBase", deNode.get("migOriginalFileBase", null))));
            rule.setMigStampsFileBase(ruleNode.get("migStampsFileBase", paeNode.get("migStampsFileBase", deNode.get("migStampsFileBase", null))));
            rule.setDoAttributesCoercion(ruleNode.getBoolean("migDoAttributesCoercion", paeNode.getBoolean("migDoAttributesCoercion", deNode.getBoolean("migDoAttributesCoercion",Boolean.FALSE))));
            rule.setAttributesCoercionAET(ruleNode.get("migAttributesCoercionAET", paeNode.get("migAttributesCoercionAET", deNode.get("migAttributesCoercionAET",null))));
            rule.setAttributesCoercionSpecificCharsetQuery(ruleNode.get("migAttributesCoercionChSQuery", paeNode.get("migAttributesCoercionChSQuery", deNode.get("migAttributesCoercionChSQuery",null))));
            // The migration settings follow the same chain, with booleans defaulting to false and
            // strings to null.
            rule.setDoInstanceUIDCoercion(ruleNode.getBoolean("migDoInstanceUIDCoercion", paeNode.getBoolean("migDoInstanceUIDCoercion", deNode.getBoolean("migDoInstanceUIDCoercion",Boolean.FALSE))));

            // nodesResolve gives the list of flag or event-code nodes from the highest level that
            // has them. A null list leaves the rule's flags or codes unset, because the loaders
            // below return early on null.
            loadKosFlags(rule, CfgNodeUtils.nodesResolve(ruleNode, "xdsKosFlag", CfgNodeUtils.nodesResolve(paeNode, "xdsKosFlag", CfgNodeUtils.nodesResolve(deNode, "xdsKosFlag", null))));
            loadKosEventCodes(rule, CfgNodeUtils.nodesResolve(ruleNode, "xdsKosEventCode", CfgNodeUtils.nodesResolve(paeNode, "xdsKosEventCode", CfgNodeUtils.nodesResolve(deNode, "xdsKosEventCode", null))));
            // These two helpers take all three nodes because they build the fallback chain
            // themselves.
            loadAppcCodeMaps(rule, ruleNode, paeNode, deNode);
            loadA2R2ValuesConfigs(rule, ruleNode, paeNode, deNode);
            // Query tags use plain string arrays while KOS tags and APPC fields use delimited
            // strings; all three are split into per-level tag arrays by the loaders.
            loadAdditionalQueryTags(rule,			CfgNodeUtils.stringArray(ruleNode, "kosAdditionalQueryTags", CfgNodeUtils.stringArray(paeNode, "kosAdditionalQueryTags", CfgNodeUtils.stringArray(deNode, "kosAdditionalQueryTags"))));
            loadAdditionalKosTags(rule,				CfgNodeUtils.stringArrayDelimited(ruleNode, "kosAdditionalKosTags", CfgNodeUtils.stringArrayDelimited(paeNode, "kosAdditionalKosTags", CfgNodeUtils.stringArrayDelimited(deNode, "kosAdditionalKosTags", null))));
            loadAppcDcmFields(rule,					CfgNodeUtils.stringArrayDelimited(ruleNode, "xdsKosAppcDcmFields", CfgNodeUtils.stringArrayDelimited(paeNode, "xdsKosAppcDcmFields", CfgNodeUtils.stringArrayDelimited(deNode, "xdsKosAppcDcmFields", null))));
            // Cleaner lists are converted to tag-path trees; null or empty input leaves the rule's
            // lists unset.
            loadKosCleanerWhitelist(rule,           CfgNodeUtils.stringArray(ruleNode, "kosCleanerWhitelist", CfgNodeUtils.stringArray(paeNode, "kosCleanerWhitelist", CfgNodeUtils.stringArray(deNode, "kosCleanerWhitelist", null))));
            loadKosCleanerBlacklist(rule,			CfgNodeUtils.stringArray(ruleNode, "kosCleanerBlacklist", CfgNodeUtils.stringArray(paeNode, "kosCleanerBlacklist", CfgNodeUtils.stringArray(deNode, "kosCleanerBlacklist", null))));

            // Rules keep the order of rulesNodes; nodes with the same common name still produce
            // separate rules here.
            rules.add(rule);
        }
        // The list is replaced even when empty, so an AE with no rule nodes ends up with an empty
        // rule list rather than keeping an earlier one.
        proxyAE.setForwardRules(rules);
    }

    /**
     * Converts the resolved flag nodes into XDSFlag objects, one per node and in list order, and
     * fails the load if any flag lacks a slot name or values.
     */
    private void loadKosFlags(ForwardRule rule, List<ICfgNode> nodes) throws ConfigurationException {
		// Null means no level configured flags; the rule keeps whatever flags it already had.
		if (nodes==null) return;
		
		IKosInfoSource.XDSFlag[] flags = new IKosInfoSource.XDSFlag[nodes.size()];
		
		for (int i=0; i<nodes.size(); i++) {
			ICfgNode node = nodes.get(i);
			IKosInfoSource.XDSFlag flag = new IKosInfoSource.XDSFlag(node.getKey());
			flag.slotName = node.get("xdsSlot", null);
			// The values come from the node's numbered "xdsValue" entries.
			flag.setValues(CfgNodeUtils.stringArray(node, "xdsValue"));
		
			// Both the slot and the value array are required; the exception message carries the
			// flag name and what was found so the faulty node can be located.
			if (flag.slotName==null || flag.getValues()==null)
				throw new ConfigurationException( "xdsKosFlag incomplete: " + flag.name + " (slot=" + flag.slotName + ") (values=" + Arrays.toString(flag.getValues()) );
			
			flags[i] = flag;
		}
		rule.setKosXDSFlags( flags );		
	}
	
	/**
	 * Builds one EventCode per resolved node and fails the load as soon as one lacks code, schema
	 * or meaning; multivalue defaults to false and map to null.
	 */
	private void loadKosEventCodes(ForwardRule rule, List<ICfgNode> nodes) throws ConfigurationException {
		if (nodes==null) return;
		
		EventCode[] eventCodes = new EventCode[nodes.size()];
		
		for (int i=0; i<nodes.size(); i++) {
			ICfgNode node = nodes.get(i);
			String key = node.getKey();
			String code = node.get("code", null);
			String schema = node.get("schema", null);
			// The displayed meaning is stored under the attribute name "meaning", not "display" as
			// in the APPC code maps.
			String display = node.get("meaning", null);
			boolean multivalue = node.getBoolean("multivalue", false);
			String map = node.get("map", null);
			EventCode eventCode = new EventCode(key, schema, code, display, multivalue, map);
			// A failing node aborts the whole rule load, so the rule's event codes are only set
			// when every node is complete.
			if (eventCode.code==null || eventCode.schema==null || eventCode.meaning==null)
				throw new ConfigurationException( "xdsKosEventCode incomplete: " + key + " (code=" + eventCode.code + ")" + " (schema=" + eventCode.schema + ")" + " (meaning=" + eventCode.meaning + ")");
			
			eventCodes[i] = eventCode;
		}
		rule.setKosXDSEventCodes( eventCodes );		
		
	}

	/**
	 * Applies the merged APPC code maps to the rule, setting them even when the lookup yields
	 * null.
	 */
	private void loadAppcCodeMaps(ForwardRule rule, ICfgNode ruleNode, ICfgNode paeNode, ICfgNode deNode) throws ConfigurationException
	{
		Map<String, Map<String, IHECode>> loadedAppcCodeMaps = loadAppcCodeMaps(ruleNode, paeNode, deNode);
		
		rule.setAppcCodeMaps( loadedAppcCodeMaps );
	}
	
	/**
	 * Resolves every map name listed in ConfigNames.AppcCodeMapsAll.
	 */
	private Map<String, Map<String, IHECode>> loadAppcCodeMaps(ICfgNode ruleNode, ICfgNode paeNode, ICfgNode deNode) throws ConfigurationException
	{
		return loadAppcCodeMaps(ConfigNames.AppcCodeMapsAll, ruleNode, paeNode, deNode);
	}

	/**
	 * Chains stringMappings across the three levels: the device result is the fallback for the AE
	 * lookup and the AE result is the fallback for the rule lookup, with null at the bottom.
	 */
	private Map<String, Map<String, IHECode>> loadAppcCodeMaps(String[] appcCodeMapNames, ICfgNode ruleNode, ICfgNode paeNode, ICfgNode deNode) throws ConfigurationException
	{
		return CfgNodeUtils.stringMappings(ruleNode, appcCodeMapNames, StringMappingEntryValueProviderIheCode, CfgNodeUtils.stringMappings(paeNode, appcCodeMapNames, StringMappingEntryValueProviderIheCode, CfgNodeUtils.stringMappings(deNode, appcCodeMapNames, StringMappingEntryValueProviderIheCode, null)));
	}
	
	/**
	 * Finds the a2r2Values nodes of the highest level that has them and stores their parsed
	 * content on the rule.
	 */
	private void loadA2R2ValuesConfigs(ForwardRule rule, ICfgNode ruleNode, ICfgNode paeNode, ICfgNode deNode) throws ConfigurationException
	{
		loadA2R2ValuesConfigs(rule, CfgNodeUtils.nodesResolve(ruleNode, "a2r2Values", CfgNodeUtils.nodesResolve(paeNode, "a2r2Values", CfgNodeUtils.nodesResolve(deNode, "a2r2Values",  null))));
	}
	
	/**
	 * Returns null for a null or empty node list, otherwise a map keyed by each node's key whose
	 * value is that node's resource map.
	 */
	private Map<String, Map<String, Map<String, String>>> loadA2R2ValuesConfigs(List<ICfgNode> nodes) throws ConfigurationException
	{
		Map<String, Map<String, Map<String, String>>> a2r2ValuesConfigs = null;
		if (nodes != null && !nodes.isEmpty()) {
			a2r2ValuesConfigs = new HashMap<>(nodes.size());
			for (ICfgNode currentNode: nodes) {
				Map<String, Map<String, String>> a2r2ValuesConfig = loadA2R2ValuesConfig(currentNode);
				// loadA2R2ValuesConfig returns null only for a null node, so this check only skips
				// null list entries.
				if (a2r2ValuesConfig != null) {
					a2r2ValuesConfigs.put(currentNode.getKey(), a2r2ValuesConfig);
				}
			}
		}
		return a2r2ValuesConfigs;
	}
	
	/**
	 * Unlike the flag loaders, this sets the rule's value even when the result is null.
	 */
	private void loadA2R2ValuesConfigs(ForwardRule rule, List<ICfgNode> nodes) throws ConfigurationException
	{
		Map<String, Map<String, Map<String, String>>> a2r2ValuesConfigs = loadA2R2ValuesConfigs(nodes);
		rule.setA2R2ValuesConfigs(a2r2ValuesConfigs);
	}

	/**
	 * Turns one a2r2Values node into resource name to key/value map. For example, a child "R1"
	 * with values a=1 and b=2 gives {R1={a=1, b=2}}.
	 */
	private Map<String, Map<String, String>> loadA2R2ValuesConfig(ICfgNode node) throws ConfigurationException
	{
		Map<String, Map<String, String>> a2r2Resources = null;
		if (node != null) {
			// A non-null node always yields a map, which is empty if the node has no children.
			a2r2Resources = new HashMap<>(0);
			for (String currentResource: node.childrenNames()) {
				ICfgNode ressourceNode = node.node(currentResource);
				if (ressourceNode != null) {
					Map<String, String> a2r2ResourceItems = new HashMap<>(0);
					// The resource map is registered before it is filled, so a resource node
					// without values still appears as an empty map.
					a2r2Resources.put(currentResource, a2r2ResourceItems);
					Iterator<String> iteratorValueKeys = ressourceNode.getValueKeys();
					if (iteratorValueKeys != null && iteratorValueKeys.hasNext()) {
						String currentValueKey;
						String value;
						while (iteratorValueKeys.hasNext()){
							currentValueKey = iteratorValueKeys.next();
							value = ressourceNode.get(currentValueKey, null);
							// Keys whose value reads back as null are left out of the resource
							// map.
							if (value != null) {
								a2r2ResourceItems.put(currentValueKey, value);
							}
						}
					}
				}
			}
		}
		return a2r2Resources;
	}

    /**
     * Builds a map from the node found at path, taking each child's "f" entry as key and its "t"
     * entry as value. A null path means no map is configured and returns null.
     */
    private Map<String,String> resolveMap( String path, ICfgNode ruleNode ) throws ConfigurationException {
    	if (path==null) return null;
    	
    	// The path is resolved from the rule node even when the path itself was inherited from the
    	// AE or device node.
    	ICfgNode node = ruleNode.resolve(path);
    	if (node==null) 
    		throw new ConfigurationException( "Reference to map not found for path: " + path );
    	
    	Map<String,String> map = new HashMap<>();
    	String[] names = node.childrenNames();

    	for (int i = 0; i < names.length; i++) {
			ICfgNode child = node.getConfig(names[i]);
			// Children with the same "f" value overwrite each other, so the last one read wins.
			map.put( child.getString("f"), child.getString("t"));
		}
		
    	return map;
	}

	/**
	 * Reads a numbered list: the ".#" entry holds the count and entries ".1" to ".n" the values. A
	 * count of 2, for example, reads key.1 and key.2.
	 */
	private static Dimse[] dimseArray( ICfgNode prefs, String key ) {
        int n = prefs.getInt(key + ".#", 0);
        // A missing or zero count gives an empty array, so rules without DIMSE entries get an
        // empty list.
        if (n == 0) return new Dimse[0];
        Dimse[] dimse = new Dimse[n];
        for (int i = 0; i < n; i++)
            dimse[i] = Dimse.valueOf(prefs.get(key + '.' + (i + 1), null));
        return dimse;
    }

	/**
	 * Reads every child of the AE's dcmForwardOption node into a map keyed by the option's
	 * destination AE title.
	 */
	private void loadForwardOptions(ProxyAEExtension proxyAE, ICfgNode paeNode) throws ConfigurationException {
		ICfgNode fwdOptionsNode = paeNode.node("dcmForwardOption");
		java.util.HashMap<String,ForwardOption> fwdOptions = new HashMap<String, ForwardOption>();
		
		// The child names serve only to reach the nodes; the map key comes from
		// dcmDestinationAETitle.
		for  (String fwdOptionIndex : fwdOptionsNode.childrenNames()) {
			ICfgNode fwdOptionNode = fwdOptionsNode.node(fwdOptionIndex);
			
			ForwardOption fwdOption = new ForwardOption();
			fwdOption.setDescription(fwdOptionNode.get("dicomDescription", null));
			fwdOption.setConvertEmf2Sf( fwdOptionNode.getBoolean("dcmConvertEmf2Sf", false));
			
			Schedule schedule = new Schedule();
			schedule.setDays(fwdOptionNode.get("dcmScheduleDays", null));
			schedule.setHours(fwdOptionNode.get("dcmScheduleHours", null));
			fwdOption.setSchedule(schedule);
			
			// Options without a destination AE title are stored under the null key, and two
			// options with the same title leave only the one read last.
			fwdOptions.put(fwdOptionNode.get("dcmDestinationAETitle", null), fwdOption);
		}
		// The options map is replaced as a whole, even when it is empty.
		proxyAE.setForwardOptions(fwdOptions);
		
	}

	/**
	 * Reads one Retry per child of the AE's dcmRetry node, taking the retry object from the
	 * child's name and delay, count and delete flag from its attributes.
	 */
	private void loadRetries(ProxyAEExtension proxyAE, ICfgNode paeNode) throws ConfigurationException { 
		ICfgNode retriesNode = paeNode.node("dcmRetry");

		List<Retry> retries = new ArrayList<Retry>();
		for (String retryName : retriesNode.childrenNames()) {
			ICfgNode retryNode = retriesNode.node(retryName);
			// The child name must be the exact name of a RetryObject constant, or
			// RetryObject.valueOf throws IllegalArgumentException; missing delay and count fall
			// back to the Retry class defaults.
			Retry retry = new Retry(RetryObject.valueOf(retryName),	
									 retryNode.getInt(  "dcmRetryDelay", Retry.DefaultDelay), 
									 retryNode.getInt(  "dcmRetryNum", Retry.DefaultRetries), 
									 retryNode.getBoolean("dcmDeleteAfterFinalRetry", false));
			retries.add(retry);
		}
		// The retry list is replaced even when empty.
		proxyAE.setRetries(retries);		
	}


	// ***************** WRITE ****************************

	@Override
	protected void storeChilds(ApplicationEntity ae, ICfgNode aeNode) {
		// Writes the child collections in the same order loadChilds reads them, and only for AEs
		// carrying a ProxyAEExtension.
		ProxyAEExtension proxyAE = ae.getAEExtension( ProxyAEExtension.class );
		if (proxyAE == null) return;

		storeRetries( proxyAE.getRetries(), aeNode );	
		storeForwardOptions( proxyAE.getForwardOptions(), aeNode);
		storeForwardRules( proxyAE.getForwardRules(), aeNode);

        // Attribute coercions are written through the inherited config object, as they are loaded.
        config.store(proxyAE.getAttributeCoercions(), aeNode);
	}

    /**
     * Writes each rule into a child node named after its common name, so two rules sharing a
     * common name write into the same node.
     */
    private void storeForwardRules( List<ForwardRule> forwardRules, ICfgNode paeNode ) {
    	ICfgNode rulesNode = paeNode.node("dcmForwardRule");
    	for (ForwardRule rule : forwardRules) 
    		storeToForwardRule(rule, rulesNode.node(rule.getCommonName()));
    }

    /**
     * Writes the identifying and filtering attributes of a rule. The KOS settings, security rule
     * and AET mapping values that loadForwardRules reads are not written by this method.
     */
    private void storeToForwardRule( ForwardRule rule, ICfgNode prefs ) {

        storeForwardRuleDimse( rule, prefs);
        CfgNodeUtils.storeNotNull(prefs, "cn", rule.getCommonName());

        // storeNotEmpty receives arrays built from the rule's lists; the lists must be non-null
        // because size() and toArray are called on them directly.
        CfgNodeUtils.storeNotEmpty(prefs, "dcmSOPClass", rule.getSopClasses().toArray(new String[rule.getSopClasses().size()]));
        CfgNodeUtils.storeNotEmpty(prefs, "dcmFilterCallingAET", rule.getCallingAETs().toArray(new String[rule.getCallingAETs().size()]));
		CfgNodeUtils.storeNotEmpty(prefs, "forwardDestination", rule.getDestinationURI().toArray(new String[rule.getDestinationURI().size()]));
		CfgNodeUtils.storeNotNull(prefs, "dcmUseCallingAET", rule.getUseCallingAET());
		// The flag is only written when it differs from false, which is also the default used on
		// load.
		CfgNodeUtils.storeNotDef(prefs, "dcmExclusiveUseDefinedTC", rule.isExclusiveUseDefinedTC(), false);
		// getReceiveSchedule() must not be null; loadForwardRules always sets one.
		CfgNodeUtils.storeNotNull(prefs, "dcmScheduleDays", rule.getReceiveSchedule().getDays());
		CfgNodeUtils.storeNotNull(prefs, "dcmScheduleHours", rule.getReceiveSchedule().getHours());
		CfgNodeUtils.storeNotNull(prefs, "dcmMpps2DoseSrTemplateURI", rule.getMpps2DoseSrTemplateURI());
		CfgNodeUtils.storeNotNull(prefs, "doseSrIODTemplateURI", rule.getDoseSrIODTemplateURI());
		CfgNodeUtils.storeNotNull(prefs, "dicomDescription", rule.getDescription());
    }
	
	/**
	 * Converts the rule's DIMSE list to strings and writes it as a numbered list only when it is
	 * not empty; dimseArray reads the same numbered form back.
	 */
	private void storeForwardRuleDimse(ForwardRule rule, ICfgNode prefs) {
		List<String> dimseList = new ArrayList<String>();
		for (Dimse dimse : rule.getDimse()) 
			dimseList.add(dimse.toString());
			
		CfgNodeUtils.storeNotEmpty(prefs, "dcmForwardRuleDimse", dimseList.toArray(new String[dimseList.size()]));			
	}

	/**
	 * Writes each option into a child named after its destination AE title, which is the map key
	 * loadForwardOptions builds.
	 */
	private void storeForwardOptions( java.util.HashMap<String,ForwardOption> fwdOptions, ICfgNode parentNode){ 
		ICfgNode fwdOptionsNode = parentNode.node("dcmForwardOption");
		for (Map.Entry<String, ForwardOption> fwdOptionEntry : fwdOptions.entrySet())
	    	storeToForwardOption(fwdOptionEntry, fwdOptionsNode.node(fwdOptionEntry.getKey()));
		
	}

	/**
	 * Writes all option attributes from the map entry; getSchedule() must not be null.
	 */
	private void storeToForwardOption( Map.Entry<String, ForwardOption> fwdOptionEntry, ICfgNode prefs ) {
		CfgNodeUtils.storeNotNull(prefs, "dcmScheduleDays", fwdOptionEntry.getValue().getSchedule().getDays());
		CfgNodeUtils.storeNotNull(prefs, "dcmScheduleHours", fwdOptionEntry.getValue().getSchedule().getHours());		
		CfgNodeUtils.storeNotNull(prefs, "dicomDescription", fwdOptionEntry.getValue().getDescription());
		CfgNodeUtils.storeNotNull(prefs, "dcmConvertEmf2Sf", fwdOptionEntry.getValue().isConvertEmf2Sf());
		// The destination title is written again as an attribute because loadForwardOptions takes
		// the map key from dcmDestinationAETitle, not from the child's name.
		CfgNodeUtils.storeNotNull(prefs, "dcmDestinationAETitle", fwdOptionEntry.getKey());

	}

	/**
	 * Writes each retry into a child named after its retry object, the name loadRetries passes to
	 * RetryObject.valueOf.
	 */
	private void storeRetries( java.util.List<Retry> retries, ICfgNode parentNode){ 
    	ICfgNode retriesNode = parentNode.node("dcmRetry");
    	for (Retry retry : retries) 
    		storeToRetry(retry, retriesNode.node(retry.getRetryObject().toString()));
	}


	private void storeToRetry( Retry retry, ICfgNode prefs ) {
		// loadRetries takes the retry object from the node name, so this attribute is not read
		// back there.
		CfgNodeUtils.storeNotNull(prefs, "dcmRetryObject", retry.getRetryObject().toString());
		CfgNodeUtils.storeNotNull(prefs, "dcmRetryDelay", retry.getDelay());
		CfgNodeUtils.storeNotNull(prefs, "dcmRetryNum", retry.getNumberOfRetries());
		CfgNodeUtils.storeNotNull(prefs, "dcmDeleteAfterFinalRetry", retry.isDeleteAfterFinalRetry());
	}

	/** 
	 * If ApplicationEntity "a" is not equal to ApplicationEntity "b" than all different values 
	 * of "b" will be stored as prefs 
	 */
	@Override
	protected void storeDiffs(ApplicationEntity a, ApplicationEntity b, ICfgNode prefs) {

		// Diffs are only written when both AEs carry both the proxy and the spool extension; if
		// either pair is incomplete nothing is stored.
		ProxyAEExtension pa = a.getAEExtension(ProxyAEExtension.class);
		ProxyAEExtension pb = b.getAEExtension(ProxyAEExtension.class);
		if (pa == null || pb == null) return;

		SpoolAEExtension sa = a.getAEExtension(SpoolAEExtension.class);
		SpoolAEExtension sb = b.getAEExtension(SpoolAEExtension.class);
		if (sa == null || sb == null) return;

		CfgNodeUtils.storeDiff(prefs, "spoolProcessDirectory",                  			sa.getSpoolDirectory(),         sb.getSpoolDirectory());
		// Primitive booleans are boxed so storeDiff can compare them as objects.
		CfgNodeUtils.storeDiff(prefs, "dcmAcceptDataOnFailedAssociation", 			  Boolean.valueOf(pa.isAcceptDataOnFailedAssociation()), Boolean.valueOf(pb.isAcceptDataOnFailedAssociation()));
		CfgNodeUtils.storeDiff(prefs, "dcmEnableAuditLog", 			  Boolean.valueOf(pa.isEnableAuditLog()), Boolean.valueOf(pb.isEnableAuditLog()));
		CfgNodeUtils.storeDiff(prefs, "dcmDeleteFailedDataWithoutRetryConfiguration", 			  Boolean.valueOf(pa.isDeleteFailedDataWithoutRetryConfiguration()), Boolean.valueOf(pb.isDeleteFailedDataWithoutRetryConfiguration()));
		CfgNodeUtils.storeDiff(prefs, "dcmDestinationAET", 			pa.getFallbackDestinationAET(),         pb.getFallbackDestinationAET());
		CfgNodeUtils.storeDiff(prefs, "dcmMergeStgCmtMessagesUsingANDLogic", 			  Boolean.valueOf(pa.isMergeStgCmtMessagesUsingANDLogic()), Boolean.valueOf(pb.isMergeStgCmtMessagesUsingANDLogic()));
	}

	@Override
	protected void storeDiffs(Device a, Device b, ICfgNode prefs) {

		// Nothing is compared unless both devices have both extensions.
		ProxyDeviceExtension pa = a.getDeviceExtension(ProxyDeviceExtension.class);
		ProxyDeviceExtension pb = b.getDeviceExtension(ProxyDeviceExtension.class);
		if (pa == null || pb == null) return;
		
		SpoolDeviceExtension sa = a.getDeviceExtension(SpoolDeviceExtension.class);
		SpoolDeviceExtension sb = b.getDeviceExtension(SpoolDeviceExtension.class);
		if (sa == null || sb == null) return;

		// The same keys storeTo(Device, ...) writes are compared here, so diffs and full stores
		// cover the same device settings.
		CfgNodeUtils.storeDiff(prefs, "spoolSchedulerGracetime", sa.getScheduleGracetime(), sb.getScheduleGracetime());
		CfgNodeUtils.storeDiff(prefs, "spoolCleanerInterval", pa.getCleanerInterval(), pb.getCleanerInterval());
		CfgNodeUtils.storeDiff(prefs, "dcmMaxTimeToKeepPartFiles", pa.getMaxTimeToKeepPartFiles(), pb.getMaxTimeToKeepPartFiles());
		// The thread counts are boxed so storeDiff can compare them as objects.
		CfgNodeUtils.storeDiff(prefs, "dcmForwardThreads", Integer.valueOf(pa.getForwardThreads()), Integer.valueOf(pb.getForwardThreads()));
		CfgNodeUtils.storeDiff(prefs, "dcmProxyConfigurationStaleTimeout", pa.getConfigurationStaleTimeout(), pb.getConfigurationStaleTimeout());
	}
	
	/**
	 * Merges the AE's child collections against the previous state; nothing happens unless both
	 * AEs carry a ProxyAEExtension.
	 */
	@Override
	protected void mergeChilds( ApplicationEntity prev, ApplicationEntity ae, ICfgNode aePrefs){
		ProxyAEExtension pprev = prev.getAEExtension(ProxyAEExtension.class);
		ProxyAEExtension pae = ae.getAEExtension(ProxyAEExtension.class);
		if (pprev == null || pae == null) return;

		// Coercions are merged first, then retries, options and rules, each of which updates
		// changed children, adds new ones and removes vanished ones.
		config.merge( pprev.getAttributeCoercions(), pae.getAttributeCoercions(), aePrefs );	

		mergeRetries( pprev.getRetries(), pae.getRetries(), aePrefs);
		mergeForwardOptions( pprev.getForwardOptions(), pae.getForwardOptions(), aePrefs);
		mergeForwardRules( pprev.getForwardRules(), pae.getForwardRules(), aePrefs);
	}

	/**
	 * Matches rules by common name. For example, with previous rules A and B and current rules B
	 * and C, B gets only its differences written, C is written in full and A's node is removed.
	 */
	private void mergeForwardRules(List<ForwardRule> prevForwardRules, List<ForwardRule> currForwardRules, ICfgNode aeNode) {
		ICfgNode forwardRulesNode = aeNode.node("dcmForwardRule");
		HashMap<String, ForwardRule> prevFwdRuleMap = new HashMap<String, ForwardRule>();
		// If several previous rules share a common name, the last one in the list is the one
		// compared against.
		for (ForwardRule rule : prevForwardRules)
			prevFwdRuleMap.put(rule.getCommonName(), rule);
		
		// The node for each current rule is looked up by common name, the same naming
		// storeForwardRules uses.
		for (ForwardRule rule : currForwardRules) {
			ICfgNode ruleNode = forwardRulesNode.node(rule.getCommonName());
			if (prevFwdRuleMap.containsKey(rule.getCommonName())) 
				storeForwardRuleDiffs(ruleNode, prevFwdRuleMap.get(rule.getCommonName()), rule);
			else 
				storeToForwardRule(rule, ruleNode);
		}
	
		// A second map of current names is needed to find previous rules that no longer exist.
		HashMap<String, ForwardRule> currFwdRulesMap = new HashMap<String, ForwardRule>();
		for (ForwardRule rule : currForwardRules)
			currFwdRulesMap.put(rule.getCommonName(), rule);
		// Removing the node deletes the whole stored rule, including any attributes this class
		// never writes.
		for (ForwardRule rule : prevForwardRules) 
			if (!currFwdRulesMap.containsKey(rule.getCommonName())) 
				forwardRulesNode.node(rule.getCommonName()).removeNode();

	}

	/**
	 * Compares the same subset of attributes storeToForwardRule writes, with DIMSE lists turned
	 * into string arrays on both sides.
	 */
	private void storeForwardRuleDiffs(ICfgNode prefs, ForwardRule ruleA, ForwardRule ruleB) {
		List<String> dimseA = new ArrayList<String>();
		for (Dimse dimse : ruleA.getDimse()) 
			dimseA.add(dimse.toString());

		List<String> dimseB = new ArrayList<String>();
		for (Dimse dimse : ruleB.getDimse()) 
			dimseB.add(dimse.toString());

		// The common name is diffed as well, although rules are already matched by it, so it
		// normally stays unchanged.
		CfgNodeUtils.storeDiff(prefs, "cn", ruleA.getCommonName(), ruleB.getCommonName());
		CfgNodeUtils.storeDiff(prefs, "dcmForwardRuleDimse", dimseA.toArray( new String[dimseA.size()]), dimseB.toArray( new String[dimseB.size()]));
		CfgNodeUtils.storeDiff(prefs, "dcmSOPClass", ruleA.getSopClasses().toArray(new String[ruleA.getSopClasses().size()]), ruleB.getSopClasses().toArray(new String[ruleB.getSopClasses().size()]));
		CfgNodeUtils.storeDiff(prefs, "dcmFilterCallingAET", ruleA.getCallingAETs().toArray(new String[ruleA.getCallingAETs().size()]),	ruleB.getCallingAETs().toArray(new String[ruleB.getCallingAETs().size()]));
		CfgNodeUtils.storeDiff(prefs, "forwardDestination", ruleA.getDestinationURI().toArray(new String[ruleA.getDestinationURI().size()]),	ruleB.getDestinationURI().toArray(new String[ruleB.getDestinationURI().size()]));
		CfgNodeUtils.storeDiff(prefs, "dcmExclusiveUseDefinedTC", Boolean.valueOf(ruleA.isExclusiveUseDefinedTC()), Boolean.valueOf(ruleB.isExclusiveUseDefinedTC()));
		CfgNodeUtils.storeDiff(prefs, "dcmUseCallingAET", ruleA.getUseCallingAET(), ruleB.getUseCallingAET());
		CfgNodeUtils.storeDiff(prefs, "dcmScheduleDays", ruleA.getReceiveSchedule().getDays(), ruleB.getReceiveSchedule().getDays());
		CfgNodeUtils.storeDiff(prefs, "dcmScheduleHours", ruleA.getReceiveSchedule().getHours(), ruleB.getReceiveSchedule().getHours());
		CfgNodeUtils.storeDiff(prefs, "dcmMpps2DoseSrTemplateURI", ruleA.getMpps2DoseSrTemplateURI(), ruleB.getMpps2DoseSrTemplateURI());
		CfgNodeUtils.storeDiff(prefs, "doseSrIODTemplateURI", ruleA.getDoseSrIODTemplateURI(), ruleB.getDoseSrIODTemplateURI());
		CfgNodeUtils.storeDiff(prefs, "dicomDescription", ruleA.getDescription(), ruleB.getDescription());
	}

	/**
	 * Matches options by destination AE title, the key of both maps; existing ones are diffed, new
	 * ones written in full.
	 */
	private void mergeForwardOptions(java.util.HashMap<String,ForwardOption> prevOptions, java.util.HashMap<String,ForwardOption> currOptions, ICfgNode parentNode) {	
		ICfgNode fwdOptionsNode = parentNode.node("dcmForwardOption");
		for (java.util.Map.Entry<String,ForwardOption> entry:currOptions.entrySet()) {
			String destinationAET = entry.getKey();
			ICfgNode fwdOptionNode = fwdOptionsNode.node(destinationAET);
			// A null destination key is handled like any other key, since HashMap accepts null.
			if (prevOptions.containsKey(destinationAET))
				storeForwardOptionDiffs(fwdOptionNode, prevOptions.get(destinationAET), entry.getValue());			
			else
				storeToForwardOption(entry, fwdOptionNode);
		}
		// Check if forwardOptions are not in use any more --> remove
		for (java.util.Map.Entry<String,ForwardOption> entry:prevOptions.entrySet()) {
			if (!currOptions.containsKey(entry.getKey()))
				fwdOptionsNode.node(entry.getKey()).removeNode();
		}
		
	}	

	/**
	 * Diffs the schedule, description and conversion flag; the destination title needs no diff
	 * because options are matched by it.
	 */
	private void storeForwardOptionDiffs(ICfgNode prefs, ForwardOption a, ForwardOption b) {
		CfgNodeUtils.storeDiff(prefs, "dcmScheduleDays", a.getSchedule().getDays(), b.getSchedule().getDays());
		CfgNodeUtils.storeDiff(prefs, "dcmScheduleHours", a.getSchedule().getHours(), b.getSchedule().getHours());	
		CfgNodeUtils.storeDiff(prefs, "dicomDescription", a.getDescription(), b.getDescription());
		CfgNodeUtils.storeDiff(prefs, "dcmConvertEmf2Sf", Boolean.valueOf(a.isConvertEmf2Sf()), Boolean.valueOf(b.isConvertEmf2Sf()));

	
	}

	/**
	 * Matches retries by the string form of their retry object, which is also the child node name.
	 */
	private void mergeRetries(List<Retry> prevRetries, List<Retry> currRetries,	ICfgNode parentNode) {
		ICfgNode retriesNode = parentNode.node("dcmRetry");
		HashMap<String, Retry> prevRetriesMap = new HashMap<String, Retry>();

		for (Retry retry : prevRetries)
			prevRetriesMap.put(retry.getRetryObject().toString(), retry);
		
		for (Retry retry : currRetries) {
			String retryObject = retry.getRetryObject().toString();
			ICfgNode retryNode = retriesNode.node(retryObject);
			if (prevRetriesMap.containsKey(retryObject))
				storeRetryDiffs(retryNode, prevRetriesMap.get(retryObject), retry);
			else
				storeToRetry(retry, retryNode);
		}

		// The current set is built separately so previous retries can be checked for removal.
		HashMap<String, Retry> currRetriesMap = new HashMap<String, Retry>();
		for (Retry retry : currRetries)
			currRetriesMap.put(retry.getRetryObject().toString(), retry);

		// A retry object present before but missing now has its whole node deleted.
		for (Retry retry : prevRetries) {
			String retryObject = retry.getRetryObject().toString();
			if (!currRetriesMap.containsKey(retryObject)) 
				retriesNode.node(retryObject).removeNode();
		}				
	}

	/**
	 * The retry object itself is not diffed because both retries were matched on it.
	 */
	private void storeRetryDiffs(ICfgNode prefs, Retry a, Retry b) {
		CfgNodeUtils.storeDiff(prefs, "dcmRetryDelay",        Integer.valueOf(a.getDelay()),  Integer.valueOf(b.getDelay()) );
		CfgNodeUtils.storeDiff(prefs, "dcmRetryNum",          Integer.valueOf(a.getNumberOfRetries()),  Integer.valueOf(b.getNumberOfRetries()) );
		CfgNodeUtils.storeDiff(prefs, "dcmDeleteAfterFinalRetry",    Boolean.valueOf(a.isDeleteAfterFinalRetry()),  Boolean.valueOf(b.isDeleteAfterFinalRetry()) );
	}	
	
	/**
	 * Splits each "Level.Tag" entry into a per-level tag list for Study, Series and Instance,
	 * failing the load on any malformed entry or unknown level. For example,
	 * "Study.InstitutionName" and "Series.Modality" give {Study=[InstitutionName],
	 * Series=[Modality]}.
	 */
	private void loadAdditionalQueryTags(ForwardRule rule, String[] queryTags) throws ConfigurationException {
		if(queryTags != null && queryTags.length > 0){
			Map<String,String[]> queryTagsMapped = new HashMap<String, String[]>(0);
			
			List<String> queryTagsStudy = new ArrayList<String>(0);
			List<String> queryTagsSeries = new ArrayList<String>(0);
			List<String> queryTagsInstance = new ArrayList<String>(0);
			
			for (String currentQueryTag: queryTags) {
				// The split has no limit, so "Study.A.B" gives three parts and is rejected;
				// "Study." gives one part, because trailing empty strings are dropped, and is also
				// rejected.
				String[] splitted = currentQueryTag.split("\\.");
				if(splitted == null ||splitted.length != 2){
					throw new ConfigurationException("Configured AdditionalQueryTag '"+currentQueryTag+"' is malformed! Expecting 'QueryLevel.DicomTag' e.g. 'Study.InstitutionName'");
				}
				String queryLevel = splitted[0];
				String dicomTag = splitted[1];
				if("Study".equals(queryLevel)){
					queryTagsStudy.add(dicomTag);
				} else if("Series".equals(queryLevel)){
					queryTagsSeries.add(dicomTag);
				} else if("Instance".equals(queryLevel)){
					queryTagsInstance.add(dicomTag);
				} else {
					throw new ConfigurationException("Configured QueryLevel '"+queryLevel+"' in AdditionalQueryTag '"+currentQueryTag+"' is invalid! Allowed values: 'Study', 'Series' or 'Instance'");
				}
			}
			
			// Only levels that received at least one tag get an entry, so absent levels are
			// missing rather than mapped to empty arrays.
			if(queryTagsStudy != null && !queryTagsStudy.isEmpty()){
				queryTagsMapped.put("Study", queryTagsStudy.toArray(new String[queryTagsStudy.size()]));
			}
			if(queryTagsSeries != null && !queryTagsSeries.isEmpty()){
				queryTagsMapped.put("Series", queryTagsSeries.toArray(new String[queryTagsSeries.size()]));
			}
			if(queryTagsInstance != null && !queryTagsInstance.isEmpty()){
				queryTagsMapped.put("Instance", queryTagsInstance.toArray(new String[queryTagsInstance.size()]));
			}
			// Since every entry either adds a tag or throws, a non-empty input always produces a
			// non-empty map and the rule's tags are set.
			if(queryTagsMapped != null && !queryTagsMapped.isEmpty()){
				rule.setKosAdditionalQueryTags(queryTagsMapped);
			}
		}		
	}
	
	/**
	 * Groups "Level.Tag" entries by level like loadAdditionalQueryTags, with the extra levels Kos
	 * and All. Returns null for null or empty input.
	 */
	private Map<String, String[]> parseDcmTagsLevels(String[] dcmTags) throws ConfigurationException {
		Map<String,String[]> queryTagsMapped = null;			
		if(dcmTags != null && dcmTags.length > 0){

			queryTagsMapped = new HashMap<String, String[]>(0);
			
			final String levelStudy = "Study";
			final String levelSeries = "Series";
			final String levelInstance = "Instance";
			final String levelKos = "Kos";
			final String levelAll = "All";
			
			List<String> queryTagsStudy = new ArrayList<String>(0);
			List<String> queryTagsSeries = new ArrayList<String>(0);
			List<String> queryTagsInstance = new ArrayList<String>(0);
			List<String> queryTagsKos = new ArrayList<String>(0);
			
			for (String currentDcmTag: dcmTags) {
				// With a limit of 2, only the first dot separates the level, so "Study.A.B" gives
				// tag "A.B" and "Study." gives an empty tag; both are accepted.
				String[] splitted = currentDcmTag.split("\\.", 2);
				if(splitted == null ||splitted.length != 2){
					throw new ConfigurationException("Configured DcmTag '"+currentDcmTag+"' is malformed! Expecting '<Level>.<DicomTag>' e.g. 'Study.InstitutionName'");
				}
				String level = splitted[0];
				String dicomTag = splitted[1];
				if(levelStudy.equals(level)){
					queryTagsStudy.add(dicomTag);
				} else if(levelSeries.equals(level)){
					queryTagsSeries.add(dicomTag);
				} else if(levelInstance.equals(level)){
					queryTagsInstance.add(dicomTag);
				} else if(levelKos.equals(level)){
					queryTagsKos.add(dicomTag);
				} else if(levelAll.equals(level)){
					queryTagsStudy.add(dicomTag);
					queryTagsSeries.add(dicomTag);
					queryTagsInstance.add(dicomTag);
					queryTagsKos.add(dicomTag);
				} else {
					throw new ConfigurationException("Configured Level '"+level+"' in Tag '"+currentDcmTag+"' is invalid! Allowed values: 'Study', 'Series', 'Instance', 'Kos' or 'All'");
				}
			}
			
			if(queryTagsStudy != null && !queryTagsStudy.isEmpty()){
				queryTagsMapped.put(levelStudy, queryTagsStudy.toArray(new String[queryTagsStudy.size()]));
			}
			if(queryTagsSeries != null && !queryTagsSeries.isEmpty()){
				queryTagsMapped.put(levelSeries, queryTagsSeries.toArray(new String[queryTagsSeries.size()]));
			}
			if(queryTagsInstance != null && !queryTagsInstance.isEmpty()){
				queryTagsMapped.put(levelInstance, queryTagsInstance.toArray(new String[queryTagsInstance.size()]));
			}
			if(queryTagsKos != null && !queryTagsKos.isEmpty()){
				queryTagsMapped.put(levelKos, queryTagsKos.toArray(new String[queryTagsKos.size()]));
			}
		}
		// Levels with no tags are absent from the map; "All" never appears as a key.
		return queryTagsMapped;
	}
	
	/**
	 * Stores KOS tags grouped by level, leaving the rule unchanged for null or empty input.
	 */
	private void loadAdditionalKosTags(ForwardRule rule, String[] dcmTags) throws ConfigurationException {
		if(dcmTags != null && dcmTags.length > 0){
			Map<String, String[]> dcmTagsMapped = parseDcmTagsLevels(dcmTags);			
			if(dcmTagsMapped != null && !dcmTagsMapped.isEmpty()){
				rule.setKosAdditionalKosTags(dcmTagsMapped);
			}
		}		
	}
	
	/**
	 * Same grouping as loadAdditionalKosTags, but stored as the rule's APPC DICOM fields.
	 */
	private void loadAppcDcmFields(ForwardRule rule, String[] dcmTags) throws ConfigurationException {
		if(dcmTags != null && dcmTags.length > 0){
			Map<String, String[]> dcmTagsMapped = parseDcmTagsLevels(dcmTags);			
			if(dcmTagsMapped != null && !dcmTagsMapped.isEmpty()){
				rule.setKosAppcDcmFields(dcmTagsMapped);
			}
		}		
	}

	/**
	 * Parses one tag path with DcmUtils.parseTagPath into integers and builds a tree along that
	 * single path.
	 */
	private SimpleTreeNode<Integer, Integer> createDcmTagPathTree(String dcmTagPath) {
		int[] dcmTagPathInt = DcmUtils.parseTagPath(dcmTagPath);
		return SimpleTreeNodeCreator.createFromPath(dcmTagPathInt);
	}

	/**
	 * Parses all paths at once and builds one tree from them, so paths sharing a prefix can share
	 * tree nodes.
	 */
	private SimpleTreeNode<Integer, Integer> createDcmTagPathTree(String[] dcmTagPaths) {
		int[][] dcmTagPathsInt = DcmUtils.parseTagPath(dcmTagPaths);
		return SimpleTreeNodeCreator.createFromPath(dcmTagPathsInt);
	}

	/**
	 * Returns null for null or empty input instead of an empty tree, which lets the callers skip
	 * the setter.
	 */
	private SimpleTreeNode<Integer, Integer> createKosCleanerTagList(String[] dcmTagPaths) throws ConfigurationException {
		SimpleTreeNode<Integer, Integer> taglist = null;
		if (dcmTagPaths != null && dcmTagPaths.length > 0) {
			taglist = createDcmTagPathTree(dcmTagPaths);
		}
		return taglist;
	}

	/**
	 * Leaves the rule's whitelist unchanged when no level configured kosCleanerWhitelist.
	 */
	private void loadKosCleanerWhitelist(ForwardRule rule, String[] dcmTagPaths) throws ConfigurationException {
		SimpleTreeNode<Integer, Integer> taglist = createKosCleanerTagList(dcmTagPaths);
		if (taglist != null) {
			rule.setKosCleanerWhitelist(taglist);
		}
	}

	/**
	 * Leaves the rule's blacklist unchanged when no level configured kosCleanerBlacklist.
	 */
	private void loadKosCleanerBlacklist(ForwardRule rule, String[] dcmTagPaths) throws ConfigurationException {
		SimpleTreeNode<Integer, Integer> taglist = createKosCleanerTagList(dcmTagPaths);
		if (taglist != null) {
			rule.setKosCleanerBlacklist(taglist);
		}
	}

}
