package com.solviria.reader.nativ.navigator

import android.util.Log
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutProgressListener
import com.solviria.reader.nativ.translation.NativeTranslationHighlightCoverageMode
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import readbook.ReadBook2
import app.tts2.TtsHighlightStyle
import tts.findHighlightPosition

class NativeNavigatorFragment : NavigatorFragment(), h_2, org.readium.r2.navigator.a_2 {

    /**
     * With no replay and DROP_LATEST, late collectors miss earlier signals. Bursts beyond 64
     * pending signals are dropped, which is acceptable because each one carries no data.
     */
    private val _pageCountUpdates = MutableSharedFlow<Unit>(
        replay = 0, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_LATEST,
    )

    private var readView: ReadView? = null
    private var currentBook: Book? = null
    private var allChapters: List<BookChapter>? = null
    private var isTxtBook: Boolean = false
    private var pendingTranslationPageAnchor: TranslationPageAnchor? = null
    private var locatorCodec: NativeLocatorCodec? = null
    private var locatorCodecChapterIndex: Int? = null
    private val stablePageCountController = StablePageCountController()
    /** Last laid-out viewport; decides whether a measured viewport needs a relayout. */
    private val viewportState = NativeViewportState()
    /** Job loading the initial chapter content; cancelled when the current chapter is relaid out. */
    private var initialContentLoadJob: Job? = null
    /** The chapter being laid out by [initialContentLoadJob]. Cleared alongside it. */
    @Volatile private var initialContentChapter: TextChapter? = null
    /** The newest off-thread relayout of the chapter currently being viewed. */
    @Volatile private var currentChapterRelayout: TextChapter? = null
    private var currentChapterRelayoutJob: Job? = null
    /** Accept a parallel layout for the currently displayed chapter only if its generation is newest. */
    private val currentChapterRelayoutGeneration = AtomicLong()
    /** Revision of the pending highlight decorations; stamped on each chapter once they are applied. */
    private var highlightDecorationRevision = 0L
    private val pendingHighlightDecorations: MutableMap<String, List<Decoration>> = mutableMapOf()
    private var pendingTtsUtterance: List<Decoration> = emptyList()
    private var pendingTtsToken: List<Decoration> = emptyList()
    private var ttsTokenDecoratedChapter: TextChapter? = null
    private var ttsUtteranceDecoratedChapter: TextChapter? = null
    private var nextTtsTokenPos: Int = 0
    private var paintedTtsTokenChapter: TextChapter? = null
    private var paintedTtsTokenLocator: Locator? = null
    private var paintedTtsTokenPosition: Int = 0
    private var ttsUtteranceChapterStart: Int = 0
    private var ttsUtteranceChapterEnd: Int = 0

    /** Publishes a page-count update when the controller allows one at [contentProgress]. */
    private fun publishPageCountModelIfEligible(contentProgress: Double) {
        if (stablePageCountController.maybePublishAt(contentProgress)) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    /** Reapply the pending highlight decorations to the chapter currently shown, if any. */
    private fun reapplyHighlightDecorationsForCurrentChapter() {
        val chapter = ReadBook2.curTextChapter() ?: return
        reapplyHighlightDecorationsOnChapter(chapter)
    }

    /**
     * Clear every highlight decoration on [tc] and repaint the pending set, then stamp the
     * chapter with the current [highlightDecorationRevision].
     */
    private fun reapplyHighlightDecorationsOnChapter(tc: TextChapter) {
        // A chapter with no laid-out pages keeps its old revision stamp, so it stays eligible for
        // a later reapply.
        if (tc.pageSize <= 0) return
        // Without a codec a non-TXT chapter is left unstamped, so a later call still paints it.
        val rawCodec = if (isTxtBook) {
            locatorCodec
        } else {
            val currentBook = currentBook
            if (currentBook == null) {
                null
            } else {
                resolveChapterScopedHighlightResource(
                    chapterIndex = tc.position,
                    activeChapterIndex = locatorCodecChapterIndex,
                    activeCodec = locatorCodec,
                ) { chapterIndex -> createLocatorCodecForChapter(currentBook, chapterIndex) }
            }
        }
        if (!isTxtBook && rawCodec == null) {
            // Clearing the stamp marks the chapter as not yet painted at this revision, so a
            // reapply once a codec exists is not skipped.
            tc.appliedHighlightDecorationRevision = null
            Log.w(
                "NativeBoot",
                "HighlightRender reapply deferred before clear: codec unavailable " +
                    "chapter=${tc.position} activeCodecChapter=$locatorCodecChapterIndex",
            )
            return
        }
        // Clear once per revision so pending marks replace rather than stack on the chapter.
        clearAllHighlightDecorationsOnChapter(tc)
        val content = tc.content
        for ((group, decos) in pendingHighlightDecorations) {
            // Decorations in the "note" group are painted in note style.
            val isNote = group == "note"
            for (deco in decos) {
                val loc = deco.locator
                // Decorations with no highlight text or no tint are skipped rather than painted as
                // empty ranges.
                val text = loc.text.highlight?.takeIf { it.isNotEmpty() } ?: continue
                val tint = extractTint(deco) ?: continue
                // Translation anchors carry their own chapter index; only the matching chapter paints them.
                val tAnchor = translationDecorationAnchor(loc)
                val tCoverage = translationHighlightCoverageAnchor(loc)
                if (tAnchor != null || tCoverage != null) {
                    val anchorChapterIndex = tAnchor?.chapterIndex ?: tCoverage?.chapterIndex
                    // A translation or coverage anchor with no chapter index never equals
                    // tc.position, so it is skipped on every chapter.
                    if (anchorChapterIndex != tc.position) continue
                    // Coverage anchors other than TRANSLATION_ONLY also paint the source layer.
                    if (tCoverage != null && tCoverage.mode != NativeTranslationHighlightCoverageMode.TRANSLATION_ONLY) {
                        val sourceStart = tCoverage.sourceStartOffset
                        val sourceEnd = tCoverage.sourceEndOffsetExclusive
                        // Explicit source offsets are used only when both are present and the
                        // range is non-empty. Example: start 40, end 52 paints 12 characters from
                        // 40. Otherwise the source text is searched for instead.
                        if (sourceStart != null && sourceEnd != null && sourceEnd > sourceStart) {
                            paintHighlightOnChapter(tc, sourceStart, sourceEnd - sourceStart, tint, isNote, deco.id)
                        } else {
                            paintSourceHighlightOnChapter(tc, content, loc, text, rawCodec, tint, isNote, deco.id)
                        }
                    }
                    if (tAnchor != null) {
                        if (isTranslationDecorationVisible(tAnchor)) {
                            paintTranslationHighlightOnChapter(tc, tAnchor, tint, isNote, deco.id)
                        }
                    } else if (tCoverage != null && tCoverage.mode != NativeTranslationHighlightCoverageMode.SOURCE_ONLY) {
                        paintTranslationCoverageOnChapter(tc, tCoverage, tint, isNote, deco.id)
                    }
                } else {
                    paintSourceHighlightOnChapter(tc, content, loc, text, rawCodec, tint, isNote, deco.id)
                }
            }
        }
        tc.appliedHighlightDecorationRevision = highlightDecorationRevision
    }

    /** Repaint the current TTS token range after chapter relayout or style refresh. */
    private fun reapplyTtsTokenOnCurrentChapter(): Boolean {
        // An empty pending list means TTS highlighting stopped, so the chapter that last showed a
        // token is cleared.
        if (pendingTtsToken.isEmpty()) {
            ttsTokenDecoratedChapter?.let(::clearTtsTokenHighlights)
            ttsTokenDecoratedChapter = null
            return false
        }
        val deco = pendingTtsToken.firstOrNull() ?: return false
        val loc = deco.locator
        val targetChapter = findTtsDecorationChapter(loc)
        // The token moved to another chapter: erase it from the old chapter first, so two chapters
        // never both show a token.
        if (ttsTokenDecoratedChapter != null && ttsTokenDecoratedChapter !== targetChapter) {
            clearTtsTokenHighlights(ttsTokenDecoratedChapter!!)
            ttsTokenDecoratedChapter = null
        }
        val tc = targetChapter ?: return false
        // Clear before painting, so that a failed lookup below leaves no stale token on this
        // chapter.
        clearTtsTokenHighlights(tc)
        val text = loc.text.highlight ?: return false
        val style = deco.style
        if (style !is Decoration.Style.Highlight) return false
        val tint = style.tint
        val content = tc.content
        // An empty chapter cannot hold the token, and it has already been cleared above.
        if (content.isEmpty()) return false
        // Reuse the old position only for the same locator on the same chapter, so style/page
        // invalidations do not move a repeated phrase to another occurrence.
        val lastPos: Int? = if (paintedTtsTokenLocator == loc && paintedTtsTokenChapter === tc) paintedTtsTokenPosition else null
        val pos = findHighlightPosition(content, text, lastPos, nextTtsTokenPos, ttsUtteranceChapterStart, ttsUtteranceChapterEnd) {
            locateTtsHighlightInChapter(content, loc)
        }
        if (pos < 0) return false
        // The next search starts one past this match. Example: a token found at 120 makes the
        // following identical token search from 121, so a repeated word advances instead of
        // re-matching.
        nextTtsTokenPos = pos + 1
        paintedTtsTokenLocator = loc
        paintedTtsTokenPosition = pos
        paintedTtsTokenChapter = tc
        paintTtsTokenOnChapter(tc, pos, text.length, tint, deco.extras["nativeTtsHighlightStyle"] as? TtsHighlightStyle)
        ttsTokenDecoratedChapter = tc
        return true
    }

    /** Repaint the current TTS utterance range after chapter relayout or style refresh. */
    private fun reapplyTtsUtteranceOnCurrentChapter(): Boolean {
        if (pendingTtsUtterance.isEmpty()) {
            ttsUtteranceDecoratedChapter?.let(::clearTtsUtteranceHighlights)
            ttsUtteranceDecoratedChapter = null
            return false
        }
        val deco = pendingTtsUtterance.firstOrNull() ?: return false
        val loc = deco.locator
        val targetChapter = findTtsDecorationChapter(loc)
        // Same rule as for the token: an utterance is painted on at most one chapter at a time.
        if (ttsUtteranceDecoratedChapter != null && ttsUtteranceDecoratedChapter !== targetChapter) {
            clearTtsUtteranceHighlights(ttsUtteranceDecoratedChapter!!)
            ttsUtteranceDecoratedChapter = null
        }
        val tc = targetChapter ?: return false
        clearTtsUtteranceHighlights(tc)
        val text = loc.text.highlight ?: return false
        val style = deco.style
        if (style !is Decoration.Style.Highlight) return false
        val tint = style.tint
        val content = tc.content
        val cleanContent = content
        val pos = locateTtsHighlightInChapter(cleanContent, loc)
        if (pos < 0) return false
        // A new utterance resets the token cursor; a relayout of the same utterance keeps it
        // where it is so a visible duplicate phrase does not jump back.
        val startedNewUtterance = ttsUtteranceDecoratedChapter !== tc || ttsUtteranceChapterStart != pos
        ttsUtteranceChapterStart = pos
        // The utterance bounds limit the token search. Example: a match at 300 with 45 characters
        // of text gives the range 300 to 345.
        ttsUtteranceChapterEnd = pos + text.length
        if (startedNewUtterance) nextTtsTokenPos = pos
        paintTtsUtteranceOnChapter(tc, pos, text.length, tint, deco.extras["nativeTtsHighlightStyle"] as? TtsHighlightStyle)
        ttsUtteranceDecoratedChapter = tc
        return true
    }

    private fun recordChapterPages(
        chapterIndex: Int,
        realPageSize: Int,
        pageCountIsExact: Boolean = true,
    ) {
        // An update is emitted only when the controller reports that the published count changed.
        // The emit is dropped when the buffer is full.
        if (
            stablePageCountController.recordChapterPages(
                chapterIndex = chapterIndex,
                pageSize = realPageSize,
                progress = currentContentProgress(),
                isCurrentChapter = chapterIndex == ReadBook2.chapterIndex(),
                isExact = pageCountIsExact,
            )
        ) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    /**
     * If the current page's measured viewport needs a relayout, remember the translation page
     * anchor and reapply the style. Returns true if a relayout was started.
     */
    private fun refreshViewportIfNeeded(): Boolean {
        val contentTextView = readView?.curPage?.contentTextView ?: return false
        if (currentBook == null) return false
        if (allChapters.isNullOrEmpty()) return false
        val newViewport = NativeViewport(contentTextView.width, contentTextView.height)
        // Relayout is decided by viewportState from the measured size of the content view and from
        // whether a chapter is currently loaded.
        if (!viewportState.shouldRelayout(newViewport, ReadBook2.curTextChapter() != null)) return false
        val pendingTranslationAnchor = captureTranslationPageAnchor()
        // A failed capture keeps any anchor saved earlier, so back-to-back relayouts do not lose
        // the page position.
        pendingTranslationPageAnchor = pendingTranslationAnchor ?: pendingTranslationPageAnchor
        applyStyleAndRefresh()
        return true
    }

    private fun relayoutCurrentAndAdjacent() {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val pager = readView ?: return
        // The initial load is cancelled, together with its in-progress chapter layout, so it
        // cannot publish a layout for the old viewport after this relayout.
        initialContentLoadJob?.cancel()
        initialContentLoadJob = null
        initialContentChapter?.cancelLayout()
        initialContentChapter = null
        // The index is clamped so a stale chapter index cannot point past the chapter list.
        var centerChapter = ReadBook2.chapterIndex().coerceIn(0, chapters.lastIndex)
        cancelCurrentChapterRelayout()
        // A newer relayout generation supersedes every unpublished result of this one.
        val generation = currentChapterRelayoutGeneration.get()
        currentChapterRelayoutJob = launchCurrentChapterRelayout {
            var relayoutCodec: NativeLocatorCodec? = null
            var relayout: TextChapter? = null
            try {
                relayout = layoutChapter(
                    book, chapters, centerChapter,
                    onLocatorCodec = { codec -> relayoutCodec = codec },
                    scope = this,
                )
                // Stops before the fallback step when cancelled during layout, so a cancelled job
                // never moves the reader to another chapter.
                coroutineContext.ensureActive()
                // The forward fallback happens only for local sources and only when a next chapter
                // exists, so the last chapter never advances out of range.
                if (relayout == null && getOnlineChapterSource() == null && centerChapter + 1 < chapters.size) {
                    // The current chapter produced no layout: fall forward to the next one.
                    centerChapter += 1
                    ReadBook2.moveToChapter(centerChapter)
                    relayout = layoutChapter(
                        book, chapters, centerChapter,
                        onLocatorCodec = { codec -> relayoutCodec = codec },
                        scope = this,
                    )
                    coroutineContext.ensureActive()
                }
                val relayoutChapter = relayout ?: return@launchCurrentChapterRelayout
                // A newer relayout may have started while this layout was running.
                if (generation != currentChapterRelayoutGeneration.get()) {
                    relayoutChapter.cancelLayout()
                    return@launchCurrentChapterRelayout
                }
                currentChapterRelayout = relayoutChapter
                relayoutChapter.setProgressListener(object : LayoutProgressListener {
                    override fun onLayoutPageCompleted(index: Int, page: TextPage) {
                        // Layout callbacks from a superseded generation are ignored, so they
                        // cannot repaint over a newer layout.
                        if (generation == currentChapterRelayoutGeneration.get()) {
                            pager.postInvalidate()
                        }
                    }

                    override fun onLayoutCompleted() {
                        val chapter = relayout ?: return
                        if (generation != currentChapterRelayoutGeneration.get()) return
                        // The codec reported during layout is preferred. A fresh one is built only
                        // if layout reported none, and the active codec is kept when neither is
                        // available.
                        val codec = relayoutCodec ?: createLocatorCodecForChapter(book, centerChapter)
                        if (codec != null) {
                            locatorCodec = codec
                            locatorCodecChapterIndex = centerChapter
                        }
                        // Highlights are painted before the TTS marks and the page count, all once
                        // the layout has finished, so offsets refer to the final pages.
                        reapplyHighlightDecorationsOnChapter(chapter)
                        reapplyTtsTokenOnCurrentChapter()
                        reapplyTtsUtteranceOnCurrentChapter()
                        recordChapterPages(centerChapter, chapter.pageSize)
                        pager.postInvalidate()
                    }
                })
            } catch (e: CancellationException) {
                // On cancellation the in-progress chapter layout is stopped too, and the exception
                // is rethrown so the coroutine still completes as cancelled.
                relayout?.cancelLayout()
                throw e
            }
        }
    }

}
