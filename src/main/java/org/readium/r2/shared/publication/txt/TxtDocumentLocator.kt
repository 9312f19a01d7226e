/*
 * Converts between the TXT chapter/character locator and generic reading locators, and lets that
 * locator travel as JSON or through an Android Parcel. Going out, the chapter index picks a
 * reading-order link, and its stored start/end character offsets give the progression values.
 * Those values are then attached to the nearest precomputed position. Coming back, explicit
 * chapter data is preferred; otherwise the chapter is rebuilt from book-wide progression, and the
 * offset from in-chapter progression.
 */
package org.readium.r2.shared.publication.txt

import android.os.Parcel
import android.os.Parcelable
import json.JsonConvertible
import kotlinx.coroutines.runBlocking
import logging.AppLog
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.positionsByReadingOrder

/**
 * A precise location using TXT-specific anchors.
 */
data class TxtDocumentLocator(
    val chapterIndex: Int = 0,
    val charOffsetInChapter: Int = 0, // offset in char
) : JsonConvertible, Parcelable {

    override fun toJSON(): JSONObject = JSONObject().apply {
        put("chapterIndex", chapterIndex)
        put("charOffsetInChapter", charOffsetInChapter)
    }

    override fun describeContents(): Int = 0

    /**
     * Fields are written in a fixed order that createFromParcel must read back in exactly the same
     * order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(chapterIndex)
        dest.writeInt(charOffsetInChapter)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TxtDocumentLocator> =
            object : Parcelable.Creator<TxtDocumentLocator> {
                override fun createFromParcel(parcel: Parcel): TxtDocumentLocator {
                    val chapterIndex = parcel.readInt()
                    val charOffsetInChapter = parcel.readInt()
                    return TxtDocumentLocator(
                        chapterIndex,
                        charOffsetInChapter,
                    )
                }

                override fun newArray(size: Int): Array<TxtDocumentLocator?> = arrayOfNulls(size)
            }
    }
}

/**
 * Returns null when chapterIndex is outside the reading order, or when no locator can be made for
 * the chapter link.
 */
fun TxtDocumentLocator.toReadiumLocator(publication: Publication): Locator? {
    val link = publication.readingOrder.getOrNull(chapterIndex) ?: return null
    // Missing offsets count as 0, so a chapter with neither bound has length 0 and progression
    // 0.0.
    val chapterStartInBook = link.properties.chapterCharStartOffsetInBook ?: 0L
    val chapterEndInBook = link.properties.chapterCharEndOffsetInBook ?: 0L
    val totalWordCount = publication.metadata.bookTotalWordCount ?: 0L

    val chapterLength = (chapterEndInBook - chapterStartInBook).coerceAtLeast(0L)
    val progression =
        if (chapterLength > 0L) {
            // E.g. offset 50 in a chapter spanning 1000..1200 gives 50 / 200 = 0.25.
            charOffsetInChapter.toDouble() / chapterLength.toDouble()
        } else {
            0.0
        }
    val totalProgression =
        if (totalWordCount > 0L) {
            (chapterStartInBook + charOffsetInChapter).toDouble() / totalWordCount.toDouble()
        } else {
            0.0
        }

    // Blocks the calling thread until the positions list is available.
    return runBlocking {
        val positions = publication.positionsByReadingOrder().getOrNull(chapterIndex).orEmpty()
        // Last position of the chapter starting at or before the offset, else the chapter start.
        val nearest =
            positions
                .lastOrNull { pos ->
                    val start = pos.locations.charOffsetInChapter ?: 0
                    // lastOrNull keeps the final match in list order; a position without its own
                    // offset counts as 0, so it always matches.
                    charOffsetInChapter >= start
                } ?: publication.locatorFromLink(link)
        // Only the position number is kept from the matched locator; every other location field is
        // replaced with values computed for this exact offset.
        nearest?.copy(
            locations =
                Locator.Locations(
                    progression = progression,
                    position = nearest.locations.position,
                    totalProgression = totalProgression,
                    otherLocations =
                        mapOf(
                            "chapterIndex" to chapterIndex,
                            "charOffsetInChapter" to charOffsetInChapter,
                        ),
                ),
        )
    }
}

fun Locator.toTxtDocumentLocator(publication: Publication): TxtDocumentLocator? {
    var chapterIndex = locations.chapterIndex
    var charOffsetInChapter = locations.charOffsetInChapter
    val totalProgression = locations.totalProgression
    val progression = locations.progression
    // Logs all four inputs before any fallback is applied.
    AppLog.log("toTxtDocumentLocator: chapterIndex=$chapterIndex, charOffsetInChapter=$charOffsetInChapter, totalProgression=$totalProgression, progression=$progression")

    val readingOrder = publication.readingOrder
    val totalWordCount = publication.metadata.bookTotalWordCount ?: 0L

    // Book-wide progression is used only when the locator carries no chapterIndex.
    if (chapterIndex == null && totalWordCount > 0L && totalProgression != null) {
        // E.g. total 300 with totalProgression 0.5 gives global offset 150.
        val globalOffset = (totalWordCount * totalProgression).toInt()
        var acc = 0L
        for ((i, link) in readingOrder.withIndex()) {
            val start = link.properties.chapterCharStartOffsetInBook ?: 0L
            val end = link.properties.chapterCharEndOffsetInBook ?: 0L
            // Chapters are laid end to end by summed lengths: with lengths 100 and 200, chapter 1
            // covers [100, 300), so 150 maps to chapter 1, offset 50.
            val next = acc + (end - start).coerceAtLeast(0)
            if (globalOffset >= acc && globalOffset < next) {
                chapterIndex = i
                charOffsetInChapter = (globalOffset - acc).coerceAtLeast(0).toInt()
                break
            }
            acc = next
        }
        // If no half-open chapter range contains the offset, the start of the book is used.
        if (chapterIndex == null) {
            chapterIndex = 0
            charOffsetInChapter = 0
        }
    }

    if (chapterIndex != null && charOffsetInChapter == null) {
        // An out-of-range chapter index makes the whole conversion return null.
        val link = readingOrder.getOrNull(chapterIndex) ?: return null
        val start = link.properties.chapterCharStartOffsetInBook ?: 0L
        val end = link.properties.chapterCharEndOffsetInBook ?: 0L
        val chapterLength = (end - start).coerceAtLeast(0)
        if (chapterLength > 0L && progression != null) {
            // E.g. length 400 and progression 0.25 give offset 100; the clamp keeps values outside
            // 0..1 within the chapter.
            charOffsetInChapter = (chapterLength * progression).toLong().coerceIn(0, chapterLength).toInt()
        } else {
            charOffsetInChapter = 0
        }
    }

    // Any value still unknown defaults to 0, so a locator without chapter or progression data maps
    // to the book start.
    return TxtDocumentLocator(
        chapterIndex = chapterIndex ?: 0,
        charOffsetInChapter = charOffsetInChapter ?: 0,
    )
}
