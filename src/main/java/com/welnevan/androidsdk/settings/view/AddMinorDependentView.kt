/*
 * Defines the contract the presenter uses to drive the add-dependent screen and receive its submit
 * taps.
 */
package com.welnevan.androidsdk.settings.view

import io.reactivex.Observable

interface AddMinorDependentView {
  val submitClicks: Observable<Any>?

  fun setBirthDate(date: String)

  fun submitForm()

  fun showLinkingError(errorMessage: String)

  fun showLinkingSuccess()

  fun setInProgress(inProgress: Boolean)
}
