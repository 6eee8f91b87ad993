/*
 * Reads and writes BenefitsCheck as a JSON object with one required string key, subscriber_id.
 * Reading skips any other key and throws a JsonDataException when subscriber_id is null or absent.
 * Writing emits only that key.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class BenefitsCheckJsonAdapter(moshi: Moshi) : JsonAdapter<BenefitsCheck>() {
  private val options: JsonReader.Options = JsonReader.Options.of("subscriber_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "subscriberId")

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("BenefitsCheck").append(')') }

  override fun fromJson(reader: JsonReader): BenefitsCheck {
    var subscriberId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null fails here through unexpectedNull, which names both the Kotlin property
        // and the JSON key.
        0 -> subscriberId =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subscriberId",
            "subscriber_id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If subscriberId is still null at this point, the key never appeared, so the error comes from
    // missingProperty instead of unexpectedNull.
    return BenefitsCheck(
        subscriberId = subscriberId ?: throw Util.missingProperty("subscriberId", "subscriber_id",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: BenefitsCheck?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("subscriber_id")
    stringAdapter.toJson(writer, value_.subscriberId)
    writer.endObject()
  }
}
