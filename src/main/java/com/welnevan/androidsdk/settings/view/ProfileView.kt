/*
 * Defines how the profile presenter drives its screen: show* methods fill each row, getSaveEvents
 * supplies the user's edits as SaveProfileEvents, and showError takes a string resource id.
 */
package com.welnevan.androidsdk.settings.view

import com.welnevan.androidsdk.data.User
import com.welnevan.androidsdk.settings.model.SaveProfileEvent

import io.reactivex.Observable

interface ProfileView {

    companion object Holder

    fun showFirstName(firstName: String)

    fun showLastName(lastName: String)

    fun showBirthDate(birthDate: String)

    fun getSaveEvents(): Observable<SaveProfileEvent>

    fun showPcp(pcp: String)

    fun showGender(gender: String)

    fun showUser(user: User)

    fun showAllergies(allergies: String)

    fun showMedication(medication: String)

    fun showHistory(history: String)

    fun showError(resId: Int)
}
