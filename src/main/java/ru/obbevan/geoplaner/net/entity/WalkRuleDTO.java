/*
 * Serializable walk rule naming the trackers it covers by id and the zones it uses, with an active
 * flag, a type and a schedule. clone gives a copy whose lists can be edited without touching the
 * original.
 */
package ru.obbevan.geoplaner.net.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WalkRuleDTO implements Serializable {
	
	private static final long serialVersionUID = 4669414504361621611L;

	private Long id;
	
	private boolean active;
	
	private WalkRuleType type;
	
	private List<Long> trackers = new ArrayList<Long>();
	
	private List<ZoneDTO> zones = new ArrayList<ZoneDTO>();

	/**
	 * Transient, so Java serialization drops it, and clone does not copy it either.
	 */
	private transient ScheduleDTO schedule;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public WalkRuleType getType() {
		return type;
	}

	public void setType(WalkRuleType type) {
		this.type = type;
	}

	public List<Long> getTrackers() {
		return trackers;
	}

	public void setTrackers(List<Long> trackers) {
		this.trackers = trackers;
	}

	public List<ZoneDTO> getZones() {
		return zones;
	}

	public void setZones(List<ZoneDTO> zones) {
		this.zones = zones;
	}

	public ScheduleDTO getSchedule() {
		return schedule;
	}

	public void setSchedule(ScheduleDTO schedule) {
		this.schedule = schedule;
	}

	/**
	 * Linear scan by Long.equals; a tracker with a null id never matches.
	 */
	public boolean contains(ProfileTrackerDTO ptd) {
		for (Long trackerId : getTrackers()) {
			if (trackerId.equals(ptd.getTrackerId()))
				return true;
		}
		
		return false;
	}

	/**
	 * Joins zone names with ", ", e.g. "Home, School"; a null or empty list gives "".
	 */
	public String getZonesNames() {
		StringBuilder sb = new StringBuilder();
		if (zones != null && zones.size() > 0) {
			boolean first = true;
			for (ZoneDTO z : zones) {
				if (!first)
					sb.append(", ");
				
				sb.append(z.getName());
				first = false;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds a new object instead of calling super.clone: the trackers list is copied, each zone
	 * is cloned, and the schedule is left null.
	 */
	@Override
	public WalkRuleDTO clone() {
		WalkRuleDTO obj = new WalkRuleDTO();
		obj.id = this.id;
		obj.active = this.active;
		obj.type = this.type;
		obj.trackers.addAll(this.trackers);
		for (ZoneDTO zone : this.zones) {
			obj.zones.add(zone.clone());
		}
		
		return obj;
	}
}
