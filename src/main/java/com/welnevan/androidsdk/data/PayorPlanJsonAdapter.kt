/*
 * Converts PayorPlan to and from a JSON object with the keys subscriber_id, name, copay_message
 * and payor. fromJson matches each key against a fixed options table and hands each value to a
 * per-type adapter fetched from Moshi at construction. It also records in a bit mask whether the
 * one defaulted field was seen. After the object closes, it checks the required fields and builds
 * the instance directly or, when the defaulted field was absent, through Kotlin's synthetic
 * defaults constructor, which is looked up by reflection and cached. toJson writes all four keys
 * in a fixed order.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PayorPlanJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PayorPlan>() {
  /**
   * Order matters here: selectName returns the position in this list, so 0 is subscriber_id and 3
   * is payor, matching the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("subscriber_id", "name",
      "copay_message", "payor")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "subscriberId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val payorAdapter: JsonAdapter<Payor> = moshi.adapter(Payor::class.java, emptySet(),
      "payor")

  /**
   * The defaults constructor is looked up the first time it is needed and then reused. It is
   * marked volatile so that a value stored by one thread is seen by others, though two concurrent
   * first calls may each do the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<PayorPlan>? = null

  /**
   * Capacity 31 is the exact length of GeneratedJsonAdapter(PayorPlan).
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("PayorPlan").append(')')
    }

  override fun fromJson(reader: JsonReader): PayorPlan {
    reader.beginObject()
    var subscriberId: String? = null
    var name: String? = null
    var copayMessage: String? = null
    var payor: Payor? = null
    // Bit i stands for constructor parameter i, and a set bit asks the synthetic constructor to
    // use that parameter's default; starting at -1 means every default applies until its field is
    // read.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          subscriberId = nullableStringAdapter.fromJson(reader)
          // Clears bit 0, the subscriberId parameter, even when the JSON value is null, since an
          // explicit null still counts as supplied.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        // An explicit JSON null for a non-null field fails here at its key, while a key that never
        // appears fails later with missingProperty; a repeated key simply overwrites the earlier
        // value.
        1 -> name = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("name", "name", reader)
        2 -> copayMessage = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("copayMessage", "copay_message", reader)
        3 -> payor = payorAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("payor", "payor", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: a body with only name, copay_message and payor leaves mask0 at -1, so the
    // reflective branch runs with bit 0 set and subscriberId takes its default; adding
    // subscriber_id makes mask0 0xfffffffe, and the direct call is used.
    return if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      PayorPlan(
          subscriberId = subscriberId,
          name = name ?: throw Util.missingProperty("name", "name", reader),
          copayMessage = copayMessage ?: throw Util.missingProperty("copayMessage",
              "copay_message", reader),
          payor = payor ?: throw Util.missingProperty("payor", "payor", reader)
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PayorPlan> = this.constructorRef ?:
          PayorPlan::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Payor::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The last two arguments are the mask, whose set bits select defaults, and null for the
      // marker parameter that only sets the synthetic constructor's signature apart.
      localConstructor.newInstance(
          subscriberId,
          name ?: throw Util.missingProperty("name", "name", reader),
          copayMessage ?: throw Util.missingProperty("copayMessage", "copay_message", reader),
          payor ?: throw Util.missingProperty("payor", "payor", reader),
          mask0,
          null
      )
    }
  }

  /**
   * Rejects a null PayorPlan instead of writing JSON null, and hands every property, including a
   * null subscriberId, to its adapter under its JSON name.
   */
  override fun toJson(writer: JsonWriter, value_: PayorPlan?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("subscriber_id")
    nullableStringAdapter.toJson(writer, value_.subscriberId)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("copay_message")
    stringAdapter.toJson(writer, value_.copayMessage)
    writer.name("payor")
    payorAdapter.toJson(writer, value_.payor)
    writer.endObject()
  }
}
