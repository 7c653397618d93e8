/*
 * Static helpers for compact digit-only date strings ("yyyyMMddHHmmss" and "yyyyMMdd") and for
 * shifting Date values between local and UTC wall-clock readings. The shared SimpleDateFormat
 * instances are not thread-safe, and every direct use of them sits inside a synchronized static
 * method, so parsing and formatting lock on the class. The two Utc formats are set to UTC in the
 * static block; the others parse in the default zone.
 */
package com.dalvelia.ihe.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtil {
	
	private final static SimpleDateFormat FmtDateTime = new SimpleDateFormat("yyyyMMddHHmmss");
	private final static SimpleDateFormat FmtDate = new SimpleDateFormat("yyyyMMdd");
	private final static SimpleDateFormat FmtUtcWithoutZone = new SimpleDateFormat("yyyyMMddHHmmss");
	private final static SimpleDateFormat FmtUtcWithZone = new SimpleDateFormat("yyyyMMddHHmmssZ");
	
	private final static TimeZone ZoneUtc = TimeZone.getTimeZone("UTC");
	private final static TimeZone ZoneLocal = TimeZone.getDefault();
	
	static {
		FmtUtcWithoutZone.setTimeZone(ZoneUtc);
		FmtUtcWithZone.setTimeZone(ZoneUtc);
	}
	
	public final static Date localNow() {
		return new Date();
	}
	
	public final static Date utcNow() {
		return local2utc(localNow());
	}
	
	/**
	 * Subtracts the local offset, taken at that instant, from the millisecond value, so the result
	 * read in the local zone shows UTC wall-clock time. At offset +1h, 12:00 local becomes a Date
	 * that reads 11:00; utc2local adds the offset back.
	 */
	public final static Date local2utc(Date local) {
		int off = ZoneLocal.getOffset(local.getTime());
		return new Date(local.getTime() - off);
	}
	
	public final static Date utc2local(Date utc) {
		int off = ZoneLocal.getOffset(utc.getTime());
		return new Date(utc.getTime() + off);
	}
	
	public final static synchronized boolean isDateTime(String dateTime) {
		try {
			FmtDateTime.parse(dateTime);
			return true;
		}
		catch(Exception ex) {
			return false;
		}
	}
	
	public final static synchronized boolean isDate(String date) {
		try {
			FmtDate.parse(date);
			return true;
		}
		catch(Exception ex) {
			return false;
		}
	}
	
	/**
	 * The date-time test comes first because parse(String) need not consume the whole input, so
	 * the eight-digit pattern also accepts a 14-digit date-time.
	 */
	public final static boolean isDateOnly(String date) {
		if (isDateTime(date)) {
			return false;
		}
		
		return isDate(date);
	}
	
	public final static String appendTime(String date) {
		return date + "000000";
	}
	
	/**
	 * A string that parses as a date-time is returned unchanged. An eight-digit date gets "000000"
	 * appended as midnight. Anything else throws with error offset 0.
	 */
	public final static String toDateTime(String dateTime) throws ParseException {
		if (isDateTime(dateTime)) {
			return dateTime;
		}
		else if (isDate(dateTime)) {
			return appendTime(dateTime);
		}
		
		throw new ParseException("Unparseable date: \"" + dateTime + "\"", 0);
	}
	
	/**
	 * A ParseException from the zone-less parse propagates. A string with no zone suffix such as
	 * "+0100" fails the zoned parse and counts as UTC.
	 */
	public final static synchronized boolean isUtcDateTime(String dateTime) throws ParseException {
		Date d1 = FmtUtcWithoutZone.parse(dateTime);
		Date d2;
		try {
			d2 = FmtUtcWithZone.parse(dateTime);			
		}
		catch(Exception ex) {
			// dateTime does not have timezone
			return true;
		}
		
		// d1 ignores the zone of the given date-time while d2 applies it;
		// both match only when that zone is UTC.
		if (d1.getTime() == d2.getTime()) {
			return true;
		}
		return false;
	}
	
	public final static boolean isLocalDateTime(String dateTime) throws ParseException {
		return ! isUtcDateTime(dateTime);
	}
	
	public final static synchronized Date parseDateTime(String dateTime) throws ParseException {
		return FmtDateTime.parse(dateTime);
	}
	
	public final static synchronized String formatDateTime(Date date) {
		return FmtDateTime.format(date);
	}
	
	/**
	 * Crée une date avec le jour du premier paramètre
	 * et l'heure du second paramètre.
	 */
	public static Date toDateTime(Date date, Date time) {
		if (date == null)
			return null;
		if (time == null)
			return date;
		
		// Both calendars use the default zone. Year, month and day are copied into the time's
		// calendar, so its hour, minute, second and millisecond stay as they were.
		Calendar d = new GregorianCalendar();
		d.setTime(date);
		Calendar t = new GregorianCalendar();
		t.setTime(time);
		
		t.set(Calendar.YEAR, d.get(Calendar.YEAR));
		t.set(Calendar.MONTH, d.get(Calendar.MONTH));
		t.set(Calendar.DATE, d.get(Calendar.DATE));
		
		return t.getTime();
	}
}
