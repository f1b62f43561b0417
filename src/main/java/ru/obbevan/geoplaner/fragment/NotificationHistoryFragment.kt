/*
 * Shows the signed-in user's notification history, fetched through the application's API client,
 * narrowed by type and text filters and listed newest first. Once the activity is created, the
 * fragment reloads the profile when it has no trackers and then calls loadNotificationHistory.
 * That method shows a progress dialog, fetches the list on the IO dispatcher and passes it to
 * updateData on the main thread. updateData rebuilds the recycler adapter from
 * filteredNotifications and shows or hides the empty-state label. The filter icon opens a dialog
 * fragment pre-filled with the current filters and given a reference back to this fragment.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog

import splitties.toast.toast

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.NotificationHistoryAdapter
import ru.obbevan.geoplaner.net.entity.NotificationType
import ru.obbevan.geoplaner.net.entity.NotifyHistoryDTO

class NotificationHistoryFragment : Fragment() {

    val log = AnkoLogger<NotificationHistoryFragment>()

    /**
     * Both lazy properties cast the application to Geoplaner on first read, so they must first be
     * read while the fragment is attached to an activity.
     */
    val userContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val apiClient by lazy { (requireActivity().application as Geoplaner).apiClient }
    /**
     * Each successful load replaces this whole list. Filters are applied only when the list is
     * displayed, so it always holds the unfiltered history.
     */
    var notificationHistory: List<NotifyHistoryDTO> = emptyList()

    /**
     * An empty list turns off type filtering. Otherwise only notifications whose type is in the
     * list pass.
     */
    var typeFilter: MutableList<NotificationType> = mutableListOf()
    /**
     * An empty string turns off this filter. Otherwise a notification passes only if its msgText
     * contains this text, case-sensitively.
     */
    var trackerFilter: String = ""

    /**
     * Pairs each NotificationType with a description text. A type in typeFilter that has no entry
     * here cannot be pre-checked in the dialog.
     */
    enum class UserNotificationTypes(val type: NotificationType, val description: String) {
        ENTERED_TO_ZONE(NotificationType.ENTERED_TO_ZONE, "Прибытие в место"),
        LEAVED_ZONE(NotificationType.LEAVED_ZONE, "Покидание места"),
        LOW_BATTERY_LEVEL(NotificationType.LOW_BATTERY_LEVEL, "Заряд батареи"),
        BRACELET_TAKE_OFF(NotificationType.BRACELET_TAKE_OFF, "Браслет снят"),
        BRACELET_TAKE_ON(NotificationType.BRACELET_TAKE_ON, "Браслет надет"),
        NO_MONEY(NotificationType.NO_MONEY, "Баланс"),
        NEW_AUDIO_MSG(NotificationType.NEW_AUDIO_MSG, "Аудио-сообщения"),
        NEW_IMG_MSG(NotificationType.NEW_IMG_MSG, "Фото с часов"),
        SUP_MSG(NotificationType.SUP_MSG, "Служба поддержки"),
        ALERT_COMMAND(NotificationType.ALERT_COMMAND, "SOS"),
        NEW_DEVICE(NotificationType.NEW_DEVICE, "Активация часов-телефона"),
        FAIL_NEW_DEVICE(NotificationType.FAIL_NEW_DEVICE, "Неудачная активация"),
        SCHOOL(NotificationType.SCHOOL, "Школа Счастливого Интеллекта"),
        ALL_PUSH(NotificationType.ALL_PUSH, "Глобальные оповещения")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notification_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.notification_history_bar_filter)
                .setOnClickListener {
                    val fragment = NotificationHistoryFilterDialogFragment()
                    fragment.fragment = this
                    typeFilter.forEach {
                        // firstOrNull yields null for a type with no enum entry, and that type is
                        // skipped.
                        val type = UserNotificationTypes.values().firstOrNull { t -> t.type == it }
                        type?.let { t -> fragment.checkedTypeFilters.add(t) }
                    }
                    // When no tracker filter is set, the dialog keeps its own default.
                    if (trackerFilter.isNotEmpty())
                        fragment.checkedTrackerFilter = trackerFilter
                    fragment.show(requireFragmentManager(), null)
                }
        requireView().findViewById<ImageView>(R.id.notification_history_bar_back)
                .setOnClickListener {
                    requireFragmentManager().popBackStackImmediate()
                }
        // The layout manager is set here so the adapters that updateData assigns later can lay out
        // their rows.
        requireView().findViewById<RecyclerView>(R.id.notification_history_recycler)
                .layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs on Main so the profile assignment and the toast happen on the UI thread. Only the
        // network call moves to IO.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Reload the profile when it has no trackers yet
                if (userContext.userProfile.trackers == null) {
                    userContext.userProfile =
                            withContext(Dispatchers.IO) { apiClient.getProfile(userContext.sessionId) }
                }
                // loadNotificationHistory launches its own coroutine, so its failures are handled
                // by its own catch, not this one.
                loadNotificationHistory()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
            }
        }
    }

    // A load still under way when the screen goes must not keep its dialog on the activity's window.
    override fun onDestroy() {
        super.onDestroy()
        loadingDialog.dismiss()
    }

    fun updateData() {
        // The label is hidden first and shown again only when the filtered list is empty, so it
        // always reflects the current filters.
        requireView().findViewById<TextView>(R.id.notification_history_empty)
                .visibility = View.GONE
        val dataToShow = filteredNotifications()
        // A new adapter is built on every call, and it receives the profile's time zone.
        requireView().findViewById<RecyclerView>(R.id.notification_history_recycler)
                .adapter = NotificationHistoryAdapter(
                dataToShow.toTypedArray(),
                userContext.userProfile.timeZone
        )
        if (dataToShow.isEmpty())
            requireView().findViewById<TextView>(R.id.notification_history_empty)
                    .visibility = View.VISIBLE
    }

    // Newest notifications first
    private fun filteredNotifications(): List<NotifyHistoryDTO> {
        // The two filters combine with AND. Sorting is ascending and then reversed, so timestamps
        // 5, 9 and 7 display as 9, 7, 5.
        return notificationHistory
                .filter { typeFilter.isEmpty() || typeFilter.contains(it.type) }
                .filter { trackerFilter.isEmpty() || it.msgText.contains(trackerFilter) }
                .sortedBy { it.timeStamp }
                .reversed()
    }

    /**
     * Built on first use from the current activity, and the same dialog is reused by every later
     * load.
     */
    val loadingDialog by lazy {
        requireActivity().indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }

    fun loadNotificationHistory() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                loadingDialog.show()
                notificationHistory = withContext(Dispatchers.IO) {
                    apiClient.getNotificationHistory(
                            userContext.sessionId,
                            userContext.userProfile.userId
                    )
                }.toMutableList()
                updateData()
                // The dialog is dismissed only after updateData, so an exception from the view is
                // caught below and the catch still dismisses it.
                loadingDialog.dismiss()
            } catch (e: Exception) {
                loadingDialog.dismiss()
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
            }
        }
    }
}
