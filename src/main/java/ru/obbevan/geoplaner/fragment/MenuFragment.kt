/*
 * Builds the side menu shown inside MapActivity: a header card for the user's selected tracker, a
 * list of the user's other trackers, and entries that each call a MapActivity method or start
 * another activity. onViewCreated binds the views once and wires every click listener. updateData
 * repeats the tracker binding, clearing and rebuilding the list rows, and runs on every resume and
 * whenever MapActivity invokes the callback passed to openTrackerSettings. Both read the
 * UserContext held by the Geoplaner application, so the menu shows whatever profile state is there
 * at call time. The logout entry clears the stored credentials and the user context, deletes the
 * push token in the background and restarts at LoginActivity.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.clearTask
import org.jetbrains.anko.error
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask
import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.ActivationActivity
import ru.obbevan.geoplaner.activity.LoginActivity
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.net.entity.PushNotificationPlatform
import ru.obbevan.geoplaner.net.entity.TrackerModel
import ru.obbevan.geoplaner.utils.Utils

/**
 * The host activity must be a MapActivity and the application a Geoplaner, since the click
 * handlers and lazy properties cast to them without checks.
 */
class MenuFragment : Fragment() {
    /**
     * Used by the logout handler to report a failed token deletion.
     */
    val log = AnkoLogger(MenuFragment::class.java)

    /**
     * Resolved on first access through requireActivity, so it must not be read before the fragment
     * is attached; the same holds for utils and apiClient below.
     */
    val userContext: UserContext by lazy {
        (requireActivity().application as Geoplaner).userContext
    }

    val utils: Utils by lazy {
        (requireActivity().application as Geoplaner).utils
    }

    val apiClient: ApiClient by lazy {
        (requireActivity().application as Geoplaner).apiClient
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    /**
     * On first show this follows onViewCreated, so the rows built there are cleared and rebuilt by
     * updateData.
     */
    override fun onResume() {
        updateData()
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a selected tracker, the whole header card is hidden and none of its listeners
        // are set.
        if (userContext.userProfile.selectedTracker != null) {
            view.findViewById<ImageView>(R.id.menu_tracker_icon).setImageDrawable(utils.generateTrackerIcon(requireContext(), userContext.userProfile.selectedTracker))
            view.findViewById<TextView>(R.id.menu_tracker_name).text = userContext.userProfile.selectedTracker.name + " " + Utils.getDisplayModelName(userContext.userProfile.selectedTracker.model)
            // A null level shows "N/A". A fractional level is truncated by toInt, so 87.6 shows as
            // "87%".
            view.findViewById<TextView>(R.id.menu_tracker_battery).text = userContext.userProfile.selectedTracker.batteryLevel?.toInt()?.toString()?.plus("%") ?: "N/A"
            // The callback lets the menu redraw itself with updateData when MapActivity invokes it
            // after the settings screen.
            view.findViewById<ImageButton>(R.id.menu_tracker_settings).setOnClickListener {
                (requireActivity() as MapActivity).openTrackerSettings(userContext.userProfile.selectedTracker.trackerId) {
                    updateData()
                }
            }
            view.findViewById<LinearLayout>(R.id.menu_podcast).setOnClickListener {
                (requireActivity() as MapActivity).openPodcast()
            }
            // The label is hidden when isDontShowWarning is true, that is, unless the tracker has
            // a nonzero trackerUID and lacks a nonzero isppContractId.
            if(isDontShowWarning(userContext.userProfile.selectedTracker)) {
                view.findViewById<TextView>(R.id.menu_tracker_activate_moskv).visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.menu_tracker_activate_moskv).visibility = View.VISIBLE
            }
            // The battery row is hidden for these two models only; every other model shows it.
            if (listOf(TrackerModel.OBBEVAN_P, TrackerModel.OBBEVAN_P_ECO).contains(userContext.userProfile.selectedTracker.model)) {
                view.findViewById<LinearLayout>(R.id.linear_battery_selected).visibility = View.GONE
            } else {
                view.findViewById<LinearLayout>(R.id.linear_battery_selected).visibility = View.VISIBLE
            }
            view.findViewById<RelativeLayout>(R.id.menu_current_tracker_layout).setOnClickListener {
                (requireActivity() as MapActivity).openTrackerSettings(userContext.userProfile.selectedTracker.trackerId) {
                    updateData()
                }
            }
        } else {
            view.findViewById<RelativeLayout>(R.id.menu_current_tracker_layout).visibility = View.GONE
        }

        view.findViewById<LinearLayout>(R.id.menu_payment).setOnClickListener {
            (requireActivity() as MapActivity).openPayment()
        }
        view.findViewById<LinearLayout>(R.id.menu_activate).setOnClickListener {
            (requireActivity() as MapActivity).startActivity(requireActivity().intentFor<ActivationActivity>().newTask())
        }
        view.findViewById<LinearLayout>(R.id.menu_profile).setOnClickListener {
            (requireActivity() as MapActivity).openProfileSettings()
        }
        view.findViewById<LinearLayout>(R.id.menu_notifications).setOnClickListener {
            (requireActivity() as MapActivity).openNotificationHistory()
        }
        view.findViewById<LinearLayout>(R.id.menu_places).setOnClickListener {
            (requireActivity() as MapActivity).openPlaces()
        }
        view.findViewById<LinearLayout>(R.id.menu_school).setOnClickListener {
            (requireActivity() as MapActivity).openSchool()
        }
        view.findViewById<LinearLayout>(R.id.menu_support).setOnClickListener {
            (requireActivity() as MapActivity).openSupportChat()
        }
        view.findViewById<LinearLayout>(R.id.menu_faq).setOnClickListener {
            (requireActivity() as MapActivity).openFaq()
        }
        view.findViewById<LinearLayout>(R.id.menu_agreement).setOnClickListener {
            (requireActivity() as MapActivity).openUserAgreement()
        }
        view.findViewById<LinearLayout>(R.id.menu_shop).setOnClickListener {
            (requireActivity() as MapActivity).openBrowserShop()
        }
        view.findViewById<LinearLayout>(R.id.menu_logout).setOnClickListener {
            // Writing empty strings to both keys leaves no saved credentials. apply commits them
            // asynchronously, so the logout goes on without waiting for the disk.
            val prefs = (requireActivity().application as Geoplaner).sharedPreferences.edit()
            prefs.putString("login-phonenumber", "")
            prefs.putString("login-password", "")
            prefs.apply()

            // The token removal is launched in GlobalScope rather than a lifecycle scope because
            // the activity is finished right after, and the request must outlive it. The session
            // is read now: emptyContext() below clears it before the request runs.
            val sessionId = userContext.sessionId
            // The coroutine starts on Main and switches to IO only for the network call.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    withContext(Dispatchers.IO) {
                        apiClient.deleteNotificationToken(
                                sessionId = sessionId,
                                platform = PushNotificationPlatform.ANDROID,
                                notificationToken = FirebaseInstanceId.getInstance().token!!
                        )
                    }
                } catch (e: Exception) {
                    // A failure is only logged to Crashlytics and logcat, so logout always
                    // completes even if the server still holds the token.
                    FirebaseCrashlytics.getInstance().log(e.toString())
                    log.error { e.message }
                }
            }

            // The steps run in order: the current activity finishes, the user context is emptied,
            // and then LoginActivity starts. clearTask with newTask removes the previous
            // activities from the back stack, so Back cannot return to the map.
            activity?.finish()
            (activity?.application as Geoplaner).emptyContext()
            startActivity(requireActivity().intentFor<LoginActivity>().clearTask().newTask())
        }

        // The selected tracker is left out by an equals comparison, since it already appears in
        // the header card. A null trackers list yields null, which the check below treats as
        // empty.
        val trackers = userContext.userProfile.trackers?.filter { it != userContext.userProfile.selectedTracker }

        // When no other trackers exist, the list and separator keep the visibility the layout
        // gives them. updateData, which runs on resume, hides both.
        if (!trackers.isNullOrEmpty()) {
            view.findViewById<LinearLayout>(R.id.menu_tracker_list).visibility = View.VISIBLE
            view.findViewById<View>(R.id.menu_tracker_list_separator).visibility = View.VISIBLE

            for (tracker in trackers) {
                // The list is passed only so the row gets the right layout params. The row is
                // added by hand below.
                val itemView = layoutInflater.inflate(R.layout.menu_tracker_item, view.findViewById<LinearLayout>(R.id.menu_tracker_list), false)
                itemView.findViewById<ImageView>(R.id.menu_tracker_item_icon).setImageDrawable(utils.generateTrackerIcon(requireContext(), tracker))
                itemView.findViewById<TextView>(R.id.menu_tracker_item_name).text = tracker.name + " " + Utils.getDisplayModelName(tracker.model)
                itemView.findViewById<RelativeLayout>(R.id.menu_tracker_item_layout).setOnClickListener {
                    // The rows rebuilt in updateData give the same activation notice for id 0.
                    if (tracker.trackerId != 0L) {
                        (requireActivity() as MapActivity).openTrackerSettings(tracker.trackerId) {
                            updateData()
                        }
                    } else {
                        // A tracker id of 0 means the watch is still being activated
                        requireActivity().alert("Часы-телефон в процессе активации. Пожалуйста, подождите.") {
                            positiveButton("Ок") {}
                        }.show()
                    }
                }
                val isppActionButton = itemView.findViewById<TextView>(R.id.menu_tracker_item_activate_moskv)
                if(isDontShowWarning(tracker)) {
                    isppActionButton.visibility = View.GONE
                } else {
                    isppActionButton.visibility = View.VISIBLE
                }
                // Each row is inserted at index 0, so the order is reversed: trackers A, B, C
                // appear as C, B, A.
                view.findViewById<LinearLayout>(R.id.menu_tracker_list).addView(itemView, 0)
            }
        }
    }

    /**
     * Needs the fragment's view to exist, because every lookup goes through requireView. It is
     * called from onResume and from the settings callbacks. The podcast listener set in
     * onViewCreated is not rebound here, because listeners persist on the same views.
     */
    fun updateData() {
        Log.i("MENUFRAGMENT", "updateData()")
        if (userContext.userProfile.selectedTracker != null) {
            requireView().findViewById<ImageView>(R.id.menu_tracker_icon).setImageDrawable(utils.generateTrackerIcon(requireContext(), userContext.userProfile.selectedTracker))
            requireView().findViewById<TextView>(R.id.menu_tracker_name).text = userContext.userProfile.selectedTracker.name + " " + Utils.getDisplayModelName(userContext.userProfile.selectedTracker.model)
            requireView().findViewById<TextView>(R.id.menu_tracker_battery).text = userContext.userProfile.selectedTracker.batteryLevel?.toInt()?.toString()?.plus("%") ?: "N/A"
            requireView().findViewById<ImageButton>(R.id.menu_tracker_settings).setOnClickListener {
                (requireActivity() as MapActivity).openTrackerSettings(userContext.userProfile.selectedTracker.trackerId) {
                    updateData()
                }
            }
            if (listOf(TrackerModel.OBBEVAN_P, TrackerModel.OBBEVAN_P_ECO).contains(userContext.userProfile.selectedTracker.model)) {
                requireView().findViewById<LinearLayout>(R.id.linear_battery_selected).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.linear_battery_selected).visibility = View.VISIBLE
            }
            if(isDontShowWarning(userContext.userProfile.selectedTracker)) {
                requireView().findViewById<TextView>(R.id.menu_tracker_activate_moskv).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.menu_tracker_activate_moskv).visibility = View.VISIBLE
            }
            requireView().findViewById<RelativeLayout>(R.id.menu_current_tracker_layout).setOnClickListener {
                (requireActivity() as MapActivity).openTrackerSettings(userContext.userProfile.selectedTracker.trackerId) {
                    updateData()
                }
            }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.menu_current_tracker_layout).visibility = View.GONE
        }

        // Unlike onViewCreated, this filter calls trackers directly with no safe call.
        val trackers = userContext.userProfile.trackers.filter { it != userContext.userProfile.selectedTracker }

        // Clearing first keeps repeated calls from stacking duplicate rows. Without it, every
        // resume would append the whole list again.
        requireView().findViewById<LinearLayout>(R.id.menu_tracker_list).removeAllViews()

        if (trackers.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.menu_tracker_list).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.menu_tracker_list_separator).visibility = View.VISIBLE

            for (tracker in trackers) {
                val itemView = layoutInflater.inflate(R.layout.menu_tracker_item, requireView().findViewById<LinearLayout>(R.id.menu_tracker_list), false)
                itemView.findViewById<ImageView>(R.id.menu_tracker_item_icon).setImageDrawable(utils.generateTrackerIcon(requireContext(), tracker))
                itemView.findViewById<TextView>(R.id.menu_tracker_item_name).text = tracker.name + " " + Utils.getDisplayModelName(tracker.model)
                itemView.findViewById<RelativeLayout>(R.id.menu_tracker_item_layout).setOnClickListener {
                    if (tracker.trackerId != 0L) {
                        (requireActivity() as MapActivity).openTrackerSettings(tracker.trackerId) {
                            updateData()
                        }
                    } else {
                        requireActivity().alert("Часы-телефон в процессе активации. Пожалуйста, подождите.") {
                            positiveButton("Ок") {}
                        }.show()
                    }
                }
                val isppActionButton = itemView.findViewById<TextView>(R.id.menu_tracker_item_activate_moskv)
                if(isDontShowWarning(tracker)) {
                    isppActionButton.visibility = View.GONE
                } else {
                    isppActionButton.visibility = View.VISIBLE
                }
                // Index 0 gives the same reversed order as the rows built in onViewCreated.
                requireView().findViewById<LinearLayout>(R.id.menu_tracker_list).addView(itemView, 0)
            }
        } else {
            // Both are hidden explicitly, so a list that becomes empty after an earlier update
            // does not leave a visible separator.
            requireView().findViewById<LinearLayout>(R.id.menu_tracker_list).visibility = View.GONE
            requireView().findViewById<View>(R.id.menu_tracker_list_separator).visibility = View.GONE
        }
        // The is check skips the call when the host is not a MapActivity. The click handlers above
        // cast without this check.
        if (activity is MapActivity) {
            Log.i("MENUTEST", "callback,calling updateTrackers()")
            (activity as MapActivity).updateTrackersList()

        }
    }

    /**
     * Returns true only when isppContractId is non-null and nonzero and trackerUID is non-null and
     * nonzero. For example, a contract id of 5 with a trackerUID of 0 gives false.
     */
    private fun isTrackerMoskvActivated(tracker: ProfileTrackerDTO): Boolean {
        tracker.isppContractId?.let {
            if (it != 0L && tracker.trackerUID != null && tracker.trackerUID != 0L) return true
        }
        return false
    }

    /**
     * True when the tracker counts as activated by isTrackerMoskvActivated, or when trackerUID is
     * null or 0. The warning therefore shows only for a nonzero trackerUID with a null or zero
     * isppContractId. For example, a UID of 42 with no contract id gives false, and the label is
     * shown.
     */
    fun isDontShowWarning(tracker: ProfileTrackerDTO): Boolean {
        return isTrackerMoskvActivated(tracker)
                || tracker.trackerUID == null
                || tracker.trackerUID == 0L
    }
}
