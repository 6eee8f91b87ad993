package com.welnevan.androidsdk.eventstream.presenter

import com.welnevan.androidsdk.eventstream.model.EventStreamToolbarViewModel
import io.reactivex.Observable

/**
 * Defines the event stream toolbar: a visibility flag, an observable stream of toolbar view
 * models, and a method that pushes a new model.
 */
interface EventStreamToolbar {

  fun setToolbarVisible(visible: Boolean)

  fun isToolbarVisible(): Boolean

  fun observeToolbarEvents(): Observable<EventStreamToolbarViewModel>

  fun updateToolbar(model: EventStreamToolbarViewModel)

}
