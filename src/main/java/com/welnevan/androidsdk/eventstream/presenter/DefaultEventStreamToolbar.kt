package com.welnevan.androidsdk.eventstream.presenter

import com.welnevan.androidsdk.eventstream.model.EventStreamToolbarViewModel
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Keeps the toolbar state shared across the process: a visibility flag that is set and read
 * directly, and a PublishSubject that passes each model given to updateToolbar on to current
 * subscribers. A PublishSubject replays nothing, so an observer sees only the models pushed after
 * it subscribes.
 */
object DefaultEventStreamToolbar : EventStreamToolbar {

  private var toolbarVisible = false
  private val toolbarSubject: PublishSubject<EventStreamToolbarViewModel> = PublishSubject.create()
  private val toolbarObservable: Observable<EventStreamToolbarViewModel> = toolbarSubject

  override fun setToolbarVisible(visible: Boolean) {
    toolbarVisible = visible
  }

  override fun isToolbarVisible() = toolbarVisible

  override fun observeToolbarEvents(): Observable<EventStreamToolbarViewModel> = toolbarObservable

  override fun updateToolbar(model: EventStreamToolbarViewModel) {
    toolbarSubject.onNext(model)
  }
}
