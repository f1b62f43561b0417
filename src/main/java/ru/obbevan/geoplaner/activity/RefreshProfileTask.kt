/*
 * Reloads the profile on the IO dispatcher, stores it in the user context, then has the payment
 * fragment redraw from it.
 */
package ru.obbevan.geoplaner.activity

import androidx.fragment.app.Fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.obbevan.geoplaner.fragment.PaymentFragment

suspend fun refreshProfileTask(activity: MapActivity, fragment: Fragment) {
    activity.userContext.userProfile =
        withContext(Dispatchers.IO) { activity.apiClient.getProfile(activity.userContext.sessionId) }
    (fragment as PaymentFragment).updateData()
}
