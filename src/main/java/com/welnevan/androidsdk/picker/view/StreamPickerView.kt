package com.welnevan.androidsdk.picker.view

import com.welnevan.androidsdk.data.User
import io.reactivex.Observable

/**
 * Contract of the stream picker screen: it shows a user, tracks dependents and a red dot, and
 * exposes settings-click, selector-click and stream-selection streams.
 */
interface StreamPickerView {
    fun showUser(user: User, name: String?)
    fun setHasDependents(value: Boolean)
    fun setRedDotVisible(value: Boolean)
    val patientSelectorClicks: Observable<Any>?
    val settingsClicks: Observable<Any>?
    val streamSelections: Observable<String>
}
