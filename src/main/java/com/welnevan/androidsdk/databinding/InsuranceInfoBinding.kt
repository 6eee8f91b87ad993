/*
 * Holds the insurance info screen's list and progress bar, found once when the binding is built.
 */
package com.welnevan.androidsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.R

/**
 * View binding of R.layout.settings_insurance_info (Insurance info screen).
 */
class InsuranceInfoBinding private constructor(val root: View) {
    /**
     * These are non-null types, so a missing id throws NullPointerException while the binding is
     * built.
     */
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): InsuranceInfoBinding {
            val root = inflater.inflate(R.layout.settings_insurance_info, parent, false)
            // Attaches only when asked and when a parent exists.
            if (attachToParent) parent?.addView(root)
            return InsuranceInfoBinding(root)
        }
    }
}
