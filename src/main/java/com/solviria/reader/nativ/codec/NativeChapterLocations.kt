package com.solviria.reader.nativ.codec

import org.readium.r2.shared.publication.Locator

/** A chapter-relative position or range of the native engine ([endOffset] null for a point). */
data class NativeChapterRange(
    val chapterIndex: Int,
    val startOffset: Int,
    val endOffset: Int?,
)

/**
 * Reads/writes a [NativeChapterRange] in a locator's otherLocations, under the same keys as the
 * TXT locators (chapterIndex, charOffsetInChapter, charEndOffsetInChapter).
 */
object NativeChapterLocations {
    private const val CHAPTER_INDEX = "chapterIndex"
    private const val START = "charOffsetInChapter"
    private const val END = "charEndOffsetInChapter"

    /** Null unless both the chapter index and the start offset are present. */
    fun read(locations: Locator.Locations): NativeChapterRange? {
        val other = locations.otherLocations
        val chapterIndex = (other[CHAPTER_INDEX] as? Number)?.toInt() ?: return null
        val start = (other[START] as? Number)?.toInt() ?: return null
        return NativeChapterRange(chapterIndex, start, (other[END] as? Number)?.toInt())
    }

    /** [locations] with [range] written in; a null end removes a stale end offset. */
    fun write(locations: Locator.Locations, range: NativeChapterRange): Locator.Locations? {
        val other = locations.otherLocations.toMutableMap()
        other[CHAPTER_INDEX] = range.chapterIndex
        other[START] = range.startOffset
        if (range.endOffset != null) other[END] = range.endOffset else other.remove(END)
        return locations.copy(otherLocations = other)
    }
}
