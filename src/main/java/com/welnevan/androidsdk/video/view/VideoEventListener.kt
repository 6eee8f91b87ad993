package com.welnevan.androidsdk.video.view

/**
 * Single-callback listener; implementers show the video alert for the given stream id.
 */
internal interface VideoEventListener {
    fun showVideoAlert(streamId: String)
}
