package ru.obbevan.geoplaner.net.entity;

public enum TrackerModel {
	
	SH991("SH991"),
	ZOOMIX("ZOOMIX"),
	GOZO("GOZO"),
	WOCHIKIDS("WOCHIKIDS"),
	OBBEVAN_STARKS("STARKS"),
	OBBEVAN_X("OBBEVAN X"),
	T800("T800"),
	OBBEVAN_P("OBBEVAN_P"),
	OBBEVAN_P_ECO("OBBEVAN_P_ECO"),
	OTHERS("Клиентский");
	
	private String displayName;
	
	private TrackerModel(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Accepts either the constant name or the display name, e.g. "OBBEVAN_STARKS" or "STARKS".
	 * Unknown or null input throws RuntimeException.
	 */
	public static TrackerModel encodeFromString(String value) {
		for (TrackerModel t : values()) {
			if (t.name().equals(value))
				return t;
			
			if (t.getDisplayName().equals(value))
				return t;
		}
		
		throw new RuntimeException("Unknown value '" + value +"'");
	}
}
