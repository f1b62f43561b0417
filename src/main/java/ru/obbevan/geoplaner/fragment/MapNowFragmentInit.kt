/*
 * Runs the map screen's startup. Once the map is ready, it sets the map up and asks for any
 * missing location, camera and microphone permissions, then refreshes data. It then acts on a
 * pending notification stored under "notification_message" in shared preferences. The first phrase
 * found in that text picks the screen to open: chat, support chat, tracker settings, payment, a
 * course, the school or notification history. If no message is pending, it warns about paused
 * trackers unless the activity's shownBalance is already true.
 */
package ru.obbevan.geoplaner.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.MapView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import java.math.BigDecimal
import kotlin.math.abs
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.net.entity.TrackerStatus

/**
 * Needs the fragment's view to exist, since view!! throws otherwise. The map callback runs later,
 * so updateData and the notification handling below do not wait for the map.
 */
internal fun MapNowFragment.onInit() {
    val mapFragment = view!!.findViewById<MapView>(R.id.map_now_mapview)
    // initMap gets the ready map before any permission checks or UI settings run in this callback.
    mapFragment?.getMapAsync {
        initMap(it)
        // Background location is requested only when fine location is already held. If fine
        // location is missing, only that request is made this time.
        if (ContextCompat.checkSelfPermission(
                requireActivity().applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_DENIED
        ) {
            requestLocationPermission()
        } else if (ContextCompat.checkSelfPermission(requireActivity().applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED) {
            requestBackgroundLocationPermission()
        }

        // Camera and microphone are checked apart from location and from each other, so one
        // callback can issue several requests.
        if (ContextCompat.checkSelfPermission(
                requireActivity().applicationContext,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_DENIED
        ) {
            requestCameraPermission()
        }
        if (ContextCompat.checkSelfPermission(requireActivity().applicationContext,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_DENIED
        ) {
            requestMicPermission()
        }

        // Re-checks fine location: a request above does not grant it synchronously, so on first
        // launch the my-location button usually stays off.
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            googleMap.uiSettings.isMyLocationButtonEnabled = true
            // Top padding of 200 pixels moves the map's controls, including the my-location
            // button, down from the top edge.
            googleMap.setPadding(0,200,0, 0)
        }
    }
    // This is called outside the map callback, so it can run before the map is ready.
    updateData()

    // A missing key and a null value both give empty text. Empty text sends control to the
    // paused-tracker checks in the else branch.
    val notifications: String = sharedPreferences.getString("notification_message", "") ?: ""

    if (notifications.isNotEmpty()) {
        val message: String = sharedPreferences.getString("notification_message", "") ?: ""

        // Phrases are tested with contains in this order, so a message holding several phrases
        // takes the first matching branch. Each branch clears the stored message before acting, so
        // a later init does not handle it again.
        if (message.contains("пришло новое аудио сообщение")) {
            sharedPreferences.edit()
                .putString("notification_message", "").apply()

            // A stored id of 0, which is also the default when the key is absent, means there is
            // no tracker to switch to. Otherwise the activity switches only when no tracker is
            // selected or a different one is.
            val trackerId = sharedPreferences.getLong("trackerId", 0)
            if (trackerId != 0L) {
                if ((userContext.userProfile.selectedTracker.trackerId == null)
                    || ((trackerId != userContext.userProfile.selectedTracker.trackerId))
                ) {
                    (activity as MapActivity).setSelectedTracker(trackerId)
                }
            }


            // The chat is added over the map container and put on the back stack, so Back returns
            // to the map.
            requireFragmentManager().beginTransaction()
                .add(
                    R.id.map_fragment_container, Fragment.instantiate(
                        requireContext(),
                        ChatFragment::class.java.name
                    )
                )
                .addToBackStack(null)
                .commit()
        }

        else if (message.contains("пришла новая фотография")) {
            sharedPreferences.edit()
                .putString("notification_message", "").apply()

            // This branch does the same tracker switch and chat opening as the audio-message
            // branch.
            val trackerId = sharedPreferences.getLong("trackerId", 0)

            if (trackerId != 0L) {
                if ((userContext.userProfile.selectedTracker.trackerId == null) || ((trackerId != userContext.userProfile.selectedTracker.trackerId))) {
                    (activity as MapActivity).setSelectedTracker(trackerId)
                }
            }

            requireFragmentManager().beginTransaction()
                .add(R.id.map_fragment_container, Fragment.instantiate(requireContext(), ChatFragment::class.java.name))
                .addToBackStack(null)
                .commit()
        }

        else if (message.contains("новое сообщение от службы поддержки")) {
            sharedPreferences.edit()
                .putString("notification_message", "").apply()

            (activity as MapActivity).openSupportChat()
        }

        else if (message.contains("минимальный заряд батареи")) {
            sharedPreferences.edit()
                .putString("notification_message", "").apply()

            (activity as MapActivity).openTrackerSettings(userContext.userProfile.trackers.find {
                // The tracker name is recovered by stripping the suffix; if no tracker has that
                // exact name (renamed or removed since), the map stays as it is.
                it.name == message.removeSuffix(": минимальный заряд батареи")
            }?.trackerId ?: return)
        }

        else if (message.contains("Ваш баланс")) {
            sharedPreferences.edit()
                .putString("notification_message", "").apply()

            (activity as MapActivity).openPayment()
        }

        else if (message.contains("отправлено задание")) {
            sharedPreferences.edit()
                .putString("notification_message", "").apply()

            // A course opens directly only when both ids are stored. Both are removed first so a
            // later init does not reopen it. Otherwise the school screen opens.
            if (sharedPreferences.contains("courseTrackerId") && sharedPreferences.contains("courseId")) {
                val trackerId = sharedPreferences.getLong("courseTrackerId", 0)
                val courseId = sharedPreferences.getLong("courseId", 0)

                sharedPreferences.edit().remove("courseTrackerId").apply()
                sharedPreferences.edit().remove("courseId").apply()

                // loadCourse is launched on the main dispatcher and not awaited, so onInit returns
                // before it finishes.
                GlobalScope.launch(Dispatchers.Main) { loadCourse(trackerId, courseId) }

                return
            }

            (activity as MapActivity).openSchool()
        }

        else if (message.contains("пополнен")) {
            // This is tested after "Ваш баланс", so a message containing both phrases takes that
            // earlier branch. Both branches open payment.
            sharedPreferences.edit()
                .putString("notification_message", "").apply()

            (activity as MapActivity).openPayment()
        }

        else if (message != "") {
            // This catches every remaining message, since the outer check already rules out empty
            // text.
            sharedPreferences.edit()
                .putString("notification_message", "").apply()

            (activity as MapActivity).openNotificationHistory()
        }
    }

    else {
        // The two paused-tracker checks split on the balance sign. A balance of zero or more
        // offers to resume service, and a balance below zero states the debt. Both are skipped
        // while shownBalance is true.
        if (userContext.userProfile.trackers.filter { it.status == TrackerStatus.PAUSED }.isNotEmpty()) {
            if ((userContext.userProfile.prfBalance >= BigDecimal(0))
                && !(activity as MapActivity).shownBalance) {
                requireActivity().alert(
                    "Хотите ли Вы возобновить обслуживание?",
                    "Оказание телематических услуг приостановлено",
                    MapNowFragmentInitUpdateDialog(MapNowFragmentHolder(this))
                ).show()

                return
            }
        }

        if (userContext.userProfile.trackers.filter { it.status == TrackerStatus.PAUSED }.isNotEmpty()) {
            if (userContext.userProfile.prfBalance < BigDecimal(0)
                && !(activity as MapActivity).shownBalance) {
                // The debt is the absolute value of the balance as a Double. For example, a
                // balance of -150.50 is shown as 150.5 rubles.
                requireActivity().alert(
                    "У вас имеется задолженность " + abs(userContext.userProfile.prfBalance.toDouble()) + " рублей." +
                            " Погасите задолженность сейчас и Вы сможете возобновить работу сервиса.",
                    "Оказание телематических услуг приостановлено"
                ) {
                    positiveButton("ОК") {}
                    // Only this button acts, opening payment. "ОК" just closes the dialog.
                    negativeButton("Пополнить") {
                        (activity as MapActivity).openPayment()
                    }
                }.show()

                return
            }
        }
    }
}
