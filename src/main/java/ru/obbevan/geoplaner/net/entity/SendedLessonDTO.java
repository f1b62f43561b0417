/*
 * Mutable record of one lesson send: its own id, the course and school ids, lesson number, a code
 * word, send time, lesson text and a finished flag. It has accessors only. Wrapper fields start
 * null and the flag starts false.
 */
package ru.obbevan.geoplaner.net.entity;

import java.util.Date;

public class SendedLessonDTO {
	private Long sendedId;
	private Long courseId;
	private Long schoolId;
	private Integer lessonNumber;
	private String codeWord;
	private Date sendTime;
	private String textLesson;
	/**
	 * Exposed as the bean property "finished" through isFinished and setFinished.
	 */
	private boolean isFinished;
	
	public Long getSendedId() {
		return sendedId;
	}
	public void setSendedId(Long sendedId) {
		this.sendedId = sendedId;
	}
	public Long getCourseId() {
		return courseId;
	}
	public void setCourseId(Long courseId) {
		this.courseId = courseId;
	}
	public Long getSchoolId() {
		return schoolId;
	}
	public void setSchoolId(Long schoolId) {
		this.schoolId = schoolId;
	}
	public Integer getLessonNumber() {
		return lessonNumber;
	}
	public void setLessonNumber(Integer lessonNumber) {
		this.lessonNumber = lessonNumber;
	}
	public String getCodeWord() {
		return codeWord;
	}
	public void setCodeWord(String codeWord) {
		this.codeWord = codeWord;
	}
	public Date getSendTime() {
		return sendTime;
	}
	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}
	public String getTextLesson() {
		return textLesson;
	}
	public void setTextLesson(String textLesson) {
		this.textLesson = textLesson;
	}
	public boolean isFinished() {
		return isFinished;
	}
	public void setFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}
	
	
}
