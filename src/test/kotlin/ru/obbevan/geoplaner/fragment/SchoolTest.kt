/*
 * Tests of the school section. SchoolAreaTest holds the shared setup: an account with a watch and
 * a key fob, logged in on the map, plus helpers that wait for the top fragment, find a dialog
 * fragment's list and lay a RecyclerView out to read its rows. SchoolTest seeds courses on the
 * server and walks Menu → School → tracker picker → course list → lesson screen. It picks days and
 * hours from list dialogs and checks the enrolment kept by the server through the API client.
 * Lessons sent to the watch are created on the server, then played, marked done and resent from
 * the lesson screen. A few tests pass simply by raising nothing when the screen is left or rebuilt
 * mid-load.
 */
package ru.obbevan.geoplaner.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MainActivity
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.adapter.LessonsListAdapter
import ru.obbevan.geoplaner.net.entity.SchoolDTO
import ru.obbevan.geoplaner.net.entity.SendLessonTime
import ru.obbevan.geoplaner.net.entity.TimeZone
import java.io.File
import java.util.Base64
import java.util.Calendar

/** Helpers of the area-11 tests: an account logged in on the map, the school section, lists and dialogs. */
abstract class SchoolAreaTest : AppTest() {

    /**
     * Set by login; watch holds the first seeded tracker's id and is 0 before login.
     */
    lateinit var phone: String
    lateinit var map: MapActivity
    var watch = 0L

    /**
     * An account (extra ProfileDTO keys in [profile]) with a watch and a key fob (OBBEVAN_P, which the
     * school does not offer), logged in from the start on the map.
     */
    fun login(profile: String = "", watchKeys: String = "") {
        phone = newPhone()
        login(server.seedAccount(json("""{"phone": "$phone", "password": "secret1", "fio": "Иванов Иван",
            "email": "i@example.com" $profile, "trackers": [{"name": "Маша", "model": "OBBEVAN_X" $watchKeys},
            {"name": "Брелок", "model": "OBBEVAN_P"}]}""")))
    }

    private fun login(seeded: JsonObject) {
        // The watch is listed first in the seeded trackers, and its id is taken as the first of
        // trackerIds.
        watch = seeded.getAsJsonArray("trackerIds")[0].asLong
        map = startLoggedIn(phone)
        // The live map finishes its own loading (the marker timer starts) before the test navigates away.
        waitUntil("the map to load") { map.supportFragmentManager.fragments.any { it is MapNowFragment && it.timer != null } }
    }

    /** Menu → School. */
    fun openSchool(): SchoolFragment {
        map.click(R.id.map_nav_menu)
        top<MenuFragment>().requireView().tap(R.id.menu_school)
        val school = top<SchoolFragment>()
        // A click listener on this layout is taken as the sign that the fragment has finished
        // loading.
        waitUntil("school loaded") { school.requireView().findViewById<View>(R.id.school_moskv_layout).hasOnClickListeners() }
        return school
    }

    inline fun <reified T : Fragment> top(): T {
        // Dialog fragments are skipped, so an open picker does not count as the top screen. The
        // wait also needs the fragment's view to exist before it is returned.
        waitUntil("${T::class.java.simpleName} on top") {
            map.supportFragmentManager.fragments.lastOrNull { it !is DialogFragment }.let { it is T && it.view != null }
        }
        return map.supportFragmentManager.fragments.last { it !is DialogFragment } as T
    }

    /** The list of the dialog fragment shown under [tag]. */
    fun dialogList(tag: String, id: Int): RecyclerView {
        waitUntil("dialog $tag") {
            (map.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true
        }
        // The list is looked up in the dialog's own view tree, not in the activity.
        return (map.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.findViewById(id)
    }

    /** Lays the list out at full height and returns its rows. */
    fun rows(list: RecyclerView): List<View> {
        // A RecyclerView only creates rows that fit its height. Measuring 1000 px wide and up to
        // 20000 px tall, then laying out at the measured height, makes every row of these short
        // lists a child. For example, two items give two children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The text of view [id] in each row that has one (footers have not). */
    fun texts(list: RecyclerView, id: Int) = rows(list).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    /**
     * Throws NoSuchElementException when no row shows the name.
     */
    fun rowNamed(list: RecyclerView, id: Int, name: String): View =
        rows(list).first { it.findViewById<TextView>(id)?.text?.toString() == name }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * performClick returns true only when a click listener ran, so a tap on a view without one
     * fails the test.
     */
    fun View.tap(id: Int) = assertTrue(findViewById<View>(id).performClick())

    fun json(s: String): JsonObject = JsonParser.parseString(s).asJsonObject
}

class SchoolTest : SchoolAreaTest() {

    /** A course named [name] (made unique) with one lesson per text; returns (name, idCourse). */
    private fun course(name: String, weeks: Int, free: Boolean = true,
                       texts: List<String> = listOf("Текст задания 1", "Текст задания 2")): Pair<String, Long> {
        // A suffix from nanoTime modulo 100000 keeps names apart, giving for example "Английский
        // 12345". Each lesson gets the same three-byte audio and code words w0, w1 and so on.
        val unique = "$name ${System.nanoTime() % 100000}"
        val lessons = JsonArray()
        texts.forEachIndexed { n, text ->
            lessons.add(JsonObject().apply {
                addProperty("textLesson", text); addProperty("audioLesson", b64(byteArrayOf(1, 2, 3))); addProperty("codeWord", "w$n")
            })
        }
        // The doubled backslash leaves \n in the JSON, which parses to a line break; the lesson
        // screen shows that as two lines. The course picture is the fixed bytes of pngBytes.
        return unique to server.addCourse(json("""{"course": "$unique", "courseInfo": "О курсе\\nвторая строка",
            "courseWeekCount": $weeks, "isFree": $free}"""), lessons, pngBytes())
    }

    /** Enrols the watch through the API, as a finished enrolment would. */
    private fun enrol(courseId: Long) = app.apiClient.studentToSchool(app.userContext.sessionId, SchoolDTO().apply {
        idCourse = courseId; trackerId = watch; timeZone = TimeZone.MOSCOW
        sendLessonTime = listOf(SendLessonTime().apply { dayOfWeek = Calendar.MONDAY; hourOfDay = 9 })
    })

    /**
     * Any failure of the call is read as "not enrolled", so a missing student and a failed request
     * both give null.
     */
    private fun student(courseId: Long): SchoolDTO? = try {
        app.apiClient.getStudentByTrackerIdAndCourseId(app.userContext.sessionId, watch, courseId)
    } catch (e: Exception) { null }

    /** Picks item [index] of the list dialog titled [title]; returns the items it offered. */
    private fun pick(title: String, index: Int): List<String> {
        val dialog = alertTitled(title)
        // The items are read before the click, so the caller sees what the dialog offered.
        val items = shadowOf(dialog).items.map { it.toString() }
        shadowOf(dialog).clickOnItem(index)
        return items
    }

    /** Menu → School → "Happy Intellect School" → the tracker row named [tracker] → the course list. */
    private fun openCourses(tracker: String = "Маша"): CoursesFragment {
        openSchool().requireView().tap(R.id.school_happy_intellect_school_layout)
        rowNamed(dialogList("tracker_selector", R.id.school_tracker_selector_list), R.id.school_tracker_name, tracker).performClick()
        return top()
    }

    private fun openLesson(courses: CoursesFragment, name: String): LessonFragment {
        val list = courses.requireView().findViewById<RecyclerView>(R.id.courses_recycler_view)
        // The row is looked up only after the adapter has items.
        waitUntil("courses") { (list.adapter?.itemCount ?: 0) > 0 }
        rowNamed(list, R.id.course_item_name, name).performClick()
        return top()
    }

    @Test
    fun choosingATrackerListsItsCoursesAndACourseOpensItsLessonScreen() {
        login()
        val (name, _) = course("Английский", 1)
        val (enrolled, enrolledId) = course("Чтение", 1)
        enrol(enrolledId)
        val courses = openCourses()
        val list = courses.requireView().findViewById<RecyclerView>(R.id.courses_recycler_view)
        waitUntil("courses") { (list.adapter?.itemCount ?: 0) > 0 }
        assertTrue(texts(list, R.id.course_item_name).containsAll(listOf(name, enrolled)))
        // Only the enrolled course shows its status view.
        assertTrue(rowNamed(list, R.id.course_item_name, enrolled).shown(R.id.course_item_status))
        assertFalse(rowNamed(list, R.id.course_item_name, name).shown(R.id.course_item_status))

        val lesson = openLesson(courses, name)
        assertEquals(name, lesson.requireView().findViewById<TextView>(R.id.lesson_bar_label).text.toString())
        assertEquals("О курсе\nвторая строка", lesson.requireView().findViewById<TextView>(R.id.lesson_description).text.toString())
        val example = lesson.requireView().findViewById<RecyclerView>(R.id.lesson_example_task)
        waitUntil("example task") { (example.adapter?.itemCount ?: 0) == 1 }
        // A course that is not enrolled shows one example task, its first lesson.
        assertEquals("Задание №1", texts(example, R.id.lesson_task_name).single())
    }

    @Test
    fun theTrackerPickerOffersEveryTrackerButKeyFobsPlusTheParentsEntry() {
        login()
        openSchool().requireView().tap(R.id.school_happy_intellect_school_layout)
        // The OBBEVAN_P key fob is left out of the picker, and the parents' entry follows the
        // trackers.
        assertEquals(listOf("Маша", "Для родителей"), texts(dialogList("tracker_selector", R.id.school_tracker_selector_list), R.id.school_tracker_name))
    }

    @Test
    fun twoDaysAndHoursWithNeighboursBlockedEnrolTheTracker() {
        login()
        val (name, id) = course("Математика", 2)
        val v = openLesson(openCourses(), name).requireView()
        // A courseWeekCount of 2 gives the two-day layout; 1 and 3 give the one-day and three-day
        // layouts in the tests below.
        assertTrue(v.shown(R.id.lesson_two_days_layout))
        v.tap(R.id.lesson_first_day)
        pick("Выберите день недели", 2)
        pick("Выберите час", 5)
        // Hours run in half-hour steps from 06:00, so index 5 is 06:00 plus 5 × 30 min, which is
        // 08:30. Day index 2 of the full list is Wednesday.
        assertEquals("Среда, в 08:30", v.text(R.id.lesson_first_day))
        // Confirm stays hidden until both days are chosen.
        assertFalse(v.shown(R.id.lesson_confirm))

        v.tap(R.id.lesson_second_day)
        // After Wednesday, the day itself and both neighbours (Tuesday, Thursday) are left out.
        // Hour index 30 is 06:00 plus 15 h, which is 21:00.
        assertEquals(listOf("Понедельник", "Пятница", "Суббота", "Воскресенье"), pick("Выберите день недели", 2))
        pick("Выберите час", 30)
        assertEquals("Суббота, в 21:00", v.text(R.id.lesson_second_day))
        v.tap(R.id.lesson_confirm)
        waitUntil("enrolled") { v.shown(R.id.lesson_delete) }
        assertFalse(v.shown(R.id.lesson_confirm))
        // Times are stored as Calendar day constants with the hour and the minute (30 or 0).
        assertEquals(listOf(Triple(Calendar.WEDNESDAY, 8, 30), Triple(Calendar.SATURDAY, 21, 0)),
            student(id)!!.sendLessonTime.map { Triple(it.dayOfWeek, it.hourOfDay, it.minuteOfDay) })
    }

    @Test
    fun choosingTheFirstDayAgainClearsTheSecondAndOffersEveryDay() {
        login()
        val (name, _) = course("Физика", 2)
        val v = openLesson(openCourses(), name).requireView()
        v.tap(R.id.lesson_first_day); pick("Выберите день недели", 0); pick("Выберите час", 0)
        // The first day is Monday, so Sunday, Monday and Tuesday are blocked and index 0 of the
        // second list is Wednesday.
        v.tap(R.id.lesson_second_day); pick("Выберите день недели", 0); pick("Выберите час", 0)
        assertEquals("Среда, в 06:00", v.text(R.id.lesson_second_day))
        assertTrue(v.shown(R.id.lesson_confirm))

        v.tap(R.id.lesson_first_day)
        assertEquals("Выбрать", v.text(R.id.lesson_second_day))
        assertFalse(v.shown(R.id.lesson_confirm))
        // Choosing the first day again resets the second and offers all seven days anew.
        assertEquals(7, pick("Выберите день недели", 6).size)
    }

    @Test
    fun oneDayAndThreeDayCoursesSendTheirChosenTimes() {
        login()
        val (one, oneId) = course("Логика", 1)
        val (three, threeId) = course("Музыка", 3)
        val courses = openCourses()

        var v = openLesson(courses, one).requireView()
        assertTrue(v.shown(R.id.lesson_one_day_layout))
        // Day index 6 is Sunday and hour index 1 is 06:30.
        v.tap(R.id.lesson_one_day); pick("Выберите день недели", 6); pick("Выберите час", 1)
        assertEquals("Воскресенье, в 06:30", v.text(R.id.lesson_one_day))
        v.tap(R.id.lesson_confirm)
        waitUntil("one-day enrolment") { v.shown(R.id.lesson_delete) }
        assertEquals(listOf(Triple(Calendar.SUNDAY, 6, 30)),
            student(oneId)!!.sendLessonTime.map { Triple(it.dayOfWeek, it.hourOfDay, it.minuteOfDay) })
        // Returns to the course list so the same CoursesFragment opens the next course.
        map.supportFragmentManager.popBackStackImmediate()

        v = openLesson(courses, three).requireView()
        assertTrue(v.shown(R.id.lesson_three_day_layout))
        v.tap(R.id.lesson_three_day)
        // A three-day course offers two fixed day sets. Index 1 picks Tuesday, Thursday, Saturday,
        // and hour indices 0, 2 and 3 give 06:00, 07:00 and 07:30.
        assertEquals(listOf("Понедельник, среда, пятница", "Вторник, четверг, суббота"), pick("Выберите дни недели", 1))
        pick("Выберите время для первого дня", 0)
        pick("Выберите время для второго дня", 2)
        pick("Выберите время для третьего дня", 3)
        assertEquals("Вторник в 06:00, Четверг в 07:00, Суббота в 07:30", v.text(R.id.lesson_three_day))
        v.tap(R.id.lesson_confirm)
        waitUntil("three-day enrolment") { v.shown(R.id.lesson_delete) }
        assertEquals(listOf(Triple(Calendar.TUESDAY, 6, 0), Triple(Calendar.THURSDAY, 7, 0), Triple(Calendar.SATURDAY, 7, 30)),
            student(threeId)!!.sendLessonTime.map { Triple(it.dayOfWeek, it.hourOfDay, it.minuteOfDay) })
    }

    @Test
    fun aPremiumCourseAsksToSubscribeFirstThenEnrols() {
        // Splices a subscription price into the profile; the prompt quotes it.
        login(""", "courseSubPrice": 199""")
        val (name, id) = course("Шахматы", 1, free = false)
        val v = openLesson(openCourses(), name).requireView()
        v.tap(R.id.lesson_one_day); pick("Выберите день недели", 0); pick("Выберите час", 0)
        v.tap(R.id.lesson_confirm)
        val prompt = alertTitled("Эта программа доступна с тарифом 'Премиум'")
        assertEquals("Активировать платную подписку стоимостью 199 рублей в месяц?", shadowOf(prompt).message.toString())
        // Nothing is enrolled while the prompt is open.
        assertEquals(null, student(id))

        prompt.press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("enrolled") { v.shown(R.id.lesson_delete) }
        // Accepting turns on the subscription on the profile and then enrols for the chosen
        // Monday.
        assertTrue(server.profile(phone).get("courseSub").asBoolean)
        assertEquals(Calendar.MONDAY, student(id)!!.sendLessonTime.single().dayOfWeek)
    }

    @Test
    fun deleteRemovesTheTrackerFromTheCourseAndReturnsToTheList() {
        login()
        val (name, id) = course("История", 1)
        enrol(id)
        val courses = openCourses()
        val v = openLesson(courses, name).requireView()
        waitUntil("enrolled course screen") { v.shown(R.id.lesson_delete) }
        v.tap(R.id.lesson_delete)
        // Delete returns to the very CoursesFragment that opened the lesson, not a new one.
        waitUntil("back on the list") { top<Fragment>() === courses }
        assertEquals(null, student(id))
        val list = courses.requireView().findViewById<RecyclerView>(R.id.courses_recycler_view)
        waitUntil("list reloaded") { !rowNamed(list, R.id.course_item_name, name).shown(R.id.course_item_status) }
    }

    @Test
    fun sentLessonsPlayMarkDoneAndResendReachTheServer() {
        // Every media file reports 65000 ms, which the row shows as "01:05".
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(65000, 0) }
        login()
        val (name, id) = course("Природа", 1)
        enrol(id)
        // Two lessons are sent; the first one's sendedId is kept to check the completion.
        val first = server.sendLesson(watch, id).get("sendedId").asLong
        server.sendLesson(watch, id)
        val v = openLesson(openCourses(), name).requireView()
        waitUntil("sent lessons button") { v.shown(R.id.lesson_sent_lessons_button) }
        v.tap(R.id.lesson_sent_lessons_button)
        val list = v.findViewById<RecyclerView>(R.id.lesson_sent_tasks)
        waitUntil("sent lessons") { (list.adapter?.itemCount ?: 0) == 2 }
        assertEquals(listOf("Задание №1", "Задание №2"), texts(list, R.id.lesson_task_name))

        rows(list)[0].tap(R.id.lesson_task_play_stop)
        waitUntil("playing") { rows(list)[0].text(R.id.lesson_task_audio_length) == "01:05" }
        // The played audio is cached under the course id and lesson number 1.
        assertTrue(File(map.cacheDir, "lesson_audio_${id}_1").exists())

        rows(list)[0].tap(R.id.lesson_task_complete)
        waitUntil("done") { rows(list)[0].text(R.id.lesson_task_complete) == "Задание выполнено" }
        assertTrue(app.apiClient.getSendedLessons(app.userContext.sessionId, watch, id).single { it.sendedId == first }.isFinished)

        rows(list)[1].tap(R.id.lesson_task_resend)
        val confirm = latestDialog() as AlertDialog
        assertEquals("Задание будет отправлено повторно.", shadowOf(confirm).message.toString())
        confirm.press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("resend toast") { latestToast() == "Задание отправлено повторно." }
        val sent = server.sentToTracker(watch).last().asJsonObject
        assertEquals("reSendLessonMessageToTracker", sent.get("command").asString)
        // Resending the second row sends the resend command with lessonNumber 2 to the watch.
        assertEquals(2, sent.get("lessonNumber").asInt)
    }

    @Test
    fun aLessonTextOver250CharactersIsCutAndATapShowsItAll() {
        login()
        val long = "б".repeat(300)
        // The doubled backslash leaves \n escapes in the JSON, giving 230 letters and 15 line
        // breaks: 245 characters, under the 250 cut.
        val withBreaks = "а".repeat(230) + "\\n".repeat(15)
        val (name, id) = course("Литература", 1, texts = listOf(long, withBreaks))
        enrol(id)
        server.sendLesson(watch, id); server.sendLesson(watch, id)
        val v = openLesson(openCourses(), name).requireView()
        v.tap(R.id.lesson_sent_lessons_button)
        val list = v.findViewById<RecyclerView>(R.id.lesson_sent_tasks)
        waitUntil("sent lessons") { (list.adapter?.itemCount ?: 0) == 2 }
        // The 300-letter text shows its first 250 letters followed by "...". A tap on the card
        // shows it whole.
        assertEquals("б".repeat(250) + "...", rows(list)[0].text(R.id.lesson_task_description))
        rows(list)[0].tap(R.id.lesson_task_card)
        assertEquals(long, rows(list)[0].text(R.id.lesson_task_description))
        assertEquals("а".repeat(230) + System.lineSeparator().repeat(15), rows(list)[1].text(R.id.lesson_task_description))
    }

    @Test
    fun aRowReboundToAnotherLessonShowsThatLessonsStateAndTaps() {
        login()
        val (name, id) = course("Музыка", 1, texts = listOf("в".repeat(300), "Короткое задание"))
        enrol(id)
        // The first sent lesson, the 300-letter one, is marked complete and the second stays open.
        app.apiClient.setCompleteLesson(app.userContext.sessionId, server.sendLesson(watch, id).get("sendedId").asLong)
        server.sendLesson(watch, id)
        val v = openLesson(openCourses(), name).requireView()
        v.tap(R.id.lesson_sent_lessons_button)
        val list = v.findViewById<RecyclerView>(R.id.lesson_sent_tasks)
        waitUntil("sent lessons") { (list.adapter?.itemCount ?: 0) == 2 }
        val (done, open) = rows(list)
        // As a recycled row: the long finished lesson's row takes the short open one and the other way round.
        val adapter = list.adapter as LessonsListAdapter
        adapter.bindViewHolder(list.getChildViewHolder(done) as LessonsListAdapter.LessonsListViewHolder, 1)
        adapter.bindViewHolder(list.getChildViewHolder(open) as LessonsListAdapter.LessonsListViewHolder, 0)
        // After the swap, the finished lesson's row shows the open lesson's button text and its
        // full short text.
        assertEquals("Отметить выполненным", done.text(R.id.lesson_task_complete))
        done.findViewById<View>(R.id.lesson_task_card).performClick()
        assertEquals("Короткое задание", done.text(R.id.lesson_task_description))
        // The open lesson's row, now bound to the finished lesson, has no click action on its
        // complete button.
        assertFalse(open.findViewById<View>(R.id.lesson_task_complete).performClick())
    }

    @Test
    fun leavingTheSchoolScreenWhileItsProfileLoadsIsQuiet() {
        login()
        map.click(R.id.map_nav_menu)
        val menu = top<MenuFragment>()
        val trackers = app.userContext.userProfile.trackers
        // The trackers are put back once SchoolFragment is on top; the test passes if leaving and
        // settling raise nothing.
        app.userContext.userProfile.trackers = null                  // the profile is not loaded yet
        menu.requireView().tap(R.id.menu_school)
        top<SchoolFragment>()
        app.userContext.userProfile.trackers = trackers
        map.supportFragmentManager.popBackStackImmediate()           // Back while it loads
        settle()
    }

    @Test
    fun theTrackerPickerClosesWhenTheScreenIsRebuiltUnderIt() {
        login()
        openSchool().requireView().tap(R.id.school_happy_intellect_school_layout)
        dialogList("tracker_selector", R.id.school_tracker_selector_list)
        // The test passes if rebuilding the activity under the open picker and settling raise
        // nothing.
        map.recreate()                                               // the phone is turned
        settle()
    }

    @Test
    fun aFailedCourseListShowsTheErrorToast() {
        login()
        // The course list request fails with this session id and shows the error toast.
        app.userContext.sessionId = "expired"
        openCourses()
        waitUntil("error toast") { latestToast()?.startsWith("Ошибка при обновлении данных.") == true }
    }

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    /**
     * Fixed image bytes used as each seeded course's picture.
     */
    private fun pngBytes(): ByteArray = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC")
}
