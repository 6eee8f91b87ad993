/*
 * Presenter contract that observes a lifecycle, publishes PIN entry outcomes as an Rx stream and
 * can be resumed.
 */
package com.welnevan.android.auth.presenter

import androidx.lifecycle.LifecycleObserver

import com.welnevan.android.auth.model.PinEntryResult

import io.reactivex.Observable

interface PasscodePresenter : LifecycleObserver {
    val pinResults: Observable<PinEntryResult>

    fun resume()
}
