/*
 * User actions from the stream's widgets, sent as one sealed type so a subscriber can handle every
 * case with an exhaustive when.
 */
package com.welnevan.androidsdk.eventstream.model

import android.view.View
import com.welnevan.androidsdk.data.Message

/**
 * The fragment's subject, the adapter's rows and the queue / location widgets all speak this one type.
 */
typealias EventStreamViewEvent = ViewEvent

sealed class ViewEvent {
    /**
     * Carries the tapped view and its transition name, so the receiver can animate a
     * shared-element transition out of that exact view.
     */
    data class PreviewImage(val imageUrl: String, val view: View, val sharedElementName: String) : ViewEvent()
    object ProviderInfoClicked : ViewEvent()
    data class StreamSelected(val streamId: String) : ViewEvent()
    data class JoinVideo(val streamId: String) : ViewEvent()
    data class FailedMessageClicked(val message: Message) : ViewEvent()
    data class ViewProgressNote(val message: Message) : ViewEvent()
    data class EncounterSelected(val encounterId: String) : ViewEvent()
    object VerifyRequested : ViewEvent()
    /**
     * The location may be null, so receivers must handle a selection with no value.
     */
    data class LocationSelected(val location: String?) : ViewEvent()
    object LocationUnchanged : ViewEvent()
}
