/*
 * Read-only holder of a notification's type, message text and timestamp: it has getters but no
 * setters, and every field is null until it is populated.
 */
package ru.obbevan.geoplaner.net.entity;

import java.util.Date;

/**
 * One entry of the notification history.
 */
public class NotifyHistoryDTO {

	private NotificationType type;
	private String msgText;
	private Date timeStamp;

	public NotificationType getType() {
		return type;
	}
	public String getMsgText() {
		return msgText;
	}
	public Date getTimeStamp() {
		return timeStamp;
	}
}
