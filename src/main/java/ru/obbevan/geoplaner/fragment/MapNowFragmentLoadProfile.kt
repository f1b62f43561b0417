package ru.obbevan.geoplaner.fragment

/**
 * Calls the API on the caller's dispatcher; unlike initMapProfile it does not switch to IO.
 */
internal suspend fun MapNowFragment.fetchProfile() = apiClient.getProfile(userContext.sessionId)
