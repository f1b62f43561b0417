package ru.obbevan.geoplaner.net.entity;

/**
 * Kind of a push notification kept in the notification history.
 */
public enum NotificationType {
	/**
	 * Names must match the server's strings. Gson reads an unknown kind as null.
	 */
	ENTERED_TO_ZONE,
	LEAVED_ZONE,
	LOW_BATTERY_LEVEL,
	BRACELET_TAKE_OFF,
	BRACELET_TAKE_ON,
	NO_MONEY,
	NEW_AUDIO_MSG,
	NEW_IMG_MSG,
	SUP_MSG,
	ALERT_COMMAND,
	NEW_DEVICE,
	FAIL_NEW_DEVICE,
	SCHOOL,
	ALL_PUSH
}
