/*
 * Shows a dialog for picking notification types and one tracker, then writes those choices into a
 * NotificationHistoryFragment and tells it to reload. The type list is a RecyclerView whose
 * adapter receives this dialog and reports each toggle through setChecked and setUnchecked, which
 * keep checkedTypeFilters up to date. Trackers are radio buttons built from the user profile, plus
 * an "all" button. The caller must set fragment before either button is pressed, and may set
 * checkedTrackerFilter to a tracker name before the dialog is created.
 */
package ru.obbevan.geoplaner.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.NotificationHistoryTypeFiltersAdapter
import ru.obbevan.geoplaner.context.UserContext

class NotificationHistoryFilterDialogFragment : DialogFragment() {
    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val notificationTypes = NotificationHistoryFragment.UserNotificationTypes.values()

    /**
     * Types checked in the adapter. Duplicates are removed on each change and again on apply.
     */
    var checkedTypeFilters: MutableList<NotificationHistoryFragment.UserNotificationTypes> = mutableListOf()
    var fragment: NotificationHistoryFragment? = null
    /**
     * Name of the tracker to preselect. An empty value means all trackers.
     */
    var checkedTrackerFilter: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        val rootView = inflater.inflate(R.layout.notification_history_filters_layout, null)

        // Type filter
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.notification_history_filter_types)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val adapter = NotificationHistoryTypeFiltersAdapter(NotificationHistoryFragment.UserNotificationTypes.values(), this@NotificationHistoryFilterDialogFragment)
        recyclerView.adapter = adapter

        // Tracker filter
        val trackerGroup = rootView.findViewById<RadioGroup>(R.id.notification_history_filter_trackers)

        if (userContext.userProfile.trackers != null && userContext.userProfile.trackers.isNotEmpty()) {
            for (tracker in userContext.userProfile.trackers) {
                val radioButton = RadioButton(context)
                // Each button id is the tracker id cast to Int, and the apply handler turns the
                // checked id back into a tracker with getTracker.
                radioButton.id = tracker.trackerId.toInt()
                radioButton.text = tracker.name
                trackerGroup.addView(radioButton)
            }
        }
        val allTrackersRadio = RadioButton(context)
        allTrackersRadio.text = "Все"
        // Id 0 means "all", and the apply handler maps it to an empty tracker filter.
        allTrackersRadio.id = 0
        trackerGroup.addView(allTrackersRadio)
        trackerGroup.check(0)

        // A non-empty filter is matched back to a tracker by name; if no tracker has that name
        // any more, "all" stays checked.
        if (checkedTrackerFilter.isNotEmpty()) {
            userContext.userProfile.trackers.find { it.name == checkedTrackerFilter }?.let { trackerGroup.check(it.trackerId.toInt()) }
        }

        builder.setView(rootView)
        builder.setTitle("Типы оповещений")
                .setPositiveButton("Применить") { _, _ ->
                    fragment!!.typeFilter.clear()
                    // Stores each type's type value rather than the enum itself.
                    fragment!!.typeFilter.addAll(checkedTypeFilters.distinct().map { it.type }.toList())
                    // -1 means no button is checked. Both -1 and 0 give "", so no tracker
                    // filtering applies. Any other id stores that tracker's name, not its id.
                    fragment!!.trackerFilter = if (trackerGroup.checkedRadioButtonId != -1) {
                        if (trackerGroup.checkedRadioButtonId == 0) "" else
                        userContext.userProfile.getTracker(trackerGroup.checkedRadioButtonId.toLong()).name
                    } else ""
                    fragment!!.updateData()
                }
                .setNegativeButton("Сбросить") { _, _ ->
                    fragment!!.typeFilter.clear()
                    fragment!!.trackerFilter = ""
                    fragment!!.updateData()
                }
        return builder.create()
    }

    /**
     * Adds the type, then rebuilds the list without duplicates, so checking the same type twice
     * leaves one entry.
     */
    fun setChecked(filter: NotificationHistoryFragment.UserNotificationTypes) {
        checkedTypeFilters.add(filter)
        checkedTypeFilters = checkedTypeFilters.distinct().toMutableList()
    }
    /**
     * Duplicates are removed first because remove drops only the first match, so afterwards the
     * type is fully gone.
     */
    fun setUnchecked(filter: NotificationHistoryFragment.UserNotificationTypes) {
        checkedTypeFilters = checkedTypeFilters.distinct().toMutableList()
        checkedTypeFilters.remove(filter)
    }
}
