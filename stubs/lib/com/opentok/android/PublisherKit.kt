// Stand-in for the OpenTok Android SDK's com.opentok.android.PublisherKit (the real SDK cannot be had here):
// the local camera and microphone published into a session. Its view is a plain placeholder, no camera runs.
package com.opentok.android

import android.content.Context
import android.graphics.Color
import android.view.View

open class PublisherKit protected constructor(context: Context) {

    val view: View = View(context).apply { setBackgroundColor(Color.DKGRAY) }
    var stream: Stream? = null
        internal set
    internal var publisherListener: PublisherListener? = null

    fun setPublisherListener(listener: PublisherListener?) {
        publisherListener = listener
    }

    class Builder(private val context: Context) {
        fun build(): PublisherKit = object : PublisherKit(context) {}
    }

    interface PublisherListener {
        fun onStreamCreated(publisher: PublisherKit, stream: Stream)
        fun onStreamDestroyed(publisher: PublisherKit, stream: Stream)
        fun onError(publisher: PublisherKit, exception: OpentokError)
    }
}
