package ru.obbevan.geoplaner.fragment

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.io.File
import java.util.Timer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.info
import org.jetbrains.anko.startActivity

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.FramesPagerAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ProfileTrackerColor
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.net.entity.ProfileTrackerFrame
import ru.obbevan.geoplaner.net.entity.TrackerGpsUpdateInterval
import ru.obbevan.geoplaner.net.entity.TrackerModel
import ru.obbevan.geoplaner.net.entity.TrackerSoundProfile
import ru.obbevan.geoplaner.utils.Utils

class TrackerSettingsFragment : Fragment() {
    val log = AnkoLogger<TrackerSettingsFragment>()
    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val utils: Utils by lazy { (requireActivity().application as Geoplaner).utils }
    val apiClient: ApiClient by lazy { (requireActivity().application as Geoplaner).apiClient }

    var currentColor = ProfileTrackerColor.RED
    var currentFrame = ProfileTrackerFrame.SIMPLE

    lateinit var tracker: ProfileTrackerDTO
    var photoTempFile: String? = null

    // Список выбираемых цветов
    val colorViews: ArrayList<ImageView> by lazy {
        arrayListOf(requireView().findViewById(R.id.tracker_settings_color_1),
                requireView().findViewById(R.id.tracker_settings_color_2),
                requireView().findViewById(R.id.tracker_settings_color_3))
    }

    // Последняя позиция слайсера фреймов
    var lastPosition = 0
    val dots = mutableListOf<TextView>()
    var timer: Timer? = null

    // Колбэк при изменении данных
    var callback: () -> Unit = {}

    /**
     * Created on first use, so it needs an attached activity at that point.
     */
    val loadingDialog: ProgressDialog by lazy {
        requireActivity().indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_tracker_settings, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs on the main thread because updateData touches views and requires the view to exist.
        GlobalScope.launch(Dispatchers.Main) {
            updateData()
        }
    }

    // Обновление данных о треккере
    fun updateData() {
        log.info("Updating data")
        // The tracker must be loaded from the "trackerid" argument before setFrames and
        // setColorsList run, since both read its image and name.
        tracker = userContext.userProfile.getTracker(requireArguments().getLong("trackerid"))
        if (requireView().findViewById<ViewPager>(R.id.tracker_settings_frames) != null)
            setFrames()
        if (colorViews.isNotEmpty() && colorViews[0] != null)
            setColorsList()
        // Получаем данные о треккере из контекста текущего пользователя
        tracker = userContext.userProfile.getTracker(tracker.trackerId)

        // Проверяем на вхождение трекера в браслеты
        val isBracket = listOf(TrackerModel.OBBEVAN_P_ECO, TrackerModel.OBBEVAN_P)
            .contains(tracker.model)
        // A missing name view means the layout isn't there, and the rest of the method reads views
        // from it, so it stops here.
        if (requireView().findViewById<TextView>(R.id.tracker_settings_name) == null) return
        requireView().findViewById<TextView>(R.id.tracker_settings_name).text = tracker.name
        requireView().findViewById<TextView>(R.id.tracker_settings_name)
            .setOnClickListener {
                requireActivity().startActivity<NameEditActivity>(
                    "trackerId" to tracker.trackerId
                )
            }
        when(tracker.model) {
            TrackerModel.OBBEVAN_P_ECO -> {
                requireView().findViewById<LinearLayout>(R.id.linear_battery_settings).visibility = View.GONE
            }
            TrackerModel.OBBEVAN_P -> {
                requireView().findViewById<LinearLayout>(R.id.linear_battery_settings).visibility = View.GONE
            }
        }
        // The level is truncated, not rounded: 87.9 shows as "87%". A null level shows "N/A".
        requireView().findViewById<TextView>(R.id.tracker_settings_charge).text = tracker.batteryLevel?.toInt()?.let { "$it%" }
            ?: "N/A"
        // Для браслета меняем надпись над идентификатором
        if (isBracket) {
            requireView().findViewById<TextView>(R.id.txt_phone_number_header).text =
                    "Идентификатор браслета"
        }
        // A bracelet's value is an identifier rather than a phone number, so it is shown as is.
        if(isBracket) requireView().findViewById<TextView>(R.id.tracker_settings_phone_number).text = tracker.mobilePhoneNumber
        else requireView().findViewById<TextView>(R.id.tracker_settings_phone_number).text = try {
            PhoneNumberUtil.getInstance().let {
                it.format(it.parse("+${tracker.mobilePhoneNumber}", "RU"), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
            }
        } catch (e: Exception) {
            log.error(e.message)
            tracker.mobilePhoneNumber
        }

        requireView().findViewById<LinearLayout>(R.id.tracker_settings_phone_number_layout)
                .setOnClickListener {
                    // Сохраняем телефон в буфере обмена
                    requireActivity().getSystemService(Context.CLIPBOARD_SERVICE)
                            .let { it as ClipboardManager }
                            .setPrimaryClip(ClipData.newPlainText("OBBEVAN phone number", tracker.mobilePhoneNumber))
                    // Отображаем тост о скопировании
                    if (isBracket) {
                        Toast.makeText(requireActivity(), "Идентификатор OBBEVAN скопирован в буффер обмена",
                                Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(requireActivity(), "Телефонный номер OBBEVAN скопирован в буффер обмена",
                                Toast.LENGTH_SHORT).show()
                    }
                }
        requireView().findViewById<TextView>(R.id.tracker_settings_status).text = tracker.status.displayName
        requireView().findViewById<LinearLayout>(R.id.tracker_settings_status_layout)
                .setOnClickListener {

                    if (isBracket) {
                        requireActivity().alert(
                                "Трекер будет полностью удален из системы, " +
                                        "при удалении трекера никаких действий связанных со кнопкой \"ПАНИКА\" " +
                                        "производиться не будет \n",
                                "Удалить трекер из системы") {
                            positiveButton("Да") {
                                deactivateTracker()
                            }
                            negativeButton("Отмена") {
                            }
                        }.show()
                    } else {
                        requireActivity().alert(
                                "",
                                "Отсоединить трекер ${tracker.name}"
                        ) {
                            items(listOf("Удалить трекер из приложения","Приостановить отслеживание"))
                            { _, item ->
                                when (item) {
                                    0 -> requireActivity().alert(
                                            "Трекер будет полностью удален из системы, " +
                                                    "при удалении трекера никаких действий связанных со кнопкой \"ПАНИКА\" " +
                                                    "производиться не будет \n",
                                            "Удалить трекер из системы") {
                                        // Поведение после нажатия на кнопку подтверждения
                                        positiveButton("Да") {
                                            deactivateTracker()
                                        }
                                        negativeButton("Отмена") {
                                        }
                                    }.show()
                                    1 -> requireActivity().alert(
                                            "Трекер будет отключен от системы при приостановке отслеживания",
                                            "Приостановка отслеживания"
                                    ) {
                                        positiveButton("Приостановить") {
                                            pauseTracker()
                                        }
                                        negativeButton("Отмена") {
                                        }
                                    }.show()
                                }
                            }
                        }.show()
                    }

                }

        // The Moskv row appears only when trackerUID is neither null nor 0 and the model is
        // OBBEVAN_X or a bracelet. A contract id of null or 0 counts as not activated, and the same
        // test decides between the block menu and the SMS activation screen.
        if (tracker.trackerUID != 0L && tracker.trackerUID != null && (tracker.model == TrackerModel.OBBEVAN_X || isBracket)) {
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_moskv_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tracker_settings_moskv).text = when (tracker.isppContractId) {
                null, 0L -> "Не активирован"
                else -> "Активирован"
            }
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_moskv_layout)
                .setOnClickListener {
                    if (tracker.isppContractId != null && tracker.isppContractId != 0L) {
                        // Показываем диалог с предложением заблокировать тариф для умных часов москвенок
                        requireActivity().alert(
                                "Вы можете временно заблокировать тариф для умных часов Москвёнок",
                                "") {
                            items(listOf("Заблокировать тариф Москвёнок"))
                            { _, item ->
                                when (item) {
                                    0 -> requireActivity().alert(
                                            "",
                                            "") {
                                        positiveButton("Да") {
                                            blockSmartWatchMoskv()
                                        }
                                        negativeButton("Отмена") {
                                        }
                                    }.show()
                                }
                            }
                        }.show()
                    } else {
                        // This opens the activation flow and passes the tracker's phonebook along
                        // with the dialog key.
                        requireActivity().startActivity<SMSActivity>("dialog" to "DIALOG SMS ACTIVATE MOSKV",
                                "phonebook" to tracker.phonebook)
                    }
                }
        }

        // The label is looked up from the interval stored on the tracker in seconds, via
        // bySeconds.
        requireView().findViewById<TextView>(R.id.tracker_settings_gps_update).text = TrackerGpsUpdateInterval.bySeconds(
            tracker.gpsUpdateInterval).time

        requireView().findViewById<LinearLayout>(R.id.tracker_settings_gps_update_layout).setOnClickListener {
            requireActivity().alert(
                "Позволяет выбрать интервал, с которым будет отправлена геолокация", "Задать интервал обновления локации"
            ) {
                // Добавляем перечисления интервалов обновления локации
                items(TrackerGpsUpdateInterval.values().toMutableList()) { _, interval, _ ->
                    fun onItemSelected(item: TrackerGpsUpdateInterval) {
                        requireView().findViewById<TextView>(R.id.tracker_settings_gps_update).text = item.time
                        // The chosen interval goes out as the first postPing argument, with 0 as
                        // the second.
                        setTrackerGpsUpdateInterval(item.interval.toLong())
                    }
                    onItemSelected(interval)
                }
            }.show()
        }

        // The checked state is set before the listener is attached, so showing the stored value
        // does not post a change.
        requireView().findViewById<Switch>(R.id.tracker_settings_pedometer).isChecked = tracker.pedometerState ?: false
        requireView().findViewById<Switch>(R.id.tracker_settings_pedometer).setOnCheckedChangeListener { _, b -> setTrackerPedometerState(b) }

        // OBBEVAN_STARKS, OBBEVAN_X and OTHERS get the dialer row, lose the pedometer row and show the
        // sound profile picker.
        if (tracker.model == TrackerModel.OBBEVAN_STARKS || tracker.model == TrackerModel.OBBEVAN_X || tracker.model == TrackerModel.OTHERS) {
            requireView().findViewById<RelativeLayout>(R.id.tracker_settings_dialer_layout).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.tracker_settings_pedometer_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_sound_profile_layout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_sound_profile_layout).setOnClickListener {
                requireActivity().alert(
                    "", "Выберите звуковой профиль БК"
                ) {
                    // Добавляем перечисления профилей звука
                    items(TrackerSoundProfile.values().toMutableList()) { _, profile, _ ->
                        fun onItemSelected(item: TrackerSoundProfile) {
                            // Profile types 1 to 4 have labels; any other type shows an empty
                            // label.
                            requireView().findViewById<TextView>(R.id.tracker_settings_sound_profile).text = when (item.type) {
                                1 -> "Вибрация и звонок"
                                2 -> "Звонок"
                                3 -> "Вибрация"
                                4 -> "Без звука"
                                else -> ""
                            }
                            // Устанавливаем профиль на БК
                            setTrackerSoundProfile(item)
                        }
                        onItemSelected(profile)
                    }
                }.show()
            }
            requireView().findViewById<TextView>(R.id.tracker_settings_sound_profile).text = when (tracker.soundProfile?.let { it.type }) {
                1 -> "Вибрация и звонок"
                2 -> "Звонок"
                3 -> "Вибрация"
                4 -> "Без звука"
                else -> ""
            }
        }

        requireView().findViewById<Switch>(R.id.tracker_settings_dialer).isChecked = tracker.dialingState ?: false
        requireView().findViewById<Switch>(R.id.tracker_settings_dialer).setOnCheckedChangeListener { _, b -> setDialerState(b) }

        // OBBEVAN_X and OTHERS also match the block above; this block sets its listener and label
        // again with the same result.
        if (tracker.model == TrackerModel.OBBEVAN_X || tracker.model == TrackerModel.ZOOMIX || tracker.model == TrackerModel.OTHERS || tracker.model == TrackerModel.T800) {
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_sound_profile_layout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_sound_profile_layout).setOnClickListener {
                requireActivity().alert(
                    "", "Выберите звуковой профиль БК"
                ) {
                    // Добавляем перечисления профилей звука
                    items(TrackerSoundProfile.values().toMutableList()) { _, profile, _ ->
                        fun onItemSelected(item: TrackerSoundProfile) {
                            requireView().findViewById<TextView>(R.id.tracker_settings_sound_profile).text = when (item.type) {
                                1 -> "Вибрация и звонок"
                                2 -> "Звонок"
                                3 -> "Вибрация"
                                4 -> "Без звука"
                                else -> ""
                            }
                            // Устанавливаем профиль на БК
                            setTrackerSoundProfile(item)
                        }
                        onItemSelected(profile)
                    }
                }.show()
            }
            requireView().findViewById<TextView>(R.id.tracker_settings_sound_profile).text = when (tracker.soundProfile?.let { it.type }) {
                1 -> "Вибрация и звонок"
                2 -> "Звонок"
                3 -> "Вибрация"
                4 -> "Без звука"
                else -> ""
            }
        }

        // This comes after both sound profile blocks, so SH991 stays hidden even if an earlier
        // block made the row visible.
        if (tracker.model == TrackerModel.SH991) {
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_sound_profile_layout).visibility = View.GONE
        }

        requireView().findViewById<RelativeLayout>(R.id.tracker_settings_phonebook_layout)
                .setOnClickListener { toPhonebook() }
        requireView().findViewById<RelativeLayout>(R.id.tracker_settings_alarms_layout)
                .setOnClickListener { toAlarms() }

        requireView().findViewById<TextView>(R.id.tracker_settings_find_obbevan).setOnClickListener { sendFindObbevanCommand() }
        requireView().findViewById<Button>(R.id.tracker_settings_send_cr).setOnClickListener { sendCR() }
        requireView().findViewById<RelativeLayout>(R.id.tracker_settings_reboot)
                .setOnClickListener {
                    if (isBracket) {
                        requireActivity().alert(
                            "Браслет будет перезагружен", "Перезагрузить браслет"
                        ) {
                            positiveButton("Да") {
                                rebootTracker()
                            }
                            negativeButton("Отмена") {
                            }
                        }.show()
                    } else {
                        requireActivity().alert(
                            "Трекер будет отключен от системы на время перезагрузки", "Перезагрузка"
                        ) {
                            positiveButton("Да") {
                                rebootTracker()
                            }
                            negativeButton("Отмена") {
                            }
                        }.show()
                    }
                }
        requireView().findViewById<RelativeLayout>(R.id.tracker_settings_shutdown)
                .setOnClickListener() {
                    if (isBracket) {
                        requireActivity().alert(
                            "Браслет будет полностью выключен", "\n" + "Выключить браслет"
                        ) {
                            positiveButton("Да") {
                                // Отправляем команду шатдауна
                                shutdownTracker()
                            }
                            negativeButton("Отмена") {
                            }
                        }.show()
                    } else {
                        requireActivity().alert(
                            "Трекер будет полностью выключен.", "\n" + "Выключить трекер?"
                        ) {
                            positiveButton("Да") {
                                // Отправляем команду шатдауна
                                shutdownTracker()
                            }
                            negativeButton("Отмена") {
                            }
                        }.show()
                    }
                }

        // Рисуем точки управления
        drawControlsDots()


        requireView().findViewById<ImageView>(R.id.tracker_settings_bar_back)
                .setOnClickListener { requireFragmentManager().popBackStackImmediate() }
        // если трекер является браслетом опредлённых типов скрываем поля

        if (isBracket) {
            requireView().findViewById<RelativeLayout>(R.id.tracker_settings_phonebook_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_gps_update_layout).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.tracker_settings_alarms_layout).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.tracker_settings_pedometer_layout).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.tracker_settings_dialer_layout).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.tracker_settings_reboot).visibility = View.GONE
            requireView().findViewById<Button>(R.id.tracker_settings_send_cr).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tracker_settings_find_obbevan).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.tracker_settings_shutdown).visibility = View.GONE
        }
    }

    fun setFrames() {
        // Установка списка фреймов в слайсер
        val frames = ProfileTrackerFrame.values()
                .map { frame -> utils.generateTrackerFrame(requireActivity(), frame, currentColor, tracker.image64x64) }

        requireView().findViewById<ViewPager>(R.id.tracker_settings_frames).adapter = FramesPagerAdapter(
                frames, requireContext()) { saveTrackerColorFrame() }
        // The pager is restored to lastPosition without animation, so rebuilding the adapter after
        // a color change keeps the frame the user was on.
        requireView().findViewById<ViewPager>(R.id.tracker_settings_frames).setCurrentItem(lastPosition, false)

        requireView().findViewById<ViewPager>(R.id.tracker_settings_frames).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Dots are indexed by pager position and were created one per frame value, so both
                // indices are in range. The previous dot is dimmed before the new one is
                // highlighted.
                dots[lastPosition].setTextColor(resources.getColor(R.color.gray))
                dots[position].setTextColor(resources.getColor(R.color.normal))

                currentFrame = ProfileTrackerFrame.values()[position]

                // Сохраняем выбранный фрейм если фрейм изменился
                if (lastPosition != position) {
                    // Проверка на текущую позицию
                    lastPosition = position
                    saveTrackerColorFrame()
                }
            }
        })
    }

    // Рисуем точки индикатора
    private fun drawControlsDots() {
        // Если точки уже отрисованы, нечего делать
        if (dots.isEmpty()) {
            // Для каждой точки
            for (i in 0 until ProfileTrackerFrame.values().size) {
                TextView(context).apply {
                    text = Html.fromHtml("&#8226;")
                    textSize = 35f
                    setTextColor(resources.getColor(R.color.gray))
                    requireView().findViewById<LinearLayout>(R.id.tracker_settings_frames_dots).addView(this)
                    dots.add(this)
                }
            }
            // Отображаем текущий фрейм как активный
            // Учитывая, что при рисовке точек происходит выбор фрейма при открытии
            dots[lastPosition].setTextColor(resources.getColor(R.color.normal))
        }
    }

    // Установка списка цветов
    fun setColorsList() {
        // Берем список доступных цветов
        val colors = ProfileTrackerColor.values().filter { it != currentColor }
        // Устанавливаем соответствующий image resource для каждого цвета
        for (trackerColorIndex in 0..2) {
            when (colors[trackerColorIndex]) {
                ProfileTrackerColor.RED -> colorViews[trackerColorIndex]
                    .setBackgroundResource(R.drawable.tracker_color_red)
                ProfileTrackerColor.GREEN -> colorViews[trackerColorIndex]
                    .setBackgroundResource(R.drawable.tracker_color_green)
                ProfileTrackerColor.PURPLE -> colorViews[trackerColorIndex]
                    .setBackgroundResource(R.drawable.tracker_color_purple)
                ProfileTrackerColor.BLUE -> colorViews[trackerColorIndex]
                    .setBackgroundResource(R.drawable.tracker_color_blue)
            }
            // A tap makes that color current, then rebuilds this list so the three views show the
            // remaining colors, and regenerates the frames so their previews use the new color.
            colorViews[trackerColorIndex].setOnClickListener {
                currentColor = colors[trackerColorIndex]
                // Сохраняем выбранный цвет
                saveTrackerColorFrame()
                // Устанавливаем следующие три (без учета текущего)
                setColorsList()
                // Устанавливаем все цвета
                setFrames()
            }
        }
    }

    // Переход к фрагменту телефонной книги
    fun toPhonebook() {
        // The phonebook is added on top rather than replacing this fragment, and goes on the back
        // stack, so Back returns here with this view intact.
        Bundle().apply {
            putLong("trackerId", tracker.trackerId)
        }.let { Fragment.instantiate(requireContext(), PhonebookFragment::class.java.name, it) }
            .also { requireFragmentManager().beginTransaction()
                .add(R.id.map_fragment_container, it)
                .addToBackStack(null)
                .commit() }
    }

    // Переход к фрагменту с будильниками
    fun toAlarms() {
        // Added on top and pushed to the back stack, like the phonebook, so Back returns to these
        // settings.
        Bundle().apply {
            putLong("trackerId", tracker.trackerId)
        }.let { Fragment.instantiate(requireContext(), AlarmsFragment::class.java.name, it) }
            .also { requireFragmentManager().beginTransaction()
                .add(R.id.map_fragment_container, it)
                .addToBackStack(null)
                .commit() }
    }

    // Сохранение фрейма и цвета трекера
    fun saveTrackerColorFrame() {
        // Отменяем предыдущий таймер
        timer?.cancel()
        // Устанавливаем 3 секунды для установки цвета и фрейма
        timer = kotlin.concurrent.timer("CNF", true, 0, 3000L) {
            // Проверяем, нужно ли выполнять
            if((tracker.frame != currentFrame || tracker.color != currentColor) &&
                userContext.userProfile.selectedTracker != null)
                saveProfileTrackerCNF(currentColor, tracker.name, currentFrame)
        }
    }

    // Сохранение цвета и фрейма
    fun saveProfileTrackerCNF(trackerColor: ProfileTrackerColor,
                              trackerName: String,
                              trackerFrame: ProfileTrackerFrame) {
        GlobalScope.launch(Dispatchers.Main) {
            apiClient.postProfileTrackerCNF(tracker.trackerId, trackerColor, trackerName, trackerFrame)
                .awaitResult()
                .onError {
                    requireActivity().showErrorAlert(PostProfileTrackerCNFError,
                        it,
                        "Не удалось сохранить изображение трекера", "")
                }
                .onSuccess { successLayer ->
                    // Сохраняем нового трекера в контекст текущего пользователя
                    userContext.userProfile.replace(successLayer.map { TrackerDTO(it) })
                    callback()
                }
        }
    }

    // Паузим отслеживание
    fun pauseTracker() {
        GlobalScope.launch(Dispatchers.Main) {
            apiClient.postSuspend(tracker.trackerId)
                .awaitResult()
                .onError {
                    requireActivity().showErrorAlert(SuspendError,
                        it,
                        "Не удалось приостановить отслеживание", "")
                }
                .onSuccess { successLayer ->
                    ProfileTrackerDTO(successLayer.details.trackerId,successLayer.details.lastData).also{
                        // The profile entry is rebuilt from the returned tracker id and last data
                        // before updateData redraws the screen.
                        userContext.userProfile.replace(it)
                    }
                    updateData()
                }
        }
    }

    // Возвобновляем отслеживание
    fun depauseTracker() {
        GlobalScope.launch(Dispatchers.Main) {
            apiClient.postResume(tracker.trackerId)
                .awaitResult()
                .onError {
                    requireActivity().showErrorAlert(ResumeError,
                        it,
                        "Не удалось отсоединить трекер e ", "")
                }
                .onSuccess { successLayer ->
                    ProfileTrackerDTO(successLayer.details.trackerId,successLayer.details.lastData).also{
                        userContext.userProfile.replace(it)
                    }
                    updateData()
                }

        }
    }



    // Деактивация трекера
    fun deactivateTracker() {
        GlobalScope.launch(Dispatchers.Main) {
            apiClient.postDeactivate(tracker.trackerId)
                    .awaitResult()
                    .onError {
                        requireActivity().showErrorAlert(
                                DeactivateTrackerError,
                                it,
                                "Не удалось выполнить деактивацию трекера",
                                "")
                    }
                    .onSuccess { successLayer ->
                        ProfileTrackerDTO(successLayer.details.trackerId,successLayer.details.lastData).also{
                            userContext.userProfile.replace(it)
                        }
                        updateData()                    }
        }
    }

    // Блокировка умных часов москвенок
    fun blockSmartWatchMoskv() {
        GlobalScope.launch(Dispatchers.Main) {
            apiClient.postSmartWatchMoskvDeactivate(tracker.trackerId)
                    .awaitResult()
                    .onError {
                        requireActivity().showErrorAlert(
                                SmartWatchMoskvDeactivationError,
                                it,
                                "Не удалось выполнить деактивацию тарифа умных часов Москвёнок",
                                "")
                    }
                    .onSuccess {
                        userContext.userProfile.replace(it.map { TrackerDTO(it) })
                        updateData()
                    }
        }
    }

    // Установка интервала обновления локации для трекера
    fun setTrackerGpsUpdateInterval(interval: Long) {
        GlobalScope.launch(Dispatchers.Main) {
            // Обрабатываем ответ
            apiClient.postPing(interval, 0, tracker.trackerId)
                .awaitResult()
                .onError {
                    requireActivity().showErrorAlert(
                        PostPingTrackerError,
                        it,
                        "Не удалось сохранить интервал",
                        "")
                }
                .onSuccess {
                    // Сохраняем нового трекера в контекст текущего пользователя
                    userContext.userProfile.replace(it.map { TrackerDTO(it) })
                    updateData()
                }
        }
    }

    // Установка настройки шагомера для трекера
    fun setTrackerPedometerState(state: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            // Отправляем данные на сервер
            apiClient.postPing(0, if (state) 4 else 3, tracker.trackerId)
                    .awaitResult()
                    .onError {
                        // Отображаем ошибку
                        requireActivity().showErrorAlert(
                                PostPingTrackerError,
                                it,
                                "Не удалось изменить настройку шагомера",
                                "")
                    }
                    .onSuccess {
                        // Сохраняем нового трекера в контекст текущего пользователя
                        userContext.userProfile.replace(it.map { TrackerDTO(it) })
                        updateData()
                    }
        }
    }

    // Установка настройки диалера для трекера
    fun setDialerState(state: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            // Отправляем данные на сервер
            apiClient.postPing(0, if (state) 6 else 5, tracker.trackerId)
                .awaitResult()
                .onError {
                    // Отображаем ошибку
                    requireActivity().showErrorAlert(
                        PostPingTrackerError,
                        it,
                        "Не удалось изменить настройку диалера",
                        "")
                }
                .onSuccess {
                    // Сохраняем нового трекера в контекст текущего пользователя
                    userContext.userProfile.replace(it.map { TrackerDTO(it) })
                    updateData()
                }
        }
    }

    fun setTrackerSoundProfile(profile: TrackerSoundProfile) {
        GlobalScope.launch(Dispatchers.Main) {
            // Отправляем данные на сервер
            apiClient.sendSetSound(profile, tracker.trackerId)
                .awaitResult()
                .onError {
                    // Отображаем ошибку
                    requireActivity().showErrorAlert(
                        PostSoundTrackerError,
                        it,
                        "Не удалось изменить звуковой профиль",
                        "")
                }
                .onSuccess {

                    // Установка совпадающего типа профиля
                    userContext.userProfile.getTracker(
                        tracker.trackerId).soundProfile =
                            TrackerSoundProfile.values().first { it.type == profile.type }
                    updateData()
                }
        }
    }

    // Отправляем трекеру запрос на отправку точки его текущего нахождения
    // Отправка команды "Find Obbevan"
    fun sendFindObbevanCommand() {
        GlobalScope.launch(Dispatchers.Main) {
            apiClient.postFindObbevan(tracker.trackerId)
                .awaitResult()
                .onError {
                    // Отображаем ошибку
                    showErrorAlert(
                        PostFindObbevanTrackerError,
                        it,
                        "Не удалось отправить запрос",
                        "")
                }
                .onSuccess {
                    // Отображаем сообщение об успехе
                    showDialogAlert(
                        PostFindObbevanTrackerError,
                        "Команда Find OBBEVAN успешно отправлена")
                }
        }
    }

    // Перезагрузка трекера
    fun rebootTracker() {
        GlobalScope.launch(Dispatchers.Main) {
            apiClient.postReboot(tracker.trackerId)
                    .awaitResult()
                    .onError {
                        requireActivity().showErrorAlert(
                                PostRebootTrackerError,
                                it,
                                "Не удалось отправить команду на перезагрузку трекера",
                                "")
                    }
                    .onSuccess { successLayer ->
                        ProfileTrackerDTO(successLayer.details.trackerId,successLayer.details.lastData).also{
                            userContext.userProfile.replace(it)
                        }
                    }
        }
    }

    // Выключение трекера
    fun shutdownTracker() {
        GlobalScope.launch(Dispatchers.Main) {
            apiClient.postShutdown(tracker.trackerId)
                    .awaitResult()
                    .onError {
                        requireActivity().showErrorAlert(
                                PostShutdownTrackerError,
                                it,
                                "Не удалось выключить трекер",
                                "")
                    }
                    .onSuccess { successLayer ->
                        ProfileTrackerDTO(successLayer.details.trackerId,successLayer.details.lastData).also{
                            userContext.userProfile.replace(it)
                        }
                    }
        }
    }

    // Отправить команду CR
    fun sendCR() {
        GlobalScope.launch(Dispatchers.Main) {
            apiClient.postCR(tracker.trackerId)
                    .awaitResult()
                    .onError {
                        // Проверка на невозможность получить данные
                        requireActivity().showErrorAlert(
                                PostCRTrackerError,
                                it,
                                "Не удалось отправить команду на обновление данных трекера",
                                "")
                    }
                    .onSuccess {
                        // Сохраняем нового трекера в контекст текущего пользователя
                        userContext.updateData()
                    }
        }
    }

    // Сохранение фотографии трекера
    fun saveTrackerPhoto(photo: Bitmap) {
        GlobalScope.launch(Dispatchers.Main) {
            apiClient.postTrackerImage(tracker.trackerId, photo)
                    .awaitResult()
                    .onError {
                        requireActivity().showErrorAlert(
                                PostTrackerImageError,
                                it,
                                "Не удалось сохранить изображение трекера",
                                "")
                    }
                    .onSuccess {
                        // The local image is changed only after the server accepts the upload,
                        // then the owner is told through callback.
                        tracker.image64x64 = photo
                        callback()
                    }
        }
    }

    // Отправка запроса на удаление фотографии трекера
    fun clearTrackerPhoto() {
        GlobalScope.launch(Dispatchers.Main) {
            apiClient.postDeleteTrackerImage(tracker.trackerId)
                    .awaitResult()
                    .onError {
                        requireActivity().showErrorAlert(
                                PostDeleteTrackerImageError,
                                it,
                                "Не удалось удалить изображение трекера",
                                "")
                    }
                    .onSuccess {
                        // The local image is cleared only after the server confirms the deletion.
                        tracker.image64x64 = null
                        callback()
                    }
        }
    }

    private fun createPhotoFile(): File {
        // The file lives in the app's external Pictures directory. Its absolute path is kept in a
        // field because the result comes back in onActivityResult, after this call has returned.
        return File.createTempFile(
                "tracker-photo",
                ".jpg",
                requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        ).apply {
            // Сохраняем путь, для использования после закрытия активити
            photoTempFile = absolutePath
        }
    }

    // Сохранение выбранной аватарки в ядро и отображение ее
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Проверяем номер-код запроса, статус захвата фотографии и если файл
        // был создан и загружен
        if (requestCode == 391 && resultCode == Activity.RESULT_OK) {
            // Загружаем изображение с диска и представляем
            val imageBitmap = BitmapFactory.decodeFile(photoTempFile)
            // Выполняем ресайз изображения
            saveTrackerPhoto(utils.resizeBitmapCrop(imageBitmap, 256, 256))
        }
        // Request code 392 is the gallery chooser from getImageFromGallery; its image arrives as a
        // content URI in data.data, so a null intent or URI is skipped.
        if (requestCode == 392 && resultCode == Activity.RESULT_OK && null != data && data.data != null) {
            val imageBitmap = MediaStore.Images.Media
                    .getBitmap(requireActivity().contentResolver, data.data)
            saveTrackerPhoto(utils.resizeBitmapCrop(imageBitmap, 256, 256))
        }
    }


    // Получение фотографии с камеры устройства
    fun takePhoto() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            // Указываем файл, в который следует записать полученное изображение
            putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(requireContext(),
                            "ru.obbevan.geoplaner.fileprovider", createPhotoFile()))
        }.also { takePictureIntent ->
            // Проверяем, есть ли возможность получить фотографию с внешних устройств,
            // если да - вызываем этот intent
            if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null)
                startActivityForResult(takePictureIntent, 391)
        }
    }

    fun getImageFromGallery() {
        Intent().apply {
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
        }.also { getPictureIntent ->
            startActivityForResult(Intent.createChooser(getPictureIntent, "Выберите изображение"), 392)
        }
    }

    fun checkPhotoPermission(): Boolean {
        // Проверка на разрешение
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 382)
        }
        // Возвращаем статус-разрешения
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED)
            return true
        else
            return false
    }

    // Обработка ответа от пользователя на запрос разрешений
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 382 must match the one used in checkPhotoPermission. Only the first result
        // is checked, because only the camera permission is ever requested.
        if (requestCode == 382 && permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            takePhoto()
    }

    /**
     * Only changes the label; the Moskv row's click handling still follows the tracker's stored
     * contract id.
     */
    fun toggleMoskv(active: Boolean) {
        requireView().findViewById<TextView>(R.id.tracker_settings_moskv).text =
                when (active) {
                    true -> "Активирован"
                    false -> "Не активирован"
                }
    }
}
