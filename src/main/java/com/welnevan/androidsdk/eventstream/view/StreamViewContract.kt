/*
 * Lists what a stream screen implements: error and dialog display, string lookup, back-button
 * state, and observables of sent text, typing and view events.
 */
package com.welnevan.androidsdk.eventstream.view

import androidx.recyclerview.widget.ListUpdateCallback
import com.welnevan.androidsdk.eventstream.model.BaseStreamView
import com.welnevan.androidsdk.eventstream.model.ViewEvent
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope

/**
 * Implementers also receive list change callbacks as a ListUpdateCallback and must supply a
 * coroutineContext as a CoroutineScope.
 */
interface StreamViewContract: BaseStreamView, ListUpdateCallback, CoroutineScope {

    fun getStringResource(stringResId: Int, formatArgument: String): String?

    fun onShowError(title: String, message: String)

    fun showSubscriberVerificationDialog()

    fun onVideoSessionReady()

    /**
     * Called with no argument, showRedDot is false.
     */
    fun updateBackButton(showRedDot: Boolean = false)

    /**
     * These use the same element types as MessageInputBar's sendEvents and textChangeEvents.
     */
    fun sendEvents(): Observable<String>

    fun typingEvents(): Observable<TextViewTextChangeEvent>

    fun showExitEncounterQueueAlert(encounterId: String)

    fun getViewEvents(): Observable<ViewEvent>
}
