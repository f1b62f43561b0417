/*
 * Shows one course as a fragment: its description, a cached or downloaded banner, a weekly
 * schedule picker, and either an example lesson or the lessons already sent for an existing
 * enrolment. The fragment's fields hold the state that the click listener classes and task classes
 * share: picked dates, free weekdays, the current playback view and one MediaPlayer. Confirming
 * builds a SchoolDTO from sendDates and posts it. The enrolment is then fetched again into
 * premadeSchool, so that deletion has an id. Network calls run on Dispatchers.IO from coroutines
 * started on Dispatchers.Main, and failures are logged to Crashlytics and the Anko logger.
 */
package ru.obbevan.geoplaner.fragment

import android.graphics.BitmapFactory
import android.graphics.drawable.TransitionDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.error
import org.jetbrains.anko.find
import org.jetbrains.anko.indeterminateProgressDialog

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.CoursesDTO
import ru.obbevan.geoplaner.net.entity.LessonsDTO
import ru.obbevan.geoplaner.net.entity.SchoolDTO
import ru.obbevan.geoplaner.net.entity.SendLessonTime
import ru.obbevan.geoplaner.net.entity.SendedLessonDTO
import ru.obbevan.geoplaner.utils.Weekday

class LessonFragment : Fragment() {
    val log = AnkoLogger<LessonFragment>()

    /**
     * Both lazy lookups call requireActivity(), so they must first be read only while the fragment
     * is attached; after that the cached value is reused.
     */
    val apiClient by lazy { (requireActivity().application as Geoplaner).apiClient }
    val userContext by lazy { (requireActivity().application as Geoplaner).userContext }
    /**
     * Created once and shared by the enroll and delete flows, which show it before their network
     * calls and dismiss it on success and on failure.
     */
    val loadingDialog by lazy {
        requireActivity().indeterminateProgressDialog(
            "Пожалуйста, подождите",
            "Загрузка"
        )
    }

    /**
     * Filled from Weekday.values() in declaration order, so index i here matches index i in
     * availableWeekdays and in availableWeekdayList.
     */
    lateinit var weekdays: MutableList<Weekday>
    /**
     * One flag per weekday: 1 means it can still be picked and 0 means it is blocked by
     * updateAvailableWeekdays.
     */
    lateinit var availableWeekdays: ByteArray
    /**
     * Picked lesson times by slot. Only slots 0 to 2 are written in this class, and nulls are
     * dropped when the SchoolDTO is built.
     */
    lateinit var sendDates: Array<SendLessonTime?>

    /**
     * A var, so the creator can swap the callback that runs after enrolling or deleting; it starts
     * as UpdateCoursesListAction.
     */
    lateinit var updateCoursesList: () -> Unit
    /**
     * When true and an enrolment exists, the sent-lessons section is expanded as soon as the view
     * is built.
     */
    var scrollToLast = false

    var trackerId: Long? = null

    /**
     * A non-null value means the user is already enrolled in this course; it switches the screen
     * to enrolment mode throughout onViewCreated.
     */
    var premadeSchool: SchoolDTO? = null

    var course: CoursesDTO? = null

    /**
     * Runs at construction, before any lifecycle callback, so these lateinit fields are never read
     * uninitialised.
     */
    init {
        weekdays = Weekday.values().toMutableList()
        availableWeekdays = byteArrayOf(1, 1, 1, 1, 1, 1, 1)
        sendDates = arrayOfNulls<SendLessonTime>(10)
        updateCoursesList = UpdateCoursesListAction
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_lesson, container, false)

    /**
     * Preconditions: course must be set before the view is created, and the arguments bundle must
     * exist, or the !! and requireArguments calls throw.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getLong returns 0 when the key is missing.
        trackerId = requireArguments().getLong("trackerId")
        // Turns literal backslash-n pairs in the course text into real line breaks for the
        // platform.
        requireView().findViewById<TextView>(R.id.lesson_description).text =
            course!!.courseInfo.replace("\\n", System.getProperty("line.separator")!!)
        getCourseBannerFromCache()
        if (premadeSchool != null) {
            requireView().findViewById<Button>(R.id.lesson_delete).visibility = View.VISIBLE
        }
        // The weekly lesson count picks which of the three schedule layouts is shown; any other
        // count leaves all three hidden. In enrolment mode, premadeSchool.sendLessonTime must hold
        // at least that many entries.
        when (course!!.courseWeekCount) {
            1 -> {
                requireView().find<RelativeLayout>(R.id.lesson_one_day_layout).visibility =
                    View.VISIBLE
                if (premadeSchool != null) {
                    // Copying the saved times into sendDates lets checkIfCanBeSaved and the
                    // pickers start from the existing schedule.
                    sendDates[0] = premadeSchool!!.sendLessonTime[0]
                    requireView().find<TextView>(R.id.lesson_one_day).text = "${
                        Weekday.getByInt(
                            sendDates[0]!!.dayOfWeek
                        ).displayName
                    }, " +
                            "в ${getHourText(
                                sendDates[0]!!.hourOfDay,
                                sendDates[0]!!.minuteOfDay
                            )}"
                }
            }
            2 -> {
                requireView().find<RelativeLayout>(R.id.lesson_two_days_layout).visibility =
                    View.VISIBLE
                if (premadeSchool != null) {
                    sendDates[0] = premadeSchool!!.sendLessonTime[0]
                    sendDates[1] = premadeSchool!!.sendLessonTime[1]
                    requireView().find<TextView>(R.id.lesson_first_day).text =
                        "${Weekday.getByInt(sendDates[0]!!.dayOfWeek).displayName}, " +
                                "в ${getHourText(
                                    sendDates[0]!!.hourOfDay,
                                    sendDates[0]!!.minuteOfDay
                                )}"
                    requireView().find<TextView>(R.id.lesson_second_day).text =
                        "${Weekday.getByInt(sendDates[1]!!.dayOfWeek).displayName}, " +
                                "в ${getHourText(
                                    sendDates[1]!!.hourOfDay,
                                    sendDates[1]!!.minuteOfDay
                                )}"
                }
            }
            3 -> {
                requireView().find<RelativeLayout>(R.id.lesson_three_day_layout).visibility =
                    View.VISIBLE
                if (premadeSchool != null) {
                    sendDates[0] = premadeSchool!!.sendLessonTime[0]
                    sendDates[1] = premadeSchool!!.sendLessonTime[1]
                    sendDates[2] = premadeSchool!!.sendLessonTime[2]
                    requireView().find<TextView>(R.id.lesson_three_day).text =
                        "${Weekday.getByInt(sendDates[0]!!.dayOfWeek).displayName} " +
                                "в ${getHourText(
                                    sendDates[0]!!.hourOfDay,
                                    sendDates[0]!!.minuteOfDay
                                )}, " +
                                "${Weekday.getByInt(sendDates[1]!!.dayOfWeek).displayName} " +
                                "в ${getHourText(
                                    sendDates[1]!!.hourOfDay,
                                    sendDates[1]!!.minuteOfDay
                                )}, " +
                                "${Weekday.getByInt(sendDates[2]!!.dayOfWeek).displayName} " +
                                "в ${getHourText(
                                    sendDates[2]!!.hourOfDay,
                                    sendDates[2]!!.minuteOfDay
                                )}"
                }
            }
        }
        // Listeners go on all four day labels whatever the count, but only labels inside the
        // visible layout can be tapped.
        requireView().find<TextView>(R.id.lesson_one_day)
            .setOnClickListener(AllWeekdaysClickListener(this))
        requireView().find<TextView>(R.id.lesson_first_day)
            .setOnClickListener(FirstDayClickListener(this))
        requireView().find<TextView>(R.id.lesson_second_day)
            .setOnClickListener(SecondDayClickListener(this))
        requireView().find<TextView>(R.id.lesson_three_day)
            .setOnClickListener(WeekVariantsClickListener(this))
        requireView().findViewById<Button>(R.id.lesson_confirm)
            .setOnClickListener(CourseSubscribeClickListener(this))
        // The delete button is only made visible when premadeSchool is set, which
        // deleteTrackerFromSchoolBody requires.
        requireView().findViewById<Button>(R.id.lesson_delete).setOnClickListener {
            deleteTrackerFromSchool()
        }
        requireView().findViewById<TextView>(R.id.lesson_bar_label).text = course!!.course

        requireView().findViewById<ImageView>(R.id.lesson_bar_back).setOnClickListener {
            requireFragmentManager().popBackStackImmediate()
        }

        // Expand/collapse toggle: the arrow rotates to 90 degrees when the section opens and back
        // to 0 when it closes. The controls and sent-lessons sections use the same pattern.
        requireView().findViewById<LinearLayout>(R.id.lesson_description_button).setOnClickListener {
            if (requireView().find<TextView>(R.id.lesson_description).visibility == View.VISIBLE) {
                requireView().find<TextView>(R.id.lesson_description).visibility = View.GONE
                requireView().find<ImageView>(R.id.lesson_description_button_arrow).animate()
                    .rotation(0f).start()
            } else {
                requireView().find<TextView>(R.id.lesson_description).visibility = View.VISIBLE
                requireView().find<ImageView>(R.id.lesson_description_button_arrow).animate()
                    .rotation(90f).start()
            }
        }
        requireView().findViewById<LinearLayout>(R.id.lesson_controls_button).setOnClickListener {
            if (requireView().find<RelativeLayout>(R.id.lesson_controls).visibility == View.VISIBLE) {
                requireView().find<RelativeLayout>(R.id.lesson_controls).visibility = View.GONE
                requireView().find<ImageView>(R.id.lesson_controls_button_arrow).animate()
                    .rotation(0f).start()
            } else {
                requireView().find<RelativeLayout>(R.id.lesson_controls).visibility = View.VISIBLE
                requireView().find<ImageView>(R.id.lesson_controls_button_arrow).animate()
                    .rotation(90f).start()
            }
        }
        // In enrolment mode the example is hidden and replaced by the sent-lessons section, and
        // two sections are reanchored in the RelativeLayout.
        if (premadeSchool != null) {
            requireView().find<RelativeLayout>(R.id.lesson_example_part).visibility = View.GONE
            requireView().find<LinearLayout>(R.id.lesson_sent_lessons_button).visibility =
                View.VISIBLE
            requireView().find<LinearLayout>(R.id.lesson_sent_lessons_button).setOnClickListener {
                if (requireView().find<FrameLayout>(R.id.lesson_sent_list_layout).visibility == View.VISIBLE) {
                    requireView().find<FrameLayout>(R.id.lesson_sent_list_layout).visibility =
                        View.GONE
                    requireView().find<ImageView>(R.id.lesson_sent_lessons_button_arrow).animate()
                        .rotation(0f).start()
                } else {
                    requireView().find<FrameLayout>(R.id.lesson_sent_list_layout).visibility =
                        View.VISIBLE
                    requireView().find<ImageView>(R.id.lesson_sent_lessons_button_arrow).animate()
                        .rotation(90f).start()
                }
            }
            (requireView().find<LinearLayout>(R.id.lesson_controls_layout).layoutParams as RelativeLayout.LayoutParams).apply {
                // Moves the controls below the confirm button, and the description below the
                // lessons list.
                addRule(RelativeLayout.BELOW, R.id.lesson_confirm)
            }
            (requireView().find<LinearLayout>(R.id.lesson_description_layout).layoutParams as RelativeLayout.LayoutParams).apply {
                addRule(RelativeLayout.BELOW, R.id.lessons_layout)
            }
            // Expands the section through its own click handler, so the visibility and the arrow
            // stay in step.
            if (scrollToLast) {
                requireView().find<LinearLayout>(R.id.lesson_sent_lessons_button).callOnClick()
            }
            // Loading starts after the listeners are wired, so the list can fill a section that is
            // already open or closed.
            getSentLessons()
        } else {
            // Without an enrolment, the list header is relabelled and a single example lesson is
            // loaded instead.
            requireView().find<TextView>(R.id.lesson_list_header).text = "Пример задания"
            getExampleLesson()
        }
    }

    /**
     * get course banner from cache and provide it to view, otherwise load it
     */
    private fun getCourseBannerFromCache() {
        // The cache name depends only on the course id and matches the one written by
        // saveBannerToCache, so a banner is downloaded at most once per cache lifetime.
        val image = File(requireActivity().cacheDir, "banner_cached_${course!!.idCourse}")
        if (image.exists()) {
            image.readBytes().let {
                val drawable = RoundedBitmapDrawableFactory.create(
                    resources,
                    BitmapFactory.decodeByteArray(it, 0, it.size)
                )
                drawable.cornerRadius = 16F
                requireView().find<ImageView>(R.id.lesson_banner).setImageDrawable(drawable)
                requireView().find<ProgressBar>(R.id.lesson_banner_progress_bar).visibility =
                    View.GONE
            }
        } else {
            // On a cache miss the work goes to CourseBannerDownloadTask, which gets this fragment.
            GlobalScope.launch(Dispatchers.Main) { CourseBannerDownloadTask(this@LessonFragment).run() }
        }
    }

    /**
     * return list of possible hours
     */
    internal val hoursList get() =
        mutableListOf<String>().apply {
            // Makes half-hour slots from 06:00 to 20:30 and then a single 21:00, 31 entries in
            // all. Single-digit hours get a leading zero, so 6 gives "06:00" and "06:30".
            for (i in 6..21)
                if (i == 21) {
                    add(i.toString() + ":00")
                } else if (i.toString().length == 1) {
                    add("0" + i.toString() + ":00")
                    add("0" + i.toString() + ":30")
                } else {
                    add(i.toString() + ":00")
                    add(i.toString() + ":30")
                }
        }


    /**
     * return correct formatted text of hours
     */
    private fun getHourText(hour: Int, minute: Int): String {
        // Pads each part to two digits: hour 9 and minute 5 give "09:05", and 14 and 30 give
        // "14:30".
        var text = if (hour.toString().length == 1) "0" + hour.toString() + ":" else "$hour:"
        text += if (minute.toString().length == 1) "0" + minute.toString() else "$minute"
        return text
    }


    /**
     * update available weekdays for next dialog pick
     */
    internal fun updateAvailableWeekdays(selectedItem: Int) {
        // Blocks the picked day and its neighbours, with no wrap-around between the ends. Picking
        // 2 clears indices 1, 2 and 3, picking 0 clears 0 and 1, and picking 6 clears 5 and 6.
        availableWeekdays[selectedItem] = 0
        if (selectedItem >= 1)
            availableWeekdays[selectedItem - 1] = 0
        if (selectedItem < availableWeekdays.size - 1)
            availableWeekdays[selectedItem + 1] = 0
    }


    /**
     * return list of weekdays still available for picking
     */
    internal val availableWeekdayList get() = mutableListOf<Weekday>().also { list ->
        for (i in 0..6)
            // Keeps only days whose flag is still 1, in weekday order.
            if (availableWeekdays[i] == 1.toByte())
                list.add(weekdays[i])
    }


    /**
     * make confirm button visible if the first two dates are picked
     */
    internal fun checkIfCanBeSaved() {
        // Both branches reduce to the first two slots being filled. Then confirm is shown and
        // delete is hidden, so a changed schedule must be confirmed before it can be deleted.
        if (premadeSchool != null && sendDates[0] != null && sendDates[1] != null ||
            sendDates[0] != null && sendDates[1] != null
        ) {
            requireView().findViewById<Button>(R.id.lesson_confirm).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.lesson_delete).visibility = View.GONE
        } else {
            requireView().findViewById<Button>(R.id.lesson_confirm).visibility = View.GONE
        }
    }

    /**
     * add student to school
     */
    internal fun addStudentToSchool() {
        // The target is the private suspend overload of the same name, chosen by its SchoolDTO
        // parameter.
        val school = SchoolDTO().apply {
            idCourse = this@LessonFragment.course!!.idCourse
            // Times are sent in slot order, with unfilled slots left out.
            sendLessonTime = sendDates.toList().filterNotNull()
            trackerId = this@LessonFragment.trackerId
            timeZone = userContext.userProfile.timeZone
        }
        GlobalScope.launch(Dispatchers.Main) { addStudentToSchool(school) }
    }

    private fun deleteTrackerFromSchool() {
        GlobalScope.launch(Dispatchers.Main) { deleteTrackerFromSchoolBody() }
    }

    /**
     * get lessons that are already send to user
     */
    private fun getSentLessons() {
        GlobalScope.launch(Dispatchers.Main) { loadSentLessons() }
    }

    /**
     * in case if there is no premade school, get example lesson
     */
    private fun getExampleLesson() {
        GlobalScope.launch(Dispatchers.Main) { ExampleLessonTask(this@LessonFragment).run() }
    }

    /**
     * get audio lesson for playing
     * @param lessonNumber -- number of lesson for which audio is requested
     * @param view -- view where you should play audio
     */
    private fun getAudioLesson(lessonNumber: Int, view: View) {
        GlobalScope.launch(Dispatchers.Main) { downloadAudioLesson(view, lessonNumber) }
    }


    /**
     * mark lesson as completed
     * @param sendedId -- unique id of lessonDTO for identification
     * @param button -- button showing the completion state
     */
    fun setLessonCompleted(sendedId: Long, button: TextView) {
        // SetLessonCompletedTask is passed as the coroutine block itself, so it runs on the main
        // dispatcher.
        GlobalScope.launch(Dispatchers.Main, block = SetLessonCompletedTask(this, sendedId, button))
    }


    /**
     * lesson resent implementation
     * @param lessonNumber -- number of lesson to be sent
     */
    fun resendTask(lessonNumber: Int) {
        // The alert's contents and its confirm action come from ResendTaskAlert, which gets the
        // lesson number.
        requireActivity().alert(
            "Задание будет отправлено повторно.",
            null,
            ResendTaskAlert(this, lessonNumber)
        ).show()
    }


    /**
     * Cast LessonsDTO object to SendedLessonDTO for further usage
     * @param lesson -- input LessonsDTO object
     */
    internal fun lessonToSendedLesson(lesson: LessonsDTO) = SendedLessonDTO().apply {
        // The course id is widened to Long, the type that the cache helpers and SendedLessonDTO
        // use.
        lessonNumber = lesson.lessonCount
        textLesson = lesson.textLesson
        courseId = lesson.courseId.toLong()
    }

    /**
     * The row whose play button is active, or null when nothing is playing. It is shared by the
     * toggle, the completion listener and the download path.
     */
    var currentlyPlaying: View?=null
    var playbackTimer: CountDownTimer?=null
    /**
     * One player is shared by every row, so only one lesson plays at a time. It must be reset to
     * idle before initPlayer can set a new source.
     */
    val mediaPlayer = MediaPlayer()

    /**
     * Audio cache files are named prefix, course id, underscore, lesson number; course 12 lesson 3
     * gives "lesson_audio_12_3".
     */
    val audioCachePrefix = "lesson_audio_"

    /**
     * set play/stop listener for a lesson in tasks list
     * @param lesson -- lesson which will be played
     * @param view -- view which is being played
     */
    fun playAudio(lesson: SendedLessonDTO, view: View) {
        // A three-way toggle. With nothing playing it starts this row. Tapping the playing row
        // stops it. Tapping another row resets the old row's icon, stops it, and starts this one.
        // Each start plays from the cache, or downloads first and plays when done.
        view.findViewById<ImageView>(R.id.lesson_task_play_stop).setOnClickListener {
            if(currentlyPlaying==null) {
                currentlyPlaying = view
                if(checkCache(lesson.courseId, lesson.lessonNumber)){
                    initPlayer(readFromCache(lesson.courseId, lesson.lessonNumber), view)
                    startPlaying()
                }else{
                    getAudioLesson(lesson.lessonNumber, view)
                }
            }else if(currentlyPlaying==view){
                // stopPlaying reads currentlyPlaying, so it is cleared only afterwards.
                stopPlaying()
                currentlyPlaying=null
            }else if(currentlyPlaying!=null && currentlyPlaying!=view){
                (currentlyPlaying!!.findViewById<ImageView>(R.id.lesson_task_play_stop).drawable as TransitionDrawable).resetTransition()
                // Stopping comes before currentlyPlaying is reassigned, so the old row's timer and
                // icon are the ones reset.
                stopPlaying()
                currentlyPlaying=view
                if(checkCache(lesson.courseId, lesson.lessonNumber)){
                    initPlayer(readFromCache(lesson.courseId, lesson.lessonNumber), view)
                    startPlaying()
                }else{
                    getAudioLesson(lesson.lessonNumber, view)
                }
            }
        }
    }

    /**
     * set player
     * @param audio -- audio byte array for playing
     * @param view -- view that will be used for start/stop button
     */
    internal fun initPlayer(audio:ByteArray, view: View){
        // The bytes are written to a temp file because the player is given a file path as its
        // source.
        val audioFile = File.createTempFile("audio_playing",".wav").also { it.writeBytes(audio) }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer.setDataSource(audioFile.absolutePath)
        // At natural end the icon is reset, the active row is cleared and the player returns to
        // idle, ready for the next initPlayer.
        mediaPlayer.setOnCompletionListener {
            (view.findViewById<ImageView>(R.id.lesson_task_play_stop).drawable as TransitionDrawable).resetTransition()
            currentlyPlaying=null
            mediaPlayer.reset()
        }
        // A synchronous prepare, so duration is valid when startPlaying runs right after.
        mediaPlayer.prepare()
    }

    /**
     * start playing audio
     */
    internal fun startPlaying(){
        // Shows the total length as minutes and seconds from the millisecond duration: 125000 ms
        // gives "02:05".
        mediaPlayer.start()
        (currentlyPlaying!!.findViewById<ImageView>(R.id.lesson_task_play_stop).drawable as TransitionDrawable).startTransition(300)
        currentlyPlaying!!.findViewById<TextView>(R.id.lesson_task_audio_length).text = "${
        (String.format("%1$02d", mediaPlayer.duration/1000/60))}:${
        (String.format("%1$02d", (mediaPlayer.duration/1000)%60))}"
        // A new timer is built on every start from the current duration; the previous one is only
        // cancelled in stopPlaying.
        playbackTimer = getPlaybackTimer(mediaPlayer.duration)
        playbackTimer?.start()
    }

    /**
     * stop playing audio
     */
    private fun stopPlaying(){
        // Stop then reset returns the player to idle, so initPlayer can set a new data source.
        mediaPlayer.stop()
        mediaPlayer.reset()
        (currentlyPlaying!!.findViewById<ImageView>(R.id.lesson_task_play_stop).drawable as TransitionDrawable).resetTransition()
        // onFinish is called by hand before cancel, because cancel alone does not run it.
        playbackTimer?.onFinish()
        playbackTimer?.cancel()
    }


    /**
     * timer tracking the playback of audio
     * @param length -- length of audio
     */
    private fun getPlaybackTimer(length:Int) = PlaybackTimer(this, length, length.toLong(), 10)

    /**
     * Uses the same file name as readFromCache and saveToCache, so a lesson saved once is found by
     * the next tap.
     */
    private fun checkCache(courseId:Long, lessonNumber:Int) = File(requireActivity().cacheDir,"${audioCachePrefix}${courseId}_$lessonNumber").exists()

    private fun readFromCache(courseId:Long, lessonNumber:Int) =
        File(requireActivity().cacheDir,"${audioCachePrefix}${courseId}_$lessonNumber").readBytes()

    internal fun saveToCache(courseId:Long, lessonNumber: Int, data:ByteArray){
        File(requireActivity().cacheDir,"${audioCachePrefix}${courseId}_$lessonNumber").writeBytes(data)
    }

    /**
     * Writes the file that getCourseBannerFromCache reads.
     */
    internal fun saveBannerToCache(courseId:Long, image: ByteArray){
        File(requireActivity().cacheDir,"banner_cached_${courseId}").writeBytes(image)
    }


    /**
     * The API call and the follow-up fetch both run on IO. The UI updates resume on the main
     * dispatcher once both return.
     */
    private suspend fun addStudentToSchool(
        school: SchoolDTO
    ) {
        try {
            loadingDialog.show()
            withContext(Dispatchers.IO){
                apiClient.studentToSchool(userContext.sessionId, school)
            }
            // The new enrolment is fetched again so that premadeSchool holds its server id, which
            // deleteTrackerFromSchoolBody needs.
            premadeSchool =
                withContext(Dispatchers.IO){
                    apiClient.getStudentByTrackerIdAndCourseId(
                        userContext.sessionId, trackerId!!, course!!.idCourse)
                }
            loadingDialog.dismiss()

            // Runs after premadeSchool is set. It then swaps confirm for delete, so the screen
            // offers removal of the new enrolment.
            updateCoursesList()
            requireView().findViewById<Button>(R.id.lesson_confirm).visibility = View.GONE
            requireView().findViewById<Button>(R.id.lesson_delete).visibility = View.VISIBLE

        } catch (e: Throwable) {
            // Any failure dismisses the dialog and is only logged: buttons and premadeSchool keep
            // their earlier state.
            loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log(e.toString())
            log.error(e.message)
        }
    }

    /**
     * Requires premadeSchool to be set. On success the courses list is refreshed first, and then
     * this fragment is popped from the back stack.
     */
    private suspend fun deleteTrackerFromSchoolBody() {
        try {
            loadingDialog.show()
            withContext(Dispatchers.IO){
                apiClient.deleteTrackerFromSchool(userContext.sessionId, premadeSchool!!.id)
            }
            updateCoursesList()
            loadingDialog.dismiss()
            requireFragmentManager().popBackStackImmediate()

        } catch (e: Throwable) {
            loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log(e.toString())
            log.error(e.message)
        }
    }

    /**
     * Hides the play icon behind a spinner while the audio is fetched on IO. The audio is then
     * cached under this course's id, the icon is restored, and playback starts at once.
     */
    private suspend fun downloadAudioLesson(view: View, lessonNumber: Int) {
        try {
            view.findViewById<ProgressBar>(R.id.lesson_task_play_stop_loading).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.lesson_task_play_stop).visibility = View.GONE

            val lesson =
                withContext(Dispatchers.IO) {
                    apiClient.getAudioByNumber(
                        userContext.sessionId,
                        course!!.idCourse,
                        lessonNumber
                    )
                }
            // Saved before playback, so the next tap on this lesson is served by checkCache
            // without a new request.
            saveToCache(course!!.idCourse, lessonNumber, lesson.audioLesson)

            view.findViewById<ProgressBar>(R.id.lesson_task_play_stop_loading).visibility = View.GONE
            view.findViewById<ImageView>(R.id.lesson_task_play_stop).visibility = View.VISIBLE

            // currentlyPlaying was already set to this view by playAudio, which startPlaying
            // depends on.
            initPlayer(lesson.audioLesson, view)
            startPlaying()

        } catch (e: Throwable) {
            loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log(e.toString())
            log.error(e.message)
        }
    }

    /**
     * Fixed three-day schedules, each with a display label and days spaced one apart.
     */
    enum class ThreeDayWeekVariants(val desc: String, val weekdays: List<Weekday>) {
        FIRST("Понедельник, среда, пятница", listOf(Weekday.MONDAY, Weekday.WEDNESDAY, Weekday.FRIDAY)),
        SECOND("Вторник, четверг, суббота", listOf(Weekday.TUESDAY, Weekday.THURSDAY, Weekday.SATURDAY))
    }

}
