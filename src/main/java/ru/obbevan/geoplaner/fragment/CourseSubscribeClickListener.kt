/*
 * Enrolls the user in the fragment's course when the subscribe button is clicked. Free courses,
 * and users who already hold the course subscription, are enrolled at once through
 * addStudentToSchool. Anyone else first sees a dialog quoting the monthly price. Only on
 * confirmation is the paid subscription requested on the IO dispatcher, and enrollment then
 * follows on the main thread.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.error

class CourseSubscribeClickListener(private val fragment: LessonFragment)
    : View.OnClickListener {

    override fun onClick(view: View) {
        if (fragment.course!!.isFree || fragment.userContext.userProfile!!.isCourseSub) {
            // Add student to school
            fragment.addStudentToSchool()
        }
        else {
            fragment.requireActivity().alert("", "Эта программа доступна с тарифом 'Премиум'") {
                message = "Активировать платную подписку стоимостью ${fragment.userContext.userProfile!!
                    .courseSubPrice} рублей в месяц?"

                positiveButton("Ок") {
                    GlobalScope.launch(Dispatchers.Main) {
                        try {
                            withContext(Dispatchers.IO) {

                                fragment.apiClient.subscribeCourse(fragment.userContext.sessionId)
                            }
                            // Add student to school
                            fragment.addStudentToSchool()
                        }
                        catch (ex: Throwable) {
                            // Failures are only logged: if the subscription request throws,
                            // enrollment is skipped and the user gets no message.
                            FirebaseCrashlytics.getInstance().log(ex.toString())
                            fragment.log.error(ex.message)
                        }
                    }
                }
            }.show()
        }
    }
}
