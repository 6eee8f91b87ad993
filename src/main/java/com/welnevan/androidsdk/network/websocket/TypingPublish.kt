/*
 * Builds a one-entry publish frame that announces a typing name on the stream's channel, with a
 * new random id on each toString call.
 */
package com.welnevan.androidsdk.network.websocket

import org.json.JSONObject
import java.util.UUID

internal data class TypingPublish(val name: String, val streamId: String) {
	override fun toString(): String = "{\"publish\":[{\"channel\":${JSONObject.quote("stream:$streamId")},\"data\":{\"name\":${JSONObject.quote(name)}},\"event\":\"message:typing\",\"id\":\"${UUID.randomUUID()}\"}]}"
}
