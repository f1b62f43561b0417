package ru.obbevan.geoplaner.net.entity;

import java.util.Calendar;

/**
 * One route step: the zone to be in and the time window for it.
 */
public class CheckPointsRouteStepDTO {

	/**
	 * The getters return these mutable Calendar objects themselves, so changing one changes this
	 * step.
	 */
	private Calendar startTime;
	private Calendar finishTime;
	private ZoneDTO zone;

	public Calendar getStartTime() {
		return startTime;
	}
	public Calendar getFinishTime() {
		return finishTime;
	}
	public ZoneDTO getZone() {
		return zone;
	}
}
