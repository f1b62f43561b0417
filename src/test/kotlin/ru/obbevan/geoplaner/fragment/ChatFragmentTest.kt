/*
 * Tests for the chat with a watch, built on MapScreenTest. Each test seeds one or two trackers,
 * may push watch messages to the server, opens the map for the phone, and enters the chat through
 * openChat. shown() reduces the adapter's messages to strings (a watch message id, a text, or
 * voice), so waitShown can compare the list's order with the expected rows. sent() reads back the
 * commands the server received for a tracker. The tests cover sending text and voice, playback,
 * photo display, zoom, share, avatar and delete actions, failures from an expired session or a
 * down server, the photo request, and switching watches. ShadowMediaPlayer's static state is reset
 * after each test, so media info set in one test does not carry over.
 */
package ru.obbevan.geoplaner.fragment

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.adapter.ChatMessageAdapter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO

class ChatFragmentTest : MapScreenTest() {

    /**
     * Bytes pushed as the watch's voice message; the play test compares the cached file with them.
     */
    private val voice = "voice from the watch".toByteArray()
    /**
     * The toast text the tests expect whenever a request fails.
     */
    private val error = "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку."

    @After
    fun forgetMedia() = ShadowMediaPlayer.resetStaticState()

    private fun openChat(map: MapActivity): ChatFragment {
        map.click(R.id.map_now_chat)
        // waitForTop waits until the chat is the map's top fragment and returns it.
        return map.waitForTop<ChatFragment>()
    }

    private fun ChatFragment.list(): RecyclerView = requireView().findViewById(R.id.chat_messages)
    private fun ChatFragment.box(): EditText = requireView().findViewById(R.id.chat_message_chatbox)

    /** The rows the chat shows, in order: a watch message by its id, a text by its text. */
    private fun ChatFragment.shown(): List<String> =
        (list().adapter as ChatMessageAdapter?)?.messages?.map { it.trackerMessage?.id?.toString() ?: it.textMessage ?: "voice" }
            ?: emptyList()

    /**
     * Expected rows are compared as strings, so ids returned by the server and texts can be mixed
     * in one call; the wait's label includes the rows currently shown.
     */
    private fun ChatFragment.waitShown(vararg rows: Any) =
        waitUntil("rows ${rows.toList()} (shown ${shown()})") { shown() == rows.map { it.toString() } }

    private fun ChatFragment.row(position: Int): View {
        val list = list()
        // A row's view holder exists only once the list has laid it out, so the test waits for it.
        waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Keeps the commands the server recorded for the tracker, in order, whose command field
     * matches.
     */
    private fun sent(trackerId: Long, command: String) =
        server.sentToTracker(trackerId).map { it.asJsonObject }.filter { it.get("command").asString == command }

    /** The shown AlertDialog whose message is [message] (the chat's dialogs have no title). */
    private fun alertSaying(message: String): AlertDialog {
        var found: AlertDialog? = null
        waitUntil("dialog '$message'") {
            // The last matching dialog that is still showing is taken, so a newer dialog with the
            // same message wins over an older one.
            found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { it.isShowing && shadowOf(it).message?.toString() == message }
            found != null
        }
        return found!!
    }

    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same instant and the point is fixed at 10,10; only the
        // action differs between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
    }

    private fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        // A black RGB image of the given size, encoded as PNG with ImageIO on the JVM, pushed as a
        // watch photo.
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test
    fun cachedAndServerMessagesShowInTimeOrderTextIsSentUnlessBlankAndARowCanBeDeleted() {
        val (phone, ids) = seed(tracker("Маша"))
        // pushTrackerMessage returns the message's id, which is what shown() lists for a watch
        // message.
        val older = server.pushTrackerMessage(ids[0], voice, null, null)
        val map = openMap(phone)
        var chat = openChat(map)
        chat.waitShown(older)

        chat.box().setText("   ")
        chat.requireView().findViewById<View>(R.id.chat_message_send).performClick()
        chat.box().setText("Привет")
        chat.requireView().findViewById<View>(R.id.chat_message_send).performClick()
        chat.waitShown(older, "Привет")
        // The blank text was not sent: only one text reached the watch.
        assertEquals("Привет", sent(ids[0], "sendTextMsg").single().get("textMsg").asString)
        // The box is emptied only after a successful send.
        assertEquals("", chat.box().text.toString())
        assertEquals(View.VISIBLE, chat.row(1).findViewById<View>(R.id.chat_text_message_layout).visibility)
        assertEquals("Привет", chat.row(1).findViewById<TextView>(R.id.chat_text_message_text).text.toString())
        // As a recycled row: the text row takes the watch's voice message and back, showing only its part each
        // time, and neither bind leaves a temp file behind.
        val temps = { File(System.getProperty("java.io.tmpdir")).list()!!.count { it.startsWith("temp-audio-file-") } }
        // Temp audio files are counted before the rebinds; binding the voice message must not
        // leave a new one.
        val before = temps()
        val holder = chat.list().getChildViewHolder(chat.row(1)) as ChatMessageAdapter.ChatMessageHolder
        (chat.list().adapter as ChatMessageAdapter).bindViewHolder(holder, 0)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.chat_text_message_layout).visibility)
        (chat.list().adapter as ChatMessageAdapter).bindViewHolder(holder, 1)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.chat_voice_message_layout).visibility)
        assertEquals(before, temps())

        // A short pause gives the newer message a later time than the text, so the time ordering
        // is observable.
        Thread.sleep(5)
        val newer = server.pushTrackerMessage(ids[0], voice, null, null)
        chat.waitShown(older, "Привет", newer) // the open chat reloads on its own
        chat.requireView().findViewById<View>(R.id.chat_bar_back).performClick()
        chat = openChat(map)
        // The text comes from the cache only; the watch's first message is in both and shows once.
        chat.waitShown(older, "Привет", newer)

        // A long click on a row asks to delete it; after confirming, the text stays gone after a
        // reopen, so it is also removed from the cache.
        chat.row(1).findViewById<View>(R.id.chat_message_item_layout).performLongClick()
        alertSaying("Удалить сообщение?").press(DialogInterface.BUTTON_POSITIVE)
        chat.waitShown(older, newer)
        chat.requireView().findViewById<View>(R.id.chat_bar_back).performClick()
        openChat(map).waitShown(older, newer)
    }

    @Test
    fun failedSendKeepsTheTextAndAddsNothing() {
        val (phone, ids) = seed(tracker("Маша"))
        val id = server.pushTrackerMessage(ids[0], voice, null, null)
        val chat = openChat(openMap(phone))
        chat.waitShown(id)
        // A snapshot of the cache folder is taken before the failing send, to show that the
        // failure writes nothing there.
        val cached = chat.requireActivity().cacheDir.list()!!.toSet()
        // An unknown session id makes the server refuse the send.
        app.userContext.sessionId = "expired"
        chat.box().setText("Привет")
        chat.requireView().findViewById<View>(R.id.chat_message_send).performClick()
        waitUntil("error toast") { latestToast() == error }
        assertEquals("Привет", chat.box().text.toString())
        // Only the watch message is listed; the failed text was not added as a row.
        assertEquals(listOf("$id"), chat.shown())
        assertEquals(cached, chat.requireActivity().cacheDir.list()!!.toSet())
        assertTrue(sent(ids[0], "sendTextMsg").isEmpty())
    }

    @Test
    fun aVoiceMessageFromTheWatchPlaysAndStopsAndARecordedOneIsSent() {
        // Every media source reports a 60000 ms duration with no preparation delay, so the shadow
        // player can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        val (phone, ids) = seed(tracker("Маша"))
        val id = server.pushTrackerMessage(ids[0], voice, null, null)
        val map = openMap(phone)
        val chat = openChat(map)
        chat.waitShown(id)

        val play = chat.row(0).findViewById<View>(R.id.chat_voice_message_play_stop)
        play.performClick()
        // Playback starts asynchronously; before it starts, the message bytes are written to a
        // cache file named by the message id.
        waitUntil("playing") { chat.mediaPlayer.isPlaying }
        assertArrayEquals(voice, File(chat.requireActivity().cacheDir, "$id").readBytes())
        // A second tap on the same button stops playback at once.
        play.performClick()
        assertFalse(chat.mediaPlayer.isPlaying)

        // Without the microphone permission a press asks for it and records nothing.
        val mic = chat.requireView().findViewById<View>(R.id.chat_message_send)
        touch(mic, MotionEvent.ACTION_DOWN)
        // Without the permission the recording overlay stays hidden.
        assertEquals(View.GONE, chat.requireView().findViewById<View>(R.id.chat_message_recording).visibility)
        touch(mic, MotionEvent.ACTION_UP)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(map).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        touch(mic, MotionEvent.ACTION_DOWN)
        assertEquals(View.VISIBLE, chat.requireView().findViewById<View>(R.id.chat_message_recording).visibility)
        // Advancing the main looper by 1.5 seconds lets the recording timer update its label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // Seconds and hundredths.
        val label = chat.requireView().findViewById<TextView>(R.id.chat_message_recording_timer).text.toString()
        // The label is also the assertion message, so a failure shows the text that did not match.
        assertTrue(label, label.matches(Regex("01:[0-9]{2}")))
        val recorded = "what the microphone heard".toByteArray()
        // The test fills the fragment's temp file with known bytes itself; releasing the button
        // must send exactly these.
        chat.tempFile.writeBytes(recorded)
        touch(mic, MotionEvent.ACTION_UP)
        waitUntil("voice sent") { sent(ids[0], "sendAudioMessage").isNotEmpty() }
        // One recording, one message: the press without permission sent nothing.
        val message = sent(ids[0], "sendAudioMessage").single()
        // The audio travels in the data field as Base64, with the extension sent separately.
        assertArrayEquals(recorded, Base64.getDecoder().decode(message.get("data").asString))
        assertEquals(".mp4", message.get("fileExtension").asString)
        assertEquals(View.GONE, chat.requireView().findViewById<View>(R.id.chat_message_recording).visibility)
        // The sent recording joins the list as an own voice row after the watch message.
        chat.waitShown(id, "voice")
        // The own message plays too.
        chat.row(1).findViewById<View>(R.id.chat_voice_message_play_stop).performClick()
        waitUntil("own message playing") { chat.mediaPlayer.isPlaying }
    }

    @Test
    fun aPhotoFromTheWatchShowsZoomsAndCanBeSharedSetAsAvatarOrDeleted() {
        // A 320 by 240 photo, larger than the bubble bitmap it ends up in.
        val photo = png(320, 240)
        val (phone, ids) = seed(tracker("Маша", "model" to "OBBEVAN_STARKS"))
        val id = server.pushTrackerMessage(ids[0], null, photo, null)
        val map = openMap(phone)
        val chat = openChat(map)
        chat.waitShown(id)
        val row = chat.row(0)
        waitUntil("photo loaded") { row.findViewById<View>(R.id.chat_photo_message_image_loading).visibility == View.GONE }
        val image = row.findViewById<ImageView>(R.id.chat_photo_message_image)
        val bubble = (image.drawable as RoundedBitmapDrawable).bitmap!!
        // The photo is shown in a 240 by 220 bubble bitmap; the next test gets the same size from
        // a smaller photo.
        assertEquals(240 to 220, bubble.width to bubble.height)

        image.performClick()
        val zoom = map.waitForTop<PhotoZoomFragment>()
        // The zoom view must show the very same bitmap instance (checked with ===), not a fresh
        // decode.
        assertTrue((zoom.requireView().findViewById<ImageView>(R.id.photo_zoom_image).drawable as BitmapDrawable).bitmap === bubble)
        // Popping back at once returns to the chat, so the same image can take the long clicks
        // below.
        map.supportFragmentManager.popBackStackImmediate()

        fun action(item: Int) {
            image.performLongClick()
            // Each long click opens the action menu; items 0, 1 and 2 lead to share, set as avatar
            // and delete, as the checks after each call show.
            shadowOf(alertTitled("Выберите действие")).clickOnItem(item)
        }
        action(0)
        val chooser = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a SEND intent whose stream is a FileProvider URI under the app's
        // authority; reading it back yields the photo bytes unchanged.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("ru.obbevan.geoplaner.fileprovider", uri.authority)
        assertArrayEquals(photo, map.contentResolver.openInputStream(uri)!!.readBytes())

        action(1)
        waitUntil("saved toast") { latestToast() == "Фото сохранено" }
        // The avatar is checked only through the image64x64 field of the tracker in the server
        // profile.
        assertNotNull(server.profile(phone).getAsJsonArray("trackers")[0].asJsonObject.get("image64x64").asString)

        action(2)
        alertSaying("Удалить данное сообщение?").press(DialogInterface.BUTTON_POSITIVE)
        // Deleting a photo asks twice, first from the menu and then with the general delete
        // prompt, and both must be confirmed.
        alertSaying("Удалить сообщение?").press(DialogInterface.BUTTON_POSITIVE)
        chat.waitShown()
        val deviceId = server.profile(phone).getAsJsonArray("trackers")[0].asJsonObject.get("deviceId").asLong
        // The deletion must also reach the server, checked by asking it directly for the tracker's
        // messages.
        waitUntil("deleted on the server") { app.apiClient.getTrackerMessages(app.userContext.sessionId, deviceId).isEmpty() }
    }

    @Test
    fun aSmallPhotoShowsWholeAndFailedLoadsOrAvatarUploadsCloseTheSpinner() {
        val (phone, ids) = seed(tracker("Маша", "model" to "OBBEVAN_STARKS"))
        // A 120 by 90 photo, smaller than the bubble.
        val id = server.pushTrackerMessage(ids[0], null, png(120, 90), null)
        val map = openMap(phone)
        var chat = openChat(map)
        chat.waitShown(id)
        val row = chat.row(0)
        waitUntil("photo loaded") { row.findViewById<View>(R.id.chat_photo_message_image_loading).visibility == View.GONE }
        val image = row.findViewById<ImageView>(R.id.chat_photo_message_image)
        val bubble = (image.drawable as RoundedBitmapDrawable).bitmap!!
        // The small photo still fills a 240 by 220 bubble bitmap.
        assertEquals(240 to 220, bubble.width to bubble.height)

        // Counting toasts first keeps an earlier error toast with the same text from satisfying
        // the wait.
        fun failed(done: () -> Unit) {
            val toasts = ShadowToast.shownToastCount()
            done()
            waitUntil("error toast") { ShadowToast.shownToastCount() > toasts && latestToast() == error }
        }
        val session = app.userContext.sessionId
        app.userContext.sessionId = "expired"
        // With the expired session the avatar upload fails, shows the error, and must close the
        // loading dialog.
        failed { image.performLongClick(); shadowOf(alertTitled("Выберите действие")).clickOnItem(1) }
        assertFalse(chat.loadingDialog.isShowing)
        chat.requireView().findViewById<View>(R.id.chat_bar_back).performClick()
        // Reopening the chat with the expired session fails to load, and again no spinner may
        // remain.
        failed { chat = openChat(map) }
        assertFalse(chat.loadingDialog.isShowing)
        chat.requireView().findViewById<View>(R.id.chat_bar_back).performClick()

        app.userContext.sessionId = session
        synchronized(server) {                                                       // the stand-in answers nothing meanwhile
            chat = openChat(map)
            // The loading spinner is a ProgressDialog; it must be showing before the back press
            // and be dismissed by it.
            waitUntil("spinner") { (latestDialog() as? ProgressDialog)?.isShowing == true }
            chat.requireView().findViewById<View>(R.id.chat_bar_back).performClick()
            assertFalse(chat.loadingDialog.isShowing)
        }
        app.userContext.userProfile.trackers = null                                  // the profile not loaded yet
        // With no trackers in the profile and the server unreachable, opening the chat must still
        // end in the error toast.
        serverDown {
            failed { openChat(map) }
        }
    }

    @Test
    fun thePhotoRequestReachesTheWatchOnlyAfterConfirmation() {
        val (phone, ids) = seed(tracker("Маша", "model" to "OBBEVAN_STARKS"))
        val chat = openChat(openMap(phone))
        val request = chat.requireView().findViewById<View>(R.id.chat_tracker_request_photo)
        assertEquals(View.VISIBLE, request.visibility)
        request.performClick()
        alertSaying("Часы-телефон сделают фотографию и отправят ее в этот чат.").press(DialogInterface.BUTTON_NEGATIVE)
        request.performClick()
        alertSaying("Часы-телефон сделают фотографию и отправят ее в этот чат.").press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("request toast") { latestToast() == "Запрос на фото отправлен." }
        // Exactly one request command reaches the watch: the declined dialog sent none.
        assertEquals(1, sent(ids[0], "fotoMessageRequest").size)
    }

    @Test
    fun switchingTheWatchInTheDrawerShowsOnlyItsMessages() {
        val (phone, ids) = seed(tracker("Маша"), tracker("Петя"))
        val masha = server.pushTrackerMessage(ids[0], voice, null, null)
        val petya = server.pushTrackerMessage(ids[1], voice, null, null)
        val map = openMap(phone)
        val chat = openChat(map)
        chat.waitShown(masha)

        // Opens the map's tracker drawer from the chat bar.
        chat.requireView().findViewById<View>(R.id.chat_tracker_selector).performClick()
        // The drawer is not laid out by itself here; lay its list out to tap a row.
        val drawer = map.findViewById<RecyclerView>(R.id.map_tracker_list).apply { measure(0, 0); layout(0, 0, 600, 2000) }
        // Child 1 of the laid-out drawer list is the second seeded watch.
        drawer.getChildAt(1).findViewById<View>(R.id.tracker_list_drawer_item_layout).performClick()
        // Маша's message is cached now, but only Петя's belongs to the selected watch.
        chat.waitShown(petya)
    }
}
