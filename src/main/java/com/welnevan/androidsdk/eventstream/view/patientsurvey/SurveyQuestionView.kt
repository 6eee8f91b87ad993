package com.welnevan.androidsdk.eventstream.view.patientsurvey

import androidx.fragment.app.Fragment
import io.reactivex.Observable

/**
 * A question page: emits its answer (question id to answer) or [SHOW_DONE_BUTTON].
 */
internal interface SurveyQuestionView {

    fun answerEvents(): Observable<Any>

    companion object {
        const val SHOW_DONE_BUTTON = "show_done_button"
    }
}

internal fun asQuestionViews(fragments: List<Fragment>): List<SurveyQuestionView> =
    fragments.filterIsInstance<SurveyQuestionView>()
