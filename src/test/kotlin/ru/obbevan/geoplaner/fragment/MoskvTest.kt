/*
 * Tests the school card reached through Menu, School and the school-service row. It covers the
 * child selector, and the events and finance pages with day buttons, load-more, filters, retry
 * after a failed request and a purchase's details dialog. It also covers the diary, homework,
 * marks and schedule pages. openSchoolCard seeds the service data for a fresh parent phone,
 * requests a token and logs in with profile fields that tie the watch to the contract, then
 * follows the UI to the card. page selects a tab and waits for its fragment. Requests are made to
 * fail by swapping isppToken for a wrong value, which is restored before retrying.
 */
package ru.obbevan.geoplaner.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.MoskvEventsAdapter
import ru.obbevan.geoplaner.adapter.MoskvPaymentsAdapter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MoskvTest : SchoolAreaTest() {

    /**
     * The seeded events, purchases and balance are keyed by this contract id, and the login
     * profile uses the same id.
     */
    private val contract = 5550001L

    /** [hour]:[minute] of today plus [days]. */
    private fun at(days: Int, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        // Example: at(-1, 9) is yesterday at 09:00:00.000 local time; zeroing seconds and
        // milliseconds makes times format as whole minutes.
        add(Calendar.DAY_OF_YEAR, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * evtDateTime is in milliseconds; the tests below show direction 0 as Вход, 1 as Выход and 5
     * as Проход запрещён.
     */
    private fun event(time: Long, direction: Int) = """{"evtDateTime": $time, "direction": $direction, "cardType": "Часы", "client": "Петя"}"""
    /**
     * orderDate is in seconds, hence time / 1000. The sum is in kopecks, so 12345 shows as 123.45,
     * and the id is the time modulo 100000. The tests show type 1 as Пополнение with a plus and
     * type 2 as Списание with a minus.
     */
    private fun purchase(time: Long, type: Int, kopecks: Int) =
        """{"orderDate": ${time / 1000}, "transactionType": $type, "transactionSum": $kopecks, "idOfTransaction": ${time % 100000}}"""

    /**
     * The school card of a watch activated for Moskvyonok, with [events] and [purchases] at the
     * Iteko stand-in, opened as a user would: Menu → School → Moskvyonok → the child's row.
     */
    private fun openSchoolCard(events: List<String> = emptyList(), purchases: List<String> = emptyList()): MoskvInfoFragment {
        // A fresh parent phone per card keeps each test's data apart on the server.
        val parent = newPhone()
        // totalBalance 12345 with both reserves at 0 is what the finance page shows as 123.45.
        server.setItekoData(parent, json("""{"children": [{"firsName": "Петя", "surName": "Иванов", "contractID": $contract,
            "groupName": "5А"}], "events": {"$contract": [${events.joinToString()}]},
            "purchases": {"$contract": [${purchases.joinToString()}]},
            "balance": {"$contract": {"totalBalance": 12345, "fallbackReserve": 0, "preordersReserve": 0}}}"""))
        // Must come before login, since the login profile embeds the last token the server issued
        // for this phone.
        app.apiClient.requestItekoToken(parent)
        // The card's own balance of 100 set here is what the finance page keeps when the balance
        // request fails.
        login(""", "isppLoginPhone": "$parent", "isppToken": "${server.lastItekoToken(parent)}"""",
            """, "isppContractId": $contract, "trackerUID": 777, "isppChildName": "Иванов Петя", "isppGroupName": "5А",
            "isppContractBalance": 100""")
        openSchool().requireView().tap(R.id.school_moskv_layout)
        // The selector shows first name then surname, while the header below shows surname first,
        // as stored in isppChildName.
        val selector = dialogList("moskv_tracker_selector", R.id.moskv_tracker_selector_list)
        assertEquals(listOf("Петя Иванов"), texts(selector, R.id.moskv_child_name))
        rowNamed(selector, R.id.moskv_child_name, "Петя Иванов").performClick()
        val info = top<MoskvInfoFragment>()
        // Waits for the pager adapter so the tabs exist before page() looks them up.
        waitUntil("tabs") { info.requireView().findViewById<ViewPager>(R.id.moskv_info_view_pager).adapter != null }
        assertEquals("Иванов Петя", info.requireView().text(R.id.txt_moskv_name))
        return info
    }

    @Test
    fun aOneWordChildNameIsListedAsItIs() {
        // Logs in without a school token; the one-word isppChildName appears unchanged in the
        // selector.
        login("", """, "isppContractId": $contract, "trackerUID": 777, "isppChildName": "Петя", "isppGroupName": "5А"""")
        openSchool().requireView().tap(R.id.school_moskv_layout)
        assertEquals(listOf("Петя"), texts(dialogList("moskv_tracker_selector", R.id.moskv_tracker_selector_list), R.id.moskv_child_name))
    }

    /** Selects the tab titled [title] and returns its page once its view exists. */
    private inline fun <reified T : Fragment> MoskvInfoFragment.page(title: String): T {
        val tabs = requireView().findViewById<TabLayout>(R.id.moskv_info_tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == title }.select()
        // Waits for the page's view as well as the fragment, because callers read widgets through
        // requireView().
        waitUntil("page $title") { childFragmentManager.fragments.any { it is T && it.view != null } }
        return childFragmentManager.fragments.first { it is T } as T
    }

    private fun eventTimes(list: RecyclerView) =
        (list.adapter as MoskvEventsAdapter).events.map { SimpleDateFormat("HH:mm", Locale("ru")).format(it.evtDateTime) }

    /**
     * Formats noon of today plus offset as dd.MM.yyyy, the form of the page's date label.
     */
    private fun day(offset: Int) = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(at(offset, 12)))

    @Test
    fun eventsOfADayShowNewestFirstAndDayButtonsAndLoadMoreMoveTheWindow() {
        val info = openSchoolCard(events = listOf(event(at(0, 8), 0), event(at(0, 15, 30), 1), event(at(-1, 9), 5)))
        val v = info.page<MoskvEventsFragment>("События").requireView()
        val list = v.findViewById<RecyclerView>(R.id.moskv_events_list)
        // Today's two events appear newest first; yesterday's 09:00 event is not loaded yet.
        waitUntil("today's events") { eventTimes(list) == listOf("15:30", "08:00") }
        assertEquals(listOf("15:30", "08:00"), texts(list, R.id.moskv_event_time))
        assertEquals(listOf("Выход", "Вход"), texts(list, R.id.moskv_event_item_description))
        assertEquals(day(0), v.text(R.id.moskv_events_calendar_selector_date))

        v.tap(R.id.moskv_events_calendar_previous)
        waitUntil("yesterday's events") { eventTimes(list) == listOf("09:00") }
        assertEquals(listOf("Проход запрещён"), texts(list, R.id.moskv_event_item_description))
        assertEquals(day(-1), v.text(R.id.moskv_events_calendar_selector_date))
        v.tap(R.id.moskv_events_calendar_next)
        waitUntil("today again") { eventTimes(list) == listOf("15:30", "08:00") }

        // The last row is the footer; its load-more appends the day before, so yesterday's 09:00
        // follows today's events.
        rows(list).last().tap(R.id.moskv_events_list_footer_more_load)
        waitUntil("one more day") { eventTimes(list) == listOf("15:30", "08:00", "09:00") }
    }

    @Test
    fun aRefusedEventsRequestShowsRetryWhichReloadsTheDay() {
        val info = openSchoolCard(events = listOf(event(at(0, 8), 0), event(at(-1, 9), 5)))
        val v = info.page<MoskvEventsFragment>("События").requireView()
        val list = v.findViewById<RecyclerView>(R.id.moskv_events_list)
        waitUntil("today's events") { eventTimes(list) == listOf("08:00") }
        rows(list).last().tap(R.id.moskv_events_list_footer_more_load)
        waitUntil("the day before too") { eventTimes(list) == listOf("08:00", "09:00") }

        val token = app.userContext.userProfile.isppToken
        // With a wrong token the next load-more fails, and the footer shows its error view.
        app.userContext.userProfile.isppToken = "wrong"
        rows(list).last().tap(R.id.moskv_events_list_footer_more_load)
        waitUntil("error footer") { rows(list).last().shown(R.id.moskv_events_list_footer_error) }

        app.userContext.userProfile.isppToken = token
        rows(list).last().tap(R.id.moskv_events_list_footer_reload)
        // After the token is restored, retry leaves a single day's events in the list: only 09:00.
        waitUntil("the day reloaded") { eventTimes(list) == listOf("09:00") }
    }

    @Test
    fun tappingPreviousTwiceBeforeAnAnswerShowsOnlyTheLastChosenDay() {
        val info = openSchoolCard(events = listOf(event(at(0, 8), 0), event(at(-1, 9), 5), event(at(-2, 7), 1)))
        val v = info.page<MoskvEventsFragment>("События").requireView()
        val list = v.findViewById<RecyclerView>(R.id.moskv_events_list)
        waitUntil("today's events") { eventTimes(list) == listOf("08:00") }
        // Two taps before any answer; once the answers arrive, only the last chosen day may be
        // shown.
        v.tap(R.id.moskv_events_calendar_previous)
        v.tap(R.id.moskv_events_calendar_previous)
        waitUntil("the day before yesterday") { "07:00" in eventTimes(list) }
        // After settle, an answer for the skipped day must not have replaced or joined the list.
        settle()
        assertEquals(listOf("07:00"), eventTimes(list))
    }

    private fun sums(list: RecyclerView) = (list.adapter as MoskvPaymentsAdapter).payments.map { it.transactionSum }

    @Test
    fun financeShowsTheBalanceAndTheDaysPurchasesFilteredByIncomeOrExpense() {
        val info = openSchoolCard(purchases = listOf(purchase(at(0, 10), 1, 50000), purchase(at(0, 12, 30), 2, 12345),
            purchase(at(-1, 9), 2, 700)))
        val v = info.page<MoskvPaymentsFragment>("Финансы").requireView()
        val list = v.findViewById<RecyclerView>(R.id.moskv_payments_list)
        waitUntil("balance") { v.text(R.id.moskv_payments_balance) == "123.45" }
        // Today's purchases appear newest first: the 12:30 expense of 12345 before the 10:00
        // income of 50000; yesterday's 700 is left out.
        waitUntil("the day's purchases") { sums(list) == listOf(12345, 50000) }
        assertTrue(v.findViewById<RadioButton>(R.id.rg_type_all).isChecked)
        // Amounts keep the minus for expense and plus for income, and 50000 kopecks shows as +500
        // with no decimals.
        assertEquals(listOf("-123.45₽", "+500₽"), texts(list, R.id.moskv_payments_sum).map { it.trim() })
        assertEquals(listOf("Списание", "Пополнение"), texts(list, R.id.moskv_payments_item_description))

        // Income keeps type 1 and expense keeps type 2 within the loaded day.
        v.findViewById<RadioButton>(R.id.rg_type_income).performClick()
        waitUntil("income only") { sums(list) == listOf(50000) }
        v.findViewById<RadioButton>(R.id.rg_type_loss).performClick()
        waitUntil("expense only") { sums(list) == listOf(12345) }
    }

    @Test
    fun financeLoadMoreAddsTheDayBeforeAndRetryAfterAnErrorReloadsTheDay() {
        val info = openSchoolCard(purchases = listOf(purchase(at(0, 10), 1, 50000), purchase(at(-1, 9), 2, 700),
            purchase(at(-1, 11), 2, 900)))
        val v = info.page<MoskvPaymentsFragment>("Финансы").requireView()
        val list = v.findViewById<RecyclerView>(R.id.moskv_payments_list)
        waitUntil("the day's purchases") { sums(list) == listOf(50000) }
        rows(list).last().tap(R.id.moskv_payments_list_footer_more_load)
        // The day before is appended newest first: 11:00 (900), then 09:00 (700).
        waitUntil("the day before too") { sums(list) == listOf(50000, 900, 700) }

        val token = app.userContext.userProfile.isppToken
        app.userContext.userProfile.isppToken = "wrong"
        rows(list).last().tap(R.id.moskv_payments_list_footer_more_load)
        waitUntil("error footer") { rows(list).last().shown(R.id.load_more_error) }

        app.userContext.userProfile.isppToken = token
        rows(list).last().tap(R.id.moskv_payments_list_footer_reload)
        // Retry after the failure leaves a single day's purchases, 900 and 700.
        waitUntil("the day reloaded") { sums(list) == listOf(900, 700) }
    }

    @Test
    fun anIncomeFilterHoldsForLoadMoreAfterAnEmptyDayAndOnlyTheLastChosenDayShows() {
        val info = openSchoolCard(purchases = listOf(purchase(at(0, 10), 2, 12345), purchase(at(-1, 9), 1, 700),
            purchase(at(-1, 11), 2, 900), purchase(at(-2, 10), 1, 300)))
        val v = info.page<MoskvPaymentsFragment>("Финансы").requireView()
        val list = v.findViewById<RecyclerView>(R.id.moskv_payments_list)
        waitUntil("the day's purchases") { sums(list) == listOf(12345) }
        // Today has only an expense, so the income filter empties the list.
        v.findViewById<RadioButton>(R.id.rg_type_income).performClick()
        settle()
        assertEquals(emptyList<Int>(), sums(list))
        // Load-more from an empty filtered day still steps back one day, and the filter still
        // holds: of 700 (income) and 900 (expense) only 700 stays.
        rows(list).last().tap(R.id.moskv_payments_list_footer_more_load)
        waitUntil("the day before") { sums(list).isNotEmpty() }
        assertEquals(listOf(700), sums(list))

        // Two quick taps move the day back twice; only the income of 300 from two days before
        // today may remain after settle.
        v.tap(R.id.moskv_payments_calendar_previous)
        v.tap(R.id.moskv_payments_calendar_previous)
        waitUntil("two days before") { 300 in sums(list) }
        settle()
        assertEquals(listOf(300), sums(list))
    }

    @Test
    fun aRefusedBalanceKeepsTheCardsOwnAndLeavingBeforeTheAnswersIsQuiet() {
        val info = openSchoolCard(purchases = listOf(purchase(at(0, 10), 1, 50000)))
        val v = info.page<MoskvPaymentsFragment>("Финансы").requireView()
        waitUntil("balance") { v.text(R.id.moskv_payments_balance) == "123.45" }
        val token = app.userContext.userProfile.isppToken
        app.userContext.userProfile.isppToken = "wrong"
        // With a wrong token, the balance request made on changing the day fails, and the label
        // falls back to the card's own 100 from the login profile.
        v.tap(R.id.moskv_payments_calendar_previous)
        settle()
        assertEquals("100", v.text(R.id.moskv_payments_balance))

        app.userContext.userProfile.isppToken = token
        // A valid request is started and the page is left before it answers; settle must then pass
        // without errors from answers that reach a gone page.
        v.tap(R.id.moskv_payments_calendar_previous)
        map.supportFragmentManager.popBackStackImmediate()           // Back before the answers
        settle()
    }

    @Test
    fun aPurchaseOpensItsDetails() {
        val time = at(0, 12, 30)
        val info = openSchoolCard(purchases = listOf(purchase(time, 2, 12345)))
        val payments = info.page<MoskvPaymentsFragment>("Финансы")
        val list = payments.requireView().findViewById<RecyclerView>(R.id.moskv_payments_list)
        waitUntil("the purchase") { sums(list) == listOf(12345) }
        rows(list).first().performClick()

        // The details dialog is a DialogFragment found by the tag payment_details in the page's
        // parent fragment manager.
        waitUntil("details") { (payments.parentFragmentManager.findFragmentByTag("payment_details") as MoskvPaymentDetailsDialogFragment?)?.dialog?.isShowing == true }
        val d = (payments.parentFragmentManager.findFragmentByTag("payment_details") as MoskvPaymentDetailsDialogFragment).dialog!!
        assertEquals("Списание", d.findViewById<TextView>(R.id.moskv_payment_details_order_type).text.toString())
        // The details date puts three spaces between the date and the time.
        assertEquals(SimpleDateFormat("dd.MM.yyyy   HH:mm", Locale("ru")).format(Date(time)),
            d.findViewById<TextView>(R.id.moskv_payment_details_order_date).text.toString())
        // The sum 12345 shows as 123.45 руб, and a type 2 purchase reads Списание, paid by card.
        assertEquals("123.45 руб", d.findViewById<TextView>(R.id.moskv_payment_details_order_sum).text.toString())
        assertEquals("оплачено картой", d.findViewById<TextView>(R.id.moskv_payment_details_order_paid_by).text.toString())
    }

    /** Opens the date picker of a page and picks the day of [time]. */
    private fun pickDate(page: View, selector: Int, time: Long) {
        page.tap(selector)
        // These pages use the platform DatePickerDialog, found as the latest dialog Robolectric
        // recorded.
        waitUntil("date picker") { ShadowDialog.getLatestDialog() is DatePickerDialog && ShadowDialog.getLatestDialog().isShowing }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val c = Calendar.getInstance().apply { timeInMillis = time }
        // Calendar months and updateDate months are both zero-based, so the values pass through
        // unchanged.
        picker.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun diaryHomeworkMarksAndScheduleShowTheirSampleDays() {
        val info = openSchoolCard()

        val diary = info.page<MoskvDiaryFragment>("Дневник").requireView()
        // Each page starts empty until a day with sample data is picked.
        assertTrue(diary.shown(R.id.moskv_diary_list_empty))
        pickDate(diary, R.id.moskv_diary_calendar_selector_layout, 1569693368000)
        val diaryList = diary.findViewById<RecyclerView>(R.id.moskv_diary_list)
        waitUntil("diary") { diary.shown(R.id.moskv_diary_list) }
        // The picked day holds twelve diary entries, the first being Математика.
        assertEquals(12, texts(diaryList, R.id.moskv_diary_list_item_title).size)
        assertEquals("Математика", texts(diaryList, R.id.moskv_diary_list_item_title).first())

        val homework = info.page<MoskvHomeworkFragment>("Домашние задания").requireView()
        assertTrue(homework.shown(R.id.moskv_homework_list_empty))
        pickDate(homework, R.id.moskv_homework_calendar_selector_layout, 1569693368000)
        waitUntil("homework") { homework.shown(R.id.moskv_homework_list) }
        assertEquals("Задачи 4 и 5 в учебнике",
            texts(homework.findViewById(R.id.moskv_homework_list), R.id.moskv_homework_list_item_description).first())

        val marks = info.page<MoskvMarksFragment>("Оценки").requireView()
        assertTrue(marks.shown(R.id.moskv_marks_list_empty))
        // The marks year comes from a fixed timestamp; previous is tapped once per year between it
        // and now, landing on the label (year−1)-year.
        val year = Calendar.getInstance().apply { timeInMillis = 1548375000000 }[Calendar.YEAR]
        repeat(Calendar.getInstance()[Calendar.YEAR] - year) { marks.tap(R.id.moskv_marks_calendar_previous) }
        assertEquals("${year - 1}-$year", marks.text(R.id.moskv_marks_calendar_selector_date))
        val marksRow = rows(marks.findViewById(R.id.moskv_marks_list)).first()
        assertEquals(listOf("Математика", "4", "3", "4", "4", "4"), listOf(R.id.moskv_marks_list_item_subject,
            R.id.moskv_marks_list_item_mark_1, R.id.moskv_marks_list_item_mark_2, R.id.moskv_marks_list_item_mark_3,
            R.id.moskv_marks_list_item_mark_4, R.id.moskv_marks_list_item_mark_final).map { marksRow.text(it) })

        val schedule = info.page<MoskvScheduleFragment>("Расписание").requireView()
        assertTrue(schedule.shown(R.id.moskv_schedule_list_empty))
        // The schedule uses the same fixed timestamp as the marks year.
        pickDate(schedule, R.id.moskv_schedule_calendar_selector_layout, 1548375000000)
        waitUntil("schedule") { schedule.shown(R.id.moskv_schedule_list) }
        val first = rows(schedule.findViewById(R.id.moskv_schedule_list)).first()
        assertEquals(listOf("09:00-09:45", "Математика", "Величины и числовые системы", "4"),
            listOf(R.id.moskv_schedule_list_item_time, R.id.moskv_schedule_list_item_title,
                R.id.moskv_schedule_list_item_description, R.id.moskv_schedule_list_item_mark).map { first.text(it) })
    }
}
