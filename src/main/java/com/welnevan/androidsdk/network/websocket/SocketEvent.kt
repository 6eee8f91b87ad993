package com.welnevan.androidsdk.network.websocket

/**
 * What the websocket connection emits: Connected with the handshake's response headers, then each
 * text frame as a Message.
 */
sealed class SocketEvent {
    data class Connected(val payload: Any?) : SocketEvent()
    data class Message(val message: String) : SocketEvent()
}

