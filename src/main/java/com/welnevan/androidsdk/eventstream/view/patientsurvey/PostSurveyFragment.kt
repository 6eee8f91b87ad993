/*
 * Thank-you page that shows the survey's footer text, which newInstance passes in as a fragment
 * argument.
 */
package com.welnevan.androidsdk.eventstream.view.patientsurvey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.data.PatientSurvey
import com.welnevan.androidsdk.widgets.BaseFragment

/**
 * The thank-you page after the survey is completed.
 */
internal class PostSurveyFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_post_survey, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // arguments?. allows for a fragment created without newInstance, and a null footer leaves
        // the text empty.
        view.findViewById<TextView>(R.id.post_survey_footer).text = arguments?.getString(FOOTER)
    }

    companion object {
        private const val FOOTER = "footer"

        fun newInstance(survey: PatientSurvey): PostSurveyFragment = PostSurveyFragment().apply {
            // Only the footer string is stored, so the system can recreate the page from its
            // arguments alone.
            arguments = Bundle().apply { putString(FOOTER, survey.footer) }
        }
    }
}
