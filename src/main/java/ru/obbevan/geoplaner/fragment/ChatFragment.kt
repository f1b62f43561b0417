/*
 * Shows the chat with the user's selected tracker, covering text messages, hold-to-record voice
 * messages, photo requests and playback of voice messages. The `messages` list is filled from JSON
 * files in the app cache directory (readCachedFiles) and by loader classes launched on main-thread
 * coroutines, and updateData rebuilds the list's adapter from it. Voice recording runs as follows:
 * pressing the send button with an empty text box prepares and starts the single MediaRecorder and
 * a 30 s countdown, and releasing the button or reaching the end of the countdown calls
 * stopRecording, which sends the recording. One MediaPlayer serves the whole fragment, and
 * currentlyPlaying marks the row whose play/stop icon is toggled. A background timer started on
 * attach refreshes the messages every 5 s until onStop cancels it.
 */
package ru.obbevan.geoplaner.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.TransitionDrawable
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File
import java.util.Date
import java.util.Timer
import kotlin.concurrent.timer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.info

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.adapter.ChatMessageAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.TrackerModel
import ru.obbevan.geoplaner.net.entity.ZoneDTO
import ru.obbevan.geoplaner.utils.ByteArrayDeserializer
import ru.obbevan.geoplaner.utils.DateTimestampTypeAdapter
import ru.obbevan.geoplaner.utils.TrackerMessage
import ru.obbevan.geoplaner.utils.Utils
import ru.obbevan.geoplaner.utils.ZoneDTODeserializer

import splitties.toast.toast

class ChatFragment : Fragment() {


    val log = AnkoLogger(ChatFragment::class.java)

    /**
     * Set by startMessageUpdates and cancelled in onStop; its task runs on the Timer's own thread,
     * not the main thread.
     */
    var updateTimer: Timer? = null

    /**
     * Each cached message is stored as this prefix followed by the message timestamp. writeCache,
     * readCachedFiles and removeFromCache all rely on it, so changing it leaves existing files
     * unread. Two messages with the same timestamp share one file.
     */
    val filePrefix = "tracker-message-cache-"

    /**
     * Created when the fragment instance is constructed; initRecorder points every recording at
     * this path, so each new recording overwrites the last.
     */
    val tempFile = File.createTempFile("audio-message-temp", ".mp4")

    val mdrTempFile = File.createTempFile("temp-audio-file-", "mp4")

    /**
     * Hierarchy adapters also apply to subclasses of ZoneDTO, Date and ByteArray. The same
     * instance both writes and reads the cache files, so changes here affect reading files written
     * earlier.
     */
    val gson: Gson = GsonBuilder()
            .setLenient()
            .registerTypeHierarchyAdapter(ZoneDTO::class.java, ZoneDTODeserializer())
            .registerTypeHierarchyAdapter(Date::class.java, DateTimestampTypeAdapter())
            .registerTypeHierarchyAdapter(ByteArray::class.java, ByteArrayDeserializer())
            .create()

    /**
     * These lazy properties are resolved on first access through the activity's application, so
     * the first access must happen while the fragment is attached, because requireActivity throws
     * otherwise.
     */
    val userContext: UserContext by lazy {
        (requireActivity().application as  Geoplaner).userContext
    }

    val apiClient: ApiClient by lazy {
        (requireActivity().application as  Geoplaner).apiClient
    }

    val sharedPreferences: SharedPreferences by lazy {
        (requireActivity().application as Geoplaner).sharedPreferences
    }

    val utils: Utils by lazy {
        (requireActivity().application as Geoplaner).utils
    }

    /**
     * Replaced as a whole by readCachedFiles; updateData sorts a copy, and the layout listener
     * scrolls to its last index.
     */
    var messages : MutableList<TrackerMessage> = mutableListOf()

    /**
     * One recorder for the fragment's life; initRecorder resets and reconfigures it before every
     * start.
     */
    val mediaRecorder: MediaRecorder = MediaRecorder()

    val mediaPlayer: MediaPlayer = MediaPlayer()

    /**
     * startPlaying and stopPlaying dereference this with !!, so it must be set before they run;
     * the completion listener in initPlayer clears it.
     */
    var currentlyPlaying: View? = null

    val metadataRetriever = MediaMetadataRetriever()

    var playbackTimer: CountDownTimer? = null

    /**
     * Created on first access, which happens in onDestroy at the latest.
     */
    val loadingDialog: ProgressDialog by lazy {
        requireActivity().indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }

    /**
     * Caps a recording at 30 s with a tick every 100 ms; when it finishes it stops and sends the
     * recording exactly as releasing the button does.
     */
    private val timer = object : CountDownTimer(30000, 100) {

        // Shows elapsed seconds and hundredths. For example, millisUntilFinished = 27450 gives
        // 2550 ms elapsed, which is shown as "02:55".
        override fun onTick(millisUntilFinished: Long) {
            if (requireView().findViewById<TextView>(R.id.chat_message_recording_timer) != null)
                requireView().findViewById<TextView>(R.id.chat_message_recording_timer).text =
                        String.format("%1\$02d:%2\$02d",
                                (30000 - millisUntilFinished) / 1000,
                                ((30000 - millisUntilFinished) % 1000) / 10)
        }

        override fun onFinish() {
            stopRecording()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Настройка кнопки отправки сообщения
        val button: ImageButton = requireView().findViewById(R.id.chat_message_send)
        (button.drawable as TransitionDrawable).isCrossFadeEnabled = true
        val drawable = button.drawable as TransitionDrawable



        //При каждом изменении текста в поле, проверяем длину текста и в зависимости
        // от длины текста меняем отображаемые иконки
        requireView().findViewById<AppCompatEditText>(R.id.chat_message_chatbox).addTextChangedListener(CrossfadeTextWatcher(drawable))

        //Настройка автоматической прокрутки списка сообщения в самый низ при его открытии
        requireView().findViewById<RecyclerView>(R.id.chat_messages).addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (requireView().findViewById<RecyclerView>(R.id.chat_messages) != null)
                requireView().findViewById<RecyclerView>(R.id.chat_messages).scrollToPosition(messages.size - 1)
        }

        //Кнопка начала записи голосового сообщения
        requireView().findViewById<ImageButton>(R.id.chat_message_send).setOnTouchListener { _, event ->
            val etChatbox = requireView().findViewById<AppCompatEditText>(R.id.chat_message_chatbox)
            if (etChatbox.text.toString().isEmpty() && checkAudioRecordPermission()) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        animateChatboxVisibility(true)
                        startRecording()
                        timer.start()
                    }
                    // After 30 s the countdown has already called stopRecording; the second stop
                    // then throws IllegalStateException, which stopRecording catches and only
                    // logs.
                    MotionEvent.ACTION_UP -> {
                        //При событии "отпускание пальца" отправляем сформированное сообщение.
                        // Если период записи был чуть больше заданного, отправится только то,
                        // что было до наступления таймаута
                        animateChatboxVisibility(false)
                        stopRecording()
                        timer.cancel()

                    }
                    // Delivered when the gesture is taken away, for example by a parent view; the
                    // recording is dropped without being sent.
                    MotionEvent.ACTION_CANCEL -> {
                        //В случае отмены операции удалится все, что начало записываться
                        animateChatboxVisibility(false)
                        cancelRecording()
                        timer.cancel()

                    }
                }
            }
            false
        }

        val selectedTracker = userContext.userProfile.selectedTracker

        // The photo-request button is shown for these two models and hidden for all others.
        when (selectedTracker.model) {
            TrackerModel.OBBEVAN_STARKS ->
                requireView().findViewById<ImageView>(R.id.chat_tracker_request_photo).visibility = View.VISIBLE
            TrackerModel.OTHERS ->
                requireView().findViewById<ImageView>(R.id.chat_tracker_request_photo).visibility = View.VISIBLE
            else -> {
                requireView().findViewById<ImageView>(R.id.chat_tracker_request_photo).visibility = View.GONE
            }
        }

        //Кнопка отправки сообщения
        requireView().findViewById<ImageButton>(R.id.chat_message_send).setOnClickListener {
            // Check if message entered
            val text = requireView().findViewById<AppCompatEditText>(R.id.chat_message_chatbox).text
            if (text != null && text.isNotBlank()) {
                sendTextMessage()
            }
        }

        //Кнопка запроса фото
        requireView().findViewById<ImageView>(R.id.chat_tracker_request_photo).setOnClickListener(PhotoClickListener(this))

        requireView().findViewById<ImageView>(R.id.chat_bar_back).setOnClickListener {
            requireFragmentManager().popBackStackImmediate()
        }

        requireView().findViewById<ImageView>(R.id.chat_tracker_selector).setOnClickListener {
            (requireActivity() as MapActivity).openDrawer()
        }
    }

    /**
     * The initial load runs here on the main dispatcher, after onViewCreated has built the views
     * it fills.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        GlobalScope.launch (Dispatchers.Main) {
            ChatDataLoader(this@ChatFragment).load()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Starts the periodic refresh before the view exists; its first run is 5 s later.
        GlobalScope.launch (Dispatchers.Main) {
            startMessageUpdates(this@ChatFragment)
        }
    }


    /**
     * The refresh timer is not restarted in onStart, only on a new attach.
     */
    override fun onStop() {
        super.onStop()
        updateTimer?.cancel()
    }

    // A load still under way when the screen goes must not keep its dialog on the activity's window.
    override fun onDestroy() {
        super.onDestroy()
        loadingDialog.dismiss()
    }

    /**
     * Обновляет список сообщений.
     */
    fun updateData() {
        // Builds a new adapter on each call from a timestamp-sorted copy. The callback wires each
        // voice row's play/stop view to a ChatMessageClickListener for that message. Must run on
        // the main thread, which the coroutine launchers below ensure.
        requireView().findViewById<RecyclerView>(R.id.chat_messages).adapter = ChatMessageAdapter(
                messages.sortedBy { it.timestamp }.toTypedArray(),
                userContext.userProfile.timeZone,
                userContext.userProfile.selectedTracker.name,
                this,
                { message, view -> view.findViewById<View>(R.id.chat_voice_message_play_stop).setOnClickListener(ChatMessageClickListener(this, view, message)) }
        )
        if (requireView().findViewById<NestedScrollView>(R.id.chat_messages_nsv) != null) {
            // Posting delays the full scroll until the new content has been laid out, so it
            // reaches the real bottom.
            requireView().findViewById<NestedScrollView>(R.id.chat_messages_nsv).post {
                requireView().findViewById<NestedScrollView>(R.id.chat_messages_nsv).fullScroll(View.FOCUS_DOWN)
            }
        }
        // Redrawn on every update so the selector icon follows a change of selected tracker.
        drawTrackerIcon()

    }

    internal fun drawTrackerIcon() {
        //Создаем иконку для выбранного маячка и устанавливаем ее в кнопку выбора маячка
        requireView().findViewById<ImageView>(R.id.chat_tracker_selector).setImageDrawable(
                utils.generateTrackerIcon(requireActivity(), userContext.userProfile.selectedTracker))
    }

    /**
     * initRecorder must run first because start requires a prepared recorder.
     */
    private fun startRecording() {
        initRecorder()
        mediaRecorder.start()
    }

    /**
     * stop throws a RuntimeException when no usable audio was captured, for example on a very
     * short press; the user then gets a hint and nothing is sent. IllegalStateException is a
     * subclass of RuntimeException, so it has to be caught first.
     */
    private fun stopRecording() {
        try {
            mediaRecorder.stop()
            sendVoiceMessage()
        } catch (e: IllegalStateException) {
            log.info("MediaRecorder already stopped")
        } catch (e: RuntimeException) {
            toast("Для записи сообщения удерживайте кнопку с микрофоном.")
            mediaRecorder.reset()
        }
    }

    /**
     * Reset discards the partial recording; initRecorder leaves the recorder prepared again, and
     * startRecording resets it anyway.
     */
    private fun cancelRecording() {
        mediaRecorder.reset()
        initRecorder()
    }

    /**
     * MediaRecorder requires this order: source before format, format before encoder and output
     * file, and prepare last. The result is HE-AAC audio in an MPEG-4 container at 48 kbit/s and
     * 16 kHz sampling.
     */
    private fun initRecorder() {
        mediaRecorder.reset()
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC)
        mediaRecorder.setAudioEncodingBitRate(48000)
        mediaRecorder.setAudioSamplingRate(16000)
        mediaRecorder.setOutputFile(tempFile.absolutePath)
        mediaRecorder.prepare()
    }

    /**
     * Expects initPlayer to have prepared the player and currentlyPlaying to be set; the icon
     * transition takes 300 ms and the timer length is the duration in milliseconds.
     */
    internal fun startPlaying() {
        mediaPlayer.start()
        (currentlyPlaying!!.findViewById<View>(R.id.chat_voice_message_play_stop) as ImageView).drawable.let {
            (it as TransitionDrawable).startTransition(300)
        }
        playbackTimer = getPlaybackTimer(mediaPlayer.duration)
        playbackTimer?.start()
    }

    /**
     * Stop followed by reset returns the player to the idle state, which the next initPlayer's
     * setDataSource requires.
     */
    internal fun stopPlaying() {
        mediaPlayer.stop()
        mediaPlayer.reset()
        (currentlyPlaying!!.findViewById<View>(R.id.chat_voice_message_play_stop) as ImageView).drawable.let {
            (it as TransitionDrawable).resetTransition()
        }
        playbackTimer?.onFinish()
        playbackTimer?.cancel()
    }

    /**
     * Writes the bytes to a new temp file on each call, because the player is given a file path.
     * The player must be idle here. The completion listener resets the icon of this row, clears
     * currentlyPlaying and resets the player for the next message.
     */
    internal fun initPlayer(audio: ByteArray, playingView: View) {
        val file = File.createTempFile("audio_playing", ".amr")
        file.writeBytes(audio)

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer.setDataSource(file.absolutePath)
        mediaPlayer.setOnCompletionListener {
            (playingView.findViewById<ImageButton>(R.id.chat_voice_message_play_stop).drawable as TransitionDrawable).resetTransition()
            currentlyPlaying = null
            mediaPlayer.reset()
        }
        mediaPlayer.prepare()
    }

    private fun getPlaybackTimer(length: Int): CountDownTimer {
        return object : CountDownTimer(length.toLong(), 10) {
            override fun onFinish() {

            }

            override fun onTick(millisUntilFinished: Long) {

            }
        }
    }

    /**
     * Does nothing when the fragment is detached, because context is null then. The zoom fragment
     * is added over the activity's map container and put on the back stack, so Back removes it.
     */
    fun zoomInPhoto(bm: Bitmap) {
        context?.let {
            val zoomedPhotoFragment = instantiate(it, PhotoZoomFragment::class.java.name) as PhotoZoomFragment
            zoomedPhotoFragment.setPhoto(bm)
            requireFragmentManager()
                    .beginTransaction()
                    .add(R.id.map_fragment_container, zoomedPhotoFragment)
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * true swaps the text box for the recording bar, and false swaps them back. Each outgoing view
     * fades while being set GONE right away, so it disappears at once. The incoming view is set to
     * alpha 0 before becoming visible, so it fades in over 300 ms.
     */
    private fun animateChatboxVisibility(state: Boolean) {

        if (state) {
            //Делаем поле ввода прозрачным за 300 мс
            requireView().findViewById<AppCompatEditText>(R.id.chat_message_chatbox).animate().alpha(0f)
                    .setDuration(300).start()
            // Скрываем поле ввода
            requireView().findViewById<AppCompatEditText>(R.id.chat_message_chatbox).visibility = View.GONE
            // Делаем плашку записи невидимой
            requireView().findViewById<RelativeLayout>(R.id.chat_message_recording).visibility = View.INVISIBLE
            // Делаем вторую плашку прозрачной
            requireView().findViewById<RelativeLayout>(R.id.chat_message_recording).alpha = 0f
            // Отображаем ее
            requireView().findViewById<RelativeLayout>(R.id.chat_message_recording).visibility = View.VISIBLE
            // Проявляем плашку с записью голосового сообщения
            requireView().findViewById<RelativeLayout>(R.id.chat_message_recording).animate().alpha(1f)
                    .setDuration(300).start()
        } else {
            // Скрываем строку с записью
            requireView().findViewById<RelativeLayout>(R.id.chat_message_recording).animate().alpha(0f)
                    .setDuration(300).start()
            // Запрещаем взаимодействие с плашкой
            requireView().findViewById<RelativeLayout>(R.id.chat_message_recording).visibility = View.GONE
            // Подготавливаем поле ввода к проявлению
            requireView().findViewById<AppCompatEditText>(R.id.chat_message_chatbox).visibility = View.INVISIBLE
            requireView().findViewById<AppCompatEditText>(R.id.chat_message_chatbox).alpha = 0f
            requireView().findViewById<AppCompatEditText>(R.id.chat_message_chatbox).visibility = View.VISIBLE
            requireView().findViewById<AppCompatEditText>(R.id.chat_message_chatbox).animate().alpha(1f)
                    .setDuration(300).start()
        }
    }

    /**
     * Confirmation is handled by DeleteMessageDialog, which receives this fragment and the
     * message.
     */
    fun deleteMessage(message: TrackerMessage) {
        requireActivity().alert("Удалить сообщение?", null, DeleteMessageDialog(this, message)).show()
    }

    /**
     * Reads every prefixed cache file, keeps only the selected tracker's messages sorted by time,
     * replaces the list and redraws it. Files belonging to other trackers stay on disk.
     */
    fun readCachedFiles() {
        messages = requireActivity().cacheDir.listFiles().filter{
            it.name.startsWith(filePrefix)
        }.map {
            gson.fromJson(it.readText(), TrackerMessage::class.java)
        }.sortedBy {
            it.timestamp
        }.filter {
            it.trackerId == userContext.userProfile.selectedTracker.trackerId
        }.toMutableList()

        updateData()
    }

    /**
     * Existing files are never overwritten, so a message already cached keeps its first saved form
     * until removeFromCache deletes its file.
     */
    internal fun writeCache() {
        requireActivity().cacheDir.let { dir ->
            messages.forEach { message ->
                dir.resolve(filePrefix + message.timestamp).let {
                    if (!it.exists()) {
                        it.writeText(gson.toJson(message))
                    }
                }
            }
        }
    }

    /**
     * Deletes the message file and a second file named by the nested trackerMessage id.
     */
    internal fun removeFromCache(message: TrackerMessage) {
        requireActivity().cacheDir.let { dir ->
            dir.resolve(filePrefix + message.timestamp)
                    .also { it.delete() }
            val audioId = message.trackerMessage?.id
            dir.resolve(audioId.toString())
                    .also { it.delete() }
        }
    }

    /**
     * Called from the refresh Timer's thread; launching on Dispatchers.Main moves the loader onto
     * the UI thread.
     */
    fun getMessages() {
        GlobalScope.launch(Dispatchers.Main) {
            MessagesLoader(this@ChatFragment).load()
        }
    }

    /**
     * Like the launchers below, this starts its work in GlobalScope on the main dispatcher, so it
     * is not cancelled with the fragment.
     */
    private fun sendVoiceMessage() {

        GlobalScope.launch(Dispatchers.Main) {
            sendVoiceMessageJob()
        }
    }

    private fun sendTextMessage() {
        GlobalScope.launch(Dispatchers.Main) {
            sendTextMessageJob()
        }
    }

    internal fun deleteVoiceMessage(messageId: Long) {
        GlobalScope.launch(Dispatchers.Main) {
            deleteVoiceMessageInBackground(messageId)
        }
    }

    internal fun getAndPlayAudioMessage(messageId: Long, playingView: View) {
        GlobalScope.launch(Dispatchers.Main) {
            playAudioMessage(messageId, playingView)

        }
    }

    internal fun sendPhotoRequest() {
        GlobalScope.launch(Dispatchers.Main) {
            sendPhotoRequestJob()
        }
    }

    fun getAndShowPhotoMessage(messageId: Long, photoView: View) {
        GlobalScope.launch(Dispatchers.Main) {
            PhotoMessageLoader(this@ChatFragment, messageId, photoView).load()
        }
    }

    /**
     * The request is asynchronous, so the return value reflects the status before the user
     * answers; the first call returns false.
     */
    private fun checkAudioRecordPermission() : Boolean {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 312)
        }
        return ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 312 matches the request code above; a grant only shows a toast, and recording starts on the
     * next press.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 312 && permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toast("Получено разрешение на запись голосовых сообщений")
        }
    }
}

/** Reloads the messages every 5 s while the chat is shown; onStop cancels the timer. */
internal suspend fun startMessageUpdates(fragment: ChatFragment) {
    // kotlin.concurrent.timer schedules with fixed delay on a non-daemon thread; the task only
    // launches a coroutine, so runs stay about 5 s apart.
    fragment.updateTimer = timer(name = "Chat updates", daemon = false, initialDelay = 5000L, period = 5000L) {
        fragment.getMessages()
    }
}
