/*
 * Contract that a patient picker screen offers its presenter: dependent selections, header clicks
 * and a flag for whether dependents exist.
 */
package com.welnevan.androidsdk.picker.view

import com.welnevan.androidsdk.data.Dependent
import io.reactivex.Observable

interface PatientPickerView {
    val dependentSelections: Observable<Dependent>
    fun setHasDependents(value: Boolean)
    val clickEvents: Observable<Any>?
}
