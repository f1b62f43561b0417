/*
 * Resumes one tracker, then reloads the profile into the user context; both calls run on the
 * caller's thread with no dispatcher switch.
 */
package ru.obbevan.geoplaner.fragment

class ResumeTrackerRequestBlock(private val fragment: PaymentFragment, private val trackerId: Long) {
    fun execute() {
        fragment.apiClient.depauseTracker(fragment.userContext.sessionId, trackerId)
        fragment.userContext.userProfile = fragment.apiClient.getProfile(fragment.userContext.sessionId)
    }
}
