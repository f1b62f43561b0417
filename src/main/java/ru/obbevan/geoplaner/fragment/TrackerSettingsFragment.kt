/*
 * Shows and edits the settings of one tracker taken from the current user's profile. updateData
 * reads the tracker by its id argument, fills every row, attaches the listeners and hides rows by
 * model. Most actions follow one path: a listener, often after a confirm or reason dialog, calls a
 * launcher that starts a main-thread coroutine. That coroutine calls apiClient on the IO
 * dispatcher, reloads the profile, then runs updateData and callback. The frame pager and color
 * views share currentFrame, currentColor and lastPosition and save through a three-second debounce
 * timer. Camera or gallery photos are cropped to 256 by 256 before upload.
 */
package ru.obbevan.geoplaner.fragment

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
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
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.profile.Attribute
import com.yandex.metrica.profile.UserProfile

import java.io.File
import java.util.Timer
import kotlin.concurrent.schedule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.info
import org.jetbrains.anko.selector

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.adapter.FramesPagerAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ItekoCardInfo
import ru.obbevan.geoplaner.net.entity.ProfileTrackerColor
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.net.entity.ProfileTrackerFrame
import ru.obbevan.geoplaner.net.entity.TrackerGpsUpdateInterval
import ru.obbevan.geoplaner.net.entity.TrackerModel
import ru.obbevan.geoplaner.net.entity.TrackerSoundProfile
import ru.obbevan.geoplaner.net.entity.TrackerStatus
import ru.obbevan.geoplaner.utils.Utils

/**
 * Needs a Long argument under "trackerid", which updateData reads. The host activity's application
 * must be Geoplaner, since the lazy fields cast to it. clearTrackerPhotoBody also casts the host
 * activity to MapActivity.
 */
class TrackerSettingsFragment : Fragment() {
    val log = AnkoLogger<TrackerSettingsFragment>()
    /**
     * Lazy and built on requireActivity, so the first read must happen while the fragment is
     * attached. After that the same UserContext is reused, and the coroutines below replace its
     * userProfile when they reload.
     */
    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val utils: Utils by lazy { (requireActivity().application as Geoplaner).utils }
    val apiClient: ApiClient by lazy { (requireActivity().application as Geoplaner).apiClient }

    /**
     * Picker state, changed by the color views and the frame pager. saveTrackerColorFrame sends a
     * save only when either value differs from the tracker's stored color or frame.
     */
    var currentColor = ProfileTrackerColor.RED
    var currentFrame = ProfileTrackerFrame.SIMPLE

    /**
     * lateinit, assigned at the start of updateData; every other method here that reads it expects
     * updateData to have run first.
     */
    lateinit var tracker: ProfileTrackerDTO
    /**
     * Absolute path of the camera target file. createPhotoFile sets it and onActivityResult reads
     * it for request code 391; the path is held only in this field.
     */
    var photoTempFile: String? = null

    // Список выбираемых цветов
    val colorViews: ArrayList<ImageView> by lazy {
        // Lazy on requireView, so first access must come after onCreateView. The three views are
        // looked up once and kept, and setColorsList fills exactly these three slots.
        arrayListOf(requireView().findViewById(R.id.tracker_settings_color_1),
                requireView().findViewById(R.id.tracker_settings_color_2),
                requireView().findViewById(R.id.tracker_settings_color_3))
    }

    // Последняя позиция слайсера фреймов
    var lastPosition = 0
    /**
     * One dot per frame, built once by drawControlsDots and recolored by onPageSelected. Indexes
     * match positions in ProfileTrackerFrame.values().
     */
    val dots = mutableListOf<TextView>()
    /**
     * Pending debounce timer of saveTrackerColorFrame; null until the first pick.
     */
    var timer: Timer? = null

    // Колбэк при изменении данных
    var callback: () -> Unit = {}

    /**
     * Created on first use and then reused. Here only blockSmartWatchMoskvBody shows it, and it
     * dismisses it on both the success and the failure path.
     */
    val loadingDialog: ProgressDialog by lazy {
        requireActivity().indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }

    /**
     * Only inflates the layout; updateData fills the views later and needs this view to exist.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_tracker_settings, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // GlobalScope is not tied to the fragment, so the coroutine keeps running if the fragment
        // is removed. Dispatchers.Main keeps the body on the UI thread. Every launcher below
        // follows the same pattern.
        GlobalScope.launch(Dispatchers.Main) {
            loadTrackerSettings()
        }
    }

    // Обновление данных о треккере
    fun updateData() {
        // Rebuilds the whole screen from the stored profile and runs again after each successful
        // change. Listeners set here with setOnClickListener or setOnCheckedChangeListener replace
        // the ones from the previous call.
        log.info("Updating data")
        // requireArguments throws if the fragment was created without arguments.
        tracker = userContext.userProfile.getTracker(requireArguments().getLong("trackerid"))
        // setFrames reads tracker.image64x64, so it must follow the assignment above.
        if (requireView().findViewById<ViewPager>(R.id.tracker_settings_frames) != null)
            setFrames()
        // setColorsList also attaches listeners that re-run setColorsList and setFrames when a
        // color is picked.
        if (colorViews.isNotEmpty() && colorViews[0] != null)
            setColorsList()
        // Получаем данные о треккере из контекста текущего пользователя
        tracker = userContext.userProfile.getTracker(tracker.trackerId)

        // Проверяем на вхождение трекера в браслеты
        val isBracket = listOf(TrackerModel.OBBEVAN_P_ECO, TrackerModel.OBBEVAN_P)
            .contains(tracker.model)
        // When the name view is absent, this returns before any row is filled and before any
        // remaining listener is attached.
        if (requireView().findViewById<TextView>(R.id.tracker_settings_name) == null) return
        requireView().findViewById<TextView>(R.id.tracker_settings_name).text = tracker.name
        requireView().findViewById<TextView>(R.id.tracker_settings_name).setOnClickListener(RenameClickListener(this))
        // Both bracelet models hide the battery row; every other model leaves its visibility
        // unchanged.
        when(tracker.model) {
            TrackerModel.OBBEVAN_P_ECO -> {
                requireView().findViewById<LinearLayout>(R.id.linear_battery_settings).visibility = View.GONE
            }
            TrackerModel.OBBEVAN_P -> {
                requireView().findViewById<LinearLayout>(R.id.linear_battery_settings).visibility = View.GONE
            }
            else -> {}
        }
        // toInt truncates the level, so 87.9 shows as "87%"; a null level shows "N/A".
        requireView().findViewById<TextView>(R.id.tracker_settings_charge).text = tracker.batteryLevel?.toInt()?.let { "$it%" }
            ?: "N/A"
        // Для браслета меняем надпись над идентификатором
        if (isBracket) {
            requireView().findViewById<TextView>(R.id.txt_phone_number_header).text =
                    "Идентификатор браслета"
        }
        // Bracelets show the stored identifier as is. Other trackers get a plus sign prepended and
        // are parsed with RU as the default region, then printed in international format. For
        // example, 79161234567 becomes +7 916 123-45-67. If parsing or formatting throws, the
        // error is logged and the raw stored value is shown.
        if(isBracket) requireView().findViewById<TextView>(R.id.tracker_settings_phone_number).text = tracker.mobilePhoneNumber
        else requireView().findViewById<TextView>(R.id.tracker_settings_phone_number).text = try {
            PhoneNumberUtil.getInstance().let {
                it.format(it.parse("+${tracker.mobilePhoneNumber}", "RU"), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
            }
        } catch (e: Exception) {
            log.error(e.message)
            tracker.mobilePhoneNumber
        }

        // Copies the raw stored value, not the formatted text, so the clipboard gets the digits
        // without the plus sign or spacing.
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
        // isBracket picks the device wording in the PAUSED menu. The listener reads tracker.status
        // when tapped, so it follows the latest updateData, not the value at bind time.
        requireView().findViewById<LinearLayout>(R.id.tracker_settings_status_layout).setOnClickListener(StatusClickListener(isBracket))

        // The Moskv row appears only when trackerUID is neither null nor 0 and the model is
        // OBBEVAN_X or a bracelet. A contract id of null or 0 counts as not activated, and the same
        // test decides between the block menu and the SMS activation screen.
        if (tracker.trackerUID != 0L && tracker.trackerUID != null && (tracker.model == TrackerModel.OBBEVAN_X || isBracket)) {
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_moskv_layout).visibility = View.VISIBLE
            // isppContractId decides the label; toggleMoskv sets the same two texts from a
            // Boolean.
            requireView().findViewById<TextView>(R.id.tracker_settings_moskv).text = when (tracker.isppContractId) {
                null, 0L -> "Не активирован"
                else -> "Активирован"
            }
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_moskv_layout).setOnClickListener(TrackerActivationClickListener(this))
        }

        // The label comes from TrackerGpsUpdateInterval.bySeconds applied to the stored interval
        // in seconds.
        requireView().findViewById<TextView>(R.id.tracker_settings_gps_update).text = TrackerGpsUpdateInterval.bySeconds(
            tracker.gpsUpdateInterval).time

        requireView().findViewById<LinearLayout>(R.id.tracker_settings_gps_update_layout).setOnClickListener(TrackerGpsIntervalClickListener(this))

        // A null pedometerState shows as off. isChecked is assigned before this call's listener is
        // attached, so this listener does not send the loaded value back. Each later toggle
        // launches setTrackerPedometerState.
        requireView().findViewById<Switch>(R.id.tracker_settings_pedometer).isChecked = tracker.pedometerState ?: false
        requireView().findViewById<Switch>(R.id.tracker_settings_pedometer).setOnCheckedChangeListener { _, b -> setTrackerPedometerState(b) }

        // OBBEVAN_STARKS, OBBEVAN_X and OTHERS get the dialer row, lose the pedometer row and show the
        // sound profile picker.
        if (tracker.model == TrackerModel.OBBEVAN_STARKS || tracker.model == TrackerModel.OBBEVAN_X || tracker.model == TrackerModel.OTHERS) {
            requireView().findViewById<RelativeLayout>(R.id.tracker_settings_dialer_layout).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.tracker_settings_pedometer_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_sound_profile_layout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_sound_profile_layout).setOnClickListener(SoundProfileClickListener(this))
            // Sound profile type codes 1 to 4 map to the four labels; a null profile or any other
            // code leaves the label empty.
            requireView().findViewById<TextView>(R.id.tracker_settings_sound_profile).text = when (tracker.soundProfile?.let { it.type }) {
                1 -> "Вибрация и звонок"
                2 -> "Звонок"
                3 -> "Вибрация"
                4 -> "Без звука"
                else -> ""
            }
        }

        // Same order as the pedometer switch: a null dialingState shows as off, and the state is
        // loaded before the listener is attached.
        requireView().findViewById<Switch>(R.id.tracker_settings_dialer).isChecked = tracker.dialingState ?: false
        requireView().findViewById<Switch>(R.id.tracker_settings_dialer).setOnCheckedChangeListener { _, b -> setDialerState(b) }

        // OBBEVAN_X and OTHERS also match the block above; this block sets its listener and label
        // again with the same result.
        if (tracker.model == TrackerModel.OBBEVAN_X || tracker.model == TrackerModel.ZOOMIX || tracker.model == TrackerModel.OTHERS || tracker.model == TrackerModel.T800) {
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_sound_profile_layout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_sound_profile_layout).setOnClickListener(SoundProfileClickListener(this))
            requireView().findViewById<TextView>(R.id.tracker_settings_sound_profile).text = when (tracker.soundProfile?.let { it.type }) {
                1 -> "Вибрация и звонок"
                2 -> "Звонок"
                3 -> "Вибрация"
                4 -> "Без звука"
                else -> ""
            }
        }

        // Placed after both sound profile blocks, so an SH991 tracker ends with that row hidden.
        if (tracker.model == TrackerModel.SH991) {
            requireView().findViewById<LinearLayout>(R.id.tracker_settings_sound_profile_layout).visibility = View.GONE
        }

        // Opens a child fragment over the map container; see toPhonebook and toAlarms.
        requireView().findViewById<RelativeLayout>(R.id.tracker_settings_phonebook_layout)
                .setOnClickListener { toPhonebook() }
        requireView().findViewById<RelativeLayout>(R.id.tracker_settings_alarms_layout)
                .setOnClickListener { toAlarms() }

        // Find and CR go straight to their launchers with no confirmation, while reboot and
        // shutdown ask first.
        requireView().findViewById<TextView>(R.id.tracker_settings_find_obbevan).setOnClickListener { sendFindObbevanCommand() }
        requireView().findViewById<Button>(R.id.tracker_settings_send_cr).setOnClickListener { sendCR() }
        // Both branches call rebootTracker on "Да"; only the dialog texts differ, and "Отмена"
        // just closes the dialog.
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
        // Same pattern as reboot: the positive button calls shutdownTracker, and each title starts
        // with a line break.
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


        // popBackStackImmediate pops this fragment's transaction synchronously.
        requireView().findViewById<ImageView>(R.id.tracker_settings_bar_back)
                .setOnClickListener { requireFragmentManager().popBackStackImmediate() }
        // если трекер является браслетом опредлённых типов скрываем поля

        if (isBracket) {
            // Runs after every listener above is attached, so for bracelets these rows keep their
            // listeners but are not shown.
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

    /**
     * Rebuilds the pager with one preview per ProfileTrackerFrame value. Each preview is drawn by
     * utils.generateTrackerFrame with currentColor and the tracker's 64x64 image, so this must run
     * again whenever currentColor changes.
     */
    fun setFrames() {
        // Установка списка фреймов в слайсер
        val frames = ProfileTrackerFrame.values()
                .map { frame -> utils.generateTrackerFrame(requireActivity(), frame, currentColor, tracker.image64x64) }

        requireView().findViewById<ViewPager>(R.id.tracker_settings_frames).adapter = FramesPagerAdapter(
                frames, requireContext(), FrameOptionsAction(this))
        // With smoothScroll false the pager jumps straight to the last picked frame. The listener
        // is added only after this jump, so the jump does not reach that listener's
        // onPageSelected.
        requireView().findViewById<ViewPager>(R.id.tracker_settings_frames).setCurrentItem(lastPosition, false)

        requireView().findViewById<ViewPager>(R.id.tracker_settings_frames).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Relies on dots holding one view per frame; drawControlsDots fills them at the end of
            // updateData.
            override fun onPageSelected(position: Int) {
                // The old dot turns gray before the new one is highlighted, so when position
                // equals lastPosition that dot still ends highlighted.
                dots[lastPosition].setTextColor(resources.getColor(R.color.gray))
                dots[position].setTextColor(resources.getColor(R.color.normal))

                // Pages, dots and this lookup all use the order of ProfileTrackerFrame.values().
                currentFrame = ProfileTrackerFrame.values()[position]

                // Сохраняем выбранный фрейм если фрейм изменился
                if (lastPosition != position) {
                    // Проверка на текущую позицию
                    lastPosition = position
                    // Only a real change starts the debounce. Example: lastPosition 0, swipe to 2:
                    // dot 0 goes gray, dot 2 is highlighted, currentFrame becomes values()[2],
                    // lastPosition becomes 2 and the timer starts.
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
                // Appends one text dot per frame to the dots container. The isEmpty guard means
                // later calls add nothing, so the dot count stays equal to the frame count.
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
            // The filtered list drops currentColor, and the loop reads indexes 0 to 2, so at least
            // three other colors must remain. With RED current, the three views show the remaining
            // colors in enum declaration order.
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
            // A click makes that color current, starts the debounced save, refills the three views
            // without it and redraws the frames in the new color. colors is captured per call, so
            // each listener uses the list built when it was attached.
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
        // The child fragment reads the id under "trackerId". add keeps this fragment underneath
        // instead of replacing it, and addToBackStack lets back return here.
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
        // Same transaction as toPhonebook, with AlarmsFragment.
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
        timer = Timer("CNF", true).apply { schedule(3000L) {
            // Проверяем, нужно ли выполнять
            if((tracker.frame != currentFrame || tracker.color != currentColor) &&
                userContext.userProfile.selectedTracker != null)
                // The check runs on the timer's daemon thread three seconds after the last pick.
                // Each new pick cancels the pending timer first, so three picks within one second
                // send one save, using the values current when it fires. A null selectedTracker
                // skips the save.
                saveProfileTrackerCNF(currentColor, tracker.name, currentFrame)
        } }
    }

    // Сохранение цвета и фрейма
    fun saveProfileTrackerCNF(trackerColor: ProfileTrackerColor,
                              trackerName: String,
                              trackerFrame: ProfileTrackerFrame) {
        // Returns at once. The suspend bodies shown in this class move network calls to
        // Dispatchers.IO with withContext and touch views only back on Main.
        GlobalScope.launch(Dispatchers.Main) { saveProfileTrackerCNFAsync(trackerColor, trackerName, trackerFrame) }
    }

    // Паузим отслеживание
    fun pauseTracker() {
        GlobalScope.launch(Dispatchers.Main) { pauseTrackerAsync() }
    }

    // Возвобновляем отслеживание
    fun depauseTracker() {
        GlobalScope.launch(Dispatchers.Main) { depauseTrackerWork() }
    }

    // Деактивация трекера
    fun deactivateTracker() {
        GlobalScope.launch(Dispatchers.Main) { deactivateTrackerWork() }
    }

    // Блокировка умных часов москвенок
    fun blockSmartWatchMoskv() {
        GlobalScope.launch(Dispatchers.Main) { blockSmartWatchMoskvBody() }
    }

    // Установка интервала обновления локации для трекера
    fun setTrackerGpsUpdateInterval(interval: Long) {
        GlobalScope.launch(Dispatchers.Main) { saveGpsUpdateInterval(interval) }
    }

    // Установка настройки шагомера для трекера
    fun setTrackerPedometerState(state: Boolean) {
        GlobalScope.launch(Dispatchers.Main) { savePedometerState(state) }
    }

    // Установка настройки диалера для трекера
    fun setDialerState(state: Boolean) {
        GlobalScope.launch(Dispatchers.Main) { setDialerStateAsync(state) }
    }

    fun setTrackerSoundProfile(profile: TrackerSoundProfile) {
        GlobalScope.launch(Dispatchers.Main) { applyTrackerSoundProfile(profile) }
    }

    // Отправляем трекеру запрос на отправку точки его текущего нахождения
    // Отправка команды "Find Obbevan"
    fun sendFindObbevanCommand() {
        GlobalScope.launch(Dispatchers.Main) { sendFindObbevanCommandAsync() }
    }

    // Перезагрузка трекера
    fun rebootTracker() {
        GlobalScope.launch(Dispatchers.Main) { rebootTrackerAsync() }
    }

    // Выключение трекера
    fun shutdownTracker() {
        GlobalScope.launch(Dispatchers.Main) { runTrackerShutdown() }
    }

    // Отправить команду CR
    fun sendCR() {
        GlobalScope.launch(Dispatchers.Main) { sendCr() }
    }

    // Сохранение фотографии трекера
    fun saveTrackerPhoto(photo: Bitmap) {
        // Receives a bitmap already cropped to 256 by 256 by onActivityResult.
        GlobalScope.launch(Dispatchers.Main) { uploadTrackerPhoto(photo) }
    }

    // Отправка запроса на удаление фотографии трекера
    fun clearTrackerPhoto() {
        GlobalScope.launch(Dispatchers.Main) { clearTrackerPhotoBody() }
    }


    /**
     * Creates a uniquely named tracker-photo .jpg in the app's external Pictures directory;
     * createTempFile throws IOException if the file cannot be created.
     */
    private fun createPhotoFile(): File {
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
        // Gallery result: the picked content URI arrives in data.data. The camera branch above
        // reads photoTempFile instead, because the camera writes to the URI passed in
        // EXTRA_OUTPUT. Codes 391 and 392 pair with takePhoto and getImageFromGallery.
        if (requestCode == 392 && resultCode == Activity.RESULT_OK && null != data && data.data != null) {
            val imageBitmap = MediaStore.Images.Media
                    .getBitmap(requireActivity().contentResolver, data.data)
            saveTrackerPhoto(utils.resizeBitmapCrop(imageBitmap, 256, 256))
        }
    }


    // Получение фотографии с камеры устройства
    fun takePhoto() {
        // FileProvider gives the camera app a content URI, and its authority string must match a
        // provider declared in the manifest. createPhotoFile runs here, so a file is created even
        // when no camera app is found.
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            // Указываем файл, в который следует записать полученное изображение
            putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(requireContext(),
                            "ru.obbevan.geoplaner.fileprovider", createPhotoFile()))
        }.also { takePictureIntent ->
            // Проверяем, есть ли возможность получить фотографию с внешних устройств,
            // если да - вызываем этот intent
            if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null)
                // If no app handles the capture intent, nothing starts and no message is shown.
                startActivityForResult(takePictureIntent, 391)
        }
    }

    /**
     * Opens a chooser for any image content; the result returns to onActivityResult with code 392.
     */
    fun getImageFromGallery() {
        Intent().apply {
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
        }.also { getPictureIntent ->
            startActivityForResult(Intent.createChooser(getPictureIntent, "Выберите изображение"), 392)
        }
    }

    /**
     * Returns the permission state at the moment of the call. The request is asynchronous, so when
     * CAMERA is missing the second check still sees it missing and false is returned. If the user
     * then grants it, onRequestPermissionsResult calls takePhoto for request code 382.
     */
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
        // Only the first result is checked, since only CAMERA is requested. An empty permissions
        // array, which the platform sends when the request is interrupted, is skipped.
        if (requestCode == 382 && permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            takePhoto()
    }

    /**
     * Updates only the label; the activation state itself is not stored here.
     */
    fun toggleMoskv(active: Boolean) {
        requireView().findViewById<TextView>(R.id.tracker_settings_moskv).text =
                when (active) {
                    true -> "Активирован"
                    false -> "Не активирован"
                }
    }

    /**
     * Finds the Iteko card that belongs to this tracker, blocks it, clears the tracker's ISPP data
     * and reloads the profile, all on IO. After that it refreshes the screen on Main.
     */
    private suspend fun blockSmartWatchMoskvBody() {
        try {
            loadingDialog.show()
            withContext(Dispatchers.IO) {
                // If no child or card matches, reading this inside the blockSmartWatch call throws
                // UninitializedPropertyAccessException, which the outer catch reports.
                lateinit var selectedChildCardInfo: ItekoCardInfo
                //вызываем сервис Children
                val itekoChildrenList =
                    apiClient.getItekoChildrenList(
                        userContext.userProfile.isppLoginPhone,
                        userContext.userProfile.isppToken
                    )
                // For each child with cards, the first card whose state lacks the checked word and
                // that matches the tracker's ids is picked; break there leaves only the inner
                // loop. A child whose contractID equals isppContractId and who has exactly one
                // card overrides the pick and ends the search. Example: child A has a matching
                // card and child B has the contract with one card, so B's card wins. Otherwise
                // later matching children replace earlier picks.
                for (itekoChild in itekoChildrenList) {
                    if (itekoChild.cardInfo.isNotEmpty()) {
                        for (cardInfo in itekoChild.cardInfo) {
                            //ищем картвн non-blocked
                            if (!cardInfo.state.lowercase().contains("заблокирована")) {
                                // A null trackerUID or deviceId counts as no match rather than
                                // being compared.
                                val cardNoEqualsUID =
                                    if (tracker.trackerUID != null) cardInfo.cardNo == tracker.trackerUID else false
                                val cardPrintedNoEqualsId =
                                    if (tracker.deviceId != null) cardInfo.cardPrintedNo == tracker.deviceId else false
                                if (cardNoEqualsUID || cardPrintedNoEqualsId) {
                                    selectedChildCardInfo = cardInfo
                                    break
                                }
                            }
                        }
                        if (itekoChild.contractID == tracker.isppContractId && itekoChild.cardInfo.size == 1) {
                            selectedChildCardInfo = itekoChild.cardInfo.first()
                            break
                        }
                    }
                }
                // Authenticates with the profile's login phone and token, not with the session id
                // the other calls use.
                apiClient.blockSmartWatch(
                    userContext.userProfile.isppLoginPhone,
                    userContext.userProfile.isppToken,
                    selectedChildCardInfo.cardNo,
                    selectedChildCardInfo.cardPrintedNo
                )
                // Runs only once the watch is blocked; a failed block leaves the tracker's ISPP data.
                apiClient.clearIsppTrackerData(userContext.sessionId, tracker.deviceId)
                // The reload replaces userContext.userProfile, which updateData reads below.
                userContext.userProfile = apiClient.getProfile(userContext.sessionId)
            }
            // Reached only if the whole IO block finished; any exception from blocking, clearing
            // or reloading skips to the outer catch instead.
            loadingDialog.dismiss()
            // toggleMoskv sets the label at once. updateData then rebuilds the screen from the
            // reloaded profile, and callback lets the owner refresh its own data.
            toggleMoskv(false)
            updateData()
            callback()
            requireActivity().alert("Московенок был успешно деактивирован").show()
        } catch (e: Exception) {
            // The dialog is dismissed on failure too. The error goes to Crashlytics and the log
            // before the generic toast.
            loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log(e.toString())
            log.error(e.message)
            Toast.makeText(
                requireActivity(),
                "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    /**
     * Deletes the tracker photo on the server and reloads the profile on IO. It then refreshes
     * this screen, the owner through callback, and the host's tracker list.
     */
    private suspend fun clearTrackerPhotoBody() {
        try {
            withContext(Dispatchers.IO) {
                apiClient.clearProfileTrackerPhoto(userContext.sessionId, tracker.trackerId)
                userContext.userProfile = apiClient.getProfile(userContext.sessionId)
            }
            Toast.makeText(requireActivity(), "Фото удалено", Toast.LENGTH_SHORT).show()
            updateData()
            callback()
            (activity as MapActivity).updateTrackersList()
        } catch (e: Exception) {
            // Also reached when the host is not a MapActivity, because that cast throws
            // ClassCastException inside the try; by then the photo is already deleted.
            FirebaseCrashlytics.getInstance().log(e.toString())
            log.error(e.message)
            Toast.makeText(
                requireActivity(),
                "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Makes the call on whatever dispatcher the caller uses. Unlike the bodies above it has no
     * try, withContext or profile reload, so errors reach the caller.
     */
    internal suspend fun deactivateTrackerBody() {
        apiClient.deactivateTracker(userContext.sessionId, tracker.trackerId)
    }

    /**
     * The menu depends on tracker.status when tapped: ACTIVATED offers a pause, PAUSED offers
     * resume or deactivation, and any other status does nothing.
     */
    private inner class StatusClickListener(private val isBracket: Boolean) : View.OnClickListener {

        override fun onClick(v: View?) {
            when (tracker.status) {
                TrackerStatus.ACTIVATED -> {
                    requireActivity().alert {
                        title = "Приостановить обслуживание?"
                        positiveButton("Да") {
                            // Picking a reason goes straight to the pause, with no further
                            // confirmation.
                            requireActivity().selector(
                                "Почему Вы хотите приостановить обслуживание?",
                                listOf(
                                    "Ребенок на каникулах (в отпуске)",
                                    "Временно не актуально по другой причине",
                                    "Часы-телефон/Браслет в ремонте (сломались)",
                                    "Больше не планируем пользоваться (буду деактивировать)",
                                    "Просто изучаю возможности сервиса"
                                )
                            ) { d, i ->
                                val profile = UserProfile.newBuilder()
                                // Each position maps to a fixed English value for the same
                                // attribute, in list order. The report goes out before
                                // pauseTracker, so it is sent whether or not the pause succeeds.
                                when (i) {
                                    0 -> profile.apply(
                                        Attribute.customString("Причины приостановки")
                                            .withValue("summer holidays")
                                    )
                                    1 -> profile.apply(
                                        Attribute.customString("Причины приостановки")
                                            .withValue("not relevant")
                                    )
                                    2 -> profile.apply(
                                        Attribute.customString("Причины приостановки")
                                            .withValue("in repair or broke")
                                    )
                                    3 -> profile.apply(
                                        Attribute.customString("Причины приостановки")
                                            .withValue("will deactivate")
                                    )
                                    4 -> profile.apply(
                                        Attribute.customString("Причины приостановки")
                                            .withValue("exploring the capabilities")
                                    )
                                }
                                // The user id is set before each report, so the attribute is
                                // stored against this user's profile.
                                YandexMetrica.setUserProfileID(userContext.userProfile.userId.toString())
                                YandexMetrica.reportUserProfile(profile.build())
                                pauseTracker()
                            }
                        }
                        negativeButton("Нет") {}
                    }.show()
                }
                TrackerStatus.PAUSED -> {
                    val deviceName = if (isBracket) {
                        "браслет"
                    } else {
                        "часы-телефон"
                    }
                    // Resume runs at once; deactivation asks for a reason first.
                    requireActivity().selector(
                        "Изменить статус",
                        listOf(
                            "Возобновить обслуживание",
                            "Деактивировать $deviceName"
                        )
                    ) { d, i ->
                        when (i) {
                            0 -> {
                                depauseTracker()
                            }
                            1 -> {
                                // Only the third reason's text depends on isBracket; its reported
                                // value is "broke" either way.
                                val reason =
                                    if (isBracket) {
                                        "Браслет сломался"
                                    } else {
                                        "Часы-телефон сломались"
                                    }
                                requireActivity().selector(
                                    "Почему Вы хотите деактивировать $deviceName?",
                                    listOf(
                                        "Подарил / продал другому человеку",
                                        "Ребенок вырос и более не актуально",
                                        reason,
                                        "Буду повторно активировать позже",
                                        "Другая причина"
                                    )
                                ) { d, i ->
                                    val profile = UserProfile.newBuilder()
                                    when (i) {
                                        0 -> profile.apply(
                                            Attribute.customString("Причины деактивации")
                                                .withValue("gave or sold")
                                        )
                                        1 -> profile.apply(
                                            Attribute.customString("Причины деактивации")
                                                .withValue("child has grown")
                                        )
                                        2 -> profile.apply(
                                            Attribute.customString("Причины деактивации")
                                                .withValue("broke")
                                        )
                                        3 -> profile.apply(
                                            Attribute.customString("Причины деактивации")
                                                .withValue("will re-activate later")
                                        )
                                        4 -> profile.apply(
                                            Attribute.customString("Причины деактивации")
                                                .withValue("another reason")
                                        )
                                    }
                                    YandexMetrica.setUserProfileID(userContext.userProfile.userId.toString())
                                    YandexMetrica.reportUserProfile(profile.build())
                                    // As with pausing, the reason is reported before
                                    // deactivateTracker is launched.
                                    deactivateTracker()
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }

    }

    /**
     * Implements the function type that anko's alert takes as its builder block, so an instance
     * can be passed where a lambda would go.
     */
    inner class MoskvDeactivationAlert : (AlertBuilder<out DialogInterface>) -> Unit {

        override fun invoke(p: AlertBuilder<out DialogInterface>) {
            p.positiveButton("Да") {
                // The success message is shown by blockSmartWatchMoskv() once the watch is blocked.
                blockSmartWatchMoskv()
            }
            p.negativeButton("Нет") {}
        }

    }
}
