/*
 * Converts VerificationMethodDTO to and from a JSON object with the keys type, bindingId and
 * maskedValue, using Moshi's String adapter for all three. Parsing collects the values into locals
 * and calls the constructor once the object ends. Writing emits the three keys in that same order.
 */
package com.solviria.app.data.model.dto.response.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class VerificationMethodDTOJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<VerificationMethodDTO>() {

    private val options: JsonReader.Options = JsonReader.Options.of("type", "bindingId", "maskedValue")

    /**
     * Both fields come from the same String lookup. They differ only in how fromJson treats a null
     * result: type rejects it, while the other two keep it.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "type")
    private val nullableStringAdapter = moshi.adapter<String?>(
        String::class.java, emptySet(), "bindingId",
    )

    override fun fromJson(reader: JsonReader): VerificationMethodDTO {
        var type: String? = null
        var bindingId: String? = null
        var maskedValue: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> type = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("type", "type", reader)
                // A JSON null and an absent key both leave null here, which matches the class's
                // null defaults, so the constructor can receive every argument explicitly.
                1 -> bindingId = nullableStringAdapter.fromJson(reader)
                2 -> maskedValue = nullableStringAdapter.fromJson(reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // type is required: a missing key throws here after endObject, while a JSON null value has
        // already thrown inside the loop.
        return VerificationMethodDTO(
            type = type ?: throw Util.missingProperty("type", "type", reader),
            bindingId = bindingId,
            maskedValue = maskedValue,
        )
    }

    override fun toJson(writer: JsonWriter, value_: VerificationMethodDTO?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type"); stringAdapter.toJson(writer, value_.type)
        // A null bindingId or maskedValue is still passed to the writer, so whether the key
        // appears in the output depends on the writer's serializeNulls setting.
        writer.name("bindingId"); nullableStringAdapter.toJson(writer, value_.bindingId)
        writer.name("maskedValue"); nullableStringAdapter.toJson(writer, value_.maskedValue)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(VerificationMethodDTO)"
}
