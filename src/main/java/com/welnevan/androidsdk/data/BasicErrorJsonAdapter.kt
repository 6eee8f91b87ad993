/*
 * Reads and writes BasicError as a JSON object keyed by error_message. The constructor parameter
 * has a default value, so reading records in a bit mask whether the key appeared. It then either
 * calls the constructor directly or calls a reflective one that lets Kotlin fill in the default.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class BasicErrorJsonAdapter(moshi: Moshi) : JsonAdapter<BasicError>() {
  private val options: JsonReader.Options = JsonReader.Options.of("error_message")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "errorMessage")

  @Volatile
  private var constructorRef: Constructor<BasicError>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("BasicError").append(')') }

  override fun fromJson(reader: JsonReader): BasicError {
    var errorMessage: String? = null
    // mask0 starts with every bit set. Bit 0 stands for errorMessage and is cleared once the key
    // is read, even when its value is null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          errorMessage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"error_message":"x"}, mask0 becomes -2 and the constructor is called directly. For {},
    // mask0 stays -1, so the synthetic constructor receives mask -1 and applies the default null.
    return if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      BasicError(
          errorMessage = errorMessage
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<BasicError> = this.constructorRef ?:
          BasicError::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The synthetic constructor is kept in the volatile constructorRef, so later calls reuse it
      // instead of looking it up again; the trailing null fills the marker parameter.
      localConstructor.newInstance(errorMessage, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: BasicError?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("error_message")
    nullableStringAdapter.toJson(writer, value_.errorMessage)
    writer.endObject()
  }
}
