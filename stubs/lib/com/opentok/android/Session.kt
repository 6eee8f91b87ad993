// Stand-in for the OpenTok Android SDK's com.opentok.android.Session (the real SDK cannot be had here): connects to a
// session of the video service (VideoService, in process) with the token the backend issued, publishes, subscribes
// and disconnects; like the real SDK it answers on the main thread through its listeners.
package com.opentok.android

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Posts every call to the main looper and answers through the listeners as the OpenTok SDK does,
 * but reaches no servers: connect checks the token and joins through the in-process VideoService.
 * A subscribe to a live stream reports connected and first video data at once, though no media
 * ever flows.
 */
open class Session(context: Context, val apiKey: String, val sessionId: String) {

    private val main = Handler(Looper.getMainLooper())
    private var sessionListener: SessionListener? = null
    private var connectionListener: ConnectionListener? = null
    private var member: VideoService.Member? = null
    private val publishers = ArrayList<PublisherKit>()
    private val subscribers = ArrayList<SubscriberKit>()

    val connection: Connection?
        get() = member?.connection

    fun setSessionListener(listener: SessionListener?) {
        sessionListener = listener
    }

    fun setConnectionListener(listener: ConnectionListener?) {
        connectionListener = listener
    }

    fun connect(token: String) {
        main.post {
            val refusal = VideoService.refusal(apiKey, sessionId, token)
            if (refusal != null) {
                sessionListener?.onError(this, OpentokError(OpentokError.Domain.SessionErrorDomain, refusal, "Cannot connect: $refusal"))
            } else if (member == null) {
                member = VideoService.join(sessionId, null, this)
                sessionListener?.onConnected(this)
            }
        }
    }

    fun publish(publisher: PublisherKit) {
        main.post {
            val m = member
            if (m == null) {
                publisher.publisherListener?.onError(publisher, OpentokError(OpentokError.Domain.PublisherErrorDomain,
                    OpentokError.ErrorCode.SessionIllegalState, "Session is not connected"))
            } else {
                val stream = m.publish()
                publisher.stream = stream
                publishers.add(publisher)
                publisher.publisherListener?.onStreamCreated(publisher, stream)
            }
        }
    }

    fun subscribe(subscriber: SubscriberKit) {
        main.post {
            if (member?.isLive(subscriber.stream) != true) {
                subscriber.subscriberListener?.onError(subscriber, OpentokError(OpentokError.Domain.SubscriberErrorDomain,
                    OpentokError.ErrorCode.SubscriberServerCannotFindStream, "Stream ${subscriber.stream.streamId} not found"))
            } else {
                subscribers.add(subscriber)
                subscriber.subscriberListener?.onConnected(subscriber)
                subscriber.videoListener?.onVideoDataReceived(subscriber)
            }
        }
    }

    fun disconnect() {
        main.post {
            val m = member ?: return@post
            for (publisher in publishers) {
                publisher.stream?.let { publisher.publisherListener?.onStreamDestroyed(publisher, it) }
                publisher.stream = null
            }
            publishers.clear()
            subscribers.clear()
            m.leave()
            member = null
            sessionListener?.onDisconnected(this)
        }
    }

    internal fun remoteConnectionCreated(connection: Connection) {
        main.post { if (member != null) connectionListener?.onConnectionCreated(this, connection) }
    }

    internal fun remoteConnectionDestroyed(connection: Connection) {
        main.post { if (member != null) connectionListener?.onConnectionDestroyed(this, connection) }
    }

    internal fun remoteStreamReceived(stream: Stream) {
        main.post { if (member != null) sessionListener?.onStreamReceived(this, stream) }
    }

    internal fun remoteStreamDropped(stream: Stream) {
        main.post {
            if (member != null) {
                subscribers.removeAll { it.stream == stream }
                sessionListener?.onStreamDropped(this, stream)
            }
        }
    }

    interface SessionListener {
        fun onConnected(session: Session)
        fun onDisconnected(session: Session)
        fun onStreamReceived(session: Session, stream: Stream)
        fun onStreamDropped(session: Session, stream: Stream)
        fun onError(session: Session, exception: OpentokError)
    }

    interface ConnectionListener {
        fun onConnectionCreated(session: Session, connection: Connection)
        fun onConnectionDestroyed(session: Session, connection: Connection)
    }
}
