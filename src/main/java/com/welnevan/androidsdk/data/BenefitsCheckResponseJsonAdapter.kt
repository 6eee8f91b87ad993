/*
 * Reads and writes BenefitsCheckResponse, which has no properties. Every key in the input object
 * is skipped, and the output is always the empty object {}.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class BenefitsCheckResponseJsonAdapter(moshi: Moshi) :
  JsonAdapter<BenefitsCheckResponse>() {
  /**
   * options holds no names, so selectName can only return -1 and every key goes through the skip
   * branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of()

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("BenefitsCheckResponse").append(')') }

  override fun fromJson(reader: JsonReader): BenefitsCheckResponse {
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return BenefitsCheckResponse(
    )
  }

  override fun toJson(writer: JsonWriter, value_: BenefitsCheckResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.endObject()
  }
}
