package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.data.VideoSession

import e.a.l

internal interface StreamChatApi {

    fun joinChannel(streamId: String)

    /**
     * Both the returned value and the Stream it wraps are nullable; getMessage, by contrast, never
     * returns null itself.
     */
    fun getStream(streamId: String): l<Stream?>?

    fun getVideoSession(streamId: String): l<VideoSession?>?

    fun startStream(streamId: String)

    fun stopStream(streamId: String)

    fun postMessage(message: Message?)

    fun getMessage(messageId: String?): l<Message?>

    fun disconnect()

    fun removeUser(username: String?)

    fun clearHistory()

    fun sendMessage(text: String)

    companion object
}
