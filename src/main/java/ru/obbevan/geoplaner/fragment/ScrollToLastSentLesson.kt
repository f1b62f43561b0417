/*
 * A Runnable that scrolls the outer NestedScrollView down to the bottom edge of the last row in
 * the sent-tasks list.
 */
package ru.obbevan.geoplaner.fragment

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.obbevan.geoplaner.R

class ScrollToLastSentLesson(private val fragment: LessonFragment, private val lessons: List<*>) : Runnable {
    override fun run() {
        val scrollView: NestedScrollView = fragment.view!!.findViewById(R.id.lesson_scroll)
        val recyclerView: RecyclerView = fragment.view!!.findViewById(R.id.lesson_sent_tasks)
        // The last row must already be laid out, because findViewByPosition returns null otherwise
        // and !! throws; an empty list asks for position -1.
        val target = (recyclerView.layoutManager as LinearLayoutManager).findViewByPosition(lessons.size - 1)!!
        scrollView.scrollTo(0, target.bottom)
    }
}
