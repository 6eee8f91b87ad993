package com.welnevan.androidsdk.eventstream.presenter

import com.welnevan.androidsdk.eventstream.model.EventStreamToolbarViewModel
import e.a.f0.b_2
import e.a.l

object DefaultEventStreamToolbar : EventStreamToolbar {

  /**
   * State lives in a singleton object, so all callers share it.
   */
  private var toolbarVisible = false
  private val toolbarSubject: b_2<EventStreamToolbarViewModel> = b_2.d()
  /**
   * Callers get only the observable type, so models reach subscribers through updateToolbar.
   */
  private val toolbarObservable: l<EventStreamToolbarViewModel> = toolbarSubject

  override fun setToolbarVisible(visible: Boolean) {
    toolbarVisible = visible
  }

  override fun isToolbarVisible() = toolbarVisible

  override fun observeToolbar(): l<EventStreamToolbarViewModel> = toolbarObservable

  override fun updateToolbar(model: EventStreamToolbarViewModel) {
    // Visibility is never sent with the model; subscribers check it through isToolbarVisible.
    toolbarSubject.onNext(model)
  }
}
