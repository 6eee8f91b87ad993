/*
 * Extends the save event source with text setters for pcp, conditions, allergies and
 * prescriptions.
 */
package com.welnevan.androidsdk.settings.view

internal interface MedicalInfoView : SaveEventSource {
    fun setPcp(pcp: String?)
    fun setConditions(conditions: String)
    fun setAllergies(allergies: String)
    fun setPrescriptions(prescriptions: String)
}
