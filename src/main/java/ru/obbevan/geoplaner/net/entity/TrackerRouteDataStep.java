/*
 * Keeps one route step's time window as two primitive epoch-millisecond values, next to the zone's
 * id and name and three step flags.
 */
package ru.obbevan.geoplaner.net.entity;

/**
 * One step of TrackerRouteData: a time window in epoch ms and the zone it belongs to.
 */
public class TrackerRouteDataStep {

	/**
	 * Primitive longs read 0 when never set, while zoneId is a boxed Long and stays null until
	 * setZoneId runs.
	 */
	private long startTime;
	private long finishTime;
	private Long zoneId;
	private String zoneName;
	private boolean current;
	private boolean first;
	private boolean last;

	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getFinishTime() {
		return finishTime;
	}
	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}
	public void setZoneId(Long zoneId) {
		this.zoneId = zoneId;
	}
	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}
	public void setCurrent(boolean current) {
		this.current = current;
	}
	public void setFirst(boolean first) {
		this.first = first;
	}
	public void setLast(boolean last) {
		this.last = last;
	}
}
