package com.welnevan.androidsdk.picker

import com.welnevan.androidsdk.data.Stream

/**
 * One row of the conversation picker. Every field is in the constructor, so copy() and equals() see the changes
 * that updateStream() makes. selected is the row's new-message dot.
 */
data class StreamItem(
    val streamId: String,
    var planId: Int? = null,
    var selected: Boolean = false,
    var title: String? = null,
    var isActive: Boolean = true
) {
    fun updateStream(stream: Stream) {
        planId = stream.plan?.id
        title = stream.plan?.name
        isActive = stream.isActive
    }
}
