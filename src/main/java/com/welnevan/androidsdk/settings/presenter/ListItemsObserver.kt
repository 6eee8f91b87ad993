/*
 * Declares a plain lifecycle observer that exposes a stream of list item view type lists.
 */
package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.LifecycleObserver
import com.welnevan.androidsdk.settings.model.ListItemViewType
import io.reactivex.Observable

internal interface ListItemsObserver : LifecycleObserver {
    fun getListItemsSource(): Observable<List<ListItemViewType>>
}
