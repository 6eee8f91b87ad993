package com.welnevan.androidsdk.eventstream.model.patientsurvey

/**
 * What the survey screen hands its presenter: an answer to save, the done button, or skip.
 */
typealias PatientSurveyEvent = SurveySubmission

sealed class SurveySubmission {
    /** [answer] is the PATCH body: question id to that question's answer. */
    data class SubmitAnswerEvent(val answer: Map<*, *>) : SurveySubmission()
    object CompleteMobileEvent : SurveySubmission()
    object SkipEvent : SurveySubmission()
}
