package com.welnevan.androidsdk.eventstream.model

import android.view.View
import com.welnevan.androidsdk.data.Message

/**
 * The fragment's subject, the adapter's rows and the queue / location widgets all speak this one type.
 */
typealias ViewEvent = EventStreamViewEvent

sealed class EventStreamViewEvent {
    data class PreviewImage(val imageUrl: String, val view: View, val sharedElementName: String) : EventStreamViewEvent()
    object ProviderInfoClicked : EventStreamViewEvent()
    data class StreamSelected(val streamId: String) : EventStreamViewEvent()
    data class JoinVideo(val streamId: String) : EventStreamViewEvent()
    data class FailedMessageClicked(val message: Message) : EventStreamViewEvent()
    data class ViewProgressNote(val message: Message) : EventStreamViewEvent()
    data class EncounterSelected(val encounterId: String) : EventStreamViewEvent()
    object VerifyRequested : EventStreamViewEvent()
    data class LocationSelected(val location: String?) : EventStreamViewEvent()
    object LocationUnchanged : EventStreamViewEvent()
}
