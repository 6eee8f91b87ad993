package com.welnevan.androidsdk.eventstream.model

import com.squareup.moshi.Json
import com.welnevan.androidsdk.data.Message

/** One page of a stream's messages (GET streams/{id}/messages), newest first. */
class StreamResponse(
    val messages: List<Message> = emptyList(),
    val links: Links? = null
) {
    /** [next] is the max_id of the next (older) page, null on the last page. */
    class Links(val next: String? = null)
}

/** Body of PUT encounters/{id}: the patient leaves the encounter queue. */
class ExitEncounterQueue(@Json(name = "exit_queue") val exitQueue: Boolean = true)
