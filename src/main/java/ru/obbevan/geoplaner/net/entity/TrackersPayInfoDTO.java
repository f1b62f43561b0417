/*
 * Mutable per-tracker billing row holding the tracker's id, name, charge amount, status and pause
 * time. The amount is a float, so cents may round. The pause Date is stored and returned as the
 * same reference, so changing it later changes this object.
 */
package ru.obbevan.geoplaner.net.entity;

import java.util.Date;

public class TrackersPayInfoDTO {
    private Long trackerId;

    private String trackerName;

	private float abonAmount;

	private TrackerStatus trackerStatus;

	private Date pauseStatusTimestamp;

	public Long getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(Long trackerId) {
		this.trackerId = trackerId;
	}

	public String getTrackerName() {
		return trackerName;
	}

	public void setTrackerName(String trackerName) {
		this.trackerName = trackerName;
	}

	public TrackerStatus getTrackerStatus() {
		return trackerStatus;
	}

	public void setTrackerStatus(TrackerStatus trackerStatus) {
		this.trackerStatus = trackerStatus;
	}

	public float getAbonAmount() {
		return abonAmount;
	}

	public void setAbonAmount(float abonAmount) {
		this.abonAmount = abonAmount;
	}

	public Date getPauseStatusTimestamp() {
		return pauseStatusTimestamp;
	}

	public void setPauseStatusTimestamp(Date pauseStatusTimestamp) {
		this.pauseStatusTimestamp = pauseStatusTimestamp;
	}
}
