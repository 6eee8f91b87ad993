/*
 * Holds the patient picker list of layout patient_picker.
 */
package com.welnevan.androidsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.R

/** Views of patient_picker. */
class PatientPickerBinding(val root: View, val recyclerView: RecyclerView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PatientPickerBinding {
            // Unlike the other inflate methods here, attaching is left to LayoutInflater itself.
            val root = inflater.inflate(R.layout.patient_picker, parent, attachToParent)
            // The list is looked up under the view returned by inflate.
            return PatientPickerBinding(root, root.findViewById(R.id.patientPickerList))
        }
    }
}
