package ru.obbevan.geoplaner.net.entity;

/**
 * A course of the school. courseInfo holds literal "\n" sequences for line breaks;
 * courseWeekCount (1, 2 or 3) is how many lessons a week are sent.
 */
public class CoursesDTO {

	private Long idCourse;
	private String course;
	private String courseInfo;
	private int courseWeekCount;
	/**
	 * Gson matches fields by name, so the JSON keys are isFree and isActivate. The names of the
	 * getters do not matter to it.
	 */
	private boolean isFree;
	/**
	 * True when the tracker is already subscribed to this course.
	 */
	private boolean isActivate;

	public Long getIdCourse() {
		return idCourse;
	}
	public String getCourse() {
		return course;
	}
	public String getCourseInfo() {
		return courseInfo;
	}
	public int getCourseWeekCount() {
		return courseWeekCount;
	}
	public boolean isFree() {
		return isFree;
	}
	public boolean isActivate() {
		return isActivate;
	}
}
