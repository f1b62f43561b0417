package ru.obbevan.geoplaner.net.entity;

/**
 * A weekly time at which a lesson is sent. dayOfWeek is a Calendar day constant (SUNDAY = 1).
 */
public class SendLessonTime {

	/**
	 * Calendar constants run from SUNDAY 1 to SATURDAY 7, so Monday is 2, not 1.
	 */
	private int dayOfWeek;
	private int hourOfDay;
	private int minuteOfDay;

	public int getDayOfWeek() {
		return dayOfWeek;
	}
	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}
	public int getHourOfDay() {
		return hourOfDay;
	}
	public void setHourOfDay(int hourOfDay) {
		this.hourOfDay = hourOfDay;
	}
	public int getMinuteOfDay() {
		return minuteOfDay;
	}
	public void setMinuteOfDay(int minuteOfDay) {
		this.minuteOfDay = minuteOfDay;
	}
}
