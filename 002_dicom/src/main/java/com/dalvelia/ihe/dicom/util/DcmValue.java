/*
 * Reads a study timestamp from DICOM attributes. It tries the combined date-and-time lookup first,
 * then reads date and time separately and joins them, accepting a date alone. One variant fills
 * missing study parts from the content date and time, and a millisecond wrapper maps a missing
 * result to -1.
 */
package com.dalvelia.ihe.dicom.util;

import com.dalvelia.ihe.util.DateUtil;

import java.util.Date;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class DcmValue
{
	/**
	 * Studien-Datum/Zeit in Millisekunden
	 * wenn kein Studien-Datum gesetzt ist, wird -1 zurueckgegeben
	 */
	public static long getStudyDateTimeL(Attributes dcm)
	{
		Date date = getStudyDateTimeD(dcm);
		// -1 marks that no date was found.
		if (date == null) return -1;
		return date.getTime();
	}
	
	public static Date getStudyDateTimeD(Attributes dcm)
	{
		// Study Date (0008,0020) und Study Time (0008,0030) kombiniert
		Date date = dcm.getDate(0x0008002000080030L);
		
		if (date == null)
		{
			Date d = dcm.getDate(Tag.StudyDate);
			Date t = dcm.getDate(Tag.StudyTime);
			
			// A time without a date leaves the result null.
			if ((d != null) && (t != null)) date = DateUtil.toDateTime(d, t);
			else if (d != null) date = d;
		}
		
		return date;
	}
	
	/**
	 * Studien- oder Inhalts-Datum/Zeit ermitteln
	 */
	public static Date getStudySeriesDateTimeD(Attributes dcm)
	{
		// Study Date (0008,0020) und Study Time (0008,0030) kombiniert
		Date date = dcm.getDate(0x0008002000080030L);
		
		if (date == null)
		{
			Date d = dcm.getDate(Tag.StudyDate);
			Date t = dcm.getDate(Tag.StudyTime);

			// Each part falls back on its own, so a study date can be paired with a content time.
			if (d == null) d = dcm.getDate(Tag.ContentDate);
			if (t == null) t = dcm.getDate(Tag.ContentTime);
			
			if ((d != null) && (t != null)) date = DateUtil.toDateTime(d, t);
			else if (d != null) date = d;
		}
		
		return date;		
	}
}
