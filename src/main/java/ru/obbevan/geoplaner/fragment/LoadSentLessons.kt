/*
 * Fills the sent-lessons list. The loader runs on the IO dispatcher, and the view work continues
 * in the caller's context once it returns. An empty result shows the empty-list text; otherwise
 * the adapter is set and, when scrollToLast is on, a scroll is queued.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.LessonsListAdapter

/**
 * Грузит отправленные задания и заполняет ими список
 * Если список пустой то отображает текст [R.id.lesson_list_empty]
 */
internal suspend fun LessonFragment.loadSentLessons() {
    try {
        val lessons = withContext(Dispatchers.IO) { SentLessonsLoader(this@loadSentLessons).load() }
        if (lessons.isEmpty()) {
            requireView().findViewById<TextView>(R.id.lesson_list_empty).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.lesson_sent_tasks).adapter =
                LessonsListAdapter(lessons, this)
            // post defers the scroll until the view's queue runs it, which is after the adapter
            // has been set.
            if (scrollToLast) {
                requireView().findViewById<NestedScrollView>(R.id.lesson_scroll)
                    .post(ScrollToLastSentLesson(this, lessons))
            }
        }
        requireView().findViewById<ProgressBar>(R.id.lesson_list_loading).visibility = View.GONE
    } catch (e: Throwable) {
        // Any failure, from loading or from the views, dismisses loadingDialog and is logged, and
        // the list spinner is not hidden here.
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
    }
}
