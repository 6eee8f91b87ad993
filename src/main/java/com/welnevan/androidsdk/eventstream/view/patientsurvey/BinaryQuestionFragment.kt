/*
 * Adds a yes button and a no button, which save true or false as the answer.
 */
package com.welnevan.androidsdk.eventstream.view.patientsurvey

import android.widget.Button
import android.widget.LinearLayout
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.data.SurveyQuestion

/** A yes / no question. */
internal class BinaryQuestionFragment : SurveyQuestionFragment() {

    override fun addAnswerViews(container: LinearLayout) {
        // The labels are string resources and so follow the app language, while the saved values
        // stay Boolean whatever the language.
        listOf(R.string.patient_survey_yes to true, R.string.patient_survey_no to false).forEach { (label, value) ->
            container.addView(Button(container.context).apply {
                setText(label)
                setOnClickListener { answer(value) }
            })
        }
    }

    companion object {
        fun newInstance(question: SurveyQuestion) = BinaryQuestionFragment().also { it.question = question }
    }
}
