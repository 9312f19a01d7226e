/*
 * Narrows a Locator to a sub-range of its text, picking one of three ways by the location data
 * present: TXT chapter character offsets, PDF OCR page offsets, or a plain split of the highlight
 * text.
 */
package org.readium.navigator.media.tts

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.txt.charOffsetInChapter
import org.readium.r2.shared.util.mediatype.MediaType
import pdfocr.PdfOcrLocations

/**
 * True for PDF media or whenever a pdfOcrPageIndex entry exists, so OCR locators of other media
 * types count too.
 */
private val Locator.isPdfOcr: Boolean
    get() = mediaType == MediaType.PDF || locations.otherLocations.containsKey("pdfOcrPageIndex")

/**
 * Returns a copy of this [Locator] narrowed to [range], which is relative to its text.
 *
 * TXT chapter offsets and PDF OCR page offsets are shifted accordingly when present.
 */
fun Locator.locatorForRange(range: IntRange): Locator {
    val charOffsetInChapter = locations.charOffsetInChapter
    // The PDF OCR offset is read only for such locators; otherwise it stays null and that branch
    // is skipped.
    val pageCharStartInSentence = PdfOcrLocations.sentenceCharStartInPage(this)
        .takeIf { isPdfOcr }

    // Chapter offsets win when both kinds are present.
    return when {
        charOffsetInChapter != null -> {
            val startOffset = charOffsetInChapter + range.first
            // The end is exclusive: with charOffsetInChapter 100 and range 3..7, the new offsets
            // are 103 and 108.
            val endOffset = charOffsetInChapter + range.last + 1

            val newLocations = locations.otherLocations.toMutableMap().apply {
                this["charOffsetInChapter"] = startOffset
                this["charEndOffsetInChapter"] = endOffset
                @Suppress("SpellCheckingInspection")
                remove("packagePath")
                // These entries are removed rather than recomputed for the narrowed range.
                remove("partialCfi")
            }

            copy(
                locations = this.locations.copy(otherLocations = newLocations),
                text = this.text.substring(range)
            )
        }
        pageCharStartInSentence != null -> {
            val startOffset = pageCharStartInSentence + range.first
            val endOffset = pageCharStartInSentence + range.last + 1
            // The original sentence bounds are written as Int only when non-null; otherwise any
            // earlier values under those keys stay as they were in the copied map.
            val pageCharStartInResource = PdfOcrLocations.originalSentenceCharStartInPage(this)
            val pageCharEndInResource = PdfOcrLocations.originalSentenceCharEndInPage(this)

            val newLocations = locations.otherLocations.toMutableMap().apply {
                this["pdfOcrCharStartInPage"] = startOffset
                this["pdfOcrCharEndInPage"] = endOffset
                pageCharStartInResource?.let {
                    this["pdfOcrOriginalSentenceCharStartInPage"] = it.toInt()
                }
                pageCharEndInResource?.let {
                    this["pdfOcrOriginalSentenceCharEndInPage"] = it.toInt()
                }
            }

            copy(
                locations = this.locations.copy(otherLocations = newLocations),
                text = this.text.substring(range)
            )
        }
        else -> {
            text.highlight
                ?.let { highlight ->
                    // The range is clamped to the bounds of the highlight.
                    val start = range.first.coerceIn(0, highlight.length)
                    // With highlight "Hello world" and range 6..20, start is 6 and end 11, giving
                    // "world" with "Hello " moved into before.
                    val end = (range.last + 1).coerceIn(0, highlight.length)
                    val newHighlight = highlight.substring(start, end)
                    val before = (text.before ?: "") + highlight.substring(0, start)
                    val after = highlight.substring(end) + (text.after ?: "")
                    copy(text = Locator.Text(before, newHighlight, after))
                } ?: copy(text = text.substring(range))
        }
    }
}
