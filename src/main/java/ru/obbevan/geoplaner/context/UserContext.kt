/*
 * Holds mutable per-user state: session id, profile object and optional tracker id.
 */
package ru.obbevan.geoplaner.context

import ru.obbevan.geoplaner.net.entity.ProfileDTO

class UserContext {
    var sessionId: String = ""
    var userProfile = ProfileDTO()
    var trackerId: Long? = null
}
