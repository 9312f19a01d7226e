package com.solviria.reader.nativ.navigator

import android.util.Log
import cfi.progressCfiOtherLocations
import app.translation.NativeTranslationSnapshot
import href.parseHref
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.model.localBook.EpubFile
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.online.OnlineBookSource
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.tokenizer.TextUnit
import readconfig.LinkColorProvider
import tokenize.SentenceTokenizer
import readbook.ReadBook2
import java.io.File
import java.util.zip.ZipFile

@OptIn(ExperimentalReadiumApi::class)
class NativeNavigatorFragment : NavigatorFragment,
    h_2,
    a_2 {
    private var locatorCodec: NativeLocatorCodec? = null
    private var clickToPageSupported = false
    private var oneHandedModeSupported = false
    private var lastRestorableLocator: Locator? = null
    @Volatile
    internal var initialRestoreCompleted = false
        private set
    @Volatile
    internal var translationSnapshot = NativeTranslationSnapshot()
    /**
     * True when the publication is a plain-text book.
     */
    internal var isTxtBook = false
    private var onlineChapterSource: OnlineBookSource? = null
    internal var allChapters: List<BookChapter>? = null
    internal var readiumPositionSpineIndexLookup: IntArray? = null
    /**
     * Stable-pagination coordinator; [_pageCountUpdates] is ticked when it reports a changed
     * page-count snapshot.
     */
    internal lateinit var stablePageCountController: StablePageCountController
    /**
     * Whether this book uses exact pagination. Cleared by
     * [fallBackFromShortBookExactPagination].
     */
    internal var shortBookExactPaginationEnabled: Boolean = false
    /**
     * A tick here means "book-level page-count totals were recomputed".
     */
    internal val _pageCountUpdates = MutableSharedFlow<Unit>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Current reading position published to observers.
     */
    internal lateinit var _currentLocator: MutableStateFlow<Locator>
    internal lateinit var readiumLocationResolver: NativeReadiumLocationResolver
    private fun createLocatorCodecForChapter(book: Book, chapterIndex: Int): NativeLocatorCodec? {
        // TXT books never get a locator codec, so their locators carry no CFI.
        if (isTxtBook) return null
        val chapter = allChapters?.getOrNull(chapterIndex) ?: run {
            Log.w("NativeBoot", "HighlightRender codec unavailable: chapter missing index=$chapterIndex")
            return null
        }
        val sourceTable = EpubFile.parseChapter(book, chapter)?.paragraphSourceTable ?: run {
            Log.w("NativeBoot", "HighlightRender codec unavailable: source table missing chapter=$chapterIndex")
            return null
        }
        // A negative lookup entry means the chapter has no spine item, and it is treated the same
        // as a missing one.
        val spineItemIndex = readiumPositionSpineIndexLookup?.getOrNull(chapterIndex)?.takeIf { it >= 0 } ?: run {
            Log.w("NativeBoot", "HighlightRender codec unavailable: spine index missing chapter=$chapterIndex")
            return null
        }
        return NativeLocatorCodec(
            publication,
            sourceTable.withSpineItemIndex(spineItemIndex),
        )
    }

    private fun extractTint(decoration: Decoration): Int? {
        val style = decoration.style
        return when (style) {
            is Decoration.Style.Underline -> style.tint
            is Decoration.Style.Note -> style.a()
            else -> null
        }
    }

    private fun createSentenceLocator(
        textChapter: TextChapter,
        chapterIndex: Int,
        chapterPosition: Int,
        language: Language,
    ): Locator? {
        val chapterText = textChapter.getContent()
        if (chapterText.isEmpty()) return null
        // The position is clamped into the text so the sentence lookup always tests a valid index;
        // an empty chapter has already returned.
        val clampedPosition = chapterPosition.coerceIn(0, chapterText.lastIndex)
        val sentenceRange = SentenceTokenizer(
            TextUnit.Sentence,
            language,
        ).tokenize(chapterText).firstOrNull { range ->
            clampedPosition in range
        } ?: return null
        val rawSentence = chapterText.substring(sentenceRange.first, sentenceRange.last + 1)
        // Leading whitespace is dropped so the highlight and its offset start at the first visible
        // character. For example, "  Hi." at range 10..14 gives visibleStart 12.
        val leadingTrimCount = rawSentence.length - rawSentence.trimStart().length
        val visibleStart = sentenceRange.first + leadingTrimCount
        val visibleEnd = sentenceRange.last + 1
        val sentence = chapterText.substring(visibleStart, visibleEnd)
        if (sentence.isBlank()) return null
        // Without a codec, the base locator is the current locator, and only progression and text
        // are replaced.
        val baseLocator = locatorCodec?.encode(chapterIndex, visibleStart) ?: _currentLocator.value
        return baseLocator.copy(
            locations = baseLocator.locations.copy(
                progression = visibleStart.toDouble() / chapterText.length.toDouble(),
            ),
            text = Locator.Text(
                before = chapterText.substring(
                    (visibleStart - 50).coerceAtLeast(0),
                    visibleStart,
                ),
                highlight = sentence,
                after = chapterText.substring(
                    visibleEnd,
                    (visibleEnd + 50).coerceAtMost(chapterText.length),
                ),
            ),
        )
    }
    /**
     * Book-level 0..1 progress from the chapter and page counters of `ReadBook2`.
     */
    private fun currentContentProgress(): Double {
        // Each divisor is at least 1, so an empty book or chapter never divides by zero. For
        // example, chapter 3 of 10, page 5 of 10 gives (3 + 0.5) / 10 = 0.35.
        val bookSize = ReadBook2.chapterSize.coerceAtLeast(1)
        val chapter = ReadBook2.curTextChapter
        val chapterSize = if (chapter != null) chapter.pageSize.coerceAtLeast(1) else 1
        val pageFraction = ReadBook2.durPageIndex.coerceAtLeast(0).toDouble() / chapterSize
        val progress = (ReadBook2.durChapterIndex + pageFraction) / bookSize
        return progress.coerceIn(0.0, 1.0)
    }

    private fun currentOverflow(): h_2.c_2 = CurrentOverflow(
        scrollMode = LinkColorProvider.pageAnim() == 3,
        oneHandedModeSupported = oneHandedModeSupported,
        clickToPageSupported = clickToPageSupported,
    )
    /**
     * Builds the current locator from the reading position held by `ReadBook2` and publishes it.
     */
    internal fun emitCurrentLocator() {
        // Do not publish a locator before the initial restore has completed.
        if (!initialRestoreCompleted) {
            // Returning here keeps the state flow from overwriting the restored position before
            // the restore has finished.
            return
        }
        // Read the current position from ReadBook2.
        val book = ReadBook2.book ?: return
        val curChapter = ReadBook2.curTextChapter
        val chapterIndex = ReadBook2.durChapterIndex
        val charStart = ReadBook2.durChapterPos
        val pageInChapter = ReadBook2.durPageIndex.coerceAtLeast(0)
        val chapterTotalPageSize = curChapter?.let {
            it.pageSize.coerceAtLeast(1)
        } ?: 1
        // An unfinished chapter divides by the larger of its laid-out pages and the chapter page
        // count, so progress is not inflated while layout is partial. For example, page 2 of 10
        // known pages gives 0.2.
        val chapterProgress = pageInChapter.toDouble() / run {
            if (curChapter?.isCompleted == true) {
                chapterTotalPageSize
            } else {
                chapterPageCount(chapterIndex).coerceAtLeast(chapterTotalPageSize)
            }
        }
        // A blank chapter URL falls back to the book URL; if parsing fails, a placeholder href is
        // used.
        val urlStr = (curChapter?.chapter?.url?.takeUnless { it.isBlank() }) ?: book.bookUrl
        val urlObj = parseHref(urlStr) ?: Url.a.b("placeholder")!!
        // The end of the visible text comes from the current page's source range, then from the
        // page's start plus its length, then falls back to charStart.
        val charEnd = curChapter?.let {
            val currentPage = it.pages.getOrNull(
                ReadBook2.durPageIndex.coerceIn(0, it.pages.lastIndex.coerceAtLeast(0)),
            )
            currentPage?.let(::sourceRangeOfPage)?.second
                ?: currentPage?.let { page -> page.chapterPosition + page.charSize }
        } ?: charStart
        val chapterTitle = curChapter?.title?.trim { it.isWhitespace() || it == '\u3000' }
        // The codec is installed before CFI encoding, so encodeProgressCfi uses the current
        // chapter's source table.
        if (!isTxtBook) installLocatorCodecForChapter(book, chapterIndex)
        val encodedFlat: Map<String, Any> = if (isTxtBook || curChapter == null) {
            emptyMap()
        } else {
            // Encoding starts at the first visible paragraph rather than the raw page start, so
            // the CFI points at text that is actually on screen.
            val visibleParagraphStart =
                advanceStartPosToVisibleParagraph(chapterIndex, charStart, charEnd)
            locatorCodec?.encodeProgressCfi(
                chapterIndex,
                visibleParagraphStart,
                charEnd,
            )?.let { progressCfiOtherLocations(it) }.orEmpty()
        }
        // Without CFI entries an EPUB locator is still published, but this warning is logged.
        if (!isTxtBook && encodedFlat.isEmpty()) {
            Log.w(
                "NativeBoot",
                "emitCurrentLocator missing standard CFI; current locator is not persistable",
            )
        }
        val readiumLocation = if (isTxtBook) {
            readiumLocationResolver.resolveTxt(chapterIndex, charStart)
        } else {
            val spineIndex = readiumPositionSpineIndexLookup
                ?.getOrNull(chapterIndex)
                ?.takeIf { it >= 0 }
            spineIndex?.let { readiumLocationResolver.resolveEpub(it, chapterProgress) }
        }
        val readiumPosition = readiumLocation?.position
        val totalChapters = onlineChapterSource?.chapterList?.chapters?.size
        // An online chapter counts as read to the end once the end of the current page reaches
        // the end of the chapter's text.
        val lastChapterReadComplete = onlineChapterSource != null &&
            curChapter != null && curChapter.getContent().isNotEmpty() &&
            charEnd >= curChapter.getContent().length
        val sourceTotalProgression = resolveNativeTotalProgression(
            totalChapters = totalChapters,
            chapterIndex = chapterIndex,
            chapterProgress = chapterProgress,
            lastChapterReadComplete = lastChapterReadComplete,
            readiumTotalProgression = readiumLocation?.totalProgression,
        )
        val translationExtras: Map<String, Any> = if (!translationSnapshot.isEnabled) {
            emptyMap()
        } else {
            captureTranslationPageAnchor()?.let { anchor ->
                mapOf(
                    "translationAnchorChapter" to anchor.chapterIndex,
                    "translationAnchorParagraph" to anchor.sourceParagraphIndex,
                    "translationAnchorOffset" to anchor.paragraphOffset,
                    "translationAnchorIsTranslation" to anchor.isTranslation,
                    "translationAnchorDisplayMode" to translationSnapshot.displayMode.name,
                )
            } ?: emptyMap()
        }
        // Online books get HTML metadata and the text length in place of translation extras, so
        // translation anchors are never stored for them.
        val otherLocations = if (onlineChapterSource != null && curChapter != null) {
            encodedFlat + (curChapter.htmlChapter?.buildMetadata(charStart) ?: emptyMap()) +
                ("raldeVanTextLength" to curChapter.getContent().length)
        } else {
            encodedFlat + translationExtras
        }
        // A null result means the chapter index and character range were rejected; nothing is
        // published in that case.
        val locations = org.readium.r2.shared.publication.j_2.b(
            Locator.Locations(
                progression = chapterProgress,
                position = readiumPosition,
                totalProgression = sourceTotalProgression,
                otherLocations = otherLocations,
            ),
            org.readium.r2.shared.publication.k_2(chapterIndex, charStart, charEnd),
        )
        if (locations == null) {
            Log.e(
                "NativeBoot",
                "emitCurrentLocator invalid text position chapterIndex=$chapterIndex charStart=$charStart charEnd=$charEnd",
            )
            return
        }
        _currentLocator.value = Locator(
            href = urlObj,
            mediaType = MediaType.d.X(),
            title = chapterTitle,
            locations = locations,
        )
        // Only locators that pass mayPersistCurrentProgress replace lastRestorableLocator; all
        // others are still published to observers.
        if (mayPersistCurrentProgress(_currentLocator.value)) {
            lastRestorableLocator = _currentLocator.value
        }
        publishPageCountModelIfEligible(currentContentProgress())
    }
    internal fun enforceShortBookPageBudget(currentChapterPages: Int, chapterCount: Int) {
        if (!shortBookExactPaginationEnabled) return
        // Exact pagination is dropped as soon as the projected page count leaves the budget; the
        // fallback is one-way.
        if (ShortBookExactPaginationPolicy.isProjectedPageCountEligible(currentChapterPages, chapterCount)) return
        fallBackFromShortBookExactPagination(
            "projected pages exceed budget: current=$currentChapterPages chapters=$chapterCount",
        )
    }

    /**
     * Estimates the source size of the book and of each chapter, used to apportion page counts.
     * Returns null when the sizes cannot be determined.
     */
    internal fun estimateReflowableSourceProfile(file: File, chapters: List<BookChapter>): ReflowableSourceProfile? {
        if (chapters.isEmpty()) return null
        if (isTxtBook) {
            // TXT chapters carry offsets into the source file.
            val totalBytes = file.length().coerceAtLeast(1L)
            val chapterBytes = LongArray(chapters.size) { index ->
                val chapter = chapters[index]
                val start = chapter.start?.coerceAtLeast(0L) ?: 0L
                // A chapter without an end runs to the next chapter's start, or to the file length
                // for the last chapter; every size is at least 1 byte.
                val end = chapter.end ?: chapters.getOrNull(index + 1)?.start ?: totalBytes
                (end - start).coerceAtLeast(1L)
            }
            return ReflowableSourceProfile(totalBytes, chapterBytes)
        }
        // EPUB chapters are sized by the uncompressed size of their archive entries.
        return runCatching {
            ZipFile(file).use { zip ->
                val entriesByPath = zip.entries().iterator().asSequence()
                    .associateBy { normalizeArchiveEntryPath(it.name) }
                val chapterPaths = chapters.map { normalizeArchiveEntryPath(it.url.substringBefore('#')) }
                if (chapterPaths.any { it.isEmpty() }) return@use null
                // An exact path match is tried first, then a suffix match in either direction; a
                // chapter with no matching entry makes the whole profile null.
                val chapterEntries = chapterPaths.map { path ->
                    entriesByPath[path]
                        ?: entriesByPath.entries.firstOrNull { (key, _) ->
                            key.endsWith("/$path") || path.endsWith("/$key")
                        }?.value
                        ?: return@use null
                }
                if (chapterEntries.any { it.size < 0L }) return@use null
                // Chapters that share one archive entry split its size evenly.
                val chaptersPerPath = chapterPaths.groupingBy { it }.eachCount()
                // For example, a 9000-byte entry shared by three chapters gives each chapter 3000;
                // any share that rounds down to 0 is raised to 1.
                val chapterBytes = LongArray(chapters.size) { index ->
                    val sharing = chaptersPerPath[chapterPaths[index]]?.coerceAtLeast(1) ?: 1
                    (chapterEntries[index].size / sharing).coerceAtLeast(1L)
                }
                // Entries are counted once per distinct path, so chapters that share an entry add
                // its size a single time to the total.
                val totalBytes = chapterPaths.indices
                    .distinctBy { chapterPaths[it] }
                    .sumOf { chapterEntries[it].size.coerceAtLeast(1L) }
                ReflowableSourceProfile(totalBytes, chapterBytes)
            }
        }.onFailure {
            Log.w("NativeBoot", "pagination source size unavailable: ${it.message}")
        }.getOrNull()
    }

    internal fun fallBackFromShortBookExactPagination(reason: String) {
        // Fallback only runs once; later calls return before logging or emitting.
        if (!shortBookExactPaginationEnabled) return
        shortBookExactPaginationEnabled = false
        Log.w("NativeBoot", "short-book exact pagination fallback: $reason")
        // Page-count observers are ticked only when the controller reports that leaving exact mode
        // changed its snapshot.
        if (stablePageCountController.disableExactSnapshotWait(currentContentProgress())) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }
    /**
     * Applies a pending jump to the last page of [tc]; returns true when the page index was set.
     */
    internal fun finalizePendingLandAtLastPage(tc: TextChapter): Boolean {
        if (!tc.pendingLandAtLastPage) return false
        // The flag is cleared before the current-chapter check, so a stale request is dropped
        // rather than retried later.
        tc.pendingLandAtLastPage = false
        // Only land on the last page if this chapter is still the current one.
        if (ReadBook2.curTextChapter !== tc) return false
        ReadBook2.setPageIndex(tc.lastIndex)
        return true
    }
}
