package com.dalvelia.ihe.dicom.util;

import com.dalvelia.thirdparty.dcm4che3.DcmUtils;
import com.dalvelia.utils.tree.SimpleTreeNode;
import com.dalvelia.utils.tree.SimpleTreeNodeCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmTagValueUtil {
	
	protected static final Logger Log = LoggerFactory.getLogger(DcmTagValueUtil.class);
	
	/**
	 * Converts a single Tag-Path into its Tags.
	 * @param tagPath
	 * @return
	 * @see {@link DcmUtils#parseTagPath(String)}
	 */
	public static int[] parseTagPath(String tagPath) {
		return DcmUtils.parseTagPath(tagPath);
	}	
	
	/**
	 * Converts Tag-Paths such as {@code RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue} into one {@code int[]} of Tags per Tag-Path.
	 * 
	 * @param tagPaths
	 * @return
	 * @see {@link DcmUtils#parseTagPath(String[])}
	 */
	public static int[][] parseTagPath(String[] tagPaths) {
		 return DcmUtils.parseTagPath(tagPaths);
	}
	
	protected static List<Attributes> collectSequencesAttributesCore(Attributes dcm, int[] tags, boolean multiple, int maxDepth, int depth) {
		return collectSequencesAttributesCore(new ArrayList<Attributes>(0), dcm, tags, multiple, maxDepth, depth);
	}
	
	/**
	 * Collects the items of the Sequences along {@code tags} down to {@code maxDepth} (a negative {@code maxDepth} means the last Tag of the path).
	 * If {@code multiple} is {@code false}, only the first item of each Sequence is followed.
	 * @param result
	 * @param dcm
	 * @param tags
	 * @param multiple
	 * @param maxDepth
	 * @param depth
	 * @return
	 */
	protected static List<Attributes> collectSequencesAttributesCore(List<Attributes> result, Attributes dcm, int[] tags, boolean multiple, int maxDepth, int depth) {
		// tags[depth] is read before any bound check, so maxDepth must be below tags.length. An
		// absent or empty Sequence at this level ends this branch with nothing added.
		int currentTag = tags[depth];
		Sequence foundSeq = dcm.getSequence(currentTag);
		if (foundSeq==null||foundSeq.isEmpty()) // Abort
			return result;
		boolean stop = false;
		// A negative maxDepth is resolved again at every level to the last index of the path. For
		// a 3-Tag path that is 2, so the items of the innermost Sequence are collected.
		if (maxDepth < 0)
			maxDepth = tags.length - 1;
		if (depth == maxDepth) // Stop
			stop = true;
		for (int i = 0; i < foundSeq.size(); i++) {
			Attributes current = foundSeq.get(i);
			if (stop)
				result.add(current);
			else
				collectSequencesAttributesCore(result, current, tags, multiple, maxDepth, depth+1);
			// With multiple == false only item 0 of each Sequence is followed, even when that item
			// yields nothing deeper. Later items are never tried as a fallback.
			if (!multiple) // Return here
				return result;
		}
		return result;
	}
	
	public static List<Attributes> collectSequencesAttributes(List<Attributes> result, Attributes dcm, int[] tags, boolean multiple) {
		return collectSequencesAttributesCore(result, dcm, tags, multiple, -1, 0);
	}	
	
	public static List<Attributes> collectSequencesAttributes(Attributes dcm, int[] tags, boolean multiple) {
		return collectSequencesAttributes(new ArrayList<Attributes>(0), dcm, tags, multiple);
	}	
	
	public static List<Attributes> collectSequencesAttributes(List<Attributes> result, Attributes dcm, int[] tags, boolean multiple, int maxDepth) {
		return collectSequencesAttributesCore(result, dcm, tags, multiple, maxDepth, 0);
	}
	
	public static List<Attributes> collectSequencesAttributes(Attributes dcm, int[] tags, boolean multiple, int maxDepth) {
		return collectSequencesAttributes(new ArrayList<Attributes>(0), dcm, tags, multiple, maxDepth);
	}
	
	/**
	 * Converts a given Map<String, String[]> to a Map<String, int[][]>
	 * @param dcmTagPaths
	 * @return {@code null} if none is given
	 */
	public static Map<String, int[][]> convertDcmPathsMapStringArrayToMapIntArray(Map<String, String[]> dcmTagPaths) {
		Map<String, int[][]> result = null;
		// Null or empty input yields null, not an empty map, so callers must check for null.
		if (dcmTagPaths == null || dcmTagPaths.isEmpty())
			return result; // Abort
		// Parse the given Strings ...
		result = new HashMap<String, int[][]>(dcmTagPaths.size());
		for (Map.Entry<String, String[]> currentEntry : dcmTagPaths.entrySet()) {
			String level = currentEntry.getKey();
			String[] tagPaths = currentEntry.getValue();
			// Each key keeps one int[] per Tag-Path string, in the order the strings were given.
			int[][] convertedTagPaths = parseTagPath(tagPaths);
			result.put(level, convertedTagPaths);
		}
		return result;
	}
	
	/**
	 * Remove the given Tag from the given {@code Attributes} {@code dcm}
	 * @param dcm
	 * @param dcmTagPath
	 * @return {@code true} if the removed Tag was found and removed, otherwise {@code false}.
	 */
	public static boolean removeDcmTag(Attributes dcm, int[] dcmTagPath) {
		boolean removed = false;
		// ^ Return value for "found and removed Tag yet or not"
		// Abort-Conditions
		if (dcm == null || dcmTagPath == null || dcmTagPath.length <= 0)
			return removed;
		// Remove top-level entry ...
		if (dcmTagPath.length == 1) {
			Object removedTag = dcm.remove(dcmTagPath[0]);
			if (removedTag != null)
				removed = true;
		} else if (dcmTagPath.length > 1) {
			Sequence seq = dcm.getSequence(dcmTagPath[0]);
			// A missing first-level Sequence gives null here, and the overload below then returns
			// false.
			removed = removeDcmTag(seq, dcmTagPath, 1); // Search recursive ...
		}
		return removed;
	}
	
	/**
	 * Remove the given Tag from each item of the given {@code Sequence} {@code seq}
	 * @param seq
	 * @param dcmTagPath
	 * @param currentDepth
	 * @return {@code true} if the removed Tag was found and removed, otherwise {@code false}.
	 */
	public static boolean removeDcmTag(Sequence seq, int[] dcmTagPath, int currentDepth) {
		boolean removed = false;
		// ^ Return value for "found and removed Tag yet or not"
		if (seq == null || seq.isEmpty() || dcmTagPath == null || dcmTagPath.length <= 0) // Abort-Condition
			return removed;
		// currentDepth indexes dcmTagPath. The top-level overload always starts at 1 because index
		// 0 was resolved there.
		if (currentDepth >= dcmTagPath.length) // Abort-Condition
			throw new IllegalArgumentException("Given Tag-Path-Depth '"+currentDepth+"' exceeds actual Tag-Path-Length '"+dcmTagPath.length+"'");
		// At the last path index the Tag is removed from every item of this Sequence, not only the
		// first. The result is true if at least one item held it.
		if (currentDepth+1 == dcmTagPath.length) { // Reached leaf - remove child(ren) from THIS Attributes
			// Remove Tag from THIS element!
			for (Attributes child : seq) {
				Object removedTag = child.remove(dcmTagPath[currentDepth]);
				if (removedTag != null)
					removed = true;
			}
		} else if (currentDepth+1 < dcmTagPath.length) { // Step-Down to child-Sequence(s) ...
			// Step down for next to-check levels ...
			for (Attributes child : seq) {
				Sequence childSeq = child.getSequence(dcmTagPath[currentDepth]);
				if (removeDcmTag(childSeq, dcmTagPath, currentDepth+1))
					removed = true;
			}
		}
		return removed;
	}

	public static SimpleTreeNode<Integer, Integer> createDcmTagPathTree(String dcmTagPath) {
		int[] dcmTagPathInt = parseTagPath(dcmTagPath);
		return SimpleTreeNodeCreator.createFromPath(dcmTagPathInt);
	}

	public static SimpleTreeNode<Integer, Integer> createDcmTagPathTree(String[] dcmTagPaths) {
		int[][] dcmTagPathsInt = parseTagPath(dcmTagPaths);
		return SimpleTreeNodeCreator.createFromPath(dcmTagPathsInt);
	}
	
	public static SimpleTreeNode<Integer, Integer> createDcmTagPathTree(int[] dcmTagPath) {
		return SimpleTreeNodeCreator.createFromPath(dcmTagPath);
	}

	public static SimpleTreeNode<Integer, Integer> createDcmTagPathTree(int[][] dcmTagPaths) {
		return SimpleTreeNodeCreator.createFromPath(dcmTagPaths);
	}
	
	/**
	 * Writes all Tags of {@code dcm}, including nested Sequences, to the trace log.
	 * @param dcm
	 */
	public static void iterateDcm(Attributes dcm) {
		iterateDcm(dcm, 0);
	}
	
	public static void iterateDcm(Attributes dcm, int depth) {
		// The trace checks only skip building strings. Sequence items are still recursed into when
		// trace is off.
		int[] containingTags = dcm.tags();
		if (containingTags == null || containingTags.length <= 0) {// Abort-Condition
			if (Log.isTraceEnabled())
				Log.trace("Empty");
			return;
		}
		// Indent is depth+1 spaces: depth 0 gives one space, depth 2 gives three.
		String indent = " ";
		for (int i = 0; i < depth; i++)
			indent += " ";
		for (int currentTag : containingTags) {
			Object tagValue = dcm.getValue(currentTag);
			if (tagValue instanceof Sequence) { // May return null too!
				if (Log.isTraceEnabled())
					Log.trace(indent+"["+ElementDictionary.keywordOf(currentTag, null)+"]: "+"Sequence");
				Sequence sequence = (Sequence) tagValue;
				for (Attributes currentChild : sequence) { // Call iterator recursive ...
					iterateDcm(currentChild, depth+1);
				}
			} else {
				if (Log.isTraceEnabled())
					Log.trace(indent+"["+ElementDictionary.keywordOf(currentTag, null)+"]: "+tagValue);
			}
		}
	}
	
	/**
	 * Remove each Tag from {@code dcm} which is not contained in {@code whiteList} (a Tag-Paths Tree)
	 * @param dcm
	 * @param whiteList
	 */
	public static void cleanDcmWhitelist(Attributes dcm, SimpleTreeNode<Integer, Integer> whiteList) {
		cleanDcmWhitelist(dcm, whiteList, 0);
	}
	
	protected static void cleanDcmWhitelist(Attributes dcm, SimpleTreeNode<Integer, Integer> whiteListEntry, int depth) {
		int[] containingTags = dcm.tags();
		if (containingTags == null || containingTags.length <= 0) {// Abort-Condition
			if (Log.isTraceEnabled())
				Log.trace("Empty");
			return;
		}
		String indent = " ";
		for (int i = 0; i < depth; i++)
			indent += " ";
		// The loop walks the Tag array obtained before any removal, so removing the current Tag
		// does not change which Tags are visited.
		for (int currentTag : containingTags) {
			String currentTagName = ElementDictionary.keywordOf(currentTag, null);
			if (Log.isTraceEnabled())
				Log.trace(indent+"Current Tag: ["+currentTag+"]-["+currentTagName+"]");
			// Children of the tree node are keyed by Tag. A Tag with no child entry at this level
			// is dropped, including whole Sequences.
			SimpleTreeNode<Integer, Integer> whitelisted = whiteListEntry.getChild(currentTag);
			if (whitelisted == null) { // REMOVE
				if (Log.isTraceEnabled())
					Log.trace(indent+"REMOVE: "+currentTagName);
				dcm.remove(currentTag); // Not listed on whitelist - remove
				continue;
			}
			// A whitelisted leaf keeps its element as it is, including every nested item. Only
			// non-leaf entries filter deeper.
			if (whitelisted.isLeaf()) { // Found and isLeaf - do nothing (contents are allowed, but will not be iterated further / no deeper filtering applied)...
				if (Log.isTraceEnabled())
					Log.trace(indent+"IsLeaf");
			} else { // Travers through Sequence children ...
				if (Log.isTraceEnabled())
					Log.trace(indent+"IsNoLeaf");
				Object tagValue = dcm.getValue(currentTag); // May return null too!
				if (tagValue instanceof Sequence) {
					if (Log.isTraceEnabled())
						Log.trace(indent+"Is Sequence");
					if (Log.isTraceEnabled())
						Log.trace(indent+"["+currentTagName+"]: "+"Sequence");
					Sequence sequence = (Sequence) tagValue;
					// Each item is filtered against the same subtree, so all items of a Sequence
					// keep the same set of Tags.
					for (Attributes currentChild : sequence) { // Call iterator recursive ...
						cleanDcmWhitelist(currentChild, whitelisted, depth+1);
					}
				} else {
					if (Log.isTraceEnabled())
						Log.trace(indent+"Is not a Sequence");
					if (Log.isTraceEnabled())
						Log.trace(indent+"["+currentTagName+"]: "+tagValue);
				}
			}
		}
	}	
	
	/**
	 * Remove each Tag given in {@code blacklist} (which holds a hierarchy of Tags (Tag-Path(s)) as a Tag-Paths Tree) from {@code dcm}
	 * @param dcm The {@code Attributes} to be cleaned
	 * @param blacklist A hierarchy of Tags as a {@link SimpleTreeNode Tag-Paths Tree}
	 */
	public static void cleanDcmBlacklist(Attributes dcm, SimpleTreeNode<Integer, Integer> blacklist) {
		cleanDcmBlacklist(dcm, blacklist, 0);
	}	
	
	protected static void cleanDcmBlacklist(Attributes dcm, SimpleTreeNode<Integer, Integer> blacklistEntry, int depth) {
		if (Log.isTraceEnabled())
			Log.trace("cleanDcmBlacklist: "+blacklistEntry.getKey());
		// Only the node passed in directly can hit this branch. Leaf children are handled in the
		// loop below without recursing. A leaf root therefore removes its own key from dcm.
		if (blacklistEntry.isLeaf()) { // Remove
			int tag = blacklistEntry.getKey();
			dcm.remove(tag);
			return;
		}
		Map<Integer, SimpleTreeNode<Integer, Integer>> blacklistedChildren = blacklistEntry.getChildren();
		if (blacklistedChildren == null || blacklistedChildren.isEmpty()) // No children to handle
			return;
		for (SimpleTreeNode<Integer, Integer> currentBlacklistChild : blacklistedChildren.values()) {
			int currentTag = currentBlacklistChild.getKey();
			if (Log.isTraceEnabled())
				Log.trace("cleanDcmBlacklist-child: "+currentTag);
			// A leaf removes the whole element, even if it is a Sequence, so a shorter path wins
			// over longer paths below it.
			if (currentBlacklistChild.isLeaf()) { // Leaf: remove current Tag
				dcm.remove(currentTag);
			} else { // No-Leaf: step down
				Sequence sequence = dcm.getSequence(currentTag);
				// A blacklisted path whose Sequence is absent or empty is skipped, not treated as
				// an error.
				if (sequence == null || sequence.isEmpty()) // Abort
					continue;
				for (Attributes currentSeqEntry : sequence) {
					cleanDcmBlacklist(currentSeqEntry, currentBlacklistChild, depth+1);
				}
			}
		}
	}
	
	/**
	 * The single-argument constructor uses the same string as both key and value.
	 */
	public static class SimpleDcmTagPathNode extends SimpleTreeNode<String, String> {
		
		public SimpleDcmTagPathNode(String keyValue) {
			super(keyValue, keyValue);
		}
		
		public SimpleDcmTagPathNode(String key, String value) {
			super(key, value);
		}
		
	}
	
	public static void main(String[] args) {
		// Only the blacklist demo is run. The other main* methods are reached only by changing
		// this call.
		mainCleanDcmBlacklist(args);
	}
	
	private static void mainCollectSequences(String[] args) {
		Attributes dcm = mainCreateTestDcm();
		String config = "RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue";
		System.out.println("Config: '"+config+"'");
		// Several Tag-Paths are separated by commas, and each path uses dots between nesting
		// levels.
		String[] tagPaths = config.split(",");
		System.out.println(Arrays.toString(tagPaths));
		int[][] parsedTagPaths = parseTagPath(tagPaths);
		System.out.println("Provided Tags: "+Arrays.toString(parsedTagPaths));
		List<Attributes> result = new ArrayList<Attributes>();
		for (int[] current : parsedTagPaths) {
			System.out.println(Arrays.toString(current));
			// maxDepth = length-2 stops one level above the last Tag. For the 3-Tag path this
			// collects the RequestedProcedureCodeSequence items: 3 outer items x 4 = 12
			// Attributes.
			collectSequencesAttributes(result, dcm, current, true, current.length-2);
		}
		for (Attributes current : result) {
			System.out.println(current);
		}
	}	
	
	private static void mainRemoveTags(String[] args) {
		Attributes dcm = mainCreateTestDcm();
		String config = "RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue";
		System.out.println("Config: '"+config+"'");
		String[] tagPaths = config.split(",");
		System.out.println(Arrays.toString(tagPaths));
		int[][] parsedTagPaths = parseTagPath(tagPaths);
		System.out.println("Provided Tags: "+Arrays.toString(parsedTagPaths));
		for (int[] current : parsedTagPaths) {
			System.out.println(Arrays.toString(current));
		}
		System.out.println("Before remove:");
		System.out.println(dcm.toString(Integer.MAX_VALUE, 500));
		for (int[] current : parsedTagPaths) {
			System.out.println("remove tag: "+Arrays.toString(current));
			boolean removed = removeDcmTag(dcm, current);
			System.out.println("removed: "+removed);
		}
		System.out.println("After remove:");
		System.out.println(dcm.toString(Integer.MAX_VALUE, 500));
	}
	
	private static void mainParseTagPath(String[] args) {
		String config = "CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.Modality";
		System.out.println("Config: '"+config+"'");
		String[] tagPaths = config.split(",");
		int[][] parsedTagPaths = parseTagPath(tagPaths);
		System.out.println("Provided Tags: "+Arrays.toString(parsedTagPaths));
		for (int[] current : parsedTagPaths) {
			System.out.println(Arrays.toString(current));
		}
	}
	
	/**
	 * Creates test data: three RequestAttributesSequence items, each with four RequestedProcedureCodeSequence items.
	 * @return
	 */
	private static Attributes mainCreateTestDcm() {
		Attributes dcm = new Attributes();
		Sequence rqAttrSeq = dcm.newSequence(Tag.RequestAttributesSequence, 0);
		for (int i = 0; i < 3; i++) {
			Attributes rqAttrSeqAttrs = new Attributes();
			rqAttrSeqAttrs.setString(Tag.StudyInstanceUID, ElementDictionary.vrOf(Tag.StudyInstanceUID, null), "STDYUID_"+i);
			rqAttrSeq.add(rqAttrSeqAttrs);
			Sequence rqProcCodeSeq = rqAttrSeqAttrs.newSequence(Tag.RequestedProcedureCodeSequence, 0);
			for (int x = 0; x < 4; x++) {
				Attributes rqProcCodeSeqAttrs = new Attributes();
				rqProcCodeSeqAttrs.setString(Tag.CodeValue, ElementDictionary.vrOf(Tag.CodeValue, null), "CodeValue_"+i+"_"+x);
				rqProcCodeSeqAttrs.setString(Tag.CodeMeaning, ElementDictionary.vrOf(Tag.CodeMeaning, null), "CodeMeaning_"+i+"_"+x);
				rqProcCodeSeqAttrs.setString(Tag.CodingSchemeDesignator, ElementDictionary.vrOf(Tag.CodingSchemeDesignator, null), "CodingSchemeDesignator_"+i+"_"+x);
				rqProcCodeSeq.add(rqProcCodeSeqAttrs);
			}
		}
		return dcm;
	}
	
	private static void mainIterate(String[] args) {
		Attributes dcm = mainCreateTestDcm();
		String config = "RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue";
		System.out.println("Config: '"+config+"'");
		String[] tagPaths = config.split(",");
		System.out.println(Arrays.toString(tagPaths));
		int[][] parsedTagPaths = parseTagPath(tagPaths);
		System.out.println("Provided Tags: "+Arrays.toString(parsedTagPaths));
		for (int[] current : parsedTagPaths) {
			System.out.println(Arrays.toString(current));
		}
		iterateDcm(dcm);
	}	
	
	private static void mainCreateDcmTagPathTree(String[] args) {
		String config = "ProcedureCodeSequence,"+
						"CurrentRequestedProcedureEvidenceSequence.StudyDescription,"+
						"CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.Modality,"+
						"CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.SeriesDescription,"+
						"CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.SeriesNumber,"+
						"CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.RequestAttributesSequence,"+
						"CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.PerformedProtocolCodeSequence";
		System.out.println("Config: '"+config+"'");
		String[] tagPaths = config.split(",");
		System.out.println(Arrays.toString(tagPaths));
		int[][] parsedTagPaths = parseTagPath(tagPaths);
		System.out.println("Provided Tags: "+Arrays.toString(parsedTagPaths));
		for (int[] current : parsedTagPaths) {
			System.out.println(Arrays.toString(current));
		}
		SimpleTreeNode<Integer, Integer> tree = createDcmTagPathTree(tagPaths);
		System.out.println(tree);
	}	
	
	private static void mainCleanDcmWhitelist(String[] args) {
		Attributes dcm = mainCreateTestDcm();
		String config = "RequestAttributesSequence.RequestedProcedureCodeSequence"+","+
						"RequestAttributesSequence.StudyInstanceUID";
		System.out.println("Config: '"+config+"'");
		String[] tagPaths = config.split(",");
		System.out.println(Arrays.toString(tagPaths));
		int[][] parsedTagPaths = parseTagPath(tagPaths);
		System.out.println("Provided Tags: "+Arrays.toString(parsedTagPaths));
		for (int[] current : parsedTagPaths) {
			System.out.println(Arrays.toString(current));
		}
		SimpleTreeNode<Integer, Integer> tree = createDcmTagPathTree(parsedTagPaths);
		System.out.println(tree);
		System.out.println("Before remove:");
		System.out.println(dcm.toString(Integer.MAX_VALUE, 500));
		// The RequestedProcedureCodeSequence leaf keeps all 4 code items per outer item untouched.
		// StudyInstanceUID is kept, and anything else at either level is removed.
		cleanDcmWhitelist(dcm, tree);
		System.out.println("After remove:");
		System.out.println(dcm.toString(Integer.MAX_VALUE, 500));
	}
	
	private static void mainCleanDcmBlacklist(String[] args) {
		Attributes dcm = mainCreateTestDcm();
		String config = "RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue"+","+
				 		"RequestAttributesSequence.RequestedProcedureCodeSequence.CodingSchemeDesignator";
		System.out.println("Config: '"+config+"'");
		String[] tagPaths = config.split(",");
		System.out.println(Arrays.toString(tagPaths));
		int[][] parsedTagPaths = parseTagPath(tagPaths);
		System.out.println("Provided Tags: "+Arrays.toString(parsedTagPaths));
		for (int[] current : parsedTagPaths) {
			System.out.println(Arrays.toString(current));
		}
		SimpleTreeNode<Integer, Integer> tree = createDcmTagPathTree(parsedTagPaths);
		System.out.println(tree);
		System.out.println("Before remove:");
		System.out.println(dcm.toString(Integer.MAX_VALUE, 500));
		// Blacklisting CodeValue and CodingSchemeDesignator leaves only CodeMeaning in each of the
		// 12 code items.
		cleanDcmBlacklist(dcm, tree);
		System.out.println("After remove:");
		System.out.println(dcm.toString(Integer.MAX_VALUE, 500));
	}

}
