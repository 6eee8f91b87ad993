package com.welnevan.androidsdk.video.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.welnevan.androidsdk.coroutines.ErrorEventLogger
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.video.view.VideoSessionListener
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.SubscriberKit

/**
 * Logs OpenTok session, publisher and subscriber callbacks with the OpenTok session id, session
 * secret and active encounter id, and forwards some of them to the view. The session defaults to
 * SdkSession.
 */
class VideoSessionPresenterImpl constructor(private var mvpView: VideoSessionListener? = null,
                                            private var lifecycle: Lifecycle? = null,
                                            private var opentokSessionId: String? = null,
                                            private val session: CirrusSession = SdkSession
) : VideoSessionListeners {

    /**
     * With no lifecycle, ON_DESTROY never arrives, so the view and listeners are never cleared
     * here.
     */
    init {
        lifecycle?.addObserver(this)
    }

    /**
     * Listeners are vars so onStateChanged can null them. Every view call goes through mvpView?.,
     * so callbacks arriving after destroy are still logged but reach no view.
     */
    override var videoListener: SubscriberKit.VideoListener? = object : SubscriberKit.VideoListener {
        override fun onVideoDataReceived(subscriber: SubscriberKit) {
            mvpView?.onPublishStopped()
            logConnectionEvent("Subscriber video disabled")
        }

        override fun onVideoDisableWarning(subscriber: SubscriberKit) {
            j.a.a.a("Video may be disabled soon due to network quality degradation.")
            logConnectionEvent("Subscriber video disable warning")
        }

        override fun onVideoDisableWarningLifted(subscriber: SubscriberKit) {
            j.a.a.a("Video may no longer be disabled as stream quality improved.")
            logConnectionEvent("Subscriber video disable warning lifted")
        }

        override fun onVideoDisabled(subscriber: SubscriberKit, reason: String) {
            j.a.a.a("Video disabled: "  +  reason)
            logConnectionEvent("Subscriber video disabled")
        }

        override fun onVideoEnabled(subscriber: SubscriberKit, reason: String) {
            j.a.a.a("Video enabled: "  +  reason)
            logConnectionEvent("Subscriber video enabled")
        }

    }

    override var subscriberListener: SubscriberKit.SubscriberListener? = object : SubscriberKit.SubscriberListener {
        override fun onConnected(subscriber: SubscriberKit) {
            j.a.a.a("Subscriber connected to the session.")
            logConnectionEvent("Subscriber connected")
        }

        override fun onDisconnected(subscriber: SubscriberKit) {
            j.a.a.a("Subscriber disconnected to the session.")
            logConnectionEvent( "Subscriber disconnected")
        }

        // Subscriber, publisher and session errors are all logged with their own reason before the
        // view is notified.
        override fun onError(subscriber: SubscriberKit,
                             exception: OpentokError) {
            j.a.a.c("Subscriber encountered an error: " +  exception)
            logConnectionError(exception, "Subscriber error")
            mvpView?.onConnected()
        }
    }

    override var publisherListener: PublisherKit.PublisherListener? = object : PublisherKit.PublisherListener {
        override fun onError(publisher: PublisherKit, exception: OpentokError) {
            j.a.a.c("Publisher exception: %s", exception.message)
            logConnectionError(exception, "Publisher error")
            mvpView?.onConnected()
        }

        override fun onStreamCreated(publisher: PublisherKit, stream: Stream) {
            j.a.a.a("Publisher onStreamCreated()")
            logConnectionEvent("Publisher stream created")
        }

        override fun onStreamDestroyed(publisher: PublisherKit, stream: Stream) {
            j.a.a.a("Publisher onStreamDestroyed()")
            logConnectionEvent( "Publisher stream destroyed")
            mvpView?.onFinished()
        }
    }

    override var sessionListener: Session.SessionListener? = object : Session.SessionListener {
        override fun onConnected(opentokSession: Session) {
            j.a.a.a("Connected to the session.")
            logConnectionEvent( "Session connected")
            mvpView?.onDisconnected()
        }

        override fun onDisconnected(opentokSession: Session) {
            j.a.a.a("Disconnected from the session.")
            logConnectionEvent("Session disconnected")
            mvpView?.onStarted()
        }

        override fun onError(opentokSession: Session, exception: OpentokError) {
            j.a.a.c("Session exception: %s", exception.message)
            logConnectionError(exception, "Session error")
            mvpView?.onConnected()
        }

        override fun onStreamDropped(opentokSession: Session, stream: Stream) {
            j.a.a.a("onStreamDropped")
            logConnectionEvent( "Session stream dropped")
            mvpView?.onPublishStarted()
        }

        override fun onStreamReceived(opentokSession: Session, stream: Stream) {
            j.a.a.a("onStreamReceived")
            logConnectionEvent("Session stream received")
            mvpView?.onStreamReceived(stream)
        }
    }

    override var connectionListener: Session.ConnectionListener? = object : Session.ConnectionListener {
        override fun onConnectionCreated(opentokSession: Session, connection: Connection) {
            j.a.a.a("Session connection created")
            logConnectionEvent("Session connection created")
        }

        // A destroyed connection is reported to the view as an error with this fixed message.
        override fun onConnectionDestroyed(opentokSession: Session, connection: Connection) {
            j.a.a.a("Session connection destroyed")
            logConnectionEvent("Session connection destroyed")
            mvpView?.onError("Provider ended video call")
        }
    }

    private fun logConnectionEvent(connectionReason: String) {
        // The secret and encounter id are read on each call, so every log entry reflects the
        // session's current state. The encounter id is null when there is no stream or no active
        // encounter.
        ErrorEventLogger.logConnectionEvent(connectionReason, opentokSessionId, session.secret,  session.stream?.activeEncounter?.id)
    }

    private fun logConnectionError(opentokError: OpentokError, connectionReason: String) {
        ErrorEventLogger.logOpentokError(opentokError, connectionReason, opentokSessionId, session.secret,  session.stream?.activeEncounter?.id)
    }

    /**
     * Only ON_DESTROY is handled; every other event is ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event) {
            Lifecycle.Event.ON_DESTROY -> {
                lifecycle =  null
                mvpView = null
                videoListener = null
                subscriberListener = null
                connectionListener = null
                sessionListener = null
                // Nulling these properties only changes later reads. Listener objects already
                // obtained by a caller keep running but find mvpView null, so they only log.
                publisherListener = null
            }
            else -> {

            }
        }
    }

}
