package com.welnevan.androidsdk.eventstream.view

import androidx.recyclerview.widget.q
import com.welnevan.androidsdk.eventstream.model.BaseStreamView
import com.welnevan.androidsdk.eventstream.model.ViewEvent
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope

interface StreamViewContract: BaseStreamView, q, CoroutineScope {

    /**
     * default is null unless a caller passes one.
     */
    fun getStringResource(resId: Int, default: String? = null): String

    fun onShowError(title: String, message: String)

    fun showSubscriberVerificationDialog()

    fun onVideoSessionReady()

    /**
     * Called with no argument, hasDraft is false.
     */
    fun updateBackButton(hasDraft: Boolean = false)

    fun sendEvents(): Observable<String>

    fun typingEvents(): Observable<TextViewTextChangeEvent>

    fun showExitEncounterQueueAlert(content: String)

    fun getViewEvents(): Observable<ViewEvent>
}
