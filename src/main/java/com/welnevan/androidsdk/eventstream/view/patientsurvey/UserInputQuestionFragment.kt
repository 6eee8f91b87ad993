/*
 * Adds a text field and a next button; the answer is saved only when the button is tapped, not
 * while typing.
 */
package com.welnevan.androidsdk.eventstream.view.patientsurvey

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.data.SurveyQuestion

/** A free-text answer, saved with the next button. */
internal class UserInputQuestionFragment : SurveyQuestionFragment() {

    override fun addAnswerViews(container: LinearLayout) {
        val input = EditText(container.context)
        container.addView(input)
        container.addView(Button(container.context).apply {
            setText(R.string.patient_survey_next)
            setOnClickListener {
                // The text is trimmed first, so "  " counts as empty and emits nothing, and "ok "
                // is saved as "ok".
                val text = input.text.toString().trim()
                if (text.isNotEmpty()) answer(text)
            }
        })
    }

    companion object {
        fun newInstance(question: SurveyQuestion) = UserInputQuestionFragment().also { it.question = question }
    }
}
