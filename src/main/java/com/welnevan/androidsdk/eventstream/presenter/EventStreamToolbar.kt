package com.welnevan.androidsdk.eventstream.presenter

import com.welnevan.androidsdk.eventstream.model.EventStreamToolbarViewModel
import e.a.l

interface EventStreamToolbar {

  /**
   * Only stores a flag. It does not emit a toolbar model.
   */
  fun setToolbarVisible(visible: Boolean)

  fun isToolbarVisible(): Boolean

  /**
   * Emits the models passed to updateToolbar.
   */
  fun observeToolbar(): l<EventStreamToolbarViewModel>

  fun updateToolbar(model: EventStreamToolbarViewModel)

}
