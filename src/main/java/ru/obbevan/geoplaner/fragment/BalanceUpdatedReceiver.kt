/*
 * Refreshes the payment screen when a balance broadcast arrives: it refetches the profile off the
 * main thread, stores it in the shared user context, then redraws.
 */
package ru.obbevan.geoplaner.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BalanceUpdatedReceiver(private val fragment: PaymentFragment) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        GlobalScope.launch(Dispatchers.Main) {
            fragment.userContext.userProfile = withContext(Dispatchers.IO) {
                fragment.apiClient.getProfile(fragment.userContext.sessionId)
            }

            // Runs only after the assignment above, so the redraw reads the new profile.
            fragment.updateData()
        }
    }
}
