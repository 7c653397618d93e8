package com.dalvelia.arc.handler.xds;

import com.dalvelia.arc.handler.sr.context.ContextGroup;
import com.dalvelia.arc.handler.sr.context.ContextGroupFactory;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.ihe.soap.req.ReqSoapAuthor;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.util.AccessionNumber;
import com.dalvelia.ihe.xds.XdsUtils;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xds.base.XdsDocumentBase;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * Adds the rule's list-like metadata (referenceIdList entries, author, slots, event codes) to a KOS
 * document entry. Each append adds only what is missing, so it can run again on the same entry.
 */
public class XDSListComposer {

	/**
	 * The study's accession numbers with the rule's assigning authority; null when the study has
	 * none or the rule names no authority.
	 */
	public static List<AccessionNumber> createAccessionNumbers(IKosInfoSource rule, Attributes sty) {
		String[] accNrs = sty.getStrings(Tag.AccessionNumber);
		if (accNrs == null || accNrs.length == 0)
			return null;
		String authority = rule.getKosAssigningAuthorityAccessionNumber();
		if (authority == null)
			return null;
		List<AccessionNumber> ret = new ArrayList<AccessionNumber>(accNrs.length);
		for (int i = 0; i < accNrs.length; i++) {
			ret.add(new AccessionNumber(accNrs[i], authority));
		}
		return ret;
	}

	public static void appendAccessionNumbers(XdsDocument doc, IKosInfoSource rule, Attributes sty) {
		List<AccessionNumber> accNrs = createAccessionNumbers(rule, sty);
		for (int i = 0; accNrs != null && i < accNrs.size(); i++) {
			String refId = accNrs.get(i).encodeAsReferenceId();
			if (!doc.assureReferenceIdList().hasValue(refId))
				doc.assureReferenceIdList().addValue(refId);
		}
	}

	/**
	 * The rule's author with its institution; nothing without an author.
	 */
	public static void appendAuthor(XdsDocument doc, IKosInfoSource rule) {
		if (rule.getKosAuthor() == null)
			return;
		ReqSoapAuthor author = doc.addAuthor(rule.getKosAuthor());
		if (rule.getKosAuthorInstitution() != null)
			author.addInstitution(rule.getKosAuthorInstitution());
	}

	public static void appendCustomRefIds(XdsDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		String[] refIds = rule.getKosReferencedIds();
		for (int i = 0; refIds != null && i < refIds.length; i++) {
			if (!doc.assureReferenceIdList().hasValue(refIds[i]))
				doc.assureReferenceIdList().addValue(refIds[i]);
		}
	}

	/**
	 * Each of the rule's XDS flags as an additional slot holding exactly its values.
	 */
	public static void appendCustomFlags(XdsDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		IKosInfoSource.XDSFlag[] flags = rule.getKosXDSFlags();
		for (int i = 0; flags != null && i < flags.length; i++) {
			doc.setAdditionalSlotValues(flags[i].slotName, flags[i].getValues(), true);
		}
	}

	/**
	 * The study's modalities of CID 29 as event codes of coding scheme DCM.
	 */
	public static void appendAcquisitionModalities(XdsDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos, List<Attributes> sers) {
		String[] modalities = sty.getStrings(Tag.ModalitiesInStudy);
		ContextGroup cid29 = ContextGroupFactory.getInstance().getGroup("CID 29");
		List<ReqSoapClassification> eventCodes = doc.assureEventCodeList();
		for (int i = 0; modalities != null && i < modalities.length; i++) {
			boolean found = !cid29.contains("DCM", modalities[i]);
			for (int e = 0; e < eventCodes.size() && !found; e++) {
				found = "DCM".equals(eventCodes.get(e).getCodingScheme()) && modalities[i].equals(eventCodes.get(e).getCodeValue());
			}
			if (!found)
				((XdsDocumentBase) doc).addEventCode(modalities[i], "DCM", modalities[i]);
		}
	}

	public static ReqSoapSlot findSlot(List<ReqSoapSlot> slots, String name) {
		return XdsUtils.getSlot(slots, name);
	}
}
