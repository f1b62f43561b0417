package ru.obbevan.geoplaner.net.entity;

/**
 * One lesson of a course with its number, text and audio.
 */
public class LessonsDTO {

	private Integer lessonCount;
	private String textLesson;
	private Long courseId;
	/**
	 * Parsed by the ByteArrayDeserializer registered in the gson of ApiClient, not by Gson's
	 * default byte-array handling.
	 */
	private byte[] audioLesson;

	public Integer getLessonCount() {
		return lessonCount;
	}
	public String getTextLesson() {
		return textLesson;
	}
	public Long getCourseId() {
		return courseId;
	}
	public byte[] getAudioLesson() {
		return audioLesson;
	}
}
