package com.welnevan.androidsdk.network.websocket

class SubscribeMessage(val streamIds: List<String>) {

    /**
     * The JSON is built by hand. For ["a", "b", "c"] it yields {"subscribe": ["stream:a",
     * "stream:b", "stream:c"]}.
     */
    override fun toString(): String {
        var message = "{\"subscribe\": "
        for (streamId in streamIds) {
            if (streamIds.size == 1) {
                message += "[\"stream:" + streamId + "\"]}"
            } else if (streamId == streamIds.first() && streamIds.size != 1) {
                message += "[\"stream:" + streamId + "\""
            } else if (streamId == streamIds.last()) {
                message += ", \"stream:" + streamId + "\"]}"
            } else {
                message += ", \"stream:" + streamId + "\""
            }
        }
        return message
    }

    /**
     * Equality is by list contents and order. ["a", "b"] and ["b", "a"] differ.
     */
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
