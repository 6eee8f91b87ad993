/*
 * Callbacks that AccountDeletionFragment implements and hands to its presenter.
 */
package com.welnevan.androidsdk.settings.view

interface AccountDeletionView {
    fun setLoading(loading: Boolean)
    fun logOutUser()
    fun showErrorAlert(message: String?)
}
