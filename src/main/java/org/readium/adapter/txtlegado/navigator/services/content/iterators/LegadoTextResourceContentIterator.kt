/*
 * Turns one chapter of a TXT book held by a legado document into sentence-level text elements for
 * content iteration. The document is found lazily through the publication's TxtDocumentService.
 * parseElements then extracts the chapter text, lays it out with ChapterProvider, takes the
 * read-aloud text, splits it into sentences and wraps each sentence in a locator carrying its
 * character offsets within the chapter. The initial locator chooses the element where iteration
 * starts. LegadoFactory builds this iterator for the base class's factory.
 */
package org.readium.adapter.txtlegado.navigator.services.content.iterators

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import app.text.AppLog
import org.readium.adapter.txtlegado.document.LegadoTxtDocument
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.PublicationServicesHolder
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.publication.services.content.iterators.TextResourceContentIterator
import org.readium.r2.shared.publication.txt.TxtDocumentRangeLocator
import org.readium.r2.shared.publication.txt.isFirstVisibleElementLocator
import org.readium.r2.shared.publication.txt.charEndOffsetInChapter
import org.readium.r2.shared.publication.txt.charOffsetInChapter
import org.readium.r2.shared.publication.txt.toLocator
import org.readium.r2.shared.util.resource.Resource
import org.readium.r2.shared.util.tokenizer.TextUnit
import txt.TxtDocumentService
import tokenizer.TextUnitTokenizer

/**
 * [TextResourceContentIterator] over one chapter of a TXT book handled by the legado engine.
 *
 * The chapter text is laid out and split into sentence elements.
 */
internal class LegadoTextResourceContentIterator(
  private val manifest: Manifest,
  servicesHolder: PublicationServicesHolder,
  private val readingOrderIndex: Int,
  resource: Resource,
  totalProgressionRange: ClosedFloatingPointRange<Double>,
  private val initialLocator: Locator,
) : TextResourceContentIterator<LegadoTxtDocument>(resource, totalProgressionRange, initialLocator) {

  /**
   * Resolved once, on first access. It stays null when no TxtDocumentService exists or its
   * document is not a LegadoTxtDocument.
   */
  private val documentLazy: LegadoTxtDocument? by lazy {
    loadDocument(servicesHolder)
  }

  private val document: LegadoTxtDocument?
    get() = documentLazy

  private fun loadDocument(servicesHolder: PublicationServicesHolder): LegadoTxtDocument? {
    val doc = servicesHolder.findService(TxtDocumentService::class)?.document
    return doc as? LegadoTxtDocument
  }

  /**
   * Runs on the IO dispatcher. A missing engine, book or book data, a missing chapter, empty
   * chapter text, empty read-aloud text or no sentence ranges each return an empty ParsedElements
   * instead of throwing.
   */
  override suspend fun parseElements(): ParsedElements {
    AppLog.debug("parseElements: readingOrderIndex=$readingOrderIndex, initialLocator=${initialLocator.toJSON()}")
    return withContext(Dispatchers.IO) {
      val document = document
      val engine = document?.engine
      val book = document?.bookData?.book
      val bookData = document?.bookData

      if (engine == null || book == null || bookData == null) {
        AppLog.warn("parseElements: engine or book or data is null, fallback to empty result")
        return@withContext ParsedElements()
      }

      val chapters = document.chapters
      val chapter = chapters.getOrNull(readingOrderIndex) ?: run {
        AppLog.warn("parseElements: not find chapter with index=$readingOrderIndex")
        return@withContext ParsedElements()
      }

      val content = document.extractChapterText(readingOrderIndex).getOrNull()
      if (content.isNullOrEmpty()) {
        AppLog.warn("parseElements: getChapterContent failed, readingOrderIndex=$readingOrderIndex, chapter=${chapter.title}")
        return@withContext ParsedElements()
      }

      // Empty lines are dropped before layout, and the chapter's index is taken to be
      // readingOrderIndex.
      val textChapter = ChapterProvider.getTextChapter(
        BookChapter(title = chapter.title, index = readingOrderIndex),
        chapter.title,
        content.lines().filter { it.isNotEmpty() },
        document.chapterCount,
      )

      // All offsets below are positions in this read-aloud string, not in the raw chapter content.
      val fullText = textChapter.getNeedReadAloud(0, false, 0)
      if (fullText.isEmpty()) {
        AppLog.info("parseElements: fullText is empty")
        return@withContext ParsedElements()
      }

      val ranges = TextUnitTokenizer(TextUnit.Sentence, null).tokenize(fullText)
      if (ranges.isEmpty()) {
        AppLog.info("parseElements: no sentence ranges found")
        return@withContext ParsedElements()
      }

      val elements = mutableListOf<Content.TextElement>()

      for (range in ranges) {
        val sentence = fullText.substring(range)
        if (sentence.isEmpty()) continue

        // An IntRange's last is inclusive, so the end offset is exclusive: the range 10..24 gives
        // start 10 and end 25, spanning a 15-character sentence.
        val segmentLocator = TxtDocumentRangeLocator(
          chapterIndex = readingOrderIndex,
          charStartOffsetInChapter = range.first,
          charEndOffsetInChapter = range.last + 1,
          highlight = sentence
        ).toLocator(manifest)

        // Sentences without a locator are skipped, so elements can hold fewer entries than ranges.
        if (segmentLocator == null) {
          AppLog.warn("parseElements: generate segmentLocator failed, readingOrderIndex=$readingOrderIndex, range=$range")
          continue
        }

        val segment = Content.TextElement.Segment(
          locator = segmentLocator,
          text = sentence,
          attributes = emptyList(),
        )
        elements.add(
          Content.TextElement(
            locator = segmentLocator,
            role = Content.TextElement.Role.Body,
            segments = listOf(segment),
          )
        )
      }

      // A progression of exactly 1.0 means the end of the chapter. startIndex then becomes
      // elements.size, so nothing is left to iterate forward.
      val startIndex = if (initialLocator.locations.progression != 1.0) {
        // A missing offset counts as the start of the chapter.
        val initialOffset = initialLocator.locations.charOffsetInChapter ?: 0
        val isStartOfResource = initialLocator.locations.isFirstVisibleElementLocator
        var startIndex = -1

        // First element that contains or follows the initial offset.
        for ((index, element) in elements.withIndex()) {
          val elementLocations = element.locator.locations
          val current = elementLocations.charOffsetInChapter ?: 0
          val last =
            elementLocations.charEndOffsetInChapter ?: (current + element.text.length)

          // For a start-of-resource locator, this matches the first element starting at or after
          // the offset. Otherwise it matches the first element whose half-open span [current,
          // last) contains the offset, or that starts at or after it. With elements spanning 0–10
          // and 10–25 and an offset of 12, the first fails and the second matches, giving index 1.
          // If the locator is start-of-resource, the match is instead the first element starting
          // at 12 or later.
          if (if (isStartOfResource) initialOffset <= current else (current <= initialOffset && initialOffset < last) || current >= initialOffset) {
            startIndex = index
            break
          }
        }

        // When no element matches, for example an offset past the last sentence, iteration starts
        // at the first element.
        startIndex.takeIf { it >= 0 } ?: 0
      } else {
        AppLog.debug("parseElements: progression=1.0")
        elements.size
      }

      AppLog.debug("parseElements: textElementList size=${elements.size}, startIndex=$startIndex")
      ParsedElements(elements, startIndex)
    }
  }

  /**
   * Forwards every argument unchanged, with the locator passed on as initialLocator.
   */
  class LegadoFactory : Factory<LegadoTxtDocument>() {
    override fun createTextResourceContentIterator(
      manifest: Manifest,
      servicesHolder: PublicationServicesHolder,
      readingOrderIndex: Int,
      resource: Resource,
      totalProgressionRange: ClosedFloatingPointRange<Double>,
      locator: Locator,
    ): TextResourceContentIterator<LegadoTxtDocument> =
      LegadoTextResourceContentIterator(
        manifest = manifest,
        servicesHolder = servicesHolder,
        readingOrderIndex = readingOrderIndex,
        resource = resource,
        totalProgressionRange = totalProgressionRange,
        initialLocator = locator,
      )
  }
}
