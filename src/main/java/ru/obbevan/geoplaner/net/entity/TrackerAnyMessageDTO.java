package ru.obbevan.geoplaner.net.entity;

import java.util.Date;

/**
 * A message sent by a tracker; its audio or photo is fetched separately by id.
 */
public class TrackerAnyMessageDTO {

	private Long id;
	private Date timestamp;
	/**
	 * Gson reads the keys isAudioPresent and isFotoPresent by field name. The getters keep the
	 * same names.
	 */
	private boolean isAudioPresent;
	private boolean isFotoPresent;

	public Long getId() {
		return id;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public boolean isAudioPresent() {
		return isAudioPresent;
	}
	public boolean isFotoPresent() {
		return isFotoPresent;
	}
}
