package ru.obbevan.geoplaner.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.ActivationActivity
import ru.obbevan.geoplaner.context.UserContext

/**
 * Waits for the OBBEVAN watch to be activated. The push service sends the local broadcast
 * "trackerActivated"; the profile is then reloaded and the tracker that was not in it before
 * opens the name/colour/frame screen.
 */
class ObbevanActivationFragment : Fragment() {

    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }

    /**
     * Set by the broadcast and cleared once the new tracker is found; a broadcast that arrives
     * while the screen is paused is handled on the next resume.
     */
    private var activationPending = false

    /**
     * The flag is set even when the screen is paused, so onResume can finish the work.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            activationPending = true
            if (isResumed) openNewTracker()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_obbevan_activation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The receiver stays registered from view creation to view destruction, paused time
        // included.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, IntentFilter("trackerActivated"))
    }

    override fun onResume() {
        super.onResume()
        if (activationPending) openNewTracker()
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        super.onDestroyView()
    }

    private fun openNewTracker() {
        // The ids are captured before the reload; the first tracker not among them counts as the
        // new one.
        val knownIds = userContext.userProfile.trackers.orEmpty().map { it.trackerId }.toSet()
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // getProfile shows its own toast and throws on failure.
                userContext.userProfile = (activity as ActivationActivity).getProfile()
            } catch (e: Exception) {
                // On failure the flag stays set, so the next resume or broadcast tries again.
                FirebaseCrashlytics.getInstance().log(e.toString())
                return@launch
            }
            // If no new tracker is in the profile yet, the flag stays set for a later attempt.
            val newTracker = userContext.userProfile.trackers.orEmpty().firstOrNull { it.trackerId !in knownIds }
            // This re-checks the state because the fetch can finish after the screen has paused or
            // another attempt has already opened the tracker.
            if (newTracker != null && isResumed && activationPending) {
                activationPending = false
                (activity as ActivationActivity).toObbevanNewTrackerInfo(newTracker.trackerId)
            }
        }
    }
}
