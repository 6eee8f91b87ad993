package com.welnevan.androidsdk.settings.presenter

import com.welnevan.androidsdk.settings.model.SaveProfileResult
import e.a.l

internal interface SaveProfilePresenter : ProfileFieldPresenter {
    /**
     * Reports the progress and outcome of profile saves as SaveProfileResult values.
     */
    fun getSaveResults(): l<SaveProfileResult>
}
