/*
 * Serializable bean holding one destination's forward settings: a description, the convertEmf2Sf
 * flag and a days-and-hours schedule. Each field stays null or false until its setter is called.
 */
package com.dalvelia.ihe.service.dicomproxy.config;

import java.io.Serializable;

/**
 * Settings for forwarding to one destination AE.
 */
public class ForwardOption implements Serializable {

	private String description;
	private boolean convertEmf2Sf;
	private Schedule schedule;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isConvertEmf2Sf() {
		return convertEmf2Sf;
	}

	public void setConvertEmf2Sf(boolean convertEmf2Sf) {
		this.convertEmf2Sf = convertEmf2Sf;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}
}
