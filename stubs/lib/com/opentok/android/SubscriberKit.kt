// Stand-in for the OpenTok Android SDK's com.opentok.android.SubscriberKit (the real SDK cannot be had here):
// plays a remote stream of a session. Its view is a plain placeholder, no video is decoded.
package com.opentok.android

import android.content.Context
import android.graphics.Color
import android.view.View

open class SubscriberKit protected constructor(context: Context, val stream: Stream) {

    val view: View = View(context).apply { setBackgroundColor(Color.BLACK) }
    internal var subscriberListener: SubscriberListener? = null
    internal var videoListener: VideoListener? = null

    fun setSubscriberListener(listener: SubscriberListener?) {
        subscriberListener = listener
    }

    fun setVideoListener(listener: VideoListener?) {
        videoListener = listener
    }

    class Builder(private val context: Context, private val stream: Stream) {
        fun build(): SubscriberKit = object : SubscriberKit(context, stream) {}
    }

    interface SubscriberListener {
        fun onConnected(subscriber: SubscriberKit)
        fun onDisconnected(subscriber: SubscriberKit)
        fun onError(subscriber: SubscriberKit, exception: OpentokError)
    }

    interface VideoListener {
        fun onVideoDataReceived(subscriber: SubscriberKit)
        fun onVideoDisabled(subscriber: SubscriberKit, reason: String)
        fun onVideoEnabled(subscriber: SubscriberKit, reason: String)
        fun onVideoDisableWarning(subscriber: SubscriberKit)
        fun onVideoDisableWarningLifted(subscriber: SubscriberKit)
    }
}
