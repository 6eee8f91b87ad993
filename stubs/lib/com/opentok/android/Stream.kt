// Stand-in for the OpenTok Android SDK's com.opentok.android.Stream (the real SDK cannot be had here):
// the audio-video stream one connection publishes into a session.
package com.opentok.android

class Stream internal constructor(val streamId: String, val connection: Connection) {
    override fun toString() = "Stream($streamId)"
}
