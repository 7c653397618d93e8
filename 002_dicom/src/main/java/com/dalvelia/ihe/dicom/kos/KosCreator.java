/*
 * Builds DICOM Key Object Selection manifests for a study by sending C-FIND requests to a peer at
 * STUDY, SERIES and IMAGE level over one association. Each answer is fed into a DcmKosConstr
 * builder, fixed content items are appended, and the result can be encoded to Part 10 bytes.
 * Callers may pass qry and sers to receive the study answer and the sorted series answers. Maps of
 * extra tag names per level widen the queries and copy answer values into the KOS. The order
 * matters: the study answer sets the modules and the single evidence study, series and instances
 * hang under it, ModalitiesInStudy is recomputed from the series, and the content sequence comes
 * last. Further static helpers read an existing KOS back into C-FIND-like answers, test it for
 * evidence and locate a series reference.
 */
package com.dalvelia.ihe.dicom.kos;

import com.dalvelia.ihe.dicom.util.DcmConstr;
import com.dalvelia.ihe.dicom.util.DcmKosConstr;
import com.dalvelia.ihe.dicom.util.DcmTagValueUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.util.TagUtils;

public class KosCreator {

	/**
	 * Orders series answers by SeriesNumber, treating a missing number as Integer.MAX_VALUE so
	 * such series sort after numbered ones; equal numbers fall back to SeriesInstanceUID string
	 * order. Example: numbers 3, none, 1 give the order 1, 3, none.
	 */
	protected static class SeriesNumberComparator implements Comparator<Attributes> {
		@Override
		public int compare(final Attributes o1, final Attributes o2) {
			final int sn1 = o1.getInt(Tag.SeriesNumber, Integer.MAX_VALUE);
			final int sn2 = o2.getInt(Tag.SeriesNumber, Integer.MAX_VALUE);
			if (sn1 == sn2) {
				final String id1 = o1.getString(Tag.SeriesInstanceUID);
				final String id2 = o2.getString(Tag.SeriesInstanceUID);
				return id1.compareTo(id2);
			}
			return sn1 - sn2;
		}
	}

	/**
	 * Query the study via C-FIND and assemble a Key Object Selection doc,
	 * encoded as bytes.
	 * 
	 * @throws Exception
	 */
	public static byte[] createKosBytes(final IAssociationSource assSrc, final String styUid, final String kosAET,
			final String kosRetrLoc, final Attributes qry, final List<Attributes> sers,
			final Map<String, String[]> additionalQueryTags, final String observerName, final LogWarn log)
					throws Exception {
		final Attributes kos = createKosObj(assSrc, styUid, kosAET, kosRetrLoc, qry, sers, additionalQueryTags,
				observerName, log);
		// A null object means the STUDY query found nothing, and that null is passed on instead of
		// encoded bytes.
		if (kos == null) {
			return null;
		}
		return convert(kos);
	}

	public static byte[] convert(final Attributes kos) throws IOException {
		final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		final DicomOutputStream dOut = new DicomOutputStream(bOut, UID.ExplicitVRLittleEndian);
		// The file meta information is built from the dataset's own SOP Instance and SOP Class
		// UIDs, with the same Explicit VR Little Endian syntax as the stream.
		dOut.writeDataset(
				Attributes.createFileMetaInformation(kos.getString(Tag.SOPInstanceUID), kos.getString(Tag.SOPClassUID),
						UID.ExplicitVRLittleEndian),
				kos);
		// Closing flushes the DICOM stream, so the byte array is complete only after this call.
		dOut.close();
		return bOut.toByteArray();
	}

	/**
	 * Carries one warning back to the caller; a later warning overwrites an earlier one, and the
	 * field stays untouched when nothing goes wrong.
	 */
	public static class LogWarn {
		public String msg;
	}

	public static Attributes createKosObj(final IAssociationSource assSrc, final String styUid, final String kosAET,
			final String kosRetrLoc, final Attributes qry, final List<Attributes> sers,
			final Map<String, String[]> additionalQueryTags, final String observerName, final LogWarn log)
					throws Exception {
		// The association opened here is released in the finally block whether the build returns
		// an object, returns null or throws.
		final Association as = assSrc.openFindAssociation();
		try {
			return createKosObj(as, styUid, kosAET, kosRetrLoc, qry, sers, additionalQueryTags, observerName, log);
		} finally {
			try {
				as.release();
			} catch (final IOException io) {
				// A failed release is only recorded, so it does not replace the result or the
				// exception of the build itself.
				if (log != null) {
					log.msg = "IOException on release association: " + io.toString();
				}
			}
		}
	}

	public static Attributes createKosObj(final Association as, final String styUid, final String kosAET,
			final String kosRetrLoc, final Attributes qry, final List<Attributes> sers,
			final Map<String, String[]> additionalQueryTags, final String observerName, final LogWarn log)
					throws Exception {
		// Passing null for the KOS tag map means no values beyond the fixed ones are copied into
		// the KOS.
		return createKosObj(as, styUid, kosAET, kosRetrLoc, qry, sers, additionalQueryTags, observerName, log, null);
	}

	/**
	 * additionalKosTags: per level ("Kos", "Study", "Series", "Instance") the Tag-Paths copied from
	 * that level's C-FIND answer into the KOS itself, its evidence study, series and instance items.
	 * The answers hold them only when they are queried (additionalQueryTags).
	 */
	public static Attributes createKosObj(final Association as, final String styUid, final String kosAET,
			final String kosRetrLoc, final Attributes qry, final List<Attributes> sers,
			final Map<String, String[]> additionalQueryTags, final String observerName, final LogWarn log,
			final Map<String, String[]> additionalKosTags) throws Exception {
		// Every query below is keyed on this UID, so a null or empty value stops the build before
		// any C-FIND is sent.
		if (styUid == null || styUid.isEmpty()) {
			throw new RuntimeException(
					"C-FIND to " + as.getCalledAET() + " does not contain a valid StudyInstanceUID: >" + styUid
							+ "< (between brackets).");
		}

		// Assemble procedure description
		final DcmKosConstr kc = new DcmKosConstr(styUid);
		kc.setConceptName("Manifest", "113030", "DCM", null); // IHE MAN
		// Retrieve AE title written into each series reference; without an explicit kosAET the
		// peer's called AE title is used.
		final String aet = kosAET != null ? kosAET : as.getCalledAET();

		// Start with a STUDY level query for all informations known about
		// the study
		final Attributes styKeys = new Attributes();
		styKeys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
		styKeys.setString(Tag.StudyInstanceUID, VR.UI, styUid);

		// tags used to add information to study
		styKeys.setNull(Tag.StudyDate, VR.DA);
		styKeys.setNull(Tag.StudyTime, VR.TM);
		styKeys.setNull(Tag.StudyDescription, VR.LO);
		styKeys.setNull(Tag.StudyID, VR.SH);
		styKeys.setNull(Tag.AccessionNumber, VR.SH);
		styKeys.setNull(Tag.IssuerOfAccessionNumberSequence, VR.SQ);
		styKeys.setNull(Tag.ReferringPhysicianName, VR.PN);
		styKeys.setNull(Tag.PatientName, VR.PN);
		styKeys.setNull(Tag.PatientID, VR.LO);
		styKeys.setNull(Tag.PatientBirthDate, VR.DA);
		styKeys.setNull(Tag.PatientSex, VR.CS);
		styKeys.setNull(Tag.ModalitiesInStudy, VR.CS); // update from series level query below
		styKeys.setNull(Tag.AnatomicRegionsInStudyCodeSequence, VR.SQ);
		styKeys.setNull(Tag.AdmissionID, VR.LO);
		styKeys.setNull(Tag.ProcedureCodeSequence, VR.SQ);

		// Additional study query tags (if any)
		addTagsToQuery(styKeys, additionalQueryTags, "Study");
		// No comparator is given because only the first study answer is used.
		final List<Attributes> studies = find(as, styKeys, null);
		if (studies.size() == 0) {
			// An unknown study yields null, not an exception, unlike the empty series case below.
			return null;
		}

		final Attributes sty = studies.get(0);
		if (qry != null) {
			// The caller's qry receives the whole study answer, and its ModalitiesInStudy is later
			// replaced with the value derived from the series.
			qry.addAll(sty);
		}
		kc.setCharacterSet(sty);
		kc.setStudyModule(sty);
		kc.setPatientModule(sty);
		kc.setRefPerfProcSteps(null);
		// The KOS gets one evidence study, the requested one, and every series below is added to
		// it.
		final DcmKosConstr.RefStudy refSty = kc.addStudy(styUid, 1);
		refSty.setInfo(sty.getString(Tag.StudyDescription));
		addTagsToKos(refSty.getAttributes(), sty, additionalKosTags, "Study");

		// SERIES level query, sorted by series number
		final Attributes serKeys = new Attributes();
		serKeys.setString(Tag.QueryRetrieveLevel, VR.CS, "SERIES");
		serKeys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
		serKeys.setNull(Tag.SeriesInstanceUID, VR.UI);
		serKeys.setNull(Tag.Modality, VR.CS);
		serKeys.setNull(Tag.SeriesDescription, VR.LO);
		serKeys.setNull(Tag.SeriesNumber, VR.IS);
		serKeys.setNull(Tag.RequestAttributesSequence, VR.SQ);
		serKeys.setNull(Tag.Manufacturer, VR.LO);
		serKeys.setNull(Tag.ManufacturerModelName, VR.LO);
		serKeys.setNull(Tag.PerformedProtocolCodeSequence, VR.SQ);
		serKeys.setNull(Tag.InstitutionName, VR.LO);
		serKeys.setNull(Tag.PerformingPhysicianName, VR.PN);

		addTagsToQuery(serKeys, additionalQueryTags, "Series");
		// Series are sorted before use, so the evidence series follow SeriesNumber order and sers
		// receives the same order.
		final List<Attributes> series = find(as, serKeys, new SeriesNumberComparator());
		if (sers != null) {
			// sers is filled before the empty check, so a caller's list is updated even when the
			// exception follows.
			sers.addAll(series);
		}
		if (series.isEmpty()) {
			throw new RuntimeException("C-FIND to " + as.getCalledAET() + " on SERIES level did not resolve any "
					+ "series for Study " + styUid);
		}
		for (int s = 0; s < series.size(); s++) {
			final Attributes ser = series.get(s);
			final String serUid = ser.getString(Tag.SeriesInstanceUID);
			final DcmKosConstr.RefSeries refSer = refSty.addSeries(serUid, series.size());
			refSer.setRetrieveInfo(aet, kosRetrLoc, null);
			refSer.setInfo(ser.getString(Tag.Modality), ser.getString(Tag.SeriesDescription),
					ser.getInt(Tag.SeriesNumber, -1), ser.getSequence(Tag.PerformedProtocolCodeSequence));
			addTagsToKos(refSer.getAttributes(), ser, additionalKosTags, "Series");

			// Now for each series make an image level query
			final Attributes insKeys = new Attributes();
			insKeys.setString(Tag.QueryRetrieveLevel, VR.CS, "IMAGE");
			insKeys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
			insKeys.setString(Tag.SeriesInstanceUID, VR.UI, serUid);
			insKeys.setNull(Tag.SOPInstanceUID, VR.UI);
			insKeys.setNull(Tag.SOPClassUID, VR.UI);

			addTagsToQuery(insKeys, additionalQueryTags, "Instance");
			final List<Attributes> insts = find(as, insKeys, null);
			for (int i = 0; i < insts.size(); i++) {
				final Attributes inst = insts.get(i);
				final String insUid = inst.getString(Tag.SOPInstanceUID);
				final String clsUid = inst.getString(Tag.SOPClassUID);
				refSer.addInstance(insUid, clsUid, insts.size());
				// The last item of the series' ReferencedSOPSequence is taken as the reference for
				// this instance and receives its extra instance tags.
				final Sequence refInsts = refSer.getAttributes().getSequence(Tag.ReferencedSOPSequence);
				addTagsToKos(refInsts.get(refInsts.size() - 1), inst, additionalKosTags, "Instance");
			}
			// A series without any instance answer is handed to addNoInstance instead of getting
			// instance references.
			if (insts.isEmpty()) {
				refSer.addNoInstance();
			}
		}

		// ModalitiesInStudy from the modalities of the series
		assureModalitiesInStudy(qry, series);

		// KOS-level extra tags are taken from the study answer, the only answer that covers the
		// whole KOS.
		addTagsToKos(kc.get(), sty, additionalKosTags, "Kos");

		// Last step, add content items
		fillContentSequence(kc, observerName);

		// and return the Attributes object of the Key Object Selection doc
		return kc.get();
	}

	/**
	 * Copies the Tag-Paths listed for the level from the C-FIND answer res into the KOS item dst.
	 */
	protected static void addTagsToKos(final Attributes dst, final Attributes res,
			final Map<String, String[]> kosTags, final String level) {
		// A missing map or a missing entry for this level copies nothing.
		if (kosTags == null || kosTags.get(level) == null) {
			return;
		}
		// The answer is copied so the whitelist filter strips tags only from the copy; res stays
		// whole for the caller and for other levels, such as the study answer used for both
		// "Study" and "Kos".
		final Attributes sel = new Attributes(res);
		DcmTagValueUtil.cleanDcmWhitelist(sel, DcmTagValueUtil.createDcmTagPathTree(kosTags.get(level)));
		// Surviving values are merged into dst, replacing values dst already holds for the same
		// tags.
		dst.addAll(sel);
	}

	/**
	 * Builds a KOS from an existing dataset without any C-FIND: modules and study UID come from
	 * src, and this method adds no series or instance references itself.
	 */
	public static Attributes createKosObj(final Attributes src, final String observerName) throws Exception {

		// Assemble procedure description
		final DcmKosConstr kc = new DcmKosConstr(src.getString(Tag.StudyInstanceUID));
		kc.setCharacterSet(src);
		kc.setStudyModule(src);
		kc.setPatientModule(src);
		kc.setRefPerfProcSteps(null);
		kc.assureStudies(1);
		kc.setConceptName("Manifest", "113030", "DCM", null); // IHE MAN

		// Last step, add content items
		fillContentSequence(kc, observerName);

		// and return the Attributes object of the Key Object Selection doc
		return kc.get();
	}

	/**
	 * Collects the distinct non-null Modality values of the series, sorts them and writes them as
	 * ModalitiesInStudy into qry, replacing any earlier value. Example: CT, MR, CT and a series
	 * without modality give CT\MR. Any Throwable is printed and swallowed, so this method never
	 * throws.
	 */
	public static void assureModalitiesInStudy(final Attributes qry, final List<Attributes> sers) {
		try {
			final Set<String> mods = new HashSet<String>();
			for (int i = 0; i < sers.size(); i++) {
				final String mod = sers.get(i).getString(Tag.Modality);
				if (mod != null) {
					mods.add(mod);
				}
			}
			final List<String> sorted = new ArrayList<String>(mods);
			Collections.sort(sorted);
			qry.setString(Tag.ModalitiesInStudy, VR.CS, sorted.toArray(new String[sorted.size()]));
		} catch (final Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Turns a KOS back into the shape of C-FIND answers: sty gets every KOS attribute, and sers
	 * gets one new Attributes per series item of the first evidence study, so editing sers items
	 * leaves the KOS unchanged.
	 */
	public static void fillCFindFromKOS(final Attributes kos, final Attributes sty, final List<Attributes> sers) {
		sty.addAll(kos);
		final Sequence currReqSeq = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		// Without evidence, sty still holds the KOS attributes, while sers and ModalitiesInStudy
		// are left as they were.
		if (currReqSeq == null || currReqSeq.isEmpty()) {
			return;
		}
		final Attributes refSty = currReqSeq.get(0);
		final Sequence kosSeries = refSty.getSequence(Tag.ReferencedSeriesSequence);
		for (int i = 0; i < kosSeries.size(); i++) {
			final Attributes s = new Attributes();
			s.addAll(kosSeries.get(i));
			sers.add(s);
		}
		// ModalitiesInStudy in sty is rebuilt from the Modality values of the copied series items.
		assureModalitiesInStudy(sty, sers);
	}

	/**
	 * Adds the language, observer type, observer name and description content
	 * items.
	 */
	protected static void fillContentSequence(final DcmKosConstr kc, final String observerName) {
		// Each block appends one item to the same content sequence, so the item order in the KOS
		// follows the order of the blocks.
		final Sequence cs = kc.addContentSeq(4);
		{
			final Attributes lang = DcmConstr.addObj(cs);
			fillRel(lang, "HAS CONCEPT MOD", "CODE");
			fillCnc(lang, "DCM", "121049", "Language of Content Item and Descendants");
			fillCod(lang, "ISO639_2", "eng", "English");
		}
		{
			final Attributes obs = DcmConstr.addObj(cs);
			fillRel(obs, "HAS OBS CONTEXT", "CODE");
			fillCnc(obs, "DCM", "121005", "Observer Type");
			fillCod(obs, "DCM", "121006", "Person");
		}
		{
			final Attributes per = DcmConstr.addObj(cs);
			fillRel(per, "HAS OBS CONTEXT", "PNAME");
			fillCnc(per, "DCM", "121008", "Person Observer Name");
			per.setString(Tag.PersonName, VR.PN, observerName);
		}
		{
			final Attributes inf = DcmConstr.addObj(cs);
			fillRel(inf, "CONTAINS", "TEXT");
			fillCnc(inf, "DCM", "113012", "Key Object Description");
			inf.setString(Tag.TextValue, VR.UT, "Automatic created");
		}
	}

	private static void fillRel(final Attributes a, final String rel, final String type) {
		a.setString(Tag.RelationshipType, VR.CS, rel);
		a.setString(Tag.ValueType, VR.CS, type);
	}

	private static void fillCnc(final Attributes a, final String scheme, final String value, final String meaning) {
		// A fresh concept name sequence is set on the item, and its one code item holds the value,
		// scheme and meaning given.
		final Sequence cns = a.newSequence(Tag.ConceptNameCodeSequence, 1);
		final Attributes cn = DcmConstr.addObj(cns);
		cn.setString(Tag.CodeValue, VR.SH, value);
		cn.setString(Tag.CodingSchemeDesignator, VR.SH, scheme);
		cn.setString(Tag.CodeMeaning, VR.LO, meaning);
	}

	private static void fillCod(final Attributes a, final String scheme, final String value, final String meaning) {
		// Same pattern as fillCnc, but for the coded value of the item rather than its concept
		// name.
		final Sequence ccs = a.newSequence(Tag.ConceptCodeSequence, 1);
		final Attributes cc = DcmConstr.addObj(ccs);
		cc.setString(Tag.CodeValue, VR.SH, value);
		cc.setString(Tag.CodingSchemeDesignator, VR.SH, scheme);
		cc.setString(Tag.CodeMeaning, VR.LO, meaning);
	}

	public static void applySelection(final Attributes kos) {
		DcmKosConstr.applySelection(kos);
	}

	/**
	 * C-FIND helper method. Runs a Study Root C-FIND with the given keys, the
	 * results are sorted with the given Comparator if one is given.
	 * 
	 * @param as   open association
	 * @param keys QUERY Attributes
	 * @param comp optional Comparator
	 * @return the matching datasets
	 * @throws Exception
	 */
	public static List<Attributes> find(final Association as, final Attributes keys, final Comparator<Attributes> comp)
			throws Exception {
		final List<Attributes> result = new ArrayList<Attributes>();
		final long startTime = System.currentTimeMillis();
		try {
			// Study Root FIND with the keys as given; the final status response normally carries
			// no dataset and is skipped by the null check below.
			final DimseRSP rsp = as.cfind(UID.StudyRootQueryRetrieveInformationModelFIND, 1, keys,
					UID.ImplicitVRLittleEndian, Integer.MAX_VALUE);
			while (rsp.next()) {
				final Attributes res = rsp.getDataset();
				if (res != null) {
					result.add(res);
				}
			}
			// Without a comparator the peer's answer order is kept.
			if (comp != null) {
				// Sort according to Comparator
				Collections.sort(result, comp);
			}
			return result;
		} catch (final Throwable th) {
			// Any failure, including one thrown by the comparator, is rethrown unchecked with the
			// called AE title and the elapsed milliseconds.
			throw new RuntimeException(
					"C-FIND to " + as.getCalledAET() + " failed after " + (System.currentTimeMillis() - startTime)
							+ "ms.",
					th);
		}
	}

	/**
	 * A KOS counts as empty when CurrentRequestedProcedureEvidenceSequence is missing or has no
	 * items; its series content is not checked.
	 */
	public static boolean isEmpty(final Attributes kos) {
		final Sequence refStys = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		if (refStys == null || refStys.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the series item with serUid under the first evidence study whose StudyInstanceUID
	 * equals styUid, returning null when the KOS, styUid, the evidence sequence, the study or the
	 * series is absent. The item returned belongs to the KOS sequence, so changing it changes the
	 * KOS.
	 */
	public static Attributes getReference(final Attributes kos, final String styUid, final String serUid) {
		if (kos == null) {
			return null;
		}
		if (styUid == null) {
			return null;
		}
		final Sequence refStys = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		if (refStys == null) {
			return null;
		}
		Attributes styRef = null;
		// The loop stops at the first match, so a later study item with the same UID is never
		// searched.
		for (int st = 0; st < refStys.size() && styRef == null; st++) {
			final Attributes sty = refStys.get(st);
			if (styUid.equals(sty.getString(Tag.StudyInstanceUID))) {
				styRef = sty;
			}
		}
		if (styRef == null) {
			return null;
		}

		final Sequence refSers = styRef.getSequence(Tag.ReferencedSeriesSequence);
		Attributes serRef = null;
		for (int se = 0; se < refSers.size() && serRef == null; se++) {
			final Attributes ser = refSers.get(se);
			if (serUid.equals(ser.getString(Tag.SeriesInstanceUID))) {
				serRef = ser;
			}
		}
		return serRef;
	}

	/**
	 * For each tag in tagsToAdd if the tag does not already exist in the query then
	 * add it as an empty value with the VR from the element dictionary
	 * 
	 * @param query
	 * @param tagsToAdd
	 */
	public static void addTagsToQuery(final Attributes query, final String[] tagsToAdd) {
		// A null query, a null array or an empty array leaves the query unchanged.
		if (query == null || tagsToAdd == null || tagsToAdd.length <= 0) {
			return;
		}
		for (final String currentTag : tagsToAdd) {
			// Each entry is resolved to a tag number by TagUtils.forName before the query is
			// checked.
			final int actualTag = TagUtils.forName(currentTag);
			final boolean alreadyContains = query.contains(actualTag);
			// Keys already present keep their value, so a fixed match key set earlier, such as
			// StudyInstanceUID, is not blanked by a listed name.
			if (!alreadyContains) {
				// The VR comes from the default element dictionary, as the null private creator
				// selects no private dictionary.
				final VR vrOfTag = ElementDictionary.vrOf(actualTag, null);
				query.setNull(actualTag, vrOfTag);
			}
		}
	}

	/**
	 * 
	 * @param query      - the query attributes to set
	 * @param queryTags  - the full set of query tags per level
	 * @param queryLevel - the level if this query
	 */
	public static void addTagsToQuery(final Attributes query, final Map<String, String[]> queryTags,
			final String queryLevel) {
		// Any null argument or an empty map leaves the query unchanged; a level missing from the
		// map gives a null array, which the other overload ignores.
		if (query == null || queryLevel == null || queryTags == null || queryTags.isEmpty()) {
			return;
		}
		final String[] foundTagsToAdd = queryTags.get(queryLevel);
		addTagsToQuery(query, foundTagsToAdd);
	}

}
