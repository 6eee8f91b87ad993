/*
 * Extends the save event source with setters for each profile field, a marketing toggle and error
 * display by resource id.
 */
package com.welnevan.androidsdk.settings.view

import com.welnevan.androidsdk.data.User

internal interface SettingsView : SaveEventSource {
    /**
     * An empty named companion, so the interface can be referenced as SettingsView.Instance.
     */
    companion object Instance

    fun showUserProfile(user: User)
    fun setBirthDate(birthDate: String)
    fun setFirstName(firstName: String)
    fun setPhoneNumber(phoneNumber: String)
    fun setLastName(lastName: String)
    fun setPreferredFirstName(preferredFirstName: String)
    fun setPronouns(pronouns: String)
    fun setGender(gender: String)
    fun setZipCode(zipCode: String)
    fun setGenderIdentity(genderIdentity: List<String>)
    fun setRaceOrEthnicity(raceOrEthnicity: List<String>)
    fun showError(resId: Int)
    fun setMarketingMessagesEnabled(enabled: Boolean)
}

/**
 * A marker interface with no members.
 */
interface SettingsListView
