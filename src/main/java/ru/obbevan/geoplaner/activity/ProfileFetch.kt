/*
 * Suspending shortcut that asks apiClient for the profile using the current session id.
 */
package ru.obbevan.geoplaner.activity

internal suspend fun MapActivity.fetchProfile() = apiClient.getProfile(userContext.sessionId)
