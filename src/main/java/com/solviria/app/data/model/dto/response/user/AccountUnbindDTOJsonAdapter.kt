/*
 * Reads and writes AccountUnbindDTO as a JSON object holding a single security key. That key's
 * value is handed to the Moshi adapter for AccountSecurityDTO, which is looked up once when this
 * adapter is built.
 */
package com.solviria.app.data.model.dto.response.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AccountUnbindDTOJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AccountUnbindDTO>() {

    private val options: JsonReader.Options = JsonReader.Options.of("security")

    private val accountSecurityDTOAdapter = moshi.adapter<AccountSecurityDTO>(
        AccountSecurityDTO::class.java, emptySet(), "security",
    )

    override fun fromJson(reader: JsonReader): AccountUnbindDTO {
        var security: AccountSecurityDTO? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here throws at once. A repeated key keeps the last value read, and
                // every other key is skipped together with its value.
                0 -> security =
                    accountSecurityDTOAdapter.fromJson(reader) ?: throw Util.unexpectedNull("security", "security", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // Absence is checked only after the whole object is consumed, so a missing security key
        // throws from here and not from the loop.
        return AccountUnbindDTO(
            security = security ?: throw Util.missingProperty("security", "security", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: AccountUnbindDTO?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("security"); accountSecurityDTOAdapter.toJson(writer, value_.security)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(AccountUnbindDTO)"
}
