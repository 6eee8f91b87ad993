/*
 * Contract for a presenter that runs coroutines, follows lifecycle events, starts a benefits check
 * for a subscriber ID and publishes the resulting view events as a stream.
 */
package com.welnevan.androidsdk.widgets.subscriberverification.presenter

import androidx.lifecycle.LifecycleEventObserver

import com.welnevan.androidsdk.widgets.verify.model.ViewEffect as SubscriberVerificationViewEvent

import io.reactivex.Observable

import kotlinx.coroutines.CoroutineScope

internal interface SubscriberVerificationPresenter : CoroutineScope,
    LifecycleEventObserver {

    val viewEvents: Observable<SubscriberVerificationViewEvent>

    fun checkBenefits(subscriberId: String)
}
