/*
 * Extends the profile field presenter with an Observable of save results and callbacks for the
 * field being edited and its changed value.
 */
package com.welnevan.androidsdk.settings.presenter

import com.welnevan.androidsdk.settings.model.SaveProfileResult
import com.welnevan.androidsdk.shared.data.UserProfile
import io.reactivex.Observable

internal interface ProfileSavePresenter : ProfileFieldPresenter {
    val saveResults: Observable<SaveProfileResult>

    fun onFieldEdit(field: UserProfile.Field)
    fun onValueChanged(value: String)
}
