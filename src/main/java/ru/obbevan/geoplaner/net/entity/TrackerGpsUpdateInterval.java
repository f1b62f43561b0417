/*
 * Maps GPS update modes to a Russian title, a short time label and a period in seconds; bySeconds
 * reverses the mapping.
 */
package ru.obbevan.geoplaner.net.entity;

public enum TrackerGpsUpdateInterval {

	ACTIVE("Активная", "30 сек", 30L), 
	OPTIMAL("Оптимальная", "1 мин", 60L), 
	STANDART("Стандартная", "2 мин", 120L), 
	BALANCED("Сбалансированная", "3 мин", 180L), 
	POWERSAVE("Экономная", "5 мин", 300L),
	/**
	 * OFF is a one-day period (86400 s), not zero, so a lookup by seconds still finds it.
	 */
	OFF("Выключить GPS", "выкл", 86400L);

	private String title;
	private String time;
	private Long seconds;

	TrackerGpsUpdateInterval(String title, String time, Long seconds) {
		this.title = title;
		this.time = time;
		this.seconds = seconds;
	}

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}

	public Long getSeconds() {
		return seconds;
	}

    /**
     * Linear scan with Long.equals; a null or unmatched value such as 90 returns null instead of
     * throwing.
     */
    public static TrackerGpsUpdateInterval bySeconds(Long seconds) {
        for (TrackerGpsUpdateInterval interval : TrackerGpsUpdateInterval.values()) {
            if (interval.getSeconds().equals(seconds))
                return interval;
        }
        return null;
    }

}
