/*
 * Serializable per-tracker notification settings, made of a single flag. It has a clone that
 * ProfileTrackerDTO.clone uses so that each tracker copy owns its own settings object.
 */
package ru.obbevan.geoplaner.net.entity;

import java.io.Serializable;

public class ProfileTrackerNotificationsSettings implements Serializable {

	/**
	 * Defaults to true, so a new instance has the notification enabled until the setter turns it
	 * off.
	 */
	private boolean braceletTakeoffPushNotificationEnabled = true;

	public boolean isBraceletTakeoffPushNotificationEnabled() {
		return braceletTakeoffPushNotificationEnabled;
	}

	public void setBraceletTakeoffPushNotificationEnabled(
			boolean braceletTakeoffPushNotificationEnabled) {
		this.braceletTakeoffPushNotificationEnabled = braceletTakeoffPushNotificationEnabled;
	}

	@Override
	public String toString() {
		return "ProfileTrackerNotificationsSettings{" +
				"braceletTakeoffPushNotificationEnabled=" + braceletTakeoffPushNotificationEnabled +
				'}';
	}

	/**
	 * Copies the single flag into a new instance, so the copy can be changed without affecting
	 * this one.
	 */
	@Override
	public ProfileTrackerNotificationsSettings clone() {
		ProfileTrackerNotificationsSettings res = new ProfileTrackerNotificationsSettings();
		res.braceletTakeoffPushNotificationEnabled = braceletTakeoffPushNotificationEnabled;
		return res;
	}
}
