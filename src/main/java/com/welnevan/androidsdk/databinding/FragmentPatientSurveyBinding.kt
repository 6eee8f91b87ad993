/*
 * Binds the patient survey screen. inflate builds the layout and hands it to bind, which casts the
 * root and finds the tab strip, pager, submit button and two links.
 */
package com.welnevan.androidsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.viewpager2.widget.ViewPager2
import com.apachat.loadingbutton.core.customViews.CircularProgressButton
import com.google.android.material.tabs.TabLayout
import com.welnevan.androidsdk.R

/**
 * View binding of layout fragment_patient_survey.
 */
class FragmentPatientSurveyBinding private constructor(
    val root: NestedScrollView,
    val scrollView: NestedScrollView,
    val tabLayout: TabLayout,
    val viewPager: ViewPager2,
    val submitButton: CircularProgressButton,
    val skipLink: TextView,
    val noteWithStreamLink: TextView
) {

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentPatientSurveyBinding =
            bind(inflater.inflate(R.layout.fragment_patient_survey, parent, attachToParent))

        /**
         * Usable on a view inflated elsewhere, since it only looks up ids.
         */
        fun bind(view: View): FragmentPatientSurveyBinding {
            // The layout's root must be a NestedScrollView, or this cast throws
            // ClassCastException.
            val root = view as NestedScrollView
            // The same root fills both root and scrollView, so either name reaches the scrolling
            // container.
            return FragmentPatientSurveyBinding(
                root,
                root,
                view.findViewById(R.id.survey_tab_layout),
                view.findViewById(R.id.survey_view_pager),
                view.findViewById(R.id.survey_submit_button),
                view.findViewById(R.id.survey_skip_link),
                view.findViewById(R.id.survey_note_with_stream_link)
            )
        }
    }
}
