package ru.obbevan.geoplaner.net.entity;

/**
 * Tracker account status. The labels are plain texts chosen here for the status row.
 */
public enum TrackerStatus {

	ACTIVATED("Активен"),
	PAUSED("Приостановлен"),
	DEACTIVATED("Деактивирован");

	/**
	 * Labels are Russian display texts. Gson still matches the constant names, not these labels.
	 */
	private String displayName;

	private TrackerStatus(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
