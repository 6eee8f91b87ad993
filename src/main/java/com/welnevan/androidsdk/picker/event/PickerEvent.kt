/*
 * Events sent from the patient picker presenter to its view, such as a changed patient list.
 */
package com.welnevan.androidsdk.picker.event

sealed class PickerEvent {
    object PatientListChanged : PickerEvent()
}
