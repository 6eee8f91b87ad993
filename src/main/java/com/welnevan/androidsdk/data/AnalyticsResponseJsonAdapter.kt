/*
 * Moshi adapter for AnalyticsResponse, which carries no properties. fromJson requires a JSON
 * object and skips every key, because the empty options list matches no name. It then returns a
 * new AnalyticsResponse. toJson writes an empty object and throws on a null value.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AnalyticsResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AnalyticsResponse>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of()

    override fun toString(): String =
        buildString(39) { append("GeneratedJsonAdapter(").append("AnalyticsResponse").append(')') }
            .toString()

    /**
     * A value that is not an object, such as null or an array, fails at beginObject rather than
     * returning null.
     */
    override fun fromJson(reader: JsonReader): AnalyticsResponse {
        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AnalyticsResponse()
    }

    override fun toJson(writer: JsonWriter, value_: AnalyticsResponse?) {
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()

        writer.endObject()
    }
}
