/*
 * Bridges OpenTok callbacks to an optional VideoSessionListener view and to an event log. Every
 * callback in the five listener objects logs through logConnectionEvent or logConnectionError, and
 * the callbacks that matter to the screen then call the matching view method through a null-safe
 * mvpView. The presenter observes the lifecycle passed in at construction. On ON_DESTROY it clears
 * the view, the lifecycle and all five listener properties, after which a callback that is still
 * delivered logs but reaches no view.
 */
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
import timber.log.Timber

class VideoSessionPresenterImpl constructor(private var mvpView: VideoSessionListener? = null,
                                            private var lifecycle: Lifecycle? = null,
                                            private var opentokSessionId: String? = null,
                                            private val session: CirrusSession = SdkSession
) : VideoSessionListeners {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the presenter is
     * registered before the listener properties below are assigned; onStateChanged touches those
     * properties only to clear them on ON_DESTROY.
     */
    init {
        lifecycle?.addObserver(this)
    }

    /**
     * Only onVideoDataReceived reaches the view, as onStarted; the disable warnings and the enable
     * or disable changes are only logged, and their reason string goes only to the debug log.
     */
    override var videoListener: SubscriberKit.VideoListener? = object : SubscriberKit.VideoListener {
        override fun onVideoDataReceived(subscriber: SubscriberKit) {
            mvpView?.onStarted()
            logConnectionEvent("Subscriber video data received")
        }

        override fun onVideoDisableWarning(subscriber: SubscriberKit) {
            Timber.d("Video may be disabled soon due to network quality degradation.")
            logConnectionEvent("Subscriber video disable warning")
        }

        override fun onVideoDisableWarningLifted(subscriber: SubscriberKit) {
            Timber.d("Video may no longer be disabled as stream quality improved.")
            logConnectionEvent("Subscriber video disable warning lifted")
        }

        override fun onVideoDisabled(subscriber: SubscriberKit, reason: String) {
            Timber.d("Video disabled: "  +  reason)
            logConnectionEvent("Subscriber video disabled")
        }

        override fun onVideoEnabled(subscriber: SubscriberKit, reason: String) {
            Timber.d("Video enabled: "  +  reason)
            logConnectionEvent("Subscriber video enabled")
        }

    }

    /**
     * The subscriber's connect and disconnect are only logged; an error is logged with its
     * OpentokError and its message is passed to the view's onError.
     */
    override var subscriberListener: SubscriberKit.SubscriberListener? = object : SubscriberKit.SubscriberListener {
        override fun onConnected(subscriber: SubscriberKit) {
            Timber.d("Subscriber connected to the session.")
            logConnectionEvent("Subscriber connected")
        }

        override fun onDisconnected(subscriber: SubscriberKit) {
            Timber.d("Subscriber disconnected to the session.")
            logConnectionEvent( "Subscriber disconnected")
        }

        override fun onError(subscriber: SubscriberKit,
                             exception: OpentokError) {
            Timber.e("Subscriber encountered an error: " +  exception)
            logConnectionError(exception, "Subscriber error")
            mvpView?.onError(exception.message)
        }
    }

    /**
     * Publishing state follows the publisher's stream: its creation calls onPublishStarted and its
     * destruction calls onPublishStopped, while errors go to the view's onError like the other
     * listeners.
     */
    override var publisherListener: PublisherKit.PublisherListener? = object : PublisherKit.PublisherListener {
        override fun onError(publisher: PublisherKit, exception: OpentokError) {
            Timber.e("Publisher exception: %s", exception.message)
            logConnectionError(exception, "Publisher error")
            mvpView?.onError(exception.message)
        }

        override fun onStreamCreated(publisher: PublisherKit, stream: Stream) {
            Timber.d("Publisher onStreamCreated()")
            logConnectionEvent("Publisher stream created")
            mvpView?.onPublishStarted()
        }

        override fun onStreamDestroyed(publisher: PublisherKit, stream: Stream) {
            Timber.d("Publisher onStreamDestroyed()")
            logConnectionEvent( "Publisher stream destroyed")
            mvpView?.onPublishStopped()
        }
    }

    /**
     * A dropped stream ends the call for the view through onFinished, and a received stream is
     * handed to the view unchanged; session connect and disconnect map to onConnected and
     * onDisconnected.
     */
    override var sessionListener: Session.SessionListener? = object : Session.SessionListener {
        override fun onConnected(opentokSession: Session) {
            Timber.d("Connected to the session.")
            logConnectionEvent( "Session connected")
            mvpView?.onConnected()
        }

        override fun onDisconnected(opentokSession: Session) {
            Timber.d("Disconnected from the session.")
            logConnectionEvent("Session disconnected")
            mvpView?.onDisconnected()
        }

        override fun onError(opentokSession: Session, exception: OpentokError) {
            Timber.e("Session exception: %s", exception.message)
            logConnectionError(exception, "Session error")
            mvpView?.onError(exception.message)
        }

        override fun onStreamDropped(opentokSession: Session, stream: Stream) {
            Timber.d("onStreamDropped")
            logConnectionEvent( "Session stream dropped")
            mvpView?.onFinished()
        }

        override fun onStreamReceived(opentokSession: Session, stream: Stream) {
            Timber.d("onStreamReceived")
            logConnectionEvent("Session stream received")
            mvpView?.onStreamReceived(stream)
        }
    }

    /**
     * A created connection is only logged; a destroyed connection is reported to the view as an
     * error with a fixed message, not through onDisconnected or onFinished.
     */
    override var connectionListener: Session.ConnectionListener? = object : Session.ConnectionListener {
        override fun onConnectionCreated(opentokSession: Session, connection: Connection) {
            Timber.d("Session connection created")
            logConnectionEvent("Session connection created")
        }

        override fun onConnectionDestroyed(opentokSession: Session, connection: Connection) {
            Timber.d("Session connection destroyed")
            logConnectionEvent("Session connection destroyed")
            mvpView?.onError("Provider ended video call")
        }
    }

    /**
     * Reads session.secret and the active encounter id at call time, so each entry carries the
     * values current when the callback fires; the encounter id is null when session.stream or its
     * active encounter is null.
     */
    private fun logConnectionEvent(connectionReason: String) {
        ErrorEventLogger.logConnectionEvent(connectionReason, opentokSessionId, session.secret,  session.stream?.activeEncounter?.id)
    }

    /**
     * Logs the same context as logConnectionEvent, plus the OpentokError itself.
     */
    private fun logConnectionError(opentokError: OpentokError, connectionReason: String) {
        ErrorEventLogger.logOpentokError(opentokError, connectionReason, opentokSessionId, session.secret,  session.stream?.activeEncounter?.id)
    }

    /**
     * Every event other than ON_DESTROY is ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event) {
            Lifecycle.Event.ON_DESTROY -> {
                lifecycle =  null
                mvpView = null
                // Clearing these properties only drops this presenter's references; an OpenTok
                // object that was already given one of the listener objects keeps it and can still
                // call it, which then logs but skips the view because mvpView is null.
                videoListener = null
                subscriberListener = null
                connectionListener = null
                sessionListener = null
                publisherListener = null
            }
            else -> {

            }
        }
    }

}
