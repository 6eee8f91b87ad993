/*
 * Runs one video call over OpenTok. onCreate builds the Session from the intent extras and
 * connects; the presenter's listeners then call back into the VideoSessionListener methods here.
 * Once connected, the camera is published into the local container, and each arriving stream is
 * subscribed into the remote container. Every way out goes through endCall: with a live connection
 * it disconnects and finishes in onDisconnected, otherwise it finishes at once. The connected and
 * ending flags hold that state between the callbacks.
 */
package com.welnevan.androidsdk.video.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.SubscriberKit
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.video.presenter.VideoSessionPresenterImpl

/**
 * The video visit: connects to the OpenTok session created for the stream, publishes the camera once connected,
 * shows the provider's stream when it arrives and finishes when the call ends. VideoSessionPresenterImpl holds the
 * OpenTok listeners and calls back here.
 */
class VideoSessionActivity : AppCompatActivity(), VideoSessionListener {

    private lateinit var presenter: VideoSessionPresenterImpl
    private lateinit var opentokSession: Session
    private lateinit var localContainer: FrameLayout
    private lateinit var remoteContainer: FrameLayout
    private lateinit var statusView: TextView
    /**
     * Set in onConnected and cleared in onDisconnected; it decides whether ending needs a
     * disconnect first.
     */
    private var connected = false
    /**
     * Makes endCall run once; onError followed by onFinished, or a second tap on end call, does
     * nothing more.
     */
    private var ending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_session)
        localContainer = findViewById(R.id.video_local_container)
        remoteContainer = findViewById(R.id.video_remote_container)
        statusView = findViewById(R.id.video_status)
        findViewById<View>(R.id.video_end_call).setOnClickListener { endCall() }

        // Missing extras become "", so the session is still created and the connect call is still
        // made.
        val sessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: ""
        presenter = VideoSessionPresenterImpl(this, lifecycle, sessionId)
        opentokSession = Session(this, intent.getStringExtra(EXTRA_API_KEY) ?: "", sessionId)
        // Listeners are set before connect so that no early callback is lost.
        opentokSession.setSessionListener(presenter.sessionListener)
        opentokSession.setConnectionListener(presenter.connectionListener)
        opentokSession.connect(intent.getStringExtra(EXTRA_TOKEN) ?: "")
    }

    override fun onDestroy() {
        // Disconnects only a live connection.
        if (connected) opentokSession.disconnect()
        super.onDestroy()
    }

    override fun onConnected() {
        connected = true
        // Publishing happens only after the connect callback, because the session can only publish
        // once connected.
        val publisher = PublisherKit.Builder(this).build()
        publisher.setPublisherListener(presenter.publisherListener)
        localContainer.addView(publisher.view)
        opentokSession.publish(publisher)
    }

    override fun onStreamReceived(stream: Stream) {
        val subscriber = SubscriberKit.Builder(this, stream).build()
        subscriber.setSubscriberListener(presenter.subscriberListener)
        subscriber.setVideoListener(presenter.videoListener)
        // Only one remote view is shown; a later stream replaces the earlier one's view.
        remoteContainer.removeAllViews()
        remoteContainer.addView(subscriber.view)
        opentokSession.subscribe(subscriber)
    }

    override fun onStarted() {
        statusView.visibility = View.GONE
    }

    override fun onPublishStarted() {
        localContainer.visibility = View.VISIBLE
    }

    override fun onPublishStopped() {
        localContainer.visibility = View.GONE
    }

    override fun onFinished() {
        endCall()
    }

    override fun onError(errorMessage: String) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        endCall()
    }

    override fun onDisconnected() {
        connected = false
        // Finishing here completes endCall's connected path, which waits for the disconnect to
        // arrive before closing.
        finish()
    }

    private fun endCall() {
        if (ending) return
        ending = true
        // With a connection, finish comes later from onDisconnected; without one, for example an
        // error before connecting, the activity finishes now.
        if (connected) opentokSession.disconnect() else finish()
    }

    companion object {
        private const val EXTRA_SESSION_ID = "video_session_id"
        private const val EXTRA_TOKEN = "video_token"
        private const val EXTRA_API_KEY = "video_api_key"

        fun start(context: Context, sessionId: String, token: String, apiKey: String) {
            val intent = Intent(context, VideoSessionActivity::class.java)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_API_KEY, apiKey)
            // Starting an activity from a context that is not an Activity needs a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
