// Stand-in of the backend that cannot be had here: the chat websocket at /websocket/v2 (subscribe, typing relay,
// pushed events).
package com.welnevan.backend

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Open sockets and their subscriptions (channels "stream:<id>"). Frames sent to clients:
 * {"event","channel":"<stream id>","data":{...}}; errors: {"error":"...","channel":""}.
 */
internal class Hub(private val backend: Backend) {
    private inner class Client(val auth: Auth) : WebSocketListener() {
        @Volatile var socket: WebSocket? = null
        val channels = HashSet<String>()
        val userId get() = (auth as? Auth.Ok)?.userId

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            when (auth) {
                is Auth.Ok -> if (backend.userActive(auth.userId)) clients += this else webSocket.close(4022, "account closed")
                Auth.Expired -> webSocket.close(4022, "token expired")
                else -> webSocket.close(4001, "unauthorized")
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = Json.obj(text)
            frame["subscribe"]?.let { subscribe(this, it.asList().map { c -> c.toString() }) }
            frame["publish"]?.let { list -> list.asList().mapNotNull { it.asMap() }.forEach { publish(this, it) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            clients -= this
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            clients -= this
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            clients -= this
        }
    }

    private val clients = CopyOnWriteArrayList<Client>()

    fun listener(auth: Auth): WebSocketListener = Client(auth)

    /** Subscribes to the channels "stream:<id>" the user may read; refuses the others with an error frame. */
    private fun subscribe(client: Client, channels: List<String>) {
        val userId = client.userId ?: return
        for (channel in channels) {
            val id = channel.removePrefix("stream:").toIntOrNull()
            if (id != null && backend.canRead(userId, id)) synchronized(client.channels) { client.channels += "stream:$id" }
            else client.socket?.send(Json.write(mapOf("error" to "cannot subscribe to $channel", "channel" to "")))
        }
    }

    /** A `message:typing` publish is relayed to the channel's other subscribers with the sender's name and type. */
    private fun publish(client: Client, item: Map<String, Any?>) {
        val userId = client.userId ?: return
        val channel = item["channel"] as? String ?: return
        if (item["event"] != "message:typing" || !synchronized(client.channels) { channel in client.channels }) return
        val name = item["data"].asMap()?.get("name") as? String ?: ""
        push(channel.removePrefix("stream:").toInt(), "message:typing",
            mapOf("name" to name, "user_id" to userId, "user_type" to "Patient"), except = client)
    }

    /** Sends [event] to every socket subscribed to the stream's channel. */
    fun push(streamId: Int, event: String, data: Map<String, Any?>, except: Any? = null) {
        val channel = "stream:$streamId"
        val text = Json.write(mapOf("event" to event, "channel" to streamId.toString(), "data" to data))
        clients.filter { it !== except && synchronized(it.channels) { channel in it.channels } }.forEach { it.socket?.send(text) }
    }

    /** Closes the sockets of [userId] with [code] (4001 / 4022: the SDK treats them as an authentication failure). */
    fun disconnect(userId: Int, code: Int, reason: String) {
        clients.filter { it.userId == userId }.forEach { clients -= it; it.socket?.close(code, reason) }
    }

    /** Drops the connections of [userId] without a close frame, as a lost network does (EOF on the client). */
    fun drop(userId: Int) {
        val streams = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }
        clients.filter { it.userId == userId }.forEach { clients -= it; (streams.get(it.socket) as RealWebSocket.Streams?)?.source?.close() }
    }

    fun subscribers(streamId: Int): Int = clients.count { synchronized(it.channels) { "stream:$streamId" in it.channels } }

    fun closeAll() {
        clients.forEach { it.socket?.close(1001, "server stopping") }
        clients.clear()
    }
}
