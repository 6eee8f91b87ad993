/*
 * Converts between JSON objects and Attachment.AttachmentSize values with Moshi, using the keys
 * url, size, type, width and height. Field values are handled by three adapters taken from the
 * Moshi instance at construction: url goes through a non-null String adapter, and the other four
 * fields accept null.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class Attachment_AttachmentSizeJsonAdapter(moshi: Moshi) :
  JsonAdapter<Attachment.AttachmentSize>() {
  private val options: JsonReader.Options = JsonReader.Options.of("url", "size", "type", "width",
      "height")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "url")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "size")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "type")

  /**
   * The capacity 47 is the exact length of the result: 21 characters for the prefix, 25 for the
   * class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("Attachment.AttachmentSize").append(')') }

  override fun fromJson(reader: JsonReader): Attachment.AttachmentSize {
    var url: String? = null
    var size: Int? = null
    var type: String? = null
    var width: Int? = null
    var height: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of the matched key in options, or -1 for any other key; the
      // -1 branch skips both the name and the value, so unknown fields are ignored.
      when (reader.selectName(options)) {
        // An explicit null for url fails here, while an absent url fails later through
        // missingProperty; size, type, width and height stay null when they are absent or null.
        0 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
        1 -> size = nullableIntAdapter.fromJson(reader)
        2 -> type = nullableStringAdapter.fromJson(reader)
        3 -> width = nullableIntAdapter.fromJson(reader)
        4 -> height = nullableIntAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Attachment.AttachmentSize(
        url = url ?: throw Util.missingProperty("url", "url", reader),
        size = size,
        type = type,
        width = width,
        height = height
    )
  }

  override fun toJson(writer: JsonWriter, value_: Attachment.AttachmentSize?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.name("size")
    nullableIntAdapter.toJson(writer, value_.size)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
    writer.name("width")
    nullableIntAdapter.toJson(writer, value_.width)
    writer.name("height")
    nullableIntAdapter.toJson(writer, value_.height)
    writer.endObject()
  }
}
