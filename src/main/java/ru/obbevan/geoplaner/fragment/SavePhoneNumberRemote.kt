/*
 * Sends the phone number on the calling thread; exceptions reach the caller.
 */
package ru.obbevan.geoplaner.fragment

internal fun ProfileSettingsFragment.savePhoneNumberRemote(number: String) {
    apiClient.setProfilePhoneNumber(userContext.sessionId, number)
}
