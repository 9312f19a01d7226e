package com.solviria.reader.nativ.navigator

import app.color.InlineStyleRange
import app.color.InlineStyleRangeMap
import app.footnote.LinkRangeTable
import app.href.HrefIndex
import app.reader.engine.ReaderEngineState
import app.translation.FormatSpan
import app.translation.TranslationParagraph
import com.solviria.reader.nativ.online.NativeOnlineChapter
import com.solviria.reader.nativ.codec.NativeChapterLocations
import com.solviria.reader.nativ.codec.NativeChapterRange
import com.solviria.reader.nativ.codec.ParagraphEntry
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.model.localBook.EpubFile
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.html.partialCfi
import table.layout.ChapterTableLayouts
import table.layout.TableLayoutResult

// The names NativeNavigatorFragment reads on the translation, engine-state and link types.

/** Code and hidden paragraphs are shown as they are, never translated. */
internal val TranslationParagraph.isUntranslatable: Boolean get() = isCodeBlock

internal val TranslationParagraph.spans: List<FormatSpan> get() = formatSpans

/** Where the paragraph starts in the chapter text. */
internal val TranslationParagraph.sourceOffset: Int get() = sourceStart

internal val TranslationParagraph.startOffset: Int get() = sourceStart

internal val FormatSpan.end: Int get() = endExclusive

internal val FormatSpan.style: InlineStyleRange? get() = inlineStyle

/** Code text is kept verbatim by translation. */
internal fun InlineStyleRange.isVerbatim(): Boolean = isCode

/** Text protected from translation is hidden from it. */
internal fun InlineStyleRange.isHidden(): Boolean = isTranslationProtected

/** The open book's table layouts, by chapter. */
internal val ReaderEngineState.tables: ChapterTableLayouts? get() = chapterTableLayoutTable

/** The open book's inline style ranges, by chapter. */
internal val ReaderEngineState.styleRules: InlineStyleRangeMap? get() = inlineStyleRangeTable

/** The open book's link ranges, by chapter. */
internal val ReaderEngineState.styleOverrides: LinkRangeTable? get() = linkRangeTable

internal fun ChapterTableLayouts.find(chapterIndex: Int, tableIndex: Int): TableLayoutResult? =
    getLayout(chapterIndex, tableIndex)

/** The chapter [href] names when exactly one chapter matches it. */
internal fun HrefIndex.uniqueChapterIndex(href: String): Int? = findIndices(href).distinct().singleOrNull()

/** Any input reached the reader (the listener's own handling decides what it means; none by default). */
internal fun InputListener.onInput() {}

/**
 * The highlight's start in a chapter of [contentLength] chars from its stored (chapter, offset)
 * [charRange]: -1 when it names another chapter than [expectedChapterIndex] or lies outside.
 */
internal fun resolveHighlightChapterPosition(
    contentLength: Int,
    expectedChapterIndex: Int?,
    charRange: Pair<Int, Int>?,
): Int {
    val (chapterIndex, offset) = charRange ?: return -1
    if (expectedChapterIndex != null && chapterIndex != expectedChapterIndex) return -1
    return offset.takeIf { it in 0 until contentLength } ?: -1
}

/**
 * The highlight's char range from the locator: the stored chapter range first, else the one
 * [decodeRange] gives (the range CFI); null when neither names [expectedChapterIndex] with a
 * non-empty range inside the chapter.
 */
internal fun resolvePreferredHighlightChapterRange(
    contentLength: Int,
    expectedChapterIndex: Int,
    storedRange: NativeChapterRange?,
    decodeRange: () -> NativeChapterRange?,
): HighlightChapterRange? {
    fun accept(range: NativeChapterRange?): HighlightChapterRange? {
        range ?: return null
        val end = range.endOffset ?: return null
        if (range.chapterIndex != expectedChapterIndex) return null
        if (range.startOffset < 0 || end <= range.startOffset || end > contentLength) return null
        return HighlightChapterRange(range.startOffset, end)
    }
    return accept(storedRange) ?: accept(decodeRange())
}

/**
 * A per-chapter resource (e.g. a locator codec): the active one when [chapterIndex] is its
 * chapter, else the one [create] makes for [chapterIndex].
 */
internal fun <T> resolveChapterScopedHighlightResource(
    chapterIndex: Int,
    activeChapterIndex: Int?,
    activeCodec: T?,
    create: (Int) -> T?,
): T? = if (activeCodec != null && chapterIndex == activeChapterIndex) activeCodec else create(chapterIndex)

/** Which way one animated page turn goes to reach a target page. */
internal enum class AdjacentPageTurn { FORWARD, BACKWARD, NONE }

/**
 * An animated move is one page turn when the target is the next/previous page in the current
 * chapter, or the first page of the next chapter from the last page / the last page of the
 * previous chapter from the first page; anything else (or a running animation, or no animation)
 * is [AdjacentPageTurn.NONE].
 */
internal fun resolveAdjacentPageTurn(
    animated: Boolean,
    currentChapterIndex: Int,
    currentPageIndex: Int,
    currentChapterPageCount: Int,
    targetChapterIndex: Int,
    targetPageIndex: Int,
    targetChapterPageCount: Int,
    animationRunning: Boolean,
): AdjacentPageTurn {
    if (!animated || animationRunning) return AdjacentPageTurn.NONE
    return when (targetChapterIndex - currentChapterIndex) {
        0 -> when (targetPageIndex - currentPageIndex) {
            1 -> AdjacentPageTurn.FORWARD
            -1 -> AdjacentPageTurn.BACKWARD
            else -> AdjacentPageTurn.NONE
        }
        1 -> if (currentPageIndex == currentChapterPageCount - 1 && targetPageIndex == 0) {
            AdjacentPageTurn.FORWARD
        } else {
            AdjacentPageTurn.NONE
        }
        -1 -> if (currentPageIndex == 0 && targetPageIndex == targetChapterPageCount - 1) {
            AdjacentPageTurn.BACKWARD
        } else {
            AdjacentPageTurn.NONE
        }
        else -> AdjacentPageTurn.NONE
    }
}

/** A paragraph's place in its source document, in chapter [chapterIndex]. */
internal data class StoredParagraphPosition(val chapterIndex: Int, val entry: ParagraphEntry)

/** Stored positions of a book's chapters. */
internal object BookHelp {
    /** The paragraph positions of [chapter]'s source document (empty when it was not parsed). */
    fun readPositions(book: Book, chapter: BookChapter): List<StoredParagraphPosition> =
        EpubFile.getParsedChapter(book, chapter)
            ?.paragraphSourceTable
            ?.entriesForChapter(chapter.index)
            .orEmpty()
            .map { StoredParagraphPosition(chapter.index, it) }
}

/** Turns a locator's partial CFI into a chapter char position. */
internal object NativeLocatorRefiner {
    /**
     * The paragraph whose element path (from the body step) is the longest prefix of the partial
     * CFI's steps gives the chapter and the char position, plus the character offset
     * when the CFI ends in the paragraph's own text; the locator is returned unchanged when no
     * paragraph matches.
     */
    fun refinePartialCfi(locator: Locator, positions: List<StoredParagraphPosition>): Locator {
        val partial = locator.locations.partialCfi ?: return locator
        // A range ("parent,start,end") starts at its parent's path followed by its start.
        val path = partial.split(',').let { if (it.size == 3) it[0] + it[1] else it[0] }.removePrefix("/")
        val steps = path.substringBefore(':').split('/')
            .mapNotNull { it.substringBefore('[').toIntOrNull() }
        val charOffset = path.substringAfter(':', "").substringBefore('[').toIntOrNull() ?: 0
        val bodySteps = steps
        val match = positions
            .filter { pos -> pos.entry.elementSteps.size <= bodySteps.size && pos.entry.elementSteps.indices.all { pos.entry.elementSteps[it] == bodySteps[it] } }
            .maxByOrNull { it.entry.elementSteps.size }
            ?: return locator
        val inOwnText = bodySteps.size == match.entry.elementSteps.size + 1
        val start = match.entry.chapterStart + if (inOwnText) charOffset else 0
        val locations = NativeChapterLocations.write(locator.locations, NativeChapterRange(match.chapterIndex, start, null))
            ?: return locator
        return locator.copy(locations = locations)
    }
}

/** An online chapter's address ([NativeOnlineChapter.url]). */
internal val NativeOnlineChapter.href: String get() = url

/** A chapter's source char range ([IntRange], inclusive). */
internal typealias IntRangeSpec = IntRange

/** Translation is on for the reader ([NativeTranslationSnapshot.enabled]). */
internal val app.translation.NativeTranslationSnapshot.active: Boolean get() = enabled
