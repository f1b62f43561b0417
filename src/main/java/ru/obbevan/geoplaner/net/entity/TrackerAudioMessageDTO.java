package ru.obbevan.geoplaner.net.entity;

/**
 * A voice message sent from the app to a tracker; fileExtension is e.g. ".mp4".
 */
public class TrackerAudioMessageDTO {

	private byte[] data;
	private Long trackerId;
	/**
	 * Includes the leading dot, e.g. ".mp4", so append it to a file name as it is.
	 */
	private String fileExtension;

	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public Long getTrackerId() {
		return trackerId;
	}
	public void setTrackerId(Long trackerId) {
		this.trackerId = trackerId;
	}
	public String getFileExtension() {
		return fileExtension;
	}
	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
}
