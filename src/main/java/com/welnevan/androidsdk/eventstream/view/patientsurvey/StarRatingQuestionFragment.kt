/*
 * Adds a five-star bar, and each change saves the rating as an Int.
 */
package com.welnevan.androidsdk.eventstream.view.patientsurvey

import android.widget.LinearLayout
import android.widget.RatingBar
import com.welnevan.androidsdk.data.SurveyQuestion

/** A one-to-five star rating. */
internal class StarRatingQuestionFragment : SurveyQuestionFragment() {

    override fun addAnswerViews(container: LinearLayout) {
        container.addView(RatingBar(container.context).apply {
            numStars = 5
            // With a step of 1 the ratings are whole stars, so toInt loses nothing: 3.0 becomes 3.
            stepSize = 1f
            // The fromUser flag is ignored, so any change, including a programmatic one, emits a
            // fresh answer.
            setOnRatingBarChangeListener { _, rating, _ -> answer(rating.toInt()) }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    companion object {
        fun newInstance(question: SurveyQuestion) = StarRatingQuestionFragment().also { it.question = question }
    }
}
