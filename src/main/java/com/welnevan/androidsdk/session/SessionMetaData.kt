package com.welnevan.androidsdk.session

/**
 * A push notification's data: event ("message:new", "video:now") and the stream it is about.
 */
data class SessionMetaData(val event: String, val streamId: String)
