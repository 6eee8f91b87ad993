package com.welnevan.androidsdk.widgets.verify.model

/**
 * All definitions of a "ViewEffect": something that the view needs to handle but is
 * not related to displaying the data
 */
internal sealed class ViewEffect {
    /**
     * A when over this sealed class can be exhaustive without an else branch. Data classes compare
     * by their payload.
     */
    object Idle : ViewEffect()

    data class ApiSuccess(val subscriberId: String) : ViewEffect()

    data class StopButtonLoading(val isSuccessful: Boolean) : ViewEffect()

    data class ShowVerifyInProgressText(val show: Boolean) : ViewEffect()

    data class ShowWebSocketErrorAlert(val errorMessage: String) : ViewEffect()

    data class Accessibility(val announcement: String) : ViewEffect()

    object Finished : ViewEffect()

    object Dismissed : ViewEffect()
}
