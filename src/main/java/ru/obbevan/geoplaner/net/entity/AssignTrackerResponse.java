package ru.obbevan.geoplaner.net.entity;

/**
 * Answer of profile/assignTracker. status is "ok" or "error"; on "error", error.code is 1 for wrong
 * data, 2 for answering-machine mode, anything else for a technical failure.
 */
public class AssignTrackerResponse {

	private String status;
	private Long trackerId;
	private ErrorInfo error;

	public String getStatus() {
		return status;
	}
	public Long getTrackerId() {
		return trackerId;
	}
	public ErrorInfo getError() {
		return error;
	}

	public static class ErrorInfo {

		/**
		 * Boxed, so a missing code reads as null. Unboxing it without a check throws
		 * NullPointerException.
		 */
		private Integer code;

		public Integer getCode() {
			return code;
		}
	}
}
