/*
 * Declares a coroutine-scoped lifecycle observer that exposes a list of dependents and an Rx
 * stream of picker events.
 */
package com.welnevan.androidsdk.streampicker.presenter

import androidx.lifecycle.LifecycleObserver
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.picker.event.PickerEvent
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope

interface StreamPickerDataSource: CoroutineScope, LifecycleObserver {
    val dependents: List<Dependent>

    val events: Observable<PickerEvent>
}
