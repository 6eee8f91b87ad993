package com.welnevan.androidsdk.eventstream.model.patientsurvey

/**
 * What the presenter makes of an event from a question page.
 */
sealed class SurveyProgress {
    object ShowDoneButtonImmediate : SurveyProgress()
    data class SubmitAnswerAndMoveToNextPage(val answers: Map<*, *>) : SurveyProgress()
    object AnswerSubmissionError : SurveyProgress()
}
