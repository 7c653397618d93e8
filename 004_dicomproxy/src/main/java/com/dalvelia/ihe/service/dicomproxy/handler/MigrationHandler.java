package com.dalvelia.ihe.service.dicomproxy.handler;

import com.dalvelia.arc.handler.IArcHandler;
import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.ihe.service.dicomproxy.config.IMigrationInfoSource;
import com.dalvelia.utils.arrays.ByteArrayUtils;
import com.dalvelia.utils.dbg.ByteArrayDump;
import com.dalvelia.utils.string.ChS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.SpecificCharacterSet;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.util.StringUtils;
import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles DICOM objects coming from another platform and corrects
 * particularities that may cause troubles
 */
public class MigrationHandler implements IArcHandler {

	protected static final Logger Log = LoggerFactory.getLogger(MigrationHandler.class);

	public static final String Id = "MIGRATION";

	/**
	 * Repairs the header of the incoming instance and returns a stream with the
	 * repaired header followed by the remaining data of the original stream.
	 */
	@Override
	public InputStream handleCStore(IApplicationEntityCache aeCache, Association asAccepted,
			IArcHandlerInfoSource rule, InputStream in,
			String transferSyntax, Attributes rq
			) throws Exception {

		String	asInfo	= asAccepted.toString();

		if (Log.isDebugEnabled()) Log.debug("{} Migration handler invoked.",
			asInfo
			);

		DicomInputStream dIn	= new DicomInputStream(in, transferSyntax);

		org.dcm4che3.data.Attributes dcmObj	= dIn.readDatasetUntilPixelData();

		if (Log.isDebugEnabled()) Log.debug("{} Processing StyUid={} SerUid={} until ({}) {} len={}",
			asInfo,
			dcmObj.getString(Tag.StudyInstanceUID),
			dcmObj.getString(Tag.SeriesInstanceUID),
			Integer.toHexString(dIn.tag()),
			dIn.vr(),
			dIn.length()
			);

		repair(aeCache, asAccepted, asInfo, rule, dcmObj, rq);

		//	Write DICOM header on a byte array output stream
		ByteArrayOutputStream	bOut	= new ByteArrayOutputStream();

		DicomOutputStream dOut	= new DicomOutputStream(bOut, transferSyntax);

		// A null file meta information means only the dataset is written, encoded in the same
		// transfer syntax as the incoming stream. This keeps it consistent with the pixel data
		// bytes that follow.
		dOut.writeDataset(null, dcmObj);

		//	Re-write the last attribute header from the input stream
		if (dIn.tag() == Tag.PixelData) {
			// readDatasetUntilPixelData consumes the PixelData element header, but tag(), vr() and
			// length() still describe it. It must be written again here, or the pixel value would
			// follow the dataset without a header. If the input ended without PixelData, nothing
			// is added.
			dOut.writeHeader(dIn.tag(), dIn.vr(), dIn.length());
		}

		// Closing flushes DicomOutputStream into bOut. It must happen before toByteArray(), or the
		// tail of the header could be missing.
		dOut.close();

		//	Avoid copying all pixel data to the output stream, build a sequence
		//	input stream with the ByteArrayOutput stream on top of the original
		//	remaining portion of DICOM file
		ByteArrayInputStream	bIn	= new ByteArrayInputStream(bOut.toByteArray());

		// The returned stream yields the rewritten header first and then whatever dIn has not
		// consumed yet. When PixelData was reached, that is its value, so pixel data is passed
		// through without being buffered in memory.
		return new SequenceInputStream(bIn, dIn);
	}

	protected static class InstanceUidMap extends HashMap<String, Map<String, String>>{
		public String	styUid;
		public InstanceUidMap(String styUid){
			this.styUid = styUid;
		}
		public void registerMappedInstance(String serUid, String insUid, String mappedInsUid){
			// The outer key is the instance UID and the inner key the series UID. This way the
			// same UID can map differently per series.
			Map<String, String> series = get(insUid);
			if (series == null)
				put(insUid, series = new HashMap<String, String>());
			series.put(serUid, mappedInsUid);
		}
		public String resolveMappedInstance(String serUid, String insUid){
			Map<String, String> series = get(insUid);
			if (series == null)
				return null;
			return series.get(serUid);
		}
	}

	/**
	 * At the first instance of a study on an association, the complete Study must
	 * be queried to check whether or not an InstanceUID is already in use or not,
	 * considering the SeriesUID that holds it.
	 * If the InstanceUID is not already used, it is used as is.
	 * Otherwise, a new different InstanceUID is built in a rather simple,
	 * but effective way.
	 *
	 * @param	aeCache		ApplicationEntityCache
	 * @param	asAccepted	Association instance (the incoming association)
	 * @param	asInfo		Textual information about this association (for logging)
	 * @param	aet			AE title for the query, defaults to the calling AET
	 * @param	styUid		StudyInstanceUID of the current study
	 */
	protected InstanceUidMap queryInstanceUIDMap(IApplicationEntityCache aeCache, Association asAccepted, String asInfo, String aet, String styUid) throws Exception {

		if (Log.isDebugEnabled()) Log.debug("{} - {} InstanceUIDCoercion - Building coercion map: query to {}",
			asInfo,
			styUid,
			asAccepted.getRemoteAET()
			);

		InstanceUidMap	map	= new InstanceUidMap(styUid);

		if (aet == null || aet.isEmpty()) aet	= asAccepted.getCallingAET();

		ApplicationEntity			remAE	= aeCache.findApplicationEntity(aet);
		if (remAE == null)
			throw new RuntimeException("Query AET: " + aet + " not configured.");

		ApplicationEntity			locAE	= asAccepted.getApplicationEntity();

		locAE.findCompatibleConnection(aeCache.findApplicationEntity(aet));

		AAssociateRQ	rq	= new AAssociateRQ();

		rq.addPresentationContext(
			new PresentationContext(
				1,
				UID.StudyRootQueryRetrieveInformationModelFIND,
				UID.ImplicitVRLittleEndian
				)
			);

		// The proxy opens a new association, as the AE the sender called, to the query AE: the
		// configured one, else the sending AE.
		rq.setCalledAET(aet);
		rq.setCallingAET(asAccepted.getCalledAET());

		Set<String>								existingInsUids	= new HashSet<String>();
		int										patchIdx		= 1;
		//	Series and instances are processed in increasing UID order for determinism
		Association								as				= null;
		try {
			List<String>	sortedSerUids	= new ArrayList<String>();

			//	Query Study's Series
			Attributes		styKeys	= new Attributes();

			styKeys.setString(Tag.QueryRetrieveLevel,	VR.CS,	"SERIES");
			styKeys.setString(Tag.StudyInstanceUID,		VR.UI,	styUid);
			styKeys.setNull(Tag.SeriesInstanceUID,		VR.UI);

			as	= locAE.connect(remAE, rq);
			if (Log.isDebugEnabled()) Log.debug("{} - {} InstanceUIDCoercion - Association established: {}",
				asInfo,
				styUid,
				as
				);

			// The value 1 is the DIMSE HIGH priority. Integer.MAX_VALUE as the auto-cancel count
			// means the query is never cancelled by count.
			DimseRSP	styResp	= as.cfind(
				UID.StudyRootQueryRetrieveInformationModelFIND,
				0x1,
				styKeys,
				UID.ImplicitVRLittleEndian,
				Integer.MAX_VALUE
				);

			while (styResp.next()) {
				Attributes	cmd	= styResp.getCommand();
				Attributes	inf	= styResp.getDataset();
				int			status	= cmd.getInt(Tag.Status, -1);

				// Any status other than pending or success aborts the whole map build. The caller
				// then skips coercion for this instance and does not cache a map, so the next
				// instance queries again.
				if (!Status.isPending(status) && status != Status.Success) {
					String errorComment	= Integer.toHexString(status);
					throw new Exception("Query failed: " + errorComment + "\ndat:\n" + cmd +
						"\nrsp:\n" + inf
						);
				}

				// A null check is needed because the final response carries no identifier.
				Attributes res	= styResp.getDataset();

				if (res != null) {
					String serUid	= res.getString(Tag.SeriesInstanceUID);
					if (serUid != null) sortedSerUids.add(serUid);
				}
			}

			Collections.sort(sortedSerUids);

			if (Log.isDebugEnabled()) Log.debug("{} - {} InstanceUIDCoercion - Found series:\n{}",
				asInfo,
				styUid,
				sortedSerUids
				);

			//	Pick up Series in increasing UID order, query instances for each one
			for (int i = 0; i < sortedSerUids.size(); i++) {
				String	serUid	= sortedSerUids.get(i);

				//	InstanceUID list for this series in increasing order
				List<String>	sortedInsUids	= new ArrayList<String>();

				//	Query Series' Instances
				Attributes		serKeys	= new Attributes();

				serKeys.setString(Tag.QueryRetrieveLevel,	VR.CS,	"IMAGE");
				serKeys.setString(Tag.StudyInstanceUID,		VR.UI,	styUid);
				serKeys.setString(Tag.SeriesInstanceUID,	VR.UI,	serUid);
				serKeys.setNull(Tag.SOPInstanceUID,			VR.UI);

				DimseRSP		serResp	= as.cfind(
					UID.StudyRootQueryRetrieveInformationModelFIND,
					0x1,
					serKeys,
					UID.ImplicitVRLittleEndian,
					Integer.MAX_VALUE
					);

				while (serResp.next()) {
					Attributes	cmd	= serResp.getCommand();
					Attributes	inf	= serResp.getDataset();
					int			status	= cmd.getInt(Tag.Status, -1);

					if (!Status.isPending(status) && status != Status.Success) {
						String errorComment	= Integer.toHexString(status);
						throw new Exception("Query failed: " + errorComment + "\ndat:\n" + cmd +
							"\nrsp:\n" + inf
							);
					}

					Attributes res	= serResp.getDataset();

					if (res != null) {
						String insUid	= res.getString(Tag.SOPInstanceUID);
						if (insUid != null) sortedInsUids.add(insUid);
					}
				}

				Collections.sort(sortedInsUids);

				if (Log.isDebugEnabled()) Log.debug("{} - {} InstanceUIDCoercion - Found instances for series {}:\n{}",
					asInfo,
					styUid,
					serUid,
					sortedInsUids
					);

				//	Pick up Instances in increasing UID order
				for (int j = 0; j < sortedInsUids.size(); j++) {
					String	insUid	= sortedInsUids.get(j);

					// UIDs are checked across the whole study, so only the second and later series
					// holding the same UID get a mapped value. Example: series A and B both hold
					// 1.2.3. A (sorted first) keeps it, and B maps to 1.2.3.1. patchIdx is never
					// reset, so the next collision in the study gets .2 even for another UID.
					if (existingInsUids.contains(insUid)) {
						while (existingInsUids.contains(insUid + "." + patchIdx))  patchIdx++;

						String	patchedInsUid	= insUid + "." + patchIdx;

						patchIdx++;

						existingInsUids.add(patchedInsUid);

						map.registerMappedInstance(serUid, insUid, patchedInsUid);
					}
					else {
						//	This InstanceUID can be used as is
						existingInsUids.add(insUid);
					}
				}
			}

		}
		finally {
			// Release errors are swallowed so they cannot mask the exception that left the try
			// block.
			if (as != null) try { as.release(); } catch (Throwable th) {}
		}

		if (Log.isInfoEnabled()) {
			if (map.isEmpty()) {
				Log.info("{} - {} InstanceUIDCoercion - No Instance UIDs to be mapped.",
					asInfo,
					styUid
					);
			}
			else {
				Log.info("{} - {} InstanceUIDCoercion - Resolved Instance UIDs to be mapped:\n{}",
					asInfo,
					styUid,
					map
					);
			}
		}

		return map;
	}


	protected static class StudyAttributes extends HashMap<String, Attributes>{
	}

	protected Attributes queryStyAttributes(IApplicationEntityCache aeCache, Association asAccepted, String asInfo, String aet, String styUid) throws Exception {

		if (Log.isDebugEnabled()) Log.debug("{} - {} Resolving study-level attributes.",
			asInfo,
			styUid
			);

		if (aet == null || aet.isEmpty()) aet	= asAccepted.getCallingAET();

		ApplicationEntity			remAE	= aeCache.findApplicationEntity(aet);
		if (remAE == null)
			throw new RuntimeException("Query AET: " + aet + " not configured.");

		ApplicationEntity			locAE	= asAccepted.getApplicationEntity();

		locAE.findCompatibleConnection(aeCache.findApplicationEntity(aet));

		AAssociateRQ	rq	= new AAssociateRQ();

		rq.addPresentationContext(
			new PresentationContext(
				1,
				UID.StudyRootQueryRetrieveInformationModelFIND,
				UID.ImplicitVRLittleEndian
				)
			);

		rq.setCalledAET(aet);
		rq.setCallingAET(asAccepted.getCalledAET());

		Attributes	result	= null;

		Association as = null;
		try {
			//	Query study-level attributes
			Attributes		styKeys	= new Attributes();

			styKeys.setString(Tag.QueryRetrieveLevel,			VR.CS,	"STUDY");
			styKeys.setString(Tag.StudyInstanceUID,				VR.UI,	styUid);
			styKeys.setNull(Tag.StudyDescription,				VR.LO);

			as	= locAE.connect(remAE, rq);

			DimseRSP	styResp	= as.cfind(
				UID.StudyRootQueryRetrieveInformationModelFIND,
				0x1,
				styKeys,
				UID.ImplicitVRLittleEndian,
				Integer.MAX_VALUE
				);

			while (styResp.next()) {
				Attributes	cmd	= styResp.getCommand();
				Attributes	inf	= styResp.getDataset();
				int			status	= cmd.getInt(Tag.Status, -1);

				if (!Status.isPending(status) && status != Status.Success) {
					String errorComment	= Integer.toHexString(status);
					throw new Exception("Query failed: " + errorComment + "\ndat:\n" + cmd +
						"\nrsp:\n" + inf
						);
				}

				Attributes res	= styResp.getDataset();

				// If several responses arrive, the last dataset wins. result stays null when the
				// study is not found.
				if (res != null) result	= res;
			}
		}
		finally {
			if (as != null) try { as.release(); } catch (Throwable th) {}
		}

		if (Log.isInfoEnabled()) Log.info("{} - {} Resolved study-level attributes.\n{}",
			asInfo,
			styUid,
			result
			);

		return result;
	}

	/**
	 * Repairs instances' InstanceUID and DICOM header's encoding.
	 * If InstanceUID coercion is enabled, an instance whose InstanceUID is already
	 * used by another series of the same study gets a new InstanceUID, and the
	 * original one is recorded in the OriginalAttributesSequence.
	 * If attributes coercion is enabled, the study-level attributes are queried
	 * and used to check and correct the string elements.
	 * An instance needs repair when a string element contains the UTF-8 replacement
	 * character or differs from the study-level query result.
	 * The original instance file is then read and its elements are used to fix the
	 * corrupted ones; characters which can't be recovered are replaced with
	 * Latin1 0xBF.
	 * If the instance has no SpecificCharacterSet, it is set to ISO_IR 100.
	 *
	 * @param aeCache
	 * @param asAccepted
	 * @param asInfo
	 * @param rule
	 * @param dcmObj
	 * @param rq
	 */
	protected void repair(IApplicationEntityCache aeCache, Association asAccepted, String asInfo, IArcHandlerInfoSource rule, Attributes dcmObj, Attributes rq) {

		String				charSet	= dcmObj.getString(Tag.SpecificCharacterSet);
		String				styUid	= dcmObj.getString(Tag.StudyInstanceUID);
		String				serUid	= dcmObj.getString(Tag.SeriesInstanceUID);
		String				insUid	= dcmObj.getString(Tag.SOPInstanceUID);
		String				origInsUid	= insUid;

		if (Log.isInfoEnabled()) Log.info("{} - {} Repair checking: SpecificCharacterSet={} ser={} ins={}",
			asInfo,
			styUid,
			charSet,
			serUid,
			insUid
			);

		IMigrationInfoSource	migInfo	= rule.getInfoSource(IMigrationInfoSource.class);

		/*	Used to check whether an InstanceUID is already in use in this PACS	*/
		if (migInfo.doInstanceUIDCoercion()) {
			try {
				InstanceUidMap	map	= (InstanceUidMap)asAccepted.getProperty(InstanceUidMap.class);

				// The association caches the map for one study only. An instance from another
				// study rebuilds it, and so does a return to an earlier study.
				if (map == null || !styUid.equals(map.styUid)) {
					//	The current association is relaying an Instance from a
					//	different Study: resolve the InstanceUID map
					asAccepted.setProperty(
						InstanceUidMap.class,
						map = queryInstanceUIDMap(
							aeCache,
							asAccepted,
							asInfo,
							migInfo.getAttributesCoercionAET(),
							styUid
							)
						);
				}

				String	mappedInsUid	= map.resolveMappedInstance(serUid, insUid);

				if (mappedInsUid != null) {
					//	The current SOPInstanceUID (insUid) will be replaced by an
					//	InstanceUID endowed with a progressive suffix
					if (Log.isInfoEnabled()) Log.info("{} - {} InstanceUIDCoercion - Replace in Series {} the InstanceUID ins={} with new={}",
						asInfo,
						styUid,
						serUid,
						insUid,
						mappedInsUid
						);

					String	mInsUid	= dcmObj.getString(Tag.MediaStorageSOPInstanceUID);

					//	Change the InstanceUID in the dataset (SOPInstanceUID and,
					//	if present, MediaStorageSOPInstanceUID)
					dcmObj.setString(Tag.SOPInstanceUID, VR.UI, mappedInsUid);
					// MediaStorageSOPInstanceUID is set only if it was already present, so no file
					// meta element is added.
					if (mInsUid != null) dcmObj.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, mappedInsUid);
					//	Change it also in the C-STORE request
					rq.setString(Tag.AffectedSOPInstanceUID, VR.UI, mappedInsUid);

					//	Record the original InstanceUID in the OriginalAttributesSequence
					Sequence	origSeq	= dcmObj.ensureSequence(Tag.OriginalAttributesSequence, 1);

					Attributes	orig	= new Attributes();

					orig.setDate(Tag.AttributeModificationDateTime, new Date());
					orig.setString(Tag.ModifyingSystem, VR.LO, "MEDIVENDOR - " + MigrationHandler.class.getSimpleName());
					orig.setString(Tag.ReasonForTheAttributeModification, VR.CS, "COERCE");

					Sequence	mods	= orig.ensureSequence(Tag.ModifiedAttributesSequence, 1);

					Attributes	mod		= new Attributes();

					mod.setString(Tag.SOPInstanceUID, VR.UI, insUid);

					mods.add(mod);

					origSeq.add(orig);

					//	Change the InstanceUID for the current instance to be stored
					insUid	= mappedInsUid;
				}
			}
			catch (Throwable th) {
				Log.error(
					"{" + asInfo + "} - {" + styUid + "} " +
					"Unable to do Instance UID coercion.",
					th
					);
			}
		}

		/*	Study-level attributes, queried once per study on the association,
		 *	used to check and correct the attributes of the incoming instance.
		 */
		Attributes	sty	= null;
		if (migInfo.doAttributesCoercion()) {
			try {
				StudyAttributes	map	= (StudyAttributes)asAccepted.getProperty(StudyAttributes.class);

				// Unlike the UID map, study attributes stay cached per study for the whole
				// association. A null query result is stored as null and queried again on the next
				// instance.
				if (map == null) {
					asAccepted.setProperty(
						StudyAttributes.class,
						map = new StudyAttributes()
						);
				}

				sty	= map.get(styUid);

				if (sty == null) {
					map.put(
						styUid,
						sty = queryStyAttributes(
							aeCache,
							asAccepted,
							asInfo,
							migInfo.getAttributesCoercionAET(),
							styUid
							)
						);
				}
			}
			catch (Throwable th) {
				Log.error(
					"{" + asInfo + "} - {" + styUid + "} " +
					"Unable to query for study-level attributes.",
					th
					);
			}

			//	Override the SpecificCharacterSet of the query result if configured
			String	chS	= migInfo.getAttributesCoercionSpecificCharsetQuery();
			if (chS != null && sty != null) {
				if (Log.isDebugEnabled()) Log.debug("{} - {} Repair checking: Setting SpecificCharacterSet of query from {} to {}",
					asInfo,
					styUid,
					sty.getString(Tag.SpecificCharacterSet),
					chS
					);
				// This overrides the charset on the cached attributes, so later getString calls on
				// sty decode with the configured set.
				sty.setString(Tag.SpecificCharacterSet, VR.CS, chS);
			}
		}

		EncodingChecker	encChecker	= new EncodingChecker(
			sty,
			charSet
			);

		try {
			dcmObj.accept(encChecker, true);
		}
		catch (Exception e) {
			Log.error("DICOM Header encoding repair check failed.", e);
			return;
		}

		if (!encChecker.needsRepair()) {
			return;
		}

		if (Log.isInfoEnabled()) Log.info("{} - {} Repair needed for ser={} ins={}",
			asInfo,
			styUid,
			serUid,
			insUid
			);

		DicomInputStream	dIn	= null;
		try {
			Map<String, String>	timeStampsMapping	= migInfo.getMigTimeStampMapping();

			// Each missing input below returns without change, and the instance is stored as
			// received.
			if (timeStampsMapping == null || timeStampsMapping.isEmpty()) {
				Log.error("TimeStamp map is empty. Repair not possible. Abort.");
				return;
			}

			String		origFolder	= migInfo.getMigOriginalFileBase();

			if (origFolder == null) {
				Log.error("Folder of original instances not specified. Repair not possible. Abort.");
				return;
			}

			String	creationDate					= timeStampsMapping.get(serUid);
			if (creationDate == null) {
				Log.warn("{} - {} Repair not possible for Series {}, no timestamp found. Abort.",
					asInfo,
					styUid,
					serUid
					);
				return;
			}

			//	From Series UID and creationDate retrieve Folder of the source instance to process
			File	origFile	= resolveInstanceLocation(
				asInfo,
				origFolder,
				creationDate,
				styUid,
				serUid,
				origInsUid
				);

			if (origFile == null) return;

			//	Read DICOM header until PixelData
			dIn	= new DicomInputStream(origFile);

			org.dcm4che3.data.Attributes dcmOrig	= dIn.readDatasetUntilPixelData();

			//	Compare each corrupted string element against the original one
			//	and fix it where possible
			Set<String>	encFixed	= new HashSet<String>();
			Set<String>	encNoFix	= new HashSet<String>();
			Set<String>	encIgnor	= new HashSet<String>();

			EncodingFixer	encFixer	= new EncodingFixer(dcmObj, dcmOrig, sty, encFixed, encNoFix, encIgnor);

			dcmObj.accept(encFixer, true);

			//	Ensure the existence of SpecificCharacterSet
			if (charSet == null || charSet.isEmpty()) {
				dcmObj.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 100");
			}

			if (Log.isInfoEnabled()) {
				Log.info("{} - {} Repair done for Series {}, Instance {}:",
					asInfo,
					styUid,
					serUid,
					insUid
					);

				List<String>	fixed	= new ArrayList<String>(encFixed);
				Collections.sort(fixed);
				List<String>	nofix	= new ArrayList<String>(encNoFix);
				Collections.sort(nofix);
				List<String>	ignor	= new ArrayList<String>(encIgnor);
				Collections.sort(ignor);

				Log.info("  Fixed:");
				for (int i = 0; i < fixed.size(); i++) {
					Log.info("    " + fixed.get(i));
				}
				Log.info("  Not fixed: (Replaced with Latin1 0xBF)");
				for (int i = 0; i < nofix.size(); i++) {
					Log.info("    " + nofix.get(i));
				}
				Log.info("  Ignored:");
				for (int i = 0; i < ignor.size(); i++) {
					Log.info("    " + ignor.get(i));
				}
				Log.info("");
			}
		}
		catch (Throwable th) {
			Log.error("DICOM Header encoding repair fix failed.", th);
		}
		finally {
			if (dIn != null) try { dIn.close(); } catch (Throwable th) {}
		}
	}

	protected class SeriesFilter implements FileFilter {
		protected String serUid;
		public SeriesFilter(String serUid){
			this.serUid = serUid;
		}
		@Override
		public boolean accept(File pathname){
			if (!pathname.isDirectory())
				return false;
			// This is a prefix match on the folder name. A series UID that is a prefix of another
			// also matches that other series' folders, so several folders can come back and each
			// is searched below.
			return pathname.getName().startsWith(serUid);
		}
	}

	protected File resolveInstanceLocation(String asInfo, String origFolder, String creationDate, String styUid, String serUid, String insUid){

		// Only the first 8 characters of creationDate are used, split 4/2/2 into nested folders,
		// e.g. "12345678" gives origFolder/1234/56/78. A shorter value throws
		// StringIndexOutOfBoundsException, which the caller catches and logs as a failed repair.
		String	dayString	=
			origFolder + File.separator +
			creationDate.substring(0,4) + File.separator +
			creationDate.substring(4,6) + File.separator +
			creationDate.substring(6,8);

		File	dayFolder	= new File(dayString);

		if (!dayFolder.exists()) {
			Log.warn("{} - {} Repair not possible for Series {}, folder of creation day not found: {}. Abort.",
				asInfo, styUid, serUid, dayFolder.getAbsolutePath()
				);
			return null;
		}

		//	From creation day, retrieve the series' folders (names beginning with serUid)
		File[]	sersFolders	= dayFolder.listFiles(new SeriesFilter(serUid));
		if (sersFolders == null || sersFolders.length == 0) {
			Log.warn("{} - {} Repair not possible for Series {}, folder of series not found in {}. Abort.",
				asInfo, styUid, serUid, dayFolder.getAbsolutePath()
				);
			return null;
		}

		if (sersFolders.length > 1) {
			Log.info("{} - {} More than one folder for Series {}, found in {}: {}. Continue...",
				asInfo, styUid, serUid, dayFolder.getAbsolutePath(), Arrays.toString(sersFolders)
				);
		}

		//	Check which series' folders contains the insUid, if any
		for (int i = 0; i < sersFolders.length; i++) {
			File	instFile	= new File(sersFolders[i], insUid);

			// The instance file must resolve strictly inside the series folder. An insUid
			// containing ".." or separators that normalizes elsewhere is skipped, and so is one
			// that normalizes to the folder itself, such as ".".
			if (!isWithinFolder(sersFolders[i], instFile)) continue;

			// The first existing match wins. The order is that of listFiles, which the platform
			// does not specify.
			if (instFile.exists()){
				return instFile;
			}
		}

		Log.warn("{} - {} Repair not possible for Series {}, Instance {}. File not found in {}. Abort.",
			asInfo, styUid, serUid, insUid, Arrays.toString(sersFolders)
			);

		return null;
	}

	private static boolean isWithinFolder(File folder, File file){
		Path	base	= folder.toPath().toAbsolutePath().normalize();
		Path	target	= file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * These are the UTF-8 bytes of U+FFFD. ReplacementCharUTF8 is that same character as a
	 * one-character string, and FillCharLatin1 is the single Latin-1 character 0xBF.
	 */
	protected final static byte[] ReplacementCharUTF8Bytes	= new byte[]{(byte)0xEF, (byte)0xBF, (byte)0xBD};
	protected final static String ReplacementCharUTF8	= new String(new byte[]{(byte)0xEF, (byte)0xBF, (byte)0xBD}, ChS.UTF8);
	protected final static String FillCharLatin1		= new String(new byte[]{(byte)0xBF}, ChS.Lat1);

	public static class EncodingChecker implements Attributes.Visitor {

		protected Attributes		styQuery;
		protected SpecificCharacterSet	charSet;
		protected boolean			needsRepair	= false;

		public EncodingChecker(Attributes styQuery, String charSet){
			this.styQuery	= styQuery;
			this.charSet	= SpecificCharacterSet.valueOf(charSet);
		}

		@Override
		public boolean visit(Attributes attrs, int tag, VR vr, Object value)
				throws Exception {

			// Once one element needs repair, returning false stops the traversal, and the rest of
			// the dataset is not checked.
			if (needsRepair) return false;

			if (vr.isStringType()) {
				if (value instanceof String) {
					int idx = ((String)value).indexOf(ReplacementCharUTF8);
					if (idx < 0 && isSameAsQuery(tag, (String)value)) return true;
				}
				else if (value instanceof byte[]) {
					int idx = ByteArrayUtils.indexOf((byte[])value, ReplacementCharUTF8Bytes);
					// Raw byte values are searched for the UTF-8 bytes of U+FFFD. They are
					// compared with the query only after decoding with the instance's character
					// set and trimming trailing padding.
					if ((idx < 0) && isSameAsQuery(tag, StringUtils.trimTrailing(charSet.decode((byte[])value)))) return true;

				}
				else return true;
			}
			else return true;

			needsRepair = true;

			return false;
		}

		/**
		 * With no query result, or with the element absent from it, an element is accepted. The
		 * comparison is by tag only, so elements nested in sequence items are also compared with
		 * the study-level value.
		 */
		protected boolean isSameAsQuery(int tag, String dcmValue){
			if (styQuery == null) return true;

			//	SpecificCharacterSet is not compared against the query
			if (tag == Tag.SpecificCharacterSet) return true;

			//	StudyInstanceUID is not compared against the query
			if (tag == Tag.StudyInstanceUID) return true;

			// A mismatch from getString here marks the instance for repair even when it contains
			// no replacement character.
			String	qryValue	= styQuery.getString(tag);

			if (qryValue == null) return true;

			return dcmValue.equals(qryValue);
		}

		public boolean needsRepair(){
			return needsRepair;
		}
	}


	/**
	 * This rewrites string elements of obj that contain U+FFFD, using the same element from ref
	 * (the original file) or the study query. It descends into sequence items by keeping obj and
	 * ref item stacks.
	 */
	public static class EncodingFixer implements Attributes.SequenceVisitor {

		protected List<Attributes>	objStack	= new ArrayList<Attributes>(10);
		protected List<Attributes>	refStack	= new ArrayList<Attributes>(10);
		protected Attributes styQuery;

		protected Set<String> encFixed;
		protected Set<String> encNoFix;
		protected Set<String> encIgnore;

		public EncodingFixer(Attributes obj, Attributes ref, Attributes styQuery,
				Set<String> encFixed, Set<String> encNoFix, Set<String> encIgnore){

			objStack.add(obj);
			refStack.add(ref);

			this.styQuery	= styQuery;

			this.encFixed	= encFixed;
			this.encNoFix	= encNoFix;
			this.encIgnore	= encIgnore;
		}

		@Override
		public void startItem(int sqTag, int itemIndex){

			// The two stacks move in lockstep, so the original file must have the same sequence
			// with at least itemIndex+1 items at every nesting level. Otherwise getSequence/get
			// throws and the repair stops.
			Attributes	src	= objStack.get(objStack.size() - 1).getSequence(sqTag).get(itemIndex);
			objStack.add(src);

			Attributes	dst	= refStack.get(refStack.size() - 1).getSequence(sqTag).get(itemIndex);
			refStack.add(dst);
		}

		@Override
		public boolean visit(Attributes attrs, int tag, VR vr, Object value) throws Exception {

			Attributes	ref	= refStack.get(refStack.size() - 1);
			Attributes	obj	= objStack.get(objStack.size() - 1);

			if (!vr.isStringType()) return true;

			//	String values may be held either as String or as raw bytes:
			//	only elements containing the replacement character are processed
			if (value instanceof String) {
				String	srcValue	= (String)value;
				int idx = srcValue.indexOf(ReplacementCharUTF8);
				if (idx < 0) return true;
			}
			else if (value instanceof byte[]) {
				int idx	= ByteArrayUtils.indexOf((byte[])value, ReplacementCharUTF8Bytes);
				if (idx < 0) return true;
			}
			else {
				return true;
			}

			// Both datasets must hold this element. ref.getBytes(tag) returns null when the
			// original lacks it, and the String constructor then throws. That aborts the remaining
			// fixes, while those already applied stay.
			byte[] objBytes	= obj.getBytes(tag);
			byte[] refBytes	= ref.getBytes(tag);
			// The incoming value is decoded as UTF-8 and the original file's bytes as ISO-8859-1.
			// This matches the ISO_IR 100 set on the dataset when it had no SpecificCharacterSet.
			String objValue	= new String(objBytes, "UTF-8");
			String refValue	= new String(refBytes, "ISO-8859-1");
			String styValue	= (styQuery != null ? styQuery.getString(tag) : null);

			if (Log.isTraceEnabled()){
				Log.trace("objValue: " + objValue + " " + ByteArrayDump.dump(objValue.getBytes(), 0, objValue.getBytes().length));
				Log.trace("refValue: " + refValue + " " + ByteArrayDump.dump(refValue.getBytes(), 0, refValue.getBytes().length));
				Log.trace("styValue: " + styValue + " " + (styValue != null ? ByteArrayDump.dump(styValue.getBytes(), 0, styValue.getBytes().length) : "()"));
				Log.trace("objBytes: " + ByteArrayDump.dump(obj.getBytes(tag), 0, obj.getBytes(tag).length));
				Log.trace("refBytes: " + ByteArrayDump.dump(ref.getBytes(tag), 0, ref.getBytes(tag).length));
			}

			String corrected	= compareEncoding(
				objValue, objBytes,
				refValue, refBytes,
				styValue,
				encFixed, encNoFix, encIgnore,
				tag
				);

			if (corrected != null) {
				obj.setString(tag, vr, corrected);
				return true;
			}

			//	Unrecoverable characters: replace the replacement character
			//	with Latin1 0xBF
			String	replacedValue	= objValue.replace(ReplacementCharUTF8, FillCharLatin1);

			obj.setString(tag, vr, replacedValue);

			return true;
		}

		public static String compareEncoding(String srcValue, byte[] srcBytes,
				String dstValue, byte[] dstBytes,
				String styValue,
				Set<String> encFix, Set<String> encNoFix, Set<String> encIgnore,
				int tag
				){

			// When the study query has the element, its value always wins and dst is not
			// consulted. An equal value returns null, so the caller still replaces the replacement
			// characters with the fill character.
			if (styValue != null) {
				//	Comparison with original query done to avoid decoding ambiguities
				if (!styValue.equals(srcValue))	{
					encFix.add("[QRY] " + TagUtils.toString(tag) + " " + srcValue + " (" + ByteArrayDump.dump(srcBytes) + ") -> " + styValue + " (" + ByteArrayDump.dump(styValue.getBytes())+ ")");
					return styValue;
				}
				else {
					encIgnore.add("[QRY] " + TagUtils.toString(tag) + " " + srcValue + " (" + ByteArrayDump.dump(srcBytes) + ") -> " + styValue + " (" + ByteArrayDump.dump(styValue.getBytes()) + ")");
					return null;
				}
			}

			int srcFr	= 0;
			int srcTo	= srcValue.indexOf(ReplacementCharUTF8);

			//	SRC did not need fix
			if (srcTo < 0) return null;

			int dstFr	= 0;
			int dstTo	= srcTo;

			StringBuilder srcSb	= new StringBuilder();
			StringBuilder dstSb	= new StringBuilder();

			do {
				srcSb.append(srcValue.substring(srcFr, srcTo));
				// The dst chunk is skipped when dst is already too short. The comparison then
				// fails instead of substring throwing.
				if (dstTo < dstValue.length()) dstSb.append(dstValue.substring(dstFr, dstTo));

				srcSb.append("?");
				dstSb.append("?");

				srcFr	= srcTo + ReplacementCharUTF8.length();
				srcTo	= srcValue.indexOf(ReplacementCharUTF8, srcFr);
				if (srcTo < 0) srcTo = srcValue.length();
				dstFr	= dstTo + 1;
				dstTo	= dstFr + (srcTo - srcFr);

			}
			while (srcTo < srcValue.length());

			// These clamps keep the final substring in range when dst is shorter than src.
			if (dstFr > dstValue.length()) dstFr = dstValue.length();
			if (dstTo > dstValue.length()) dstTo = dstValue.length();

			srcSb.append(srcValue.substring(srcFr, srcTo));
			dstSb.append(dstValue.substring(dstFr, dstTo));

			String srcComp	= srcSb.toString();
			String dstComp	= dstSb.toString();

			if (srcComp.equals(dstComp)) {
				encFix.add("[ENC] " + TagUtils.toString(tag) + " " + srcValue + " (" + ByteArrayDump.dump(srcBytes) + ") -> " + dstValue + " (" + ByteArrayDump.dump(dstBytes) + ")");
				return dstValue;
			}

			// This only marks in the log whether the two decoded strings were identical.
			String sep	= (srcValue.equals(dstValue) ? " == " : " != ");

			encNoFix.add("[ENC] " + TagUtils.toString(tag) + " " + srcValue + " (" + ByteArrayDump.dump(srcBytes) + ")" + sep + dstValue + " (" + ByteArrayDump.dump(dstBytes) + ")");

			return null;
		}

		@Override
		public void endItem(){
			// This pops the pair pushed by startItem. Only the root pair set by the constructor
			// remains after the traversal.
			objStack.remove(objStack.size() -1);
			refStack.remove(refStack.size() -1);
		}
	}
}
