package com.solviria.reader.nativ.navigator

import androidx.lifecycle.lifecycleScope
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.online.OnlineBookSource
import com.solviria.reader.nativ.translation.NativeTranslationStatus
import app.translation.NativeTranslationSnapshot
import app.translation.TranslationParagraph
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import org.readium.r2.navigator.a_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.a
import org.readium.r2.shared.publication.html.b
import model.ReadBook2

class NativeNavigatorFragment :
    NavigatorFragment(),
    h_2,
    a_2 {

    var listener: Listener? = null

    private var currentBook: Book? = null
    private var allChapters: List<BookChapter>? = null
    private var readView: ReadView? = null
    private var readiumPositionSpineIndexLookup: IntArray? = null
    private val currentChapterRelayoutGeneration = AtomicLong(0L)
    private var currentChapterRelayoutJob: Job? = null

    private var highlightChapterResolutionJob: Job? = null

    private var onlineChapterSource: OnlineBookSource? = null
    private var initialOnlineBookOpenFailureReported = false

    @Volatile
    private var initialRestoreCompleted = false

    @Volatile
    private var translationSnapshot: NativeTranslationSnapshot = NativeTranslationSnapshot()
    private val translationParagraphsByChapter = ConcurrentHashMap<Int, List<TranslationParagraph>>()
    private var pendingTranslationSnapshot: NativeTranslationSnapshot? = null
    private var pendingTranslationPageAnchor: TranslationPageAnchor? = null
    private var translationRelayoutDebounceJob: Job? = null
    private var translationRelayoutRevision = 0L
    private var translationScrollActive = false
    private var tocChapterIndexByHref: Map<String, Int> = emptyMap()

    private fun relayoutCurrentChapterForTranslation(snapshot: NativeTranslationSnapshot, revision: Long) {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val view = readView ?: return
        // The stored index is clamped into the chapter list, so an out-of-range value still picks
        // the first or last chapter instead of throwing.
        val chapterIndex = ReadBook2.currentChapterIndex.coerceIn(0, chapters.lastIndex)
        cancelCurrentChapterRelayout()
        val relayoutGeneration = currentChapterRelayoutGeneration.get()
        currentChapterRelayoutJob = launchCurrentChapterRelayout {
            val context = coroutineContext
            val textChapter = paginatedTextChapterFromState(
                    context = this@NativeNavigatorFragment.requireContext(),
                    book = book,
                    chapter = chapters[chapterIndex],
                    contentProcessor = contentProcessor,
                    displayWidth = view.viewWidth,
                    displayHeight = view.viewHeight,
                    translationParagraphs = translationParagraphsByChapter[chapterIndex].orEmpty(),
                    translationSnapshot = snapshot,
                )
            // A second relayout or a newer translation revision may have started while this
            // page-split ran; dropping the stale result keeps it from overwriting newer pages.
            context.ensureActive()
            if (
                currentChapterRelayoutGeneration.get() != relayoutGeneration ||
                revision != translationRelayoutRevision
            ) {
                return@launchCurrentChapterRelayout
            }
            val adjacent = paginatedTextChaptersFromState(
                context = requireContext(),
                book = book,
                chapterIndices = listOfNotNull(
                    chapters.getOrNull(chapterIndex - 1)?.let { chapterIndex - 1 },
                    chapters.getOrNull(chapterIndex + 1)?.let { chapterIndex + 1 },
                ),
                getChapter = chapters::get,
                contentProcessor = contentProcessor,
                displayWidth = view.viewWidth,
                displayHeight = view.viewHeight,
                translationParagraphs = translationParagraphsByChapter,
                translationSnapshot = snapshot,
            )
            // Same staleness check after the adjacent chapters are paginated, since that work also
            // suspends and a newer relayout may have begun meanwhile.
            context.ensureActive()
            if (
                currentChapterRelayoutGeneration.get() != relayoutGeneration ||
                revision != translationRelayoutRevision
            ) {
                return@launchCurrentChapterRelayout
            }
            // Current and neighbouring chapters are swapped in together, so paging across a
            // chapter edge never mixes old and new translation layouts.
            ReadBook2.replacePaginatedChapters(currentIndex = chapterIndex, currentPages = textChapter, adjacentPages = adjacent)
            view.setContentDataAttached(true)
        }
    }

    private suspend fun reportInitialOnlineBookOpenFailure() {
        if (onlineChapterSource == null || initialOnlineBookOpenFailureReported) {
            return
        }
        // The flag is checked again on the main thread because two callers can both pass the
        // unsynchronised check above; only the first one notifies the listener.
        withContext(Dispatchers.Main.immediate) {
            if (initialOnlineBookOpenFailureReported) {
                return@withContext
            }
            initialOnlineBookOpenFailureReported = true
            listener?.onInitialContentLoadFailed()
        }
    }

    /**
     * A partial CFI only needs resolving when the highlight has text and the locator carries no
     * native page target; a native target is used directly.
     */
    private fun requiresCfiHighlightResolution(locator: Locator): Boolean {
        val highlight = locator.text.highlight
        if (highlight.isNullOrEmpty()) return false
        val target = nativePageLocatorTarget(locator.locations.otherLocations, ReadBook2.chapterCount)
        if (target != null) return false
        return locator.locations.otherLocations["partialCfi"]
            ?.let { it as? String }
            ?.isNotBlank() == true
    }

    /**
     * Relayout is needed when the layout config changes or when the set of successful translations
     * differs; pending or failed paragraphs do not affect the layout.
     */
    private fun requiresTranslationRelayout(previous: NativeTranslationSnapshot, current: NativeTranslationSnapshot): Boolean {
        if (!sameTranslationLayoutConfig(previous, current)) {
            return true
        }
        fun successfulContent(snapshot: NativeTranslationSnapshot): Map<Long, String> {
            return snapshot.paragraphs
                .mapNotNull { (key, state) ->
                    if (state.status == NativeTranslationStatus.SUCCESS) {
                        // A successful entry with a null translation maps to an empty string, so
                        // null and empty compare equal here.
                        key to state.translation.orEmpty()
                    } else {
                        null
                    }
                }
                .toMap()
        }
        return successfulContent(previous) != successfulContent(current)
    }

    private fun resolveAndGoToCfiHighlight(locator: Locator, animated: Boolean) {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val lookup = readiumPositionSpineIndexLookup
        val sourcePackagePath = locator.locations.otherLocations["packagePath"]?.let { it as? String }
        val sourceSpineIndex = NativeEpubLocatorResolver.spineIndexFromPackagePath(sourcePackagePath)
        // Candidates are the chapters whose spine index matches the locator's package path; when
        // none match, or no lookup exists, every chapter is searched.
        val sourceSpineCandidates = if (sourceSpineIndex != null && lookup != null) {
            chapters.indices.filter { lookup.getOrNull(it) == sourceSpineIndex }
        } else {
            null
        }.orEmpty().ifEmpty {
            chapters.indices.toList()
        }
        // Only the latest highlight resolution may navigate; starting a new one cancels the
        // previous search.
        highlightChapterResolutionJob?.cancel()
        highlightChapterResolutionJob = lifecycleScope.launch(Dispatchers.b()) {
            val chapterIndices = sourceSpineCandidates
                .ifEmpty { chapters.indices.toList() }
            var resolved: Pair<BookChapter, Locator>? = null
            var index = 0
            // Chapters are tried in order and the first one with stored positions wins, even if
            // its refined locator turns out to be a poor match.
            while (index < chapterIndices.size && resolved == null) {
                val chapter = chapters[chapterIndices[index]]
                val positions = BookHelp.readPositions(book, chapter)
                if (positions.isNotEmpty()) {
                    resolved = chapter to NativeLocatorRefiner.refinePartialCfi(locator, positions)
                }
                index += 1
            }
            if (resolved == null) {
                return@launch
            }
            val coroutineContext = coroutineContext
            val refinedLocator = resolved.second
            withContext(Dispatchers.Main.immediate) {
                // The job may have been cancelled while switching to the main thread; navigating
                // after cancellation would jump to an outdated highlight.
                if (!coroutineContext.isActive) {
                    return@withContext
                }
                ReadBook2.nativeGoToLocator(
                    book = book,
                    locator = refinedLocator,
                    animated = animated,
                    disableInertia = false,
                )
            }
        }
    }

    /**
     * Sources are tried from most to least specific: explicit chapterIndex, txt fragment, exact
     * TOC href, unique href match, then position. Position is 1-based, so position 1 maps to
     * chapter 0.
     */
    private fun resolveChapterIndexFromLocator(locator: Locator): Int? {
        val directIndex = (locator.locations.otherLocations["chapterIndex"] as? Number)
            ?.toInt()
            ?.takeIf { it in 0 until ReadBook2.chapterCount }
        if (directIndex != null) return directIndex

        val txtFragmentIndex = txtFragmentChapterIndex(locator.href.toString())
            ?.takeIf { it in 0 until ReadBook2.chapterCount }
        if (txtFragmentIndex != null) return txtFragmentIndex

        tocChapterIndexByHref[locator.href.toString()]?.let { return it }
        uniqueChapterIndexFromHref(locator)?.let { return it }
        return locator.locations.position
            ?.minus(1)
            ?.takeIf { it in 0 until ReadBook2.chapterCount }
    }

    private fun resolveHighlightPaintRange(
        content: String,
        locator: Locator,
        highlightText: String,
        expectedChapterIndex: Int,
        codec: NativeLocatorCodec?,
    ): HighlightChapterRange? {
        // A stored range, preferably decoded from the range CFI, wins over searching the chapter
        // text for the highlight.
        resolvePreferredHighlightChapterRange(
            content.length,
            expectedChapterIndex,
            locator.locations.a(),
        ) {
            locator.locations.b()?.let { cfi -> codec?.decodeRangeCfi(cfi) }
        }?.let { range -> return range }

        val pos = locateHighlightInChapter(content, locator, expectedChapterIndex, codec)
        if (pos < 0) return null
        // The end is capped at the content length and must lie past the start; for example pos 10,
        // length 0 gives end 10, which is rejected.
        val end = (computeLegacyHighlightPaintLength(content, pos, highlightText) + pos)
            .coerceAtMost(content.length)
            .takeIf { it > pos }
            ?: return null
        return HighlightChapterRange(pos, end)
    }

    /**
     * Maps a column to a chapter offset. Walking backwards, text columns are matched against the
     * end of the line text to find where the real text begins; columns before that, such as
     * prefixes, get Int.MIN_VALUE.
     */
    private fun resolveTextColumnChapterPosition(line: TextLine, columnIndex: Int): Int {
        val textColumns = line.columns.filterIsInstance<TextColumn>()
        var offset = line.text.length
        // Index of the first text column of the trailing run that spells out the whole line text.
        var tailStartColumn = 0
        var mismatched = false
        for (index in textColumns.indices.reversed()) {
            val column = textColumns[index]
            val text = column.charData
            offset -= text.length
            // A column that does not match the line text means the columns cannot be aligned, so
            // positions fall back to plain column offsets from the line start.
            if (offset < 0 || !line.text.regionMatches(offset, text, 0, text.length)) {
                mismatched = true
                break
            }
            if (offset == 0) {
                tailStartColumn = index
                break
            }
        }
        // A line with a non-negative source position (a translated line) is measured from its
        // source text, not from its own chapter position.
        val sourceStart = if (line.sourceChapterPosition >= 0) {
            line.sourceChapterPosition
        } else {
            line.chapterPosition
        }
        if (mismatched) return sourceStart + columnIndex
        // Example: columns "•", "a", "b" on line text "ab" give tailStartColumn 1; column 0
        // returns Int.MIN_VALUE and column 2 returns start + 1.
        if (columnIndex < tailStartColumn) return Int.MIN_VALUE
        return sourceStart + (columnIndex - tailStartColumn)
    }

    private fun restoreTranslationPageAnchor(chapter: TextChapter): Boolean {
        val anchor = pendingTranslationPageAnchor ?: return false
        // The anchor is used only once: it is cleared even when the chapter does not match, so a
        // later layout never jumps with an old anchor.
        pendingTranslationPageAnchor = null
        if (anchor.chapterIndex != chapter.position) {
            return false
        }
        val pageIndex = findTranslationAnchorPage(chapter, anchor)
        if (pageIndex >= 0) {
            ReadBook2.jumpToPage(pageIndex)
            return true
        }
        // If the exact anchor page is lost, jump to the first page holding a source line of the
        // anchored paragraph, skipping translation indicator lines.
        val fallbackPageIndex = chapter.pagesSnapshot().indexOfFirst { page ->
            page.lines.any { line ->
                line.sourceParagraphIdx == anchor.sourceParagraphIndex &&
                    !line.isTranslationIndicatorLine
            }
        }
        if (fallbackPageIndex >= 0) {
            ReadBook2.jumpToPage(fallbackPageIndex)
            return true
        }
        return false
    }

    private fun sameTranslationLayoutConfig(
        previous: NativeTranslationSnapshot,
        current: NativeTranslationSnapshot,
    ): Boolean {
        return previous.isEnabled == current.isEnabled &&
            previous.displayMode == current.displayMode &&
            previous.sourceLanguage == current.sourceLanguage &&
            previous.targetLanguage == current.targetLanguage
    }

    private fun scheduleTranslationRelayout(snapshot: NativeTranslationSnapshot) {
        pendingTranslationSnapshot = snapshot
        // While the first restore or a scroll is running, only the snapshot is stored; it is
        // picked up by the next call that is allowed to schedule.
        if (!initialRestoreCompleted || translationScrollActive) {
            return
        }
        // The revision is raised before the debounce so any relayout already running sees a newer
        // revision and throws its result away.
        val revision = ++translationRelayoutRevision
        translationRelayoutDebounceJob?.cancel()
        translationRelayoutDebounceJob = lifecycleScope.launch {
            // A 150 ms debounce merges bursts of translation updates into one relayout that uses
            // the latest pending snapshot.
            delay(150)
            val pending = pendingTranslationSnapshot ?: return@launch
            relayoutCurrentChapterForTranslation(pending, revision)
        }
    }

    private fun selectionAdapterTranslationSnapshot(fragment: NativeNavigatorFragment): NativeTranslationSnapshot {
        return fragment.translationSnapshot
    }

    private fun selectionAdapterLocatorCodec(fragment: NativeNavigatorFragment, chapterIndex: Int): NativeLocatorCodec? {
        val book = fragment.currentBook ?: return null
        return fragment.createLocatorCodecForChapter(book, chapterIndex)
    }

    private fun sha256(value: String): String {
        // String.toByteArray uses UTF-8; each byte becomes two lowercase hex digits, so the result
        // is always 64 characters.
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns null when the chapter has no translation paragraphs or none has this paragraph
     * index.
     */
    private fun sourceParagraphStart(chapterIndex: Int, paragraphIndex: Int): Int? {
        return translationParagraphsByChapter[chapterIndex]
            ?.firstOrNull { it.paragraphIndex == paragraphIndex }
            ?.sourceStart
    }

}
