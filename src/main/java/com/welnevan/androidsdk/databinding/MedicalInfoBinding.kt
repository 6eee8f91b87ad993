/*
 * Holds the medical info screen's four DetailsTextView rows and its save progress bar. It is
 * internal, so only this module can use it.
 */
package com.welnevan.androidsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.widgets.DetailsTextView

/**
 * View binding of R.layout.settings_medical_info (Medical info screen).
 */
internal class MedicalInfoBinding private constructor(val root: View) {
    /**
     * Each id must exist and be a DetailsTextView: a missing id throws NullPointerException, and a
     * different view class throws ClassCastException.
     */
    val pcpDetails: DetailsTextView = root.findViewById(R.id.pcpDetails)
    val conditionsDetails: DetailsTextView = root.findViewById(R.id.conditionsDetails)
    val prescriptionsDetails: DetailsTextView = root.findViewById(R.id.prescriptionsDetails)
    val allergiesDetails: DetailsTextView = root.findViewById(R.id.allergiesDetails)
    val saveProgress: ProgressBar = root.findViewById(R.id.saveProgress)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MedicalInfoBinding {
            // The parent supplies layout params without attaching; addView below does the
            // attaching when asked.
            val root = inflater.inflate(R.layout.settings_medical_info, parent, false)
            if (attachToParent) parent?.addView(root)
            return MedicalInfoBinding(root)
        }
    }
}
