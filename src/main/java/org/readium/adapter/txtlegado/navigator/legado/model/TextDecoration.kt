/*
 * Describes a styled character range within one chapter, together with its group and the
 * Decoration it was built from. It can be written to JSON with nested style and origin objects, or
 * to a Parcel and rebuilt by ParcelCreator, whose reads mirror writeToParcel field by field.
 * Equality and hashing cover all seven constructor values, so two decorations with the same range
 * but different origins are not equal.
 */
package org.readium.adapter.txtlegado.navigator.legado.model

import android.os.Parcel
import android.os.Parcelable
import json.JsonConvertible
import org.json.JSONObject
import org.readium.r2.navigator.Decoration

/**
 * Offsets count characters inside the chapter; the converter sets the end to start plus one for a
 * single character, so the end bound is treated as exclusive there.
 */
class TextDecoration(val id: String,
                          val chapterIndex: Int,
                          val charStartOffsetInChapter: Int,
                          val charEndOffsetInChapter: Int,
                          private val group: String,
                          val style: Style,
                          private val origin:Decoration
) : JsonConvertible, Parcelable {
    override    fun toJSON() = JSONObject().run {

                put("id", id)

                put("chapterIndex", chapterIndex)

                put("charStartOffsetInChapter", charStartOffsetInChapter)

                put("charEndOffsetInChapter", charEndOffsetInChapter)

                put("group", group)

                // The style and origin are written as nested objects through their own toJSON.
                put("style", style.toJSON())

                put("origin", origin.toJSON())

        this
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is TextDecoration) return false

        if (id != other.id) return false

        if (chapterIndex != other.chapterIndex) return false

        if (charStartOffsetInChapter != other.charStartOffsetInChapter) return false

        if (charEndOffsetInChapter != other.charEndOffsetInChapter) return false

        if (group != other.group) return false

        if (style != other.style) return false

        // Relies on Decoration's own equals, so origin comparison follows whatever that class
        // defines.
        if (origin != other.origin) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()

        result = 31 * result + chapterIndex.hashCode()

        result = 31 * result + charStartOffsetInChapter.hashCode()

        result = 31 * result + charEndOffsetInChapter.hashCode()

        result = 31 * result + group.hashCode()

        result = 31 * result + style.hashCode()

        result = 31 * result + origin.hashCode()

        return result
    }

    override fun toString(): String {
        return "TextDecoration(id=$id, chapterIndex=$chapterIndex, charStartOffsetInChapter=$charStartOffsetInChapter, charEndOffsetInChapter=$charEndOffsetInChapter, group=$group, style=$style, origin=$origin)"
    }

    /**
     * Field order here is a contract: id, chapter index, start, end, group, the style's two ints,
     * then origin; ParcelCreator reads in exactly this sequence.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {

        writeString(id)

        writeInt(chapterIndex)

        writeInt(charStartOffsetInChapter)

        writeInt(charEndOffsetInChapter)

        writeString(group)

        // Style is written inline without a class marker, which is why the reader calls
        // Style.CREATOR directly instead of readParcelable.
        style.writeToParcel(this, flags)

        writeParcelable(origin, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextDecoration> = ParcelCreator()
    }

    class ParcelCreator : Parcelable.Creator<TextDecoration> {
        override fun createFromParcel(parcel: Parcel): TextDecoration {

            // A null id or group string, or a missing origin, makes the !! assertions throw
            // NullPointerException.
            return TextDecoration(parcel.readString()!!, parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    Style.CREATOR.createFromParcel(parcel),
                    parcel.readParcelable<Decoration>(TextDecoration::class.java.classLoader)!!
            )

        }
        override fun newArray(size: Int): Array<TextDecoration?> = arrayOfNulls(size)
    }
}
