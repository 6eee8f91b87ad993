/*
 * Toolbar instructions as a closed set: two carry a value, a show flag or a title, and three are
 * bare signals.
 */
package com.welnevan.androidsdk.eventstream.model

sealed class EventStreamToolbarViewModel {
    data class ProviderBioButton(val show: Boolean) : EventStreamToolbarViewModel()
    data class Title(val title: String) : EventStreamToolbarViewModel()
    object Reset : EventStreamToolbarViewModel()
    object ShowPatientSurveySkip : EventStreamToolbarViewModel()
    object ClearMenuItem : EventStreamToolbarViewModel()
}
