/*
 * Declares a lifecycle-event-aware presenter that supplies list item view types as an RxJava
 * Observable.
 */
package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.LifecycleEventObserver
import com.welnevan.androidsdk.settings.model.ListItemViewType
import io.reactivex.Observable

internal interface ListItemPresenter : LifecycleEventObserver {
    fun getListItems(): Observable<List<ListItemViewType>>
}
