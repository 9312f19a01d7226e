// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a BCP-47 language tag with its Locale.
package org.readium.r2.shared.util

import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A language, kept as a normalized BCP-47 code (underscores read as hyphens); serialized as its code. */
@Serializable(with = LanguageSerializer::class)
public class Language(code: String) {

    public constructor(locale: Locale) : this(locale.toLanguageTag())

    public val code: String = code.replace("_", "-")

    public val locale: Locale by lazy { Locale.forLanguageTag(this.code) }

    /** Same language with any region (country) part removed, e.g. "en-US" -> "en". */
    public fun removeRegion(): Language = Language(code.split("-", limit = 2).first())

    public fun isEquivalent(other: Language): Boolean = removeRegion() == other.removeRegion()

    override fun equals(other: Any?): Boolean = other is Language && other.code.equals(code, ignoreCase = true)
    override fun hashCode(): Int = code.lowercase().hashCode()
    override fun toString(): String = "Language($code)"
}

/** Serializes a [Language] as its code string. */
public object LanguageSerializer : KSerializer<Language> {
    override val descriptor = PrimitiveSerialDescriptor("org.readium.r2.shared.util.Language", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Language) { encoder.encodeString(value.code) }
    override fun deserialize(decoder: Decoder): Language = Language(decoder.decodeString())
}
