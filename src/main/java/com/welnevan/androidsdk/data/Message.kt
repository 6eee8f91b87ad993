/*
 * A chat message as read from JSON, with a locally generated id and timestamp as defaults. The
 * type flags compare messageType, and the mutable fields carry attachments and the temporary state
 * of a message still being sent.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonClass
import org.joda.time.DateTime
import java.util.UUID

@JsonClass(generateAdapter = true)
class Message(
    val id: String = UUID.randomUUID().toString(),
    val body: String = "",
    val messageType: Type = Type.Message,
    val streamId: String? = null,
    val metadata: MessageMetaData? = null,
    val createdAt: DateTime = DateTime.now(),
    val sender: MessageParticipant,
    val headline: String? = null
) {
    var attachment: Attachment? = null
    var isTemporary: Boolean = false
    var tempAttachment: Attachment? = null

    /**
     * Null when there is no metadata.
     */
    val encounterAction: MessageMetaData.Action?
        get() = metadata?.action

    val isMessage: Boolean
        get() = messageType == Type.Message

    val isProgress: Boolean
        get() = messageType == Type.ProgressNote

    val isEncounter: Boolean
        get() = messageType == Type.Encounter

    val isFormattedUniversalMessage: Boolean
        get() = messageType == Type.UniversalMessage

    fun hasAttachmentToSend(): Boolean = tempAttachment != null
}

/** Message types; the names are the server's `message_type` strings. */
enum class Type {
    Message,
    Encounter,
    ProgressNote,
    UniversalMessage
}
