/*
 * Compares two DICOM datasets while ignoring SOP, series and media storage UIDs, implementation
 * version name, content date and time, study time, and the order of items in sequences. Each input
 * is put into new Attributes, those tags are removed, and every sequence is sorted recursively by
 * a key built from each item's string values; ReferencedSeriesSequence keeps its item order. The
 * two results are then compared with Attributes.equals. diffContent also renders both results as
 * text and returns the first line on which they differ.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.IntHashMap;

public class DcmCompare
{
	protected static class Sortable implements Comparable<Sortable>
	{
		public String key;
		public Attributes item;
	
		/**
		 * The key joins the values of all string-VR attributes in the item's tag order; e.g. an
		 * item with PatientID "12" and StudyID "A" gets "12A".
		 */
		public Sortable(Attributes item)
		{
			this.item = item;
	
			int[] tags = item.tags();
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < tags.length && key==null; i++)
			{
				int tag = tags[i];
				VR vr = item.getVR(tag);
				if (vr.isStringType()) {
					buf.append(item.getString(tag));
				}	
			}
			this.key = buf.toString();
		}
	
		@Override
		public int compareTo(Sortable o) {
			return this.key.compareTo(o.key);
		}
	}
	
	//return null if equal, else array[0] = first differing line of ref, array[1] = first differing line of chk
	public static String[] diffContent( Attributes refDcm, Attributes chkDcm )
	{
		refDcm = sortedInvariantCopy( refDcm );
		chkDcm = sortedInvariantCopy( chkDcm );

		if( refDcm.equals( chkDcm ) )
			return null;
		
		return diffLine(refDcm, chkDcm);
	}
	
	protected static String[] diffLine( Attributes refDcm, Attributes chkDcm )
	{
		//comparing docs in detail (string level)
		String refStr = refDcm.toString( Integer.MAX_VALUE, 80 );
		String chkStr = chkDcm.toString( Integer.MAX_VALUE, 80 );
		
		int diffIdx = diffIdx( refStr, chkStr ); 
		if( diffIdx < 0 )
			return null; //no difference on string level
		
		// The line containing diffIdx runs from just after the newline before it to the next
		// newline. For "ab\ncd" against "ab\nce", diffIdx is 4 and the start is 3. No newline
		// follows, so the line runs to the end, giving "cd" and "ce".
		int refFr = refStr.lastIndexOf("\n", diffIdx - 1);
		int chkFr = chkStr.lastIndexOf("\n", diffIdx - 1);
		
		int refTo = refStr.indexOf("\n", diffIdx), chkTo = chkStr.indexOf("\n", diffIdx);
		String refDif = refStr.substring(refFr+1, refTo < 0 ? refStr.length() : refTo);
		String chkDif = chkStr.substring(chkFr+1, chkTo < 0 ? chkStr.length() : chkTo);
		
		return new String[] { refDif, chkDif };
	}
	
	/**
	 * Returns the first index where the characters differ, or -1 when the strings are equal; e.g.
	 * "abc" against "abd" gives 2, and "ab" against "abc" also gives 2.
	 */
	protected static int diffIdx( String first, String second )
	{
		int minLen = Math.min(first.length(), second.length());
		for(int i = 0; i != minLen; ++i)
		{
			char chA = first.charAt( i );
			char chB = second.charAt( i );
			if( chA != chB )
				return i;
		}
		
		// One dump ending where the other goes on differs at that point.
		return first.length() == second.length() ? -1 : minLen;
	}
	
	public static boolean equalContent( Attributes refDcm, Attributes chkDcm )
	{
		refDcm = sortedInvariantCopy( refDcm );
		chkDcm = sortedInvariantCopy( chkDcm );
		return refDcm.equals(chkDcm);
	}
	
	protected static Attributes sortedInvariantCopy( Attributes dcm )
	{
		//remove tags that are expected to differ between compared objects
		Attributes copy = new Attributes( dcm );
		copy.remove(Tag.MediaStorageSOPInstanceUID);
		copy.remove(Tag.SOPInstanceUID);
		copy.remove(Tag.SeriesInstanceUID);
		copy.remove(Tag.ImplementationVersionName);
		copy.remove(Tag.ContentDate);
		copy.remove(Tag.ContentTime);
		copy.remove(Tag.StudyTime);
		
		//lets exclude specific tags from sorting by adding them to exclude list
		IntHashMap<Object> exclude = new IntHashMap<Object>();
		// Only this sequence's own item order is kept; sequences nested in its items are still
		// sorted.
		exclude.put(Tag.ReferencedSeriesSequence, new Object());
		
		return sortAllSequences(copy, exclude);
	}
	
	protected static Attributes sortAllSequences( Attributes in, IntHashMap<Object> exclude )
	{
		int[] tags = in.tags();
		for (int i = 0; i < tags.length; i++)
		{
			int tag = tags[i];
			Object value = in.getValue(tag);

			// An SQ attribute with a value other than a Sequence is replaced by an empty sequence;
			// value was read before that, so the new sequence is not visited.
			if (VR.SQ == in.getVR(tag) && !(value instanceof Sequence))
				in.newSequence(tag, 0);
			
			if( value instanceof Sequence )
			{
				Sequence seq = (Sequence)value;
				List<Sortable> toSort = new ArrayList<Sortable>(seq.size());

				for (int s = 0; s < seq.size(); s++)
					toSort.add(new Sortable(seq.get(s)));
		
				if( !exclude.containsKey(tag) )
					Collections.sort(toSort);
				
				// The items go back in sorted order and each is then sorted itself, so sequences
				// at any depth are normalized.
				seq.clear();
				for (int s = 0; s < toSort.size(); s++)
					seq.add(toSort.get(s).item);
				
				for (int s = 0; s < seq.size(); s++)
					sortAllSequences(seq.get(s), exclude);
			}
		}
		
		return in;
	}
}
