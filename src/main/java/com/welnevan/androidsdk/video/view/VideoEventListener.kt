package com.welnevan.androidsdk.video.view

/**
 * Single-callback listener; implementers receive each message as a plain string.
 */
internal interface VideoEventListener {
    fun onMessage(message: String)
}
