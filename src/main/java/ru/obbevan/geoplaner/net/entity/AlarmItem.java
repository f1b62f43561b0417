package ru.obbevan.geoplaner.net.entity;

import java.io.Serializable;

/**
 * One tracker alarm: time "HH:mm", a seven-character day mask of '0'/'1' and an on/off flag.
 */
public class AlarmItem implements Serializable {

	private String time;
	/**
	 * Index i is day i+1 of the week row, e.g. "0111110".
	 */
	private String schedule;
	private Boolean isOn;

	public AlarmItem() {
	}

	public AlarmItem(String time, String schedule, Boolean isOn) {
		this.time = time;
		this.schedule = schedule;
		this.isOn = isOn;
	}

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getSchedule() {
		return schedule;
	}
	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}
	public Boolean getIsOn() {
		return isOn;
	}
	public void setIsOn(Boolean isOn) {
		this.isOn = isOn;
	}

	/**
	 * Builds a new object rather than calling super.clone(), so Cloneable is not needed. The
	 * String and Boolean fields are immutable, so the copy shares nothing changeable.
	 */
	@Override
	public AlarmItem clone() {
		return new AlarmItem(time, schedule, isOn);
	}
}
