/*
 * Converts AnalyticsEvent to and from a JSON object with the keys event_name and metadata, using
 * Moshi. Reading matches keys through a prebuilt Options table, so the fields can arrive in any
 * order, and any other key is skipped. Writing always emits event_name first, then metadata. Both
 * fields are required: a missing key or an explicit null makes reading throw.
 */
package com.welnevan.androidsdk.shared.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class AnalyticsEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AnalyticsEvent>() {
    /**
     * The order here matters, because selectName returns the index into this list and fromJson
     * maps index 0 to event_name and 1 to metadata.
     */
    private val options: Options = Options.of("event_name",
            "metadata")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "eventName")

    /**
     * The "meta" argument is the property name Moshi uses in its error messages.
     */
    private val mapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any?>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Types.subtypeOf(Any::class.java)), emptySet(), "meta")

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("AnalyticsEvent").append(')') }

    override fun fromJson(reader: JsonReader): AnalyticsEvent {
        var eventName: String? = null
        // These stay null until their key is read. If one is still null after the loop, that key
        // was absent.
        var meta: Map<String, Any?>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here throws at once. If a key appears twice, the later value
                // overwrites the earlier one.
                0 -> eventName = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("eventName", "event_name", reader)
                1 -> meta = mapOfStringNullableAnyAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("meta", "metadata", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value must be skipped to keep the reader aligned on
                    // the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing key throws an error that names both the Kotlin property and the JSON key.
        return AnalyticsEvent(
            eventName = eventName ?:
                    throw Util.missingProperty("eventName", "event_name", reader),
            meta = meta ?: throw Util.missingProperty("meta", "metadata", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: AnalyticsEvent?) {
        // This adapter rejects null. Callers that need to write null must use nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("event_name")
        stringAdapter.toJson(writer, value_.eventName)
        writer.name("metadata")
        mapOfStringNullableAnyAdapter.toJson(writer, value_.meta)
        writer.endObject()
    }
}
