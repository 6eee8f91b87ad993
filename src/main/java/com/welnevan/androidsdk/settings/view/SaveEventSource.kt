package com.welnevan.androidsdk.settings.view

import com.welnevan.androidsdk.settings.model.SaveProfileEvent
import e.a.l

internal interface SaveEventSource {
    /**
     * MedicalInfoFragment emits one SaveProfileEvent for each save made in its edit dialog.
     */
    fun getSaveEvents(): l<SaveProfileEvent>
}
