/*
 * Lets the insurance presenter show or hide the loading indicator.
 */
package com.welnevan.androidsdk.settings.view

interface InsuranceInfoView {

    fun showProgress(show: Boolean)
}
