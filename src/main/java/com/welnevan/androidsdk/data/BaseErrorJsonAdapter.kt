/*
 * Reads and writes BaseError as a JSON object with the single key base, whose string value may be
 * null. Reading skips every other key, so an empty or unrelated object yields a BaseError whose
 * errorMessage is null. Writing always names base and passes the value to the writer even when it
 * is null.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class BaseErrorJsonAdapter(moshi: Moshi) : JsonAdapter<BaseError>() {
  private val options: JsonReader.Options = JsonReader.Options.of("base")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "errorMessage")

  /**
   * 31 is the exact length of the result: 21 for the prefix, 9 for BaseError and 1 for the
   * parenthesis.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("BaseError").append(')') }

  override fun fromJson(reader: JsonReader): BaseError {
    var errorMessage: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> errorMessage = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return BaseError(
        errorMessage = errorMessage
    )
  }

  override fun toJson(writer: JsonWriter, value_: BaseError?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("base")
    nullableStringAdapter.toJson(writer, value_.errorMessage)
    writer.endObject()
  }
}
