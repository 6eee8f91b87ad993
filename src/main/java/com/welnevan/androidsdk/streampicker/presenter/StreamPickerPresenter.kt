/*
 * Declares what a stream picker view reads: the current stream items, and an Rx stream of change
 * events about their positions.
 */
package com.welnevan.androidsdk.streampicker.presenter

import androidx.lifecycle.LifecycleObserver
import com.welnevan.androidsdk.picker.StreamItem
import com.welnevan.androidsdk.picker.StreamPickerEvent
import io.reactivex.Observable

interface StreamPickerPresenter : LifecycleObserver {
    fun getStreamItems(): List<StreamItem>
    fun getEvents(): Observable<StreamPickerEvent>
}
