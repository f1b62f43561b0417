package ru.obbevan.geoplaner.net.entity;

/**
 * A support chat message: the user's question or the support's answer, timestamp in epoch ms.
 */
public class MessageDTO {

	private String text;
	/**
	 * Epoch milliseconds as a boxed Long, not a Date, so it reads as null when absent.
	 */
	private Long createdTimestamp;
	private MessageType type;

	public String getText() {
		return text;
	}
	public Long getCreatedTimestamp() {
		return createdTimestamp;
	}
	public MessageType getType() {
		return type;
	}
}
