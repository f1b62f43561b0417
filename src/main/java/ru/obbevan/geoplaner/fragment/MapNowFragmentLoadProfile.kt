/*
 * Exposes, as an extension property, a suspending block that fetches the current session's
 * profile.
 */
package ru.obbevan.geoplaner.fragment

import kotlinx.coroutines.CoroutineScope
import ru.obbevan.geoplaner.net.entity.ProfileDTO

internal val MapNowFragment.loadProfileBlock: suspend CoroutineScope.() -> ProfileDTO
    get() = { apiClient.getProfile(userContext.sessionId) }
