/*
 * Collects the proxy settings read for one network AE: flags, a fallback destination, retries,
 * forward options keyed by string, forward rules and attribute coercions. The spool extension is
 * passed in once at construction and cannot be replaced, so an AE's proxy settings stay paired
 * with one set of spool folders. getAttributeCoercion scans the coercions in list order for the
 * first match. getCurrentForwardRules only reads per-association state, so the rules must already
 * have been stored on the Association.
 */
package com.dalvelia.ihe.service.dicomproxy.config;

import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.dcm4che3.conf.api.AttributeCoercion;
import org.dcm4che3.net.AEExtension;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.TransferCapability;

/**
 * The proxy settings of a network AE: its forward rules, retries, forward options and attribute
 * coercions, on the AE's spool.
 */
public class ProxyAEExtension extends AEExtension {

	/**
	 * Final: set once by the constructor and never reassigned.
	 */
	private final SpoolAEExtension spool;
	private boolean acceptDataOnFailedAssociation;
	private boolean acceptDataOnFailure;
	private boolean enableAuditLog;
	private boolean deleteFailedDataWithoutRetryConfiguration;
	private String fallbackDestinationAET;
	private boolean mergeStgCmtMessagesUsingANDLogic;
	/**
	 * Final, so callers fill it through getAttributeCoercions, which hands out this live list
	 * rather than a copy.
	 */
	private final List<AttributeCoercion> attributeCoercions = new ArrayList<AttributeCoercion>();
	/**
	 * Unlike the coercions, these three collections can be replaced whole through their setters;
	 * their getters return the live objects.
	 */
	private List<Retry> retries = new ArrayList<Retry>();
	private HashMap<String, ForwardOption> forwardOptions = new HashMap<String, ForwardOption>();
	private List<ForwardRule> forwardRules = new ArrayList<ForwardRule>();

	public ProxyAEExtension(SpoolAEExtension spool) {
		this.spool = spool;
	}

	public SpoolAEExtension getSpool() {
		return spool;
	}

	public boolean isAcceptDataOnFailedAssociation() {
		return acceptDataOnFailedAssociation;
	}

	public void setAcceptDataOnFailedAssociation(boolean acceptDataOnFailedAssociation) {
		this.acceptDataOnFailedAssociation = acceptDataOnFailedAssociation;
	}

	public void setAcceptDataOnFailure(boolean acceptDataOnFailure) {
		this.acceptDataOnFailure = acceptDataOnFailure;
	}

	public boolean isEnableAuditLog() {
		return enableAuditLog;
	}

	public void setEnableAuditLog(boolean enableAuditLog) {
		this.enableAuditLog = enableAuditLog;
	}

	public boolean isDeleteFailedDataWithoutRetryConfiguration() {
		return deleteFailedDataWithoutRetryConfiguration;
	}

	public void setDeleteFailedDataWithoutRetryConfiguration(boolean deleteFailedDataWithoutRetryConfiguration) {
		this.deleteFailedDataWithoutRetryConfiguration = deleteFailedDataWithoutRetryConfiguration;
	}

	public String getFallbackDestinationAET() {
		return fallbackDestinationAET;
	}

	public void setFallbackDestinationAET(String fallbackDestinationAET) {
		this.fallbackDestinationAET = fallbackDestinationAET;
	}

	public boolean isMergeStgCmtMessagesUsingANDLogic() {
		return mergeStgCmtMessagesUsingANDLogic;
	}

	public void setMergeStgCmtMessagesUsingANDLogic(boolean mergeStgCmtMessagesUsingANDLogic) {
		this.mergeStgCmtMessagesUsingANDLogic = mergeStgCmtMessagesUsingANDLogic;
	}

	public List<AttributeCoercion> getAttributeCoercions() {
		return attributeCoercions;
	}

	/**
	 * The first coercion of this DIMSE and role whose SOP classes and AE titles (none: any) hold
	 * cuid and aet, or null.
	 */
	public AttributeCoercion getAttributeCoercion(String aet, String cuid, TransferCapability.Role role, Dimse dimse) {
		// Example: a coercion with no SOP classes and AE titles {"A"} matches any cuid for aet "A"
		// but nothing for aet "B". Where coercions overlap, the one earlier in the list wins.
		for (AttributeCoercion ac : attributeCoercions)
			if (ac.getDIMSE() == dimse && ac.getRole() == role
					&& (ac.getSOPClasses().length == 0 || Arrays.asList(ac.getSOPClasses()).contains(cuid))
					&& (ac.getAETitles().length == 0 || Arrays.asList(ac.getAETitles()).contains(aet)))
				return ac;
		// Also the result for an empty coercion list.
		return null;
	}

	public List<Retry> getRetries() {
		return retries;
	}

	public void setRetries(List<Retry> retries) {
		this.retries = retries;
	}

	public HashMap<String, ForwardOption> getForwardOptions() {
		return forwardOptions;
	}

	public void setForwardOptions(HashMap<String, ForwardOption> forwardOptions) {
		this.forwardOptions = forwardOptions;
	}

	public List<ForwardRule> getForwardRules() {
		return forwardRules;
	}

	public void setForwardRules(List<ForwardRule> forwardRules) {
		this.forwardRules = forwardRules;
	}

	/**
	 * The rules the association handler selected for the association's calling AE
	 * ("forward.rules").
	 */
	@SuppressWarnings("unchecked")
	public List<ForwardRule> getCurrentForwardRules(Association as) {
		// The cast to List is checked, but its element type is not, so a list holding anything
		// else fails only when its elements are used.
		return (List<ForwardRule>) as.getProperty("forward.rules");
	}

	public String getNewline() {
		// The platform line separator, not a configured value.
		return System.lineSeparator();
	}
}
