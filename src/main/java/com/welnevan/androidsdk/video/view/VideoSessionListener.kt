/*
 * Declares the callbacks an implementer receives for a video session's publishing, incoming
 * OpenTok streams, connection changes, errors and lifecycle.
 */
package com.welnevan.androidsdk.video.view

import com.opentok.android.Stream

/**
 * Callback interface for receiving video session events.
 */
interface VideoSessionListener {
    fun onPublishStarted()

    fun onPublishStopped()

    fun onStreamReceived(stream: Stream)

    fun onConnected()

    fun onDisconnected()

    fun onError(errorMessage: String)

    fun onFinished()

    fun onStarted()
}
