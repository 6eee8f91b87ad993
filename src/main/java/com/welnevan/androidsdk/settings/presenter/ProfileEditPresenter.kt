package com.welnevan.androidsdk.settings.presenter

/**
 * Adds edit callbacks for a field that carries both a primary and a secondary value.
 */
internal interface ProfileEditPresenter : ProfileFieldPresenter {

    /**
     * The primary value in a Profile editing scenario.
     */
    fun onPrimaryValueEdited(value: String?)

    /**
     * The secondary value in a Profile editing scenario.
     */
    fun onSecondaryValueEdited(value: String)
}
