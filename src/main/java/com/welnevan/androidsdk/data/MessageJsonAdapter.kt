/*
 * Converts Message objects to and from JSON objects with Moshi, using per-type adapters taken from
 * the Moshi instance when the adapter is built. Reading walks the object key by key, keeps each
 * value in a local and records the keys it sees for constructor parameters in a bit mask. At the
 * end it builds the Message in one of two ways: through the plain constructor when every
 * defaultable key appeared, or through a cached reflective constructor that applies Message's
 * defaults for the absent ones. Three properties that are not constructor parameters are assigned
 * afterwards, and only when their key was seen. Writing emits all eleven keys in a fixed order.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.joda.time.DateTime

class MessageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Message>() {
    /**
     * Key order here fixes the index selectName returns, so each when branch in fromJson must keep
     * the same position. The keys mix snake_case and camelCase and must match the JSON exactly.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "body",
            "message_type", "stream_id", "metadata", "created_at", "sender", "headline",
            "attachment", "isTemporary", "tempAttachment")

    /**
     * Shared by id and body; fromJson rejects a JSON null read through it.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "id")

    private val typeAdapter: JsonAdapter<Type> = moshi.adapter(Type::class.java,
            emptySet(), "messageType")

    /**
     * Shared by stream_id and headline, which may both be null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "streamId")

    private val nullableMessageMetaDataAdapter: JsonAdapter<MessageMetaData?> =
            moshi.adapter(MessageMetaData::class.java, emptySet(), "metadata")

    private val dateTimeAdapter: JsonAdapter<DateTime> = moshi.adapter(DateTime::class.java,
            emptySet(), "createdAt")

    private val messageParticipantAdapter: JsonAdapter<MessageParticipant> =
            moshi.adapter(MessageParticipant::class.java, emptySet(), "sender")

    /**
     * Shared by attachment and tempAttachment.
     */
    private val nullableAttachmentAdapter: JsonAdapter<Attachment?> =
            moshi.adapter(Attachment::class.java, emptySet(), "attachment")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "isTemporary")

    /**
     * Reflective default-argument constructor, looked up on first use and then reused. It is
     * volatile so other threads see the stored reference, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Message>? = null

    override fun toString(): String {
        // Capacity 29 is the exact length of the result: 21 characters of prefix, 7 of the type
        // name and 1 closing parenthesis.
        return StringBuilder(29)
                .append("GeneratedJsonAdapter(")
                .append("Message")
                .append(')')
                .toString()
    }

    /**
     * Requires the reader to be positioned at the start of an object. It throws through Moshi's
     * Util when a non-null key holds JSON null or when sender is absent. A repeated key overwrites
     * the earlier value.
     */
    override fun fromJson(reader: JsonReader): Message {
        var id: String? = null
        var body: String? = null
        var messageType: Type? = null
        var streamId: String? = null
        var metadata: MessageMetaData? = null
        var createdAt: DateTime? = null
        var sender: MessageParticipant? = null
        var headline: String? = null
        var attachment: Attachment? = null
        // The _set flags tell an absent key apart from an explicit null, because attachment and
        // tempAttachment may legitimately be null.
        var attachment_set = false
        var isTemporary: Boolean? = null
        var isTemporary_set = false
        var tempAttachment: Attachment? = null
        var tempAttachment_set = false

        // A cleared bit marks a constructor parameter that was present in the JSON.
        var bitMask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                 0 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                    // Clearing bit 0 records that id was present; the branches below clear bits 1
                    // to 5 and 7 for the next keys. Bit 6 belongs to sender and is not cleared
                    // here.
                    bitMask = bitMask and 0x00000001.inv()
                }

                 1 -> {
                    body = stringAdapter.fromJson(reader)
                    if (body == null) {
                        throw Util.unexpectedNull("body", "body", reader)
                    }
                    bitMask = bitMask and 0x00000002.inv()
                }

                 2 -> {
                    messageType = typeAdapter.fromJson(reader)
                    if (messageType == null) {
                        throw Util.unexpectedNull("messageType", "message_type", reader)
                    }
                     bitMask = bitMask and 0x00000004.inv()
                }

                 3 -> {
                    streamId = nullableStringAdapter.fromJson(reader)
                    bitMask = bitMask and 0x00000008.inv()
                }

                 4 -> {
                    metadata = nullableMessageMetaDataAdapter.fromJson(reader)
                    bitMask = bitMask and 0x00000010.inv()
                }

                 5 -> {
                    createdAt = dateTimeAdapter.fromJson(reader)
                    if (createdAt == null) {
                        throw Util.unexpectedNull("createdAt", "created_at", reader)
                    }
                     bitMask = bitMask and 0x00000020.inv()
                }

                 // sender clears no bit. Its presence is checked only by the null test after the
                 // loop, so an absent sender is reported as a missing property.
                 6 -> {
                    sender = messageParticipantAdapter.fromJson(reader)
                    if (sender == null) {
                        throw Util.unexpectedNull("sender", "sender", reader)
                    }
                }

                 7 -> {
                    headline = nullableStringAdapter.fromJson(reader)
                     bitMask = bitMask and 0x00000080.inv()
                }

                 // attachment is not a constructor argument, so it uses a flag instead of a mask
                 // bit.
                 8 -> {
                    attachment = nullableAttachmentAdapter.fromJson(reader)
                    attachment_set = true
                }

                 9 -> {
                    isTemporary = booleanAdapter.fromJson(reader)
                    if (isTemporary == null) {
                        throw Util.unexpectedNull("isTemporary", "isTemporary", reader)
                    }
                    isTemporary_set = true
                }

                 10 -> {
                    tempAttachment = nullableAttachmentAdapter.fromJson(reader)
                    tempAttachment_set = true
                }
            -1 -> {
                // Unknown name, skip it.
                reader.skipName()
                // Skipping both the name and the value leaves the reader on the next key, so
                // unknown keys are tolerated.
                reader.skipValue()
            }
            }
        }
        reader.endObject()
        // 0xffffff40 has every bit set except 0 to 5 and 7, so this path runs only when all seven
        // defaultable keys appeared; bit 6 stays set. Example: if headline is missing, bit 7 stays
        // set, the mask becomes 0xffffffc0 and the reflective path runs instead.
        if (bitMask == 0xffffff40.toInt()) {
            if (sender == null) {
                throw Util.missingProperty("sender", "sender", reader)
            }
            // All seven keys were present and the non-null ones were null-checked as they were
            // read, so these casts hold.
            val instance = Message(
                id = id as String,
                body = body as String,
                messageType = messageType as Type,
                streamId = streamId,
                metadata = metadata,
                createdAt = createdAt as DateTime,
                sender = sender,
                headline = headline
            )

            // Keeps the value the constructor produced unless the key appeared, so an explicit
            // null in the JSON still overwrites it.
            instance.attachment = if (attachment_set) attachment else instance.attachment
            instance.isTemporary = if (isTemporary_set) isTemporary as Boolean else
                instance.isTemporary
            instance.tempAttachment = if (tempAttachment_set) tempAttachment else
                instance.tempAttachment
            return instance
        } else {
            // Looks up the constructor Kotlin provides for default arguments. It takes the
            // parameters plus an int mask and a marker, and fills in the default for each
            // parameter whose bit is still set.
            val localConstructor = this.constructorRef ?:
                    Message::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    Type::class.java,
                    String::class.java,
                    MessageMetaData::class.java,
                    DateTime::class.java,
                    MessageParticipant::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }

            // Absent keys are passed as null here, and the mask tells the constructor to replace
            // them with Message's defaults. sender is still required on this path.
            val result = localConstructor.newInstance(
                    id,
                    body,
                    messageType,
                    streamId,
                    metadata,
                    createdAt,
                    sender ?: throw Util.missingProperty("sender", "sender", reader),
                    headline,
                    bitMask,
                    /* DefaultConstructorMarker */ null)

            // Same post-construction assignment as the fast path.
            result.attachment = if (attachment_set) attachment else result.attachment
            result.isTemporary = if (isTemporary_set) isTemporary as Boolean else
                result.isTemporary
            result.tempAttachment = if (tempAttachment_set) tempAttachment else
                result.tempAttachment

            return result
        }
    }

    /**
     * Throws on a null value instead of writing JSON null. Every property is written through its
     * adapter, and whether null-valued keys appear in the output depends on the writer's
     * null-serialization setting.
     */
    override fun toJson(writer: JsonWriter, value_: Message?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)

        writer.name("body")
        stringAdapter.toJson(writer, value_.body)

        writer.name("message_type")
        typeAdapter.toJson(writer, value_.messageType)

        writer.name("stream_id")
        nullableStringAdapter.toJson(writer, value_.streamId)

        writer.name("metadata")
        nullableMessageMetaDataAdapter.toJson(writer, value_.metadata)

        writer.name("created_at")
        dateTimeAdapter.toJson(writer, value_.createdAt)

        writer.name("sender")
        messageParticipantAdapter.toJson(writer, value_.sender)

        writer.name("headline")
        nullableStringAdapter.toJson(writer, value_.headline)

        writer.name("attachment")
        nullableAttachmentAdapter.toJson(writer, value_.attachment)

        writer.name("isTemporary")
        booleanAdapter.toJson(writer, value_.isTemporary)

        writer.name("tempAttachment")
        nullableAttachmentAdapter.toJson(writer, value_.tempAttachment)

        writer.endObject()
    }
}
