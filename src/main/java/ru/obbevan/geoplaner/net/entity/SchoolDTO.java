/*
 * Mutable holder that links a user and a tracker to a course. It holds the lesson count, time
 * zone, the date and text of the last lesson taken, a list of send times and an active flag. The
 * getters and setters store and return values, including the list, exactly as given, with no
 * copies or checks.
 */
package ru.obbevan.geoplaner.net.entity;

import java.util.Date;
import java.util.List;

public class SchoolDTO {

	private Long id;
	private Long userId;
	private Long trackerId;
	private Long idCourse;
	private TimeZone timeZone;
	private Integer lessonCount;
	private Date lastGetLessonDate;
	private String lastLesson;
	/**
	 * The list is kept by reference, so changes made through the returned list show up in this
	 * DTO.
	 */
	private List<SendLessonTime> sendLessonTime;
	/**
	 * A primitive, so it reads false until setActive is called. The accessors isActive and
	 * setActive expose it as the bean property "active".
	 */
	private boolean isActive;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public Long getTrackerId() {
		return trackerId;
	}
	public void setTrackerId(Long trackerId) {
		this.trackerId = trackerId;
	}
	public Long getIdCourse() {
		return idCourse;
	}
	public void setIdCourse(Long idCourse) {
		this.idCourse = idCourse;
	}
	public TimeZone getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
	public Integer getLessonCount() {
		return lessonCount;
	}
	public void setLessonCount(Integer lessonCount) {
		this.lessonCount = lessonCount;
	}
	public Date getLastGetLessonDate() {
		return lastGetLessonDate;
	}
	public void setLastGetLessonDate(Date lastGetLessonDate) {
		this.lastGetLessonDate = lastGetLessonDate;
	}
	public String getLastLesson() {
		return lastLesson;
	}
	public void setLastLesson(String lastLesson) {
		this.lastLesson = lastLesson;
	}
	public List<SendLessonTime> getSendLessonTime() {
		return sendLessonTime;
	}
	public void setSendLessonTime(List<SendLessonTime> sendLessonTime) {
		this.sendLessonTime = sendLessonTime;
	}
	public boolean isActive() {
		return isActive;
	}
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	
}
