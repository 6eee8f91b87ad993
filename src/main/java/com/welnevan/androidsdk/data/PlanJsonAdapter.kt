/*
 * Reads and writes Plan as a JSON object with six snake_case keys, mapping each one to a Plan
 * property through adapters fetched from Moshi once at construction. fromJson requires name and
 * config and treats id, logo_image_url, external_id and patient_location_selection_enabled as
 * optional, tracking in a bit mask which optional keys appeared. When all four appear it calls the
 * Plan constructor directly; otherwise it calls the reflective defaults constructor, cached in
 * constructorRef, so Plan's own defaults fill the gaps. Unknown keys are skipped, and toJson emits
 * all six keys in declaration order.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PlanJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Plan>() {
    /**
     * The indices 0 to 5 that selectName returns follow this order and must stay aligned with the
     * when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "name",
        "config",
        "logo_image_url",
        "external_id",
        "patient_location_selection_enabled"
    )

    /**
     * Uses the boxed Integer type so that a JSON null can be read into id.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(
            Int::class.javaObjectType, emptySet(),
            "id"
        )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "name")

    private val configAdapter: JsonAdapter<Config> = moshi.adapter(Config::class.java, emptySet(),
        "config")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "logoImageUrl")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(
            Boolean::class.java, emptySet(),
            "patientLocationSelectionEnabled"
        )

    @Volatile
    private var constructorRef: Constructor<Plan>? = null

    /**
     * Capacity 26 is the exact length of GeneratedJsonAdapter(Plan).
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Plan").append(')')
    }

    override fun fromJson(reader: JsonReader): Plan {
        // Starts as false so that a non-null primitive can always be passed to either constructor;
        // when the key is absent, its mask bit stays set and the defaults constructor uses Plan's
        // default instead of this value.
        var patientLocationSelectionEnabled: Boolean = false
        reader.beginObject()
        var id: Int? = null
        var name: String? = null
        var config: Config? = null
        var logoImageUrl: String? = null
        var externalId: String? = null
        // Bit positions follow constructor parameter order: id 0, name 1, config 2, logoImageUrl
        // 3, externalId 4, patientLocationSelectionEnabled 5. Required name and config never clear
        // their bits.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> name = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("name", "name", reader)
                2 -> config = configAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("config", "config", reader)
                // Clears bit 3 whether the value is a string or null, so an explicit null
                // overrides Plan's default for logoImageUrl; external_id below works the same way
                // with bit 4.
                3 -> {
                    logoImageUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    externalId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                // A JSON null throws before the mask is touched, while a boolean value clears bit
                // 5.
                5 -> {
                    patientLocationSelectionEnabled = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull(
                                "patientLocationSelectionEnabled",
                                "patient_location_selection_enabled", reader
                            )
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffc6 is -1 with bits 0, 3, 4 and 5 cleared, meaning all four optional keys were
        // read. Example: a body with only id, name and config gives 0xfffffffe, so the reflective
        // branch runs and bits 3 to 5 tell it to default logoImageUrl, externalId and
        // patientLocationSelectionEnabled.
        return if (mask0 == 0xffffffc6.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            Plan(
                id = id,
                name = name ?: throw Util.missingProperty("name", "name", reader),
                config = config ?: throw Util.missingProperty("config", "config", reader),
                logoImageUrl = logoImageUrl,
                externalId = externalId,
                patientLocationSelectionEnabled = patientLocationSelectionEnabled
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
                @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<Plan> = this.constructorRef ?:
            Plan::class.java.getDeclaredConstructor(
                Int::class.javaObjectType, String::class.java, Config::class.java,
                String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            // The arguments are the six properties in order, then the mask and a null marker; name
            // and config are still checked here, so a missing one throws missingProperty on both
            // paths.
            localConstructor.newInstance(
            id,
            name ?: throw Util.missingProperty("name", "name", reader),
            config ?: throw Util.missingProperty("config", "config", reader),
            logoImageUrl,
            externalId,
            patientLocationSelectionEnabled,
            mask0,
            null
            )
        }
    }

    /**
     * Throws on a null Plan; otherwise writes the six keys in a fixed order, passing a null id,
     * logoImageUrl or externalId to the nullable adapters rather than leaving the key out.
     */
    override fun toJson(writer: JsonWriter, value_: Plan?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableIntAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("config")
        configAdapter.toJson(writer, value_.config)
        writer.name("logo_image_url")
        nullableStringAdapter.toJson(writer, value_.logoImageUrl)
        writer.name("external_id")
        nullableStringAdapter.toJson(writer, value_.externalId)
        writer.name("patient_location_selection_enabled")
        booleanAdapter.toJson(writer, value_.patientLocationSelectionEnabled)
        writer.endObject()
    }
}
