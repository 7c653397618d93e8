package com.dalvelia.ihe.service.dicomproxy.config;

import java.io.Serializable;

/**
 * The days and hours a rule or a forward option applies, as configured (dcmScheduleDays,
 * dcmScheduleHours); null means no restriction.
 */
public class Schedule implements Serializable {

	private String days;
	private String hours;

	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	public String getHours() {
		return hours;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}
}
