/*
 * Requests the profile for the current session from the API client.
 */
package ru.obbevan.geoplaner.fragment

fun PaymentFragment.fetchProfile() =
    apiClient.getProfile(
        userContext.sessionId
    )
