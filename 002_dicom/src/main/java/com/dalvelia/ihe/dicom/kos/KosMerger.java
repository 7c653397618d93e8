/*
 * Merges the series references of one KOS into another in place, checking first that both carry
 * the same study UID. mergeKos indexes the source's evidence items into maps (buildStyRefs,
 * buildStyDats), then walks the destination's series and lets the IKosMergingRule remove, replace
 * or keep each one. Next it offers each source series missing from the destination to the rule,
 * which may add it through addSeries. Finally it re-sorts the series of each study. The maps hold
 * the source's own item objects, while every item written into the destination is a new Attributes
 * built from them.
 */
package com.dalvelia.ihe.dicom.kos;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KosMerger {
	
	protected static final Logger Log = LoggerFactory.getLogger(KosMerger.class) ;
	
	/**
	 * Merges the series references of srcKos into dstKos according to the given rule.
	 * 
	 * @return true if dstKos was modified or its series order changed.
	 * @throws Exception if source and target KOS have different study instance UIDs.
	 */
	public static boolean mergeKos(Attributes dstKos, Attributes srcKos, IKosMergingRule rule, boolean enforceSorting, String ruleCommonName) throws Exception {
				
		// getString without a default yields null when the tag is absent; a null source UID fails
		// the equals below and raises the mismatch exception.
		String dstStyUid = dstKos.getString(Tag.StudyInstanceUID) ;
		String srcStyUid = srcKos.getString(Tag.StudyInstanceUID) ;
		if (!dstStyUid.equals(srcStyUid)) {
			throw new Exception("Study instance UID missmatch: " + dstStyUid + " != " + srcStyUid) ;
		}
		
		// Maps study UID to series UID to the source's series item, so the rule can look up the
		// source counterpart of each destination series.
		Map<String,Map<String,Attributes>> srcStys = buildStyRefs(srcKos) ;
		
		// Maps study UID to the source's study item; it is passed to mergeSrc and serves as the
		// template when addSeries must create a new study item.
		Map<String,Attributes> srcDats = buildStyDats(srcKos) ;
		
		String dstStyDesc = dstKos.getString(Tag.StudyDescription, "") ;
		String srcStyDesc = srcKos.getString(Tag.StudyDescription, "") ;
		// A study description difference on its own already counts as a modification (modified
		// starts from attrsDiff).
		boolean attrsDiff = !dstStyDesc.equals(srcStyDesc)  ;
		if (attrsDiff) {
			Log.info("{} - {}: Study description changed from {} to {}.", ruleCommonName, srcStyUid, srcStyDesc, dstStyDesc) ;
		}
		
		boolean modified = attrsDiff ;
		Sequence refStys = dstKos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence) ;
		for (int st=0; st<refStys.size(); st++) {
			Attributes refSty = refStys.get(st) ;
			String styUid = refSty.getString(Tag.StudyInstanceUID) ;
			Sequence refSers = refSty.getSequence(Tag.ReferencedSeriesSequence) ;
			for (int se=0; se<refSers.size(); se++) {
				Attributes refSer = refSers.get(se) ;
				String serUid = refSer.getString(Tag.SeriesInstanceUID) ;
			
								
				// A fresh Mod for each series lets the rule report whether its decision changed
				// anything; the flag is ORed into modified after the switch.
				IKosMergingRule.Mod mod = new IKosMergingRule.Mod() ;
				
				switch (rule.mergeDst(srcStys, styUid, serUid, refSer, mod)) {
				
					case Remove: {
						refSers.remove(se) ;
						// Removing shifts the following items down by one, so stepping back makes
						// the loop increment revisit this index; e.g. removing index 2 of 5 moves
						// the old index 3 to 2, which would otherwise be skipped.
						--se ;
					} break ;
					
					case Replace : {
						// The replacement is a new Attributes built from the source's reference
						// for the same study and series, so dstKos does not share that item with
						// srcKos.
						refSers.set(se, new Attributes(KosCreator.getReference(srcKos, styUid, serUid)));
					} break ;
					
					case Noop : {
					} break ;
				}
				
				modified= modified || mod.modified ;
			}
		}
		
		Iterator<Entry<String, Map<String, Attributes>>> itrStys = srcStys.entrySet().iterator() ;
		while (itrStys.hasNext()) {
			Entry<String, Map<String, Attributes>> srcSty = itrStys.next() ;
			String styUid = srcSty.getKey() ;
			Attributes styDat = srcDats.get(styUid) ;
			Iterator<Entry<String, Attributes>> itrSers = srcSty.getValue().entrySet().iterator() ;
			while (itrSers.hasNext()) {
				Entry<String, Attributes> srcSer = itrSers.next() ;
				String serUid = srcSer.getKey() ;
				Attributes serDat = srcSer.getValue() ;
				// Only series the destination lacks reach mergeSrc; series present in both were
				// already decided in the first pass.
				Attributes dstRef = KosCreator.getReference(dstKos, styUid, serUid) ;
				if (dstRef == null) {
					IKosMergingRule.Mod mod = new IKosMergingRule.Mod() ;
					switch (rule.mergeSrc(styUid, serUid, styDat, serDat, mod)) {
					
						case Add : {
							// refStys is the destination's live evidence sequence, so an added
							// series lands directly in dstKos.
							addSeries(refStys, styUid, styDat, serDat);
						} break ;
						
						case Noop: {							
						} break ;
					}
					modified = modified || mod.modified ;
				}
			}
		}
		

		// Series are sorted per study only when something changed or sorting is forced; the
		// comparator comes from KosCreator.
		if (modified || enforceSorting) {	
			for (int st=0; st<refStys.size(); st++) {
				Attributes refSty = refStys.get(st) ;
				
				Sequence refSers = refSty.getSequence(Tag.ReferencedSeriesSequence) ;
				
				// a changed series order also counts as a modification
				List<String> preSort = new ArrayList<String> (refSers.size()) ;
				for (int i=0; i<refSers.size(); i++) {
					preSort.add(refSers.get(i).getString(Tag.SeriesInstanceUID)) ;
				}
				Collections.sort(refSers, new KosCreator.SeriesNumberComparator()) ;
				List<String> postSort = new ArrayList<String> (refSers.size()) ;
				for (int i=0; i<refSers.size(); i++) {
					postSort.add(refSers.get(i).getString(Tag.SeriesInstanceUID)) ;
				}
				// Only an order change can still turn an unmodified result into modified; e.g.
				// UIDs [A,B] before and [B,A] after the sort yield true.
				if (!modified) {
					modified = !(preSort.equals(postSort)) ;
				}
			}
		}
		
		return modified ;
	}
	
	
	/**
	 * Builds a map from study UID to study item; if two study items share a UID, the later one
	 * overwrites the earlier.
	 */
	protected static Map<String, Attributes> buildStyDats(Attributes kos) {
		
		Map<String,Attributes> stys = new HashMap<String, Attributes>() ;
		
		Sequence refStys = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence) ;
		
		for (int st=0; st<refStys.size(); st++) {
			Attributes refSty = refStys.get(st) ;
			String styUid = refSty.getString(Tag.StudyInstanceUID) ;
			stys.put(styUid, refSty) ;
		}
		
		return stys ;
	}
	
	/**
	 * Unlike buildStyDats, series of study items that share a UID are collected into one inner
	 * map; a repeated series UID keeps the last item.
	 */
	protected static Map<String,Map<String,Attributes>> buildStyRefs(Attributes kos) {
		
		Map<String,Map<String,Attributes>> stys = new HashMap<String, Map<String,Attributes>>() ;
		
		Sequence refStys = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence) ;
		
		for (int st=0; st<refStys.size(); st++) {
			Attributes refSty = refStys.get(st) ;
			String styUid = refSty.getString(Tag.StudyInstanceUID) ;
			Map<String,Attributes> sers = stys.get(styUid) ;
			if (sers == null) {
				stys.put(styUid, sers = new HashMap<String, Attributes>()) ;
			}
			Sequence refSers = refSty.getSequence(Tag.ReferencedSeriesSequence) ;
			for (int se=0; se<refSers.size(); se++) {
				Attributes refSer = refSers.get(se) ;
				String serUid = refSer.getString(Tag.SeriesInstanceUID) ;	
				sers.put(serUid, refSer) ;
			}			
		}
		
		return stys ;
	}
	
	/**
	 * Appends a copy of serDat under the study with the given UID, creating that study item first
	 * when refStys has none.
	 */
	public static void addSeries(Sequence refStys, String styUid, Attributes styDat, Attributes serDat) {
		
		int st ;
		for (st=0; st<refStys.size(); st++) {
			if (styUid.equals(refStys.get(st).getString(Tag.StudyInstanceUID) ) ) {
				break ;
			}
		}
		// The search loop ended without a match, so st equals the size, which is exactly the index
		// the new study item gets once it is appended.
		if (st==refStys.size()) {
			Attributes refSty = new Attributes() ;
			refSty.addAll(styDat, false) ;
			// The new study item copies styDat, including its series, so the sequence is cleared
			// to leave only the series added below.
			refSty.getSequence(Tag.ReferencedSeriesSequence).clear() ;
			refStys.add(refSty) ;
		}
		Attributes refSty = refStys.get(st) ;
		Sequence refSers = refSty.getSequence(Tag.ReferencedSeriesSequence) ;
		Attributes serCpy = new Attributes(serDat) ;
		refSers.add(serCpy) ;
	}
	
	/**
	 * Replaces the series at serIdx within the study whose UID matches; the study is expected to
	 * be present in refStys.
	 */
	public static void replaceSeries(Sequence refStys, String styUid, int serIdx, Attributes serDat) {
		
		int st=0 ;
		
		for (st=0; st<refStys.size(); st++) {
			if (styUid.equals(refStys.get(st).getString(Tag.StudyInstanceUID) ) ) {
				break ;
			}
		}

		Attributes refSty = refStys.get(st) ;
		Sequence refSers = refSty.getSequence(Tag.ReferencedSeriesSequence) ;
		Attributes swap = new Attributes(serDat) ;
		refSers.set(serIdx, swap) ;
	}
	
	/**
	 * Sets correctAET on every series item whose Retrieve AE Title equals wrongAET exactly; items
	 * without the attribute are left as they are.
	 */
	public static void fixWrongAET(Attributes kos, String wrongAET, String correctAET) {
		
		Sequence refStys = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence) ;

		for (int st=0; st<refStys.size(); st++) {
			Attributes refSty = refStys.get(st) ;
			Sequence refSers = refSty.getSequence(Tag.ReferencedSeriesSequence) ; 
			for (int se=0; se<refSers.size(); se++) {
				Attributes refSer = refSers.get(se) ;
				String currAET = refSer.getString(Tag.RetrieveAETitle) ;
				if (currAET!=null) {
					if (wrongAET.equals(currAET) ) {
						refSer.setString(Tag.RetrieveAETitle, VR.AE, correctAET);
					}
				}
			}
		}
	}
	
	/**
	 * Appends to the first two series of the first study a copy of their first instance reference
	 * with ".1" added to its instance UID, then writes dstKos to a file; write errors are printed
	 * rather than thrown.
	 */
	private static void dumpSample(Attributes dstKos) {
		
		Sequence seq = dstKos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence) ;
		Attributes refSty = seq.get(0) ;
		Sequence refSers = refSty.getSequence(Tag.ReferencedSeriesSequence) ;
		Attributes refSer = refSers.get(0) ;
		
		Sequence refInsts = refSer.getSequence(Tag.ReferencedSOPSequence) ;
		
		Attributes copy = new Attributes(refInsts.get(0)) ;
		copy.setString(Tag.ReferencedSOPInstanceUID, VR.UI, copy.getString(Tag.ReferencedSOPInstanceUID) + ".1") ; 
		
		refInsts.add(copy) ;
		
		Attributes refSer1 = refSers.get(1) ;
		
		Sequence refInsts1 = refSer1.getSequence(Tag.ReferencedSOPSequence) ;
		
		Attributes copy1 = new Attributes(refInsts1.get(0)) ;
		copy1.setString(Tag.ReferencedSOPInstanceUID, VR.UI, copy1.getString(Tag.ReferencedSOPInstanceUID) + ".1") ; 
		
		refInsts1.add(copy1) ;
		
		try {
			File fOut = new File("C:\\AAA_Work\\dev\\workspace-dalvelia\\com.dalvelia.testdata.dicomproxy\\resources\\data-in\\XDS_STORE_NOTSUP\\responseRetrieve2.kos");
			DicomOutputStream dOut =  new DicomOutputStream(fOut) ;
			dOut.writeDataset(null, dstKos) ;
			dOut.close() ;			
		} catch(Throwable th) {
			th.printStackTrace() ;
		}
	}
}
