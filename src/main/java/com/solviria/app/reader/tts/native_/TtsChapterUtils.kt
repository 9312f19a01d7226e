/*
 * Helpers that turn a chapter into paragraphs and Locator locations, and map between chapter
 * indexes, reading-order positions, locators and text-chapter hrefs. splitChapterContent produces
 * the paragraph list, and buildLocations packs a chapter character range and progress values into
 * Locator.Locations. chapterIndexOf and txtChapterIdFromHref return null instead of throwing when
 * a value is missing, malformed or out of range. The functions share no state beyond one constant
 * prefix.
 */
package com.solviria.app.reader.tts.native_

import reader2.ChapterTextSplitter as AuditLogger
import app.href.HrefIndex
import app.href.parseHref
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.navigator.shouldIncludeTxtChapterTitle
import org.readium.r2.shared.publication.Locator
import com.solviria.reader.nativ.codec.NativeChapterLocations
import com.solviria.reader.nativ.codec.NativeChapterRange

/**
 * Both branches attach the chapter text length as "raldeVanTextLength" in otherLocations; when
 * chapterTextLength is null, cfiLocations is passed unchanged.
 */
fun buildLocations(
  chapterIndex: Int,
  charStart: Int,
  charEnd: Int,
  chapterTextLength: Int?,
  progression: Double,
  totalProgression: Double?,
  position: Int?,
  cfiLocations: Map<String, Any>,
): Locator.Locations {
  // If write returns null, an equal Locations built from the same values, without the
  // NativeChapterRange, is returned instead.
  return NativeChapterLocations.write(
    Locator.Locations(
      progression = progression,
      position = position,
      totalProgression = totalProgression,
      otherLocations = chapterTextLength?.let { cfiLocations + ("raldeVanTextLength" to it) } ?: cfiLocations,
    ),
    NativeChapterRange(chapterIndex, charStart, charEnd),
  ) ?: Locator.Locations(
    progression = progression,
    totalProgression = totalProgression,
    position = position,
    otherLocations = chapterTextLength?.let { cfiLocations + ("raldeVanTextLength" to it) } ?: cfiLocations,
  )
}

fun splitChapterContent(
  book: Book,
  chapter: BookChapter,
  rawContent: String,
  hasOnlineChapterSource: Boolean,
): List<String> {
  // The third flag is true only for an empty span with both ends set, for example start 120 and
  // end 120.
  val shouldIncludeChapterTitle = shouldIncludeTxtChapterTitle(
    hasOnlineChapterSource,
    chapter.isGeneratedWithoutPattern,
    chapter.start != null && chapter.end != null && chapter.start == chapter.end,
  )
  // The split result is copied into a mutable list so that extra text can be placed in front of
  // it.
  return AuditLogger
    .forBook(book)
    .splitIntoParagraphs(book, chapter, rawContent, shouldIncludeChapterTitle)
    .toMutableList()
    .apply {
      // Text that is blank or only whitespace is skipped; any other text goes to index 0, ahead of
      // every split paragraph.
      if (chapter.beforeTitleContent.isNotBlank()) {
        add(0, chapter.beforeTitleContent)
      }
    }
}

fun readingOrderIndexOf(
  chapterIndex: Int,
  chapterHref: String,
  chapterReadingOrderIndices: IntArray?,
  readingOrderHrefIndex: HrefIndex,
): Int? {
  // A null array, an index past its end or a negative entry all give null; for example, with [3,
  // -1] and chapterIndex 1 the -1 is dropped.
  val mapped = chapterReadingOrderIndices
    ?.getOrNull(chapterIndex)
    ?.takeIf { it >= 0 }
  // Without a usable mapped index, look the chapter up by its href.
  return mapped ?: readingOrderHrefIndex.lastIndexOf(chapterHref)
}

fun chapterIndexOf(locator: Locator, chapterCount: Int): Int? {
  // Any Number type is accepted and truncated with toInt; a value outside 0 until chapterCount
  // gives null, so a chapterCount of 0 always gives null.
  return (locator.locations.otherLocations["chapterIndex"] as? Number)
    ?.toInt()
    ?.takeIf { it in 0 until chapterCount }
}

fun txtChapterIdFromHref(href: String): Int? {
  val targetUrl = parseHref(href) ?: return null
  // Without a parsed path, the text before '#' is used, or an empty string when there is no '#'.
  val path = targetUrl.path
    ?: targetUrl.toString().substringBefore('#', "")
    ?: return null
  if (!path.startsWith(TXT_CHAPTER_HREF_PREFIX)) return null
  // For example, "readium-txt-chapter-7" gives 7, while "readium-txt-chapter-x" gives null.
  return path.removePrefix(TXT_CHAPTER_HREF_PREFIX).toIntOrNull()
}

private const val TXT_CHAPTER_HREF_PREFIX = "readium-txt-chapter-"
