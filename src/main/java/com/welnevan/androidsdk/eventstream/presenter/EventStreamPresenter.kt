/*
 * Contract for the stream screen's presenter: it owns the message list, which it exposes through
 * getMessages, and pushes screen instructions and list diffs as Rx streams. As a LifecycleObserver
 * and CoroutineScope, it follows the screen's lifecycle and runs its work in its own scope.
 */
package com.welnevan.androidsdk.eventstream.presenter

import android.content.Intent
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.DiffUtil
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.data.VideoSession
import com.welnevan.androidsdk.eventstream.model.EventStreamViewModel
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope

interface EventStreamPresenter : LifecycleObserver, CoroutineScope {

  /**
   * EventStreamScrollListener calls this while the user scrolls up near the top of the list.
   */
  fun refresh()

  fun removeMessage(message: Message)

  fun addMessage(message: Message)

  /**
   * Callers must handle null when there is no video session.
   */
  fun getVideoSession(): VideoSession?

  fun handleImageResult(data: Intent?)

  fun scrollToBottom()

  /**
   * Each DiffResult describes a change to the message list, which an adapter applies after it
   * reads the new list.
   */
  fun observeDiffResults(): Observable<DiffUtil.DiffResult>

  fun observeEvents(): Observable<EventStreamViewModel>

  fun getMessages(): List<Message>

  fun addImage()

  fun exitQueue(encounterId: String)

}
