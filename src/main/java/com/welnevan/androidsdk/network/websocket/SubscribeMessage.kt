/*
 * Renders stream ids as a JSON subscribe frame, prefixing each id with "stream:" and quoting it
 * with JSONObject.quote: ["a", "b"] gives {"subscribe": ["stream:a", "stream:b"]}. Equality
 * follows the id list.
 */
package com.welnevan.androidsdk.network.websocket

import org.json.JSONObject

class SubscribeMessage(val streamIds: List<String>) {

    override fun toString(): String =
        "{\"subscribe\": [" + streamIds.joinToString(", ") { JSONObject.quote("stream:$it") } + "]}"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SubscribeMessage) return false

        if (streamIds != other.streamIds) return false

        return true
    }

    override fun hashCode(): Int {
        return streamIds.hashCode()
    }

}
