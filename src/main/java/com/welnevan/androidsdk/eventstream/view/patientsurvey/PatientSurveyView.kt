/*
 * Defines the calls a presenter makes into its survey screen and the two Rx streams the screen
 * exposes; as a CoroutineScope, an implementation can launch delayed UI work.
 */
package com.welnevan.androidsdk.eventstream.view.patientsurvey

import com.welnevan.androidsdk.eventstream.model.patientsurvey.SurveySubmission
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope

internal interface PatientSurveyView : CoroutineScope {

    fun onSurveyCompleted()

    fun closeSurvey()

    fun onAnswersSubmitted()

    fun toNextPage()

    fun onSubmitError()

    fun showSkipDialog()

    fun getSubmissions(): Observable<SurveySubmission>

    fun getEvents(): Observable<Any>

    fun showDoneButton(show: Boolean)

    companion object
}
