/*
 * Declares the patient survey presenter contract: streams of submitted answers, field validity and
 * survey progress, plus a skip callback, tied to a lifecycle and coroutine scope.
 */
package com.welnevan.androidsdk.eventstream.presenter.patientsurvey

import androidx.lifecycle.LifecycleObserver
import com.welnevan.androidsdk.eventstream.model.patientsurvey.SurveyProgress
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope

interface PatientSurveyPresenter : LifecycleObserver, CoroutineScope {
  val answerSubmitted: Observable<Any>
  val fieldsValid: Observable<Boolean>
  val surveyProgressEvents: Observable<SurveyProgress>
  fun onSurveySkipped()
}
