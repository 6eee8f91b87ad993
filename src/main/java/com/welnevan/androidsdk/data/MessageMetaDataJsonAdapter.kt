/*
 * Converts MessageMetaData to and from JSON with Moshi, using one nullable adapter per property.
 * fromJson records which of the three keys appeared in a bit mask. It uses the primary constructor
 * when all three did, and otherwise a cached reflective constructor that fills defaults for the
 * absent ones. toJson writes the three keys in a fixed order.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MessageMetaDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MessageMetaData>() {
    /**
     * Index order must match the when branches in fromJson; action_button is the only snake_case
     * key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("progressNote", "action",
            "action_button")

    private val nullableProgressNoteAdapter: JsonAdapter<ProgressNote?> =
            moshi.adapter(ProgressNote::class.java, emptySet(), "progressNote")

    private val nullableActionAdapter: JsonAdapter<MessageMetaData.Action?> =
            moshi.adapter(MessageMetaData.Action::class.java, emptySet(), "action")

    private val nullableActionButtonAdapter: JsonAdapter<ActionButton?> =
            moshi.adapter(ActionButton::class.java, emptySet(), "actionButton")

    /**
     * Looked up on the first read that lacks a key and then reused; volatile so the stored
     * reference is visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<MessageMetaData>? = null

    override fun toString(): String {
        // 37 is the exact length of the result: 21 for the prefix, 15 for the type name and 1 for
        // the parenthesis.
        return StringBuilder(37)
                .append("GeneratedJsonAdapter(")
                .append("MessageMetaData")
                .append(')')
                .toString()
    }

    override fun fromJson(reader: JsonReader): MessageMetaData {
        var progressNote: ProgressNote? = null
        var action: MessageMetaData.Action? = null
        var actionButton: ActionButton? = null

        // A cleared bit marks a constructor parameter that was present in the JSON.
        var bitMask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                 0 -> {
                    progressNote = nullableProgressNoteAdapter.fromJson(reader)
                    // Every property is nullable, so an explicit JSON null is accepted and still
                    // clears the bit, counting as present.
                    bitMask = bitMask and 0x00000001.inv()
                }
                 1 -> {
                    action = nullableActionAdapter.fromJson(reader)
                    bitMask = bitMask and 0x00000002.inv()
                }
                 2 -> {
                    actionButton = nullableActionButtonAdapter.fromJson(reader)
                    bitMask = bitMask and 0x00000004.inv()
                }
            -1 -> {
                // Unknown name, skip it.
                reader.skipName()
                reader.skipValue()
            }
            }
        }
        reader.endObject()
        // 0xfffffff8 means bits 0 to 2 are all cleared, so every key appeared. Example: JSON with
        // only action leaves bits 0 and 2 set, giving 0xfffffffd, so the reflective path runs.
        if (bitMask == 0xfffffff8.toInt()) {
            return MessageMetaData(
                progressNote = progressNote,
                action = action,
                actionButton = actionButton
            )
        } else {
            // The default-argument constructor takes the three values, the mask and a marker.
            // Every default in MessageMetaData is null, so absent keys end up null on either path.
            val localConstructor = this.constructorRef ?:
                    MessageMetaData::class.java.getDeclaredConstructor(
                    ProgressNote::class.java,
                    MessageMetaData.Action::class.java,
                    ActionButton::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }

            return localConstructor.newInstance(
                    progressNote,
                    action,
                    actionButton,
                    bitMask,
                    /* DefaultConstructorMarker */ null)
        }
    }

    /**
     * Rejects a null value rather than writing JSON null; wrap with nullSafe for nullable use.
     */
    override fun toJson(writer: JsonWriter, value_: MessageMetaData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("progressNote")
        nullableProgressNoteAdapter.toJson(writer, value_.progressNote)

        writer.name("action")
        nullableActionAdapter.toJson(writer, value_.action)

        writer.name("action_button")
        nullableActionButtonAdapter.toJson(writer, value_.actionButton)

        writer.endObject()
    }
}
