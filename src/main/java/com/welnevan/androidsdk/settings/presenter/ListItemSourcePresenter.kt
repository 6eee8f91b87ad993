/*
 * Declares a lifecycle-event-aware presenter whose getListItemSource returns the list item view
 * types as an Observable stream.
 */
package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.LifecycleEventObserver
import com.welnevan.androidsdk.settings.model.ListItemViewType
import io.reactivex.Observable

internal interface ListItemSourcePresenter : LifecycleEventObserver {
    fun getListItemSource(): Observable<List<ListItemViewType>>
}
