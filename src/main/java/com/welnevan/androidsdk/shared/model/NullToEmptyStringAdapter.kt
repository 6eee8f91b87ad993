package com.welnevan.androidsdk.shared.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader

/** A JSON parser helper class which will automatically convert a null value into an empty string. */
object NullToEmptyStringAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): String {
        // A JSON null becomes an empty string, so callers never receive null.
        return if (reader.peek() != JsonReader.Token.NULL) {
            reader.nextString()
        } else {
            // The null token must still be consumed, or the reader stays positioned on it.
            reader.nextNull<String?>()
            ""
        }
    }
}
