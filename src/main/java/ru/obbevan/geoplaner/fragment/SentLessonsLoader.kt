/*
 * Synchronously requests sent lessons for the fragment's session, tracker and course, so the
 * tracker and course must already be set.
 */
package ru.obbevan.geoplaner.fragment

class SentLessonsLoader(private val fragment: LessonFragment) {
    fun load() = fragment.apiClient.getSendedLessons(fragment.userContext.sessionId,
        fragment.trackerId!!, fragment.course!!.idCourse)
}
