/*
 * Each case is one instruction for the screen: data cases carry just the values that instruction
 * needs, and object cases are bare signals with no payload. A receiver switches on the sealed
 * type, so adding a case makes every exhaustive when fail to compile until it handles the new
 * case.
 */
package com.welnevan.androidsdk.eventstream.model

import android.view.View
import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.data.Doctor
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.data.PatientSurvey
import com.welnevan.androidsdk.data.QueueStatus
import com.welnevan.androidsdk.data.Stream

/**
 * What the presenter asks the event stream screen to show.
 */
sealed class EventStreamViewModel {
    data class Announcement(val text: String) : EventStreamViewModel()
    data class ImageUploads(val isVisible: Boolean) : EventStreamViewModel()
    /**
     * showSnackbar switches the banner on or off; reconnectingIn is the delay value it reports, in
     * whatever units the sender uses.
     */
    data class ConnectionBanner(val showSnackbar: Boolean, val reconnectingIn: Long) : EventStreamViewModel()
    /** Whether the message input bar is shown. */
    data class LoadingState(val isVisible: Boolean) : EventStreamViewModel()
    data class EmptyMessage(val isEmpty: Boolean) : EventStreamViewModel()
    /**
     * Wraps the row's tap event unchanged, so the screen receives the same view and transition
     * name the row emitted.
     */
    data class PreviewImage(val previewImage: ViewEvent.PreviewImage) : EventStreamViewModel()
    /** Whether the image upload bar is shown. */
    data class TypingState(val isLoading: Boolean) : EventStreamViewModel()
    data class ProgressState(val isLoading: Boolean) : EventStreamViewModel()
    data class PreEncounterNotice(val body: String?, val header: String?) : EventStreamViewModel()
    data class FailedMessage(val message: Message) : EventStreamViewModel()
    /**
     * customView may be null, and then the error value alone has to be enough for the receiver to
     * show the failure.
     */
    data class ErrorView(val customView: View?, val error: CirrusEvents) : EventStreamViewModel()
    object Active : EventStreamViewModel()
    /**
     * planName travels with the message because ProgressNoteFragment.newInstance needs both to
     * build its page.
     */
    data class ProgressNote(val message: Message, val planName: String) : EventStreamViewModel()
    data class ProviderChanged(val provider: Doctor) : EventStreamViewModel()
    /**
     * status is nullable while color, title and subtitle are always given, so the queue header can
     * show text without a known status.
     */
    data class QueueState(val color: Int, val title: String, val subtitle: String, val status: QueueStatus?) : EventStreamViewModel()
    data class SnackbarMessage(val resource: Int) : EventStreamViewModel()
    data class StreamInfo(val stream: Stream) : EventStreamViewModel()
    data class LaunchCamera(val path: String) : EventStreamViewModel()
    /**
     * Only resource is required: ShowError(res) means no format argument and no custom duration,
     * since both default to null.
     */
    data class ShowError(val resource: Int, val variable: String? = null, val duration: Long? = null) : EventStreamViewModel()
    data class TypingIndicator(val user: String?) : EventStreamViewModel()
    data class Welcome(val name: String?, val message: String?) : EventStreamViewModel()
    data class Inactive(val message: String?) : EventStreamViewModel()
    data class Survey(val survey: PatientSurvey) : EventStreamViewModel()
    data class LocationSelection(val show: Boolean, val isDependent: Boolean) : EventStreamViewModel()
    data class OffHoursMessage(val message: String?) : EventStreamViewModel()
    object ClearMessageText : EventStreamViewModel()
    object DismissError : EventStreamViewModel()
    object ShowWaiting : EventStreamViewModel()
    object MessageFailed : EventStreamViewModel()
    object ScrollToBottom : EventStreamViewModel()
    object HideInactiveStream : EventStreamViewModel()
}
