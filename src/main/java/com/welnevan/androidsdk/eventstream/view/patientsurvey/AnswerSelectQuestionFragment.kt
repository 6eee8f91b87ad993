/*
 * Adds one button per option, and a tap saves that option's text as the question's answer.
 */
package com.welnevan.androidsdk.eventstream.view.patientsurvey

import android.widget.Button
import android.widget.LinearLayout
import com.welnevan.androidsdk.data.SurveyQuestion

/** One answer chosen from the question's options. */
internal class AnswerSelectQuestionFragment : SurveyQuestionFragment() {

    override fun addAnswerViews(container: LinearLayout) {
        // A null options list yields no buttons, which leaves the page with only its label.
        question.options.orEmpty().forEach { option ->
            container.addView(Button(container.context).apply {
                text = option
                setOnClickListener { answer(option) }
            })
        }
    }

    companion object {
        fun newInstance(question: SurveyQuestion) = AnswerSelectQuestionFragment().also { it.question = question }
    }
}
