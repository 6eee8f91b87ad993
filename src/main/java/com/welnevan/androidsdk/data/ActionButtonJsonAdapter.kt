/*
 * Converts ActionButton to and from JSON with Moshi. fromJson reads keys in any order, hands each
 * value to a per-type adapter taken from the Moshi instance, and records in a bitmask which keys
 * appeared. The mask decides whether the plain constructor or a defaults-aware constructor builds
 * the result. That constructor is looked up by reflection once and cached in constructorRef.
 * toJson writes all four keys in a fixed order.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.joda.time.DateTime

class ActionButtonJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ActionButton>() {
    /**
     * A key's index here is the value selectName returns, so this order must match the when
     * branches and the mask bits.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("action", "label", "stream_id", "expires_at")

    private val nullableActionAdapter: JsonAdapter<ActionButton.Action?> =
        moshi.adapter(ActionButton.Action::class.java, kotlin.collections.emptySet(), "action")

    /**
     * One adapter serves both label and stream_id.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, kotlin.collections.emptySet(), "label")

    private val nullableDateTimeAdapter: JsonAdapter<DateTime?> =
        moshi.adapter(DateTime::class.java, kotlin.collections.emptySet(), "expiresAt")

    /**
     * Volatile, so a constructor cached by one thread is visible to others. Two threads racing
     * only repeat the lookup.
     */
    @kotlin.jvm.Volatile
    private var constructorRef: Constructor<ActionButton>? = null

    override fun toString(): String =
        buildString(34) { append("GeneratedJsonAdapter(").append("ActionButton").append(')') }
            .toString()

    override fun fromJson(reader: JsonReader): ActionButton? {
        var local_action: ActionButton.Action? = null
        var local_label: String? = null
        var local_streamId: String? = null
        var local_expiresAt: DateTime? = null

        // -1 has every bit set. Bit n stays set until the key at options index n is read. For
        // example, {"label":"Go"} clears only bit 1, leaving 0xfffffffd.
        var mask0 = -1

        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields do not
                    // fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null still clears the bit, so an explicit null replaces the default.
                    // A repeated key is read again; the last value wins, and clearing the bit a
                    // second time changes nothing.
                    local_action = nullableActionAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    local_label = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    local_streamId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    local_expiresAt = nullableDateTimeAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff0 means bits 0 to 3 were all cleared, that is, all four keys were seen. The
        // upper bits are never touched.
        return if (mask0 == 0xfffffff0.toInt()) {
            // Every property was present in the JSON
            ActionButton(
                action = local_action,
                label = local_label,
                streamId = local_streamId,
                expiresAt = local_expiresAt
            )
        } else {
            // The synthetic constructor applies the defaults for the properties whose bits are still set
            val localConstructor = this.constructorRef ?: ActionButton::class.java.getDeclaredConstructor(
                ActionButton.Action::class.java,
                String::class.java,
                String::class.java,
                DateTime::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            // mask0 is passed unchanged. In the example above, bits 0, 2 and 3 are still set, so
            // action, streamId and expiresAt take their defaults while label becomes "Go".
            localConstructor.newInstance(
                local_action,
                local_label,
                local_streamId,
                local_expiresAt,
                mask0,
                null
            )
        }
    }

    /**
     * Every key is written, even for null properties. Whether those nulls reach the output depends
     * on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: ActionButton?) {
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("action")
        nullableActionAdapter.toJson(writer, value_.action)

        writer.name("label")
        nullableStringAdapter.toJson(writer, value_.label)

        writer.name("stream_id")
        nullableStringAdapter.toJson(writer, value_.streamId)

        writer.name("expires_at")
        nullableDateTimeAdapter.toJson(writer, value_.expiresAt)

        writer.endObject()
    }
}
