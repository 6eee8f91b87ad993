package com.welnevan.androidsdk.eventstream.view.patientsurvey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.data.SurveyQuestion
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Shared part of the four question pages: the question's label, a container for its answer views,
 * and the answer stream. The question is held by the page (it comes from the session's stream).
 */
internal abstract class SurveyQuestionFragment : Fragment(), SurveyQuestionView {

    lateinit var question: SurveyQuestion
    private val answers = PublishSubject.create<Any>()

    override fun answerEvents(): Observable<Any> = answers

    /** Saves [value] as this question's answer; the survey then moves to the next page. */
    protected fun answer(value: Any) {
        answers.onNext(mapOf(question.id.toString() to SurveyQuestion.Answer(value)))
    }

    protected abstract fun addAnswerViews(container: LinearLayout)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_survey_question, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.survey_question_text).text = question.label
        addAnswerViews(view.findViewById(R.id.survey_question_answers))
    }
}
