/*
 * Extends the profile field presenter with a method that returns the Observable of save results.
 */
package com.welnevan.androidsdk.settings.presenter

import com.welnevan.androidsdk.settings.model.SaveProfileResult
import io.reactivex.Observable

internal interface SaveProfilePresenter : ProfileFieldPresenter {
    fun getSaveResults(): Observable<SaveProfileResult>
}
