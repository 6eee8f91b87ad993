package com.welnevan.androidsdk.settings.view

import com.welnevan.androidsdk.data.User

internal interface SettingsView : SaveEventSource {
    /**
     * Empty named companion that gives the interface a SettingsView.Instance object for extensions
     * to attach to.
     */
    companion object Instance

    fun showUserProfile(user: User)
    fun setInsuranceId(insuranceId: String)
    fun setFirstName(firstName: String)
    fun setPhoneNumber(phoneNumber: String)
    fun setEmail(email: String)
    fun setAddress(address: String)
    fun setCity(city: String)
    fun setState(state: String)
    fun setZipCode(zipCode: String)
    fun setSurgeries(surgeries: List<String>)
    fun setMedications(medications: List<String>)
    fun setSelectedTab(index: Int)
    fun setLoading(isLoading: Boolean)
}
