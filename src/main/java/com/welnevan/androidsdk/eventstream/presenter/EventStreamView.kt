package com.welnevan.androidsdk.eventstream.presenter

import android.content.Intent
import androidx.lifecycle.m
import androidx.recyclerview.widget.h_2
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.data.VideoSession
import com.welnevan.androidsdk.eventstream.model.EventStreamViewModel
import e.a.l
import kotlinx.coroutines.j0

interface EventStreamView : m, j0 {

  fun refresh()

  fun removeMessage(message: Message)

  fun addMessage(message: Message)

  fun showError(message: String)

  /**
   * Callers must handle null when there is no video session.
   */
  fun getVideoSession(): VideoSession?

  fun launchIntent(intent: Intent)

  fun scrollToBottom()

  fun observeItemClicks(): l<h_2.e_2>

  fun observeEvents(): l<EventStreamViewModel>

  /**
   * Callers must handle null separately from an empty list.
   */
  fun getMessages(): List<Message>?

}
