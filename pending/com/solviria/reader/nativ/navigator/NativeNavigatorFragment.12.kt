package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.translation.NativeTranslationHighlightCoverageMode
import com.solviria.reader.nativ.translation.NativeTranslationStatus
import app.href.HrefIndex
import kotlinx.coroutines.Job
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import pagedelegate.WindowedPageDelegate
import readbook.ReadBookHolder
import app.translation.NativeTranslationSnapshot

class NativeNavigatorFragment : NavigatorFragment(), h_2, org.readium.r2.navigator.a_2 {

    internal val stablePageCountController = StablePageCountController()

    internal lateinit var nativeTableOfContents: List<Link>
    internal var nativeChapterHrefIndex: HrefIndex? = null
    internal var readView: ReadView? = null
    @Volatile internal var translationSnapshot = NativeTranslationSnapshot()
    internal var pendingTranslationSnapshot: NativeTranslationSnapshot? = null
    @Volatile internal var translationConfigurationRevision = 0L
    private var translationRelayoutDebounceJob: Job? = null
    private var translationScrollActive = false
    private var onTranslationViewportSettled: (() -> Unit)? = null
    @Volatile internal var initialRestoreCompleted = false

    // Short-book exact pagination job and the chapter it was started around.
    internal var shortBookExactPaginationJob: Job? = null
    /**
     * -1 means no exact pagination has been centred on a chapter.
     */
    internal var shortBookExactPaginationCenterIndex = -1

    // Next-chapter lookahead cache.
    internal var lookaheadIndex = -1
    internal var lookaheadNextChapter: TextChapter? = null
    /**
     * -1 means no lookahead load is in progress. The same convention applies to the adjacent-next
     * index below.
     */
    internal var lookaheadLoadingIndex = -1

    internal var adjacentNextLoadingIndex = -1
    internal var pendingSearchHighlight: PendingSearchHighlight? = null

    // Flattens the table of contents into title anchors, skipping entries without a title or a resolvable href.
    private fun tocTitleAnchors(): List<NativeTocTitleResolver.TitleAnchor> {
        val anchors = mutableListOf<NativeTocTitleResolver.TitleAnchor>()
        fun visit(links: List<Link>) {
            for (link in links) {
                val title = link.title?.trim().orEmpty()
                val position = resolveTocHref(link.href.toString())
                // Entries without a title or a resolvable href are skipped, but their children are
                // still visited.
                if (title.isNotEmpty() && position != null) {
                    anchors.add(NativeTocTitleResolver.TitleAnchor(title, position.first, position.second))
                }
                visit(link.children)
            }
        }
        visit(nativeTableOfContents)
        return anchors.toList()
    }

    internal fun translationAnchorFromLocator(
        locator: Locator,
        snapshot: NativeTranslationSnapshot,
    ): TranslationPageAnchor? {
        val locations = locator.locations.otherLocations
        // Every key must be present with the right type. Any missing or mistyped value yields null
        // instead of a partial anchor.
        val chapterIndex = (locations["translationAnchorChapter"] as? Number)?.toInt() ?: return null
        val paragraphIndex = (locations["translationAnchorParagraph"] as? Number)?.toInt() ?: return null
        val sourceParagraphCharStart = (locations["translationAnchorOffset"] as? Number)?.toInt() ?: return null
        val isTranslation = locations["translationAnchorIsTranslation"] as? Boolean ?: return null
        val displayMode = locations["translationAnchorDisplayMode"] as? String ?: return null
        // An anchor saved under another display mode, or while translation is off, is rejected
        // because its paragraph layout would not match the current pages.
        if (!snapshot.isEnabled || displayMode != snapshot.displayMode.name) return null
        if (chapterIndex < 0 || paragraphIndex < 0 || sourceParagraphCharStart < 0) return null
        // An anchor on the translated side is only usable if that paragraph's translation
        // succeeded. Otherwise there is no translated text to land on.
        if (isTranslation && snapshot.getParagraph(chapterIndex, paragraphIndex)?.status != NativeTranslationStatus.SUCCESS) {
            return null
        }
        return TranslationPageAnchor(
            sourceChapterIndex = chapterIndex,
            sourceParagraphIndex = paragraphIndex,
            isTranslation = isTranslation,
            sourceParagraphCharStart = sourceParagraphCharStart,
        )
    }

    internal fun translationDecorationAnchor(locator: Locator): TranslationDecorationAnchor? {
        val locations = locator.locations.otherLocations
        val start = org.readium.r2.shared.publication.j_2.a(locator.locations) ?: return null
        val targetLanguage = locations["translationSelectionTargetLanguage"] as? String ?: return null
        val startParagraph = (locations["translationSelectionStartParagraph"] as? Number)?.toInt() ?: return null
        val startOffset = (locations["translationSelectionStartOffset"] as? Number)?.toInt() ?: return null
        val startTextHash = locations["translationSelectionStartTextHash"] as? String ?: return null
        val endParagraph = (locations["translationSelectionEndParagraph"] as? Number)?.toInt() ?: return null
        val endOffset = (locations["translationSelectionEndOffset"] as? Number)?.toInt() ?: return null
        val endTextHash = locations["translationSelectionEndTextHash"] as? String ?: return null
        // Negative indices, or an end paragraph before the start paragraph, are rejected. Offsets
        // are not compared against each other, since they may lie in different paragraphs.
        if (start.a() < 0 || startParagraph < 0 || endParagraph < startParagraph ||
            startOffset < 0 || endOffset < 0
        ) {
            return null
        }
        return TranslationDecorationAnchor(
            sourceChapterIndex = start.a(),
            sourceParagraphStart = startParagraph,
            sourceParagraphCharStart = startOffset,
            sourceTextHash = startTextHash,
            sourceParagraphEnd = endParagraph,
            sourceParagraphCharEnd = endOffset,
            sourceTextHashEnd = endTextHash,
            targetLanguage = targetLanguage,
        )
    }

    internal fun translationHighlightCoverageAnchor(locator: Locator): TranslationHighlightCoverageAnchor? {
        val locations = locator.locations.otherLocations
        val start = org.readium.r2.shared.publication.j_2.a(locator.locations) ?: return null
        val modeName = locations["translationHighlightCoverageMode"] as? String ?: return null
        // An unknown or renamed mode name yields null instead of throwing from valueOf.
        val mode = runCatching { NativeTranslationHighlightCoverageMode.valueOf(modeName) }.getOrNull()
            ?: return null
        val startParagraph = (locations["translationHighlightStartParagraph"] as? Number)?.toInt() ?: return null
        val endParagraph = (locations["translationHighlightEndParagraph"] as? Number)?.toInt() ?: return null
        // The character offsets are optional and may stay null, unlike the paragraph bounds.
        val sourceStart = (locations["translationHighlightSourceStartOffset"] as? Number)?.toInt()
        val sourceEnd = (locations["translationHighlightSourceEndOffset"] as? Number)?.toInt()
        if (start.a() < 0 || startParagraph < 0 || endParagraph < startParagraph) return null
        return TranslationHighlightCoverageAnchor(
            sourceChapterIndex = start.a(),
            sourceParagraphStart = startParagraph,
            sourceParagraphEnd = endParagraph,
            mode = mode,
            sourceCharStart = sourceStart,
            sourceCharEnd = sourceEnd,
        )
    }

    internal fun sourceRangeOfPage(page: TextPage): Pair<Int, Int>? {
        val lines = page.lines.filter { line ->
            !line.isTranslationIndicatorLine && line.sourceChapterPosition >= 0 &&
                (line.sourceCharSize > 0 || line.charSize > 0)
        }
        // Prefer source-text lines; a page holding only translation lines falls back to those.
        val source = lines.filter { !it.isTranslation }.ifEmpty { lines }
        if (source.isEmpty()) return null
        val first = source.minOf { it.sourceChapterPosition }
        // Source size is preferred over displayed size, because translated lines can hold a
        // different number of characters than the source text they cover.
        val last = source.maxOf {
            it.sourceChapterPosition + if (it.sourceCharSize > 0) it.sourceCharSize else it.charSize
        }
        // The end is clamped to the start so the range is never inverted. For example, a line at
        // 100 with 20 source chars and one at 130 with 10 chars give (100, 140).
        return first to last.coerceAtLeast(first)
    }

    // Looks for the search text in the next and previous chapters and jumps to the first one that contains it.
    private fun tryRecoverByScanningAdjacent(query: String, textBefore: String) {
        val needle = if (textBefore.isNotEmpty()) textBefore + query else query
        val holder = ReadBookHolder
        val candidates = listOfNotNull(
            holder.nextChapter?.let { it.position to it },
            holder.prevChapter?.let { it.position to it },
        )
        // The next chapter is checked before the previous one, so it wins when both contain the
        // text.
        for ((chapterIndex, chapter) in candidates) {
            val content = chapter.content
            // The search first tries the text before the match plus the query, which pins down the
            // right occurrence. If that is not found, it falls back to the bare query. For
            // example, "the " + "cat" is tried as "the cat" before "cat".
            val found = content.indexOf(needle).takeIf { it >= 0 } ?: content.indexOf(query)
            if (found >= 0) {
                // The highlight is queued before the chapter opens so it can be applied once the
                // chapter is laid out. The chapter opens at position 0 rather than at the found
                // offset.
                pendingSearchHighlight = PendingSearchHighlight(chapterIndex, query, textBefore, 0)
                ReadBookHolder.openChapter(chapterIndex, 0)
                // Only the first matching chapter is opened. If neither adjacent chapter matches,
                // nothing happens.
                return
            }
        }
    }

    private fun turnPageWithCurrentAnimation(forward: Boolean): Boolean {
        val readView = readView ?: return false
        val pageDelegate = readView.pageDelegate ?: return false
        if (if (forward) !readView.pageFactory.hasNext() else !readView.pageFactory.hasPrev()) {
            return false
        }
        if (forward) {
            pageDelegate.turnNextWithAnimation(readView.defaultAnimationSpeed)
        } else {
            pageDelegate.turnPrevWithAnimation(readView.defaultAnimationSpeed)
        }
        return true
    }

    private fun turnToAdjacentLocatorWithCurrentAnimation(
        targetChapterIndex: Int,
        targetChapterPos: Int,
        animated: Boolean,
    ): Boolean {
        // Non-animated moves are not handled here and return false.
        if (!animated) return false
        val holder = ReadBookHolder
        val currentChapterIndex = holder.currentChapterIndex
        val currentPageIndex = holder.currentPageIndex
        // Only the previous, current or next chapter can be turned to with an animation. A farther
        // target returns false so the caller takes another path.
        val chapter = when (targetChapterIndex - currentChapterIndex) {
            -1 -> holder.prevChapter
            0 -> holder.currentChapter
            1 -> holder.nextChapter
            else -> null
        } ?: return false
        if (currentPageIndex < 0 || chapter.pageSize <= 0) return false
        val targetPageIndex = chapter.getPageIndexByCharIndex(targetChapterPos)
        val readView = readView
        val windowedDelegate = readView?.pageDelegate as? WindowedPageDelegate
        if (targetChapterIndex == currentChapterIndex) {
            // Pages already held by the delegate's three-page window can be reached directly.
            val offset = targetPageIndex - currentPageIndex
            // Offsets 0 to 2 fall inside the three-page window. The window turn may still decline,
            // in which case the ordinary adjacent-page turn is tried.
            if (offset >= 0 && offset < 3 && windowedDelegate != null && readView != null &&
                windowedDelegate.turnWithinWindow(offset, targetChapterPos, readView.defaultAnimationSpeed)
            ) {
                return true
            }
        }
        return turnToAdjacentPageWithCurrentAnimation(targetChapterIndex, targetPageIndex, animated)
    }

    private fun turnToAdjacentPageWithCurrentAnimation(
        targetChapterIndex: Int,
        targetPageIndex: Int,
        animated: Boolean,
    ): Boolean {
        if (!animated) return false
        val holder = ReadBookHolder
        val currentChapterIndex = holder.currentChapterIndex
        val currentPageIndex = holder.currentPageIndex
        val chapter = when (targetChapterIndex - currentChapterIndex) {
            -1 -> holder.prevChapter
            0 -> holder.currentChapter
            1 -> holder.nextChapter
            else -> null
        } ?: return false
        if (currentPageIndex < 0 || targetPageIndex < 0 || chapter.pageSize <= 0) return false
        val currentChapter = holder.currentChapter ?: return false
        val animationRunning = readView?.pageDelegate?.isRunning == true
        val turn = resolveAdjacentPageTurn(
            animated,
            currentChapterIndex,
            currentPageIndex,
            currentChapter.pageSize,
            targetChapterIndex,
            targetPageIndex,
            chapter.pageSize,
            animationRunning,
        )
        // While a page animation is still running, the request counts as handled without starting
        // a second turn, so overlapping requests never stack animations.
        if (animationRunning) return true
        return when (turn) {
            AdjacentPageTurn.FORWARD -> turnPageWithCurrentAnimation(true)
            AdjacentPageTurn.BACKWARD -> turnPageWithCurrentAnimation(false)
            AdjacentPageTurn.NONE -> false
        }
    }

    private fun uniqueChapterIndexFromHref(locator: Locator): Int? =
        nativeChapterHrefIndex?.uniqueChapterIndex(locator.href.toString())

    internal fun updateTranslationScrollState(active: Boolean) {
        // Repeated calls with the same state are ignored, so start and stop side effects run once
        // per transition.
        if (translationScrollActive == active) return
        translationScrollActive = active
        if (active) {
            // While the user scrolls, any pending or running relayout is cancelled so pages do not
            // reflow under the finger.
            translationRelayoutDebounceJob?.cancel()
            cancelCurrentChapterRelayout()
        } else {
            // When scrolling stops, the deferred snapshot is relaid out first and then the settle
            // callback runs.
            pendingTranslationSnapshot?.let(::scheduleTranslationRelayout)
            onTranslationViewportSettled?.invoke()
        }
    }

    private fun applyTranslationSnapshot(
        fragment: NativeNavigatorFragment,
        translationSnapshot: NativeTranslationSnapshot,
    ) {
        val previousSnapshot = fragment.translationSnapshot
        fragment.translationSnapshot = translationSnapshot
        // Caches are only invalidated after the initial restore. Before that, nothing has been
        // paginated under the old configuration.
        if (fragment.initialRestoreCompleted &&
            !fragment.sameTranslationLayoutConfig(previousSnapshot, translationSnapshot)
        ) {
            // The layout configuration changed: drop everything paginated under the old one.
            fragment.translationConfigurationRevision += 1
            val holder = ReadBookHolder
            holder.prevChapter?.cancelLayout()
            holder.nextChapter?.cancelLayout()
            fragment.lookaheadNextChapter?.cancelLayout()
            // Chapter overrides and lookahead state are cleared together so no chapter paginated
            // under the old layout is reused.
            holder.setNextChapterOverride(null)
            holder.setPrevChapterOverride(null)
            fragment.lookaheadNextChapter = null
            fragment.lookaheadIndex = -1
            fragment.lookaheadLoadingIndex = -1
            fragment.adjacentNextLoadingIndex = -1
            fragment.shortBookExactPaginationJob?.cancel()
            fragment.shortBookExactPaginationJob = null
            fragment.shortBookExactPaginationCenterIndex = -1
            fragment.stablePageCountController.invalidateModelForLayoutChange()
        }
        // Before the initial restore, the snapshot is only kept as pending and no relayout or
        // refresh happens.
        if (!fragment.initialRestoreCompleted) {
            fragment.pendingTranslationSnapshot = translationSnapshot
        } else if (fragment.requiresTranslationRelayout(previousSnapshot, translationSnapshot)) {
            fragment.scheduleTranslationRelayout(translationSnapshot)
        } else {
            fragment.updateTranslationStatusLines(translationSnapshot)
            fragment.readView?.refreshPages()
            fragment.readView?.refreshOverlay()
        }
    }

    private fun updateTranslationStatusLines(snapshot: NativeTranslationSnapshot) {
        val holder = ReadBookHolder
        listOfNotNull(
            holder.prevChapter,
            holder.currentChapter,
            holder.nextChapter,
        ).forEach { chapter ->
            chapter.pagesSnapshot().forEach { page ->
                page.lines.forEach { line ->
                    if (line.sourceParagraphIdx < 0) return@forEach
                    // Each source line is reset first so stale TRANSLATING or FAILED marks from an
                    // earlier snapshot disappear.
                    line.translationStatus = NativeTranslationStatus.ORIGINAL
                    line.translationBatchId = null
                    // Only the last source line of a paragraph carries a status, so a paragraph
                    // shows one indicator.
                    if (!line.isSourceParagraphEnd || line.isTranslation) return@forEach
                    val paragraph = snapshot.getParagraph(chapter.position, line.sourceParagraphIdx)
                    val status = paragraph?.status ?: return@forEach
                    // Only in-progress and failed states are shown. A successful translation
                    // leaves the line as ORIGINAL here.
                    if (status == NativeTranslationStatus.TRANSLATING ||
                        status == NativeTranslationStatus.FAILED
                    ) {
                        line.translationStatus = paragraph.status
                        line.translationBatchId = paragraph.batchId
                    }
                }
            }
        }
    }

}
