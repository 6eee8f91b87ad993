package com.welnevan.androidsdk.settings.view

import e.a.l

/**
 * Contract the presenter uses to read submit clicks and report linking results back to the screen.
 */
interface AddMinorDependentView {
  /**
   * Submit button clicks, null until the view has been created.
   */
  val submitClicks: l<Any>?

  fun setBirthDate(date: String)

  fun submitForm()

  fun showLinkingError(errorMessage: String)

  fun showLinkingSuccess()
}
