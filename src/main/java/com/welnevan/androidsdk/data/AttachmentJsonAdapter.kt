/*
 * Converts Attachment to and from JSON with Moshi. fromJson reads the seven keys in any order,
 * delegates each value to a string, boxed Int or AttachmentSize adapter, and clears one mask bit
 * per key seen. If all seven keys appear, the plain constructor runs. Otherwise a constructor
 * found by reflection, cached in constructorRef, receives the mask and applies defaults for the
 * missing keys. toJson writes all seven keys in a fixed order.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AttachmentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Attachment>() {
    /**
     * Indices 0 to 6 here correspond to the when branches and to mask bits 0 to 6, so the order
     * must stay aligned.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("url", "size", "width", "height", "thumb", "preview", "large")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, kotlin.collections.emptySet(), "url")

    /**
     * The boxed Integer type lets width and height be null instead of 0 when they are null in the
     * JSON.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, kotlin.collections.emptySet(), "width")

    /**
     * thumb, preview and large are nested values, each decoded by whatever adapter Moshi resolves
     * for AttachmentSize.
     */
    private val nullableAttachmentSizeAdapter: JsonAdapter<Attachment.AttachmentSize?> =
        moshi.adapter(Attachment.AttachmentSize::class.java, kotlin.collections.emptySet(), "thumb")

    /**
     * Volatile, so a cached constructor is visible across threads. A race only repeats the
     * reflective lookup.
     */
    @kotlin.jvm.Volatile
    private var constructorRef: Constructor<Attachment>? = null

    override fun toString(): String =
        buildString(32) { append("GeneratedJsonAdapter(").append("Attachment").append(')') }
            .toString()

    override fun fromJson(reader: JsonReader): Attachment? {
        var local_url: String? = null
        var local_size: String? = null
        var local_width: Int? = null
        var local_height: Int? = null
        var local_thumb: Attachment.AttachmentSize? = null
        var local_preview: Attachment.AttachmentSize? = null
        var local_large: Attachment.AttachmentSize? = null

        // For example, {"url":"a","width":10} clears bits 0 and 2, giving 0xfffffffa.
        var mask0 = -1

        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    local_url = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // size is a JSON string here and is read with the same adapter as url.
                    local_size = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    local_width = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    local_height = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    // An explicit JSON null still clears the bit, so the property ends up null
                    // rather than taking its default.
                    local_thumb = nullableAttachmentSizeAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    local_preview = nullableAttachmentSizeAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    local_large = nullableAttachmentSizeAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffff80 means bits 0 to 6 are all cleared, so all seven keys were seen.
        return if (mask0 == 0xffffff80.toInt()) {
            // Every property was present in the JSON
            Attachment(
                url = local_url,
                size = local_size,
                width = local_width,
                height = local_height,
                thumb = local_thumb,
                preview = local_preview,
                large = local_large
            )
        } else {
            // The synthetic constructor applies the defaults for the properties whose bits are still set
            val localConstructor = this.constructorRef ?: Attachment::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Attachment.AttachmentSize::class.java,
                Attachment.AttachmentSize::class.java,
                Attachment.AttachmentSize::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            // The types in the lookup must follow Attachment's constructor order: the seven
            // properties, the Int mask, then the marker, which the trailing null fills. With mask
            // 0xfffffffa, size, height, thumb, preview and large take their defaults.
            localConstructor.newInstance(
                local_url,
                local_size,
                local_width,
                local_height,
                local_thumb,
                local_preview,
                local_large,
                mask0,
                null
            )
        }
    }

    /**
     * Throws on a null value. Otherwise every key is written, and null properties reach the output
     * only if the writer serializes nulls.
     */
    override fun toJson(writer: JsonWriter, value_: Attachment?) {
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.url)

        writer.name("size")
        nullableStringAdapter.toJson(writer, value_.size)

        writer.name("width")
        nullableIntAdapter.toJson(writer, value_.width)

        writer.name("height")
        nullableIntAdapter.toJson(writer, value_.height)

        writer.name("thumb")
        nullableAttachmentSizeAdapter.toJson(writer, value_.thumb)

        writer.name("preview")
        nullableAttachmentSizeAdapter.toJson(writer, value_.preview)

        writer.name("large")
        nullableAttachmentSizeAdapter.toJson(writer, value_.large)

        writer.endObject()
    }
}
