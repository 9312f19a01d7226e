package com.solviria.reader.nativ.navigator

import android.util.Log
import android.view.View
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.online.OnlineBookSource
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import com.solviria.reader.nativ.translation.NativeTranslationHighlightCoverageMode
import delegate.FlingPageDelegate
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import model.ReadBookHolder
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import app.translation.NativeTranslationSnapshot

@OptIn(ExperimentalReadiumApi::class)
class NativeNavigatorFragment :
    NavigatorFragment(),
    h_2,
    org.readium.r2.navigator.a_2 {
    private var allChapters: List<BookChapter>? = null
    private var locatorCodec: NativeLocatorCodec? = null
    internal var onlineChapterSource: OnlineBookSource? = null
    var paginationListener: PaginationListener? = null
    private var pendingChapterPageOffset: Int? = null
    private var pendingChapterProgression: Double? = null
    private var pendingCharOffsetJump: Int? = null
    private var pendingHighlightJumpLocator: Locator? = null
    private var readView: ReadView? = null
    var selectionMenuVisibleProvider: (() -> Boolean)? = null

    @Volatile
    private var translationSnapshot: NativeTranslationSnapshot = NativeTranslationSnapshot()
    val selectionAdapter: NativeSelectionAdapter
    private val _currentLocator: MutableStateFlow<Locator>
    private val stablePageCountController: StablePageCountController
    private val _pageCountUpdates: MutableSharedFlow<Unit>
    val pageCountUpdates: SharedFlow<Unit>
    override val overflow: StateFlow<h_2.c_2>

    interface PaginationListener {
        fun onOnlineChapterNavigationState(state: OnlineChapterNavigationState) {}

        fun onPageChanged(locator: Locator) {}

        fun onPageLoaded() {}

        fun onTableOfContentsChanged() {}
    }

    override val publicationView: View
        get() = readView ?: requireView()

    /**
     * Every volume key mode except 1 animates the page turn.
     */
    val shouldAnimateVolumeKeyPageTurn: Boolean
        get() = ReadBookHolder.volumeKeyPageTurnMode != 1

    override fun go(locator: Locator, animated: Boolean): Boolean {
        val android = ReadBookHolder
        val tag = "TTS_AUTO_TURN"
        Log.d(tag, "Navigator.go ENTER href=${locator.href} text=${locator.text.highlight?.take(20)} progression=${locator.locations.progression} position=${locator.locations.position} ReadBook.durChapterIndex=${android.durChapterIndex} durPageIndex=${android.durPageIndex}")
        val delegate = readView?.pageDelegate as? FlingPageDelegate
        if (delegate?.isUserFling == true) {
            Log.d(tag, "Navigator.go aborted user fling before locator navigation")
        }
        // Catalog links are resolved by href before any translation or position logic and end the
        // call.
        catalogHref(locator.href.toString(), locator.locations.fragments, locator.text.highlight)
            ?.let { return goToHref(it, animated) }
        val decorationAnchor = translationDecorationAnchor(locator)
        if (decorationAnchor != null &&
            translationSnapshot.enabled &&
            translationSnapshot.targetLanguage.equals(decorationAnchor.targetLanguage, ignoreCase = true)
        ) {
            // A decoration anchor in another chapter cannot be located yet; the locator is kept so
            // the jump can finish once that chapter is open.
            if (decorationAnchor.chapterIndex != android.durChapterIndex) {
                pendingHighlightJumpLocator = locator
                // The chapter opens at the locator's start position when one can be derived, else
                // at 0.
                val startPos = org.readium.r2.shared.publication.j_2.a(locator.locations)?.c() ?: 0
                android.openChapter(decorationAnchor.chapterIndex, startPos)
                return true
            }
            val chapter = android.curChapter
            if (chapter != null && isTranslationDecorationVisible(decorationAnchor)) {
                val targetPage = findTranslationDecorationPage(chapter, decorationAnchor)
                // A negative page means the decoration was not found in the current layout, so the
                // other resolution strategies below still get their turn.
                if (targetPage >= 0) {
                    android.skipToPage(targetPage)
                    emitCurrentLocator()
                    paginationListener?.onPageChanged(_currentLocator.value)
                    return true
                }
            }
        }
        // Coverage anchors are only honoured while translation-only highlighting is active.
        val coverageAnchor = translationHighlightCoverageAnchor(locator)
            ?.takeIf {
                translationSnapshot.enabled &&
                    it.mode == NativeTranslationHighlightCoverageMode.TRANSLATION_ONLY
            }
        if (coverageAnchor != null) {
            if (coverageAnchor.chapterIndex != android.durChapterIndex) {
                pendingHighlightJumpLocator = locator
                val startPos = org.readium.r2.shared.publication.j_2.a(locator.locations)?.c() ?: 0
                android.openChapter(coverageAnchor.chapterIndex, startPos)
                return true
            }
            val chapter = android.curChapter
            val targetPage = chapter?.let { findTranslationCoveragePage(it, coverageAnchor) } ?: -1
            if (targetPage >= 0) {
                android.skipToPage(targetPage)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }
        val codec = locatorCodec
        if (codec != null) {
            val pair = codec.decode(locator)
            if (pair != null) {
                val (chapterIndex, chapterPos) = pair
                val currentChapter = android.durChapterIndex
                Log.d(tag, "Navigator.go CODEC chapterIndex=$chapterIndex chapterPos=$chapterPos (cur=$currentChapter)")
                // When the target is next to the current page, the turn reuses the current page
                // animation instead of jumping without it.
                if (turnToAdjacentLocatorWithCurrentAnimation(chapterIndex, chapterPos, animated)) {
                    return true
                }
                if (chapterIndex != android.durChapterIndex) {
                    Log.d(tag, "Navigator.go → openChapter($chapterIndex, $chapterPos)")
                    android.openChapter(chapterIndex, chapterPos)
                } else {
                    val targetPage = android.curChapter?.getPageIndexByCharIndex(chapterPos) ?: 0
                    Log.d(tag, "Navigator.go → skipToPage($targetPage) chapterPos=$chapterPos")
                    android.skipToPage(targetPage)
                }
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }

        nativePageLocatorTarget(locator.locations.otherLocations, android.chapterCount)?.let { (chapterIndex, chapterPos) ->
            if (turnToAdjacentLocatorWithCurrentAnimation(chapterIndex, chapterPos, animated)) {
                return true
            }
            if (chapterIndex != android.durChapterIndex) {
                android.openChapter(chapterIndex, chapterPos)
            } else {
                android.skipToPage(android.curChapter?.getPageIndexByCharIndex(chapterPos) ?: 0)
            }
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
            return true
        }

        if (requiresCfiHighlightResolution(locator)) {
            resolveAndGoToCfiHighlight(locator, animated)
            return true
        }

        val chapterIndex = locator.locations.otherLocations["chapterIndex"]?.let { (it as? Number)?.toInt() }
        val charOffset = locator.locations.otherLocations["charOffsetInChapter"]?.let { (it as? Number)?.toInt() }
        val hasText = !locator.text.highlight.isNullOrEmpty()

        // Locator-derived chapterIndex and charOffset are used only when the locator has no
        // highlight text, both values are present and the index is within the loaded chapter
        // count; otherwise the href, and then the progression, decide the target.
        if (hasText || chapterIndex == null || charOffset == null || chapterIndex !in 0 until android.chapterCount) {
            if (!locator.href.d().isNullOrBlank() && locator.href.toString() != "placeholder") {
                val resolved = resolveChapterIndexFromLocator(locator)
                if (resolved != null) {
                    if (!locator.text.highlight.isNullOrEmpty()) {
                        val currentChapterIdx = android.durChapterIndex
                        if (resolved != currentChapterIdx) {
                            // Only the neighbouring chapters are laid out, so only they can be searched.
                            val chapterDelta = resolved - android.durChapterIndex
                            val targetChapter = when (chapterDelta) {
                                1 -> android.nextChapter
                                -1 -> android.prevChapter
                                else -> null
                            }
                            val targetContent = targetChapter?.content.orEmpty()
                            val localOffset = locateHighlightInChapter(targetContent, locator, targetChapter?.position)
                            if (localOffset >= 0 &&
                                turnToAdjacentLocatorWithCurrentAnimation(resolved, localOffset, animated)
                            ) {
                                return true
                            }
                            // Kept so the highlight can be searched again once the target chapter
                            // is laid out; the chapter opens at the found offset, or at 0 when it
                            // was not found.
                            pendingHighlightJumpLocator = locator
                            android.openChapter(resolved, localOffset.coerceAtLeast(0))
                        } else {
                            val chapter = android.curChapter
                            // With no laid-out pages the page turn is skipped but the locator is
                            // still emitted below.
                            if (chapter != null && chapter.pageSize > 0) {
                                val localOffset = locateHighlightInChapter(
                                    chapter.content,
                                    locator,
                                    chapter.position
                                )
                                if (localOffset >= 0) {
                                    val targetPage = chapter.getPageIndexByCharIndex(localOffset)
                                    if (turnToAdjacentLocatorWithCurrentAnimation(resolved, localOffset, animated)) {
                                        return true
                                    }
                                    android.skipToPage(targetPage)
                                } else {
                                    Log.w(tag, "Navigator.go highlight exact position unavailable in chapter=$resolved")
                                    // A highlight missing from the current chapter is reported as
                                    // a failed navigation rather than sending the reader to an
                                    // arbitrary page.
                                    return false
                                }
                            }
                        }
                        emitCurrentLocator()
                        paginationListener?.onPageChanged(_currentLocator.value)
                        return true
                    }
                    // A locator without highlight text goes to its progression within the resolved
                    // chapter, defaulting to the chapter start.
                    goToChapterProgression(resolved, locator.locations.progression ?: 0.0)
                    return true
                }
            }
            // Fall back to the progression within the current chapter.
            val currentChapter = android.curChapter ?: return false
            val progression = locator.locations.progression ?: 0.0
            val safeTotalPages = currentChapter.pageSize.coerceAtLeast(1)
            // Progression is scaled by page count and clamped to the last page, e.g. 0.5 over 7
            // pages gives page 3, and 1.0 gives page 6 rather than 7. A chapter with zero pages is
            // treated as one page.
            val targetPage = (progression * safeTotalPages).toInt().coerceIn(0, safeTotalPages - 1)
            if (turnToAdjacentPageWithCurrentAnimation(android.durChapterIndex, targetPage, animated)) {
                return true
            }
            android.skipToPage(targetPage)
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
            return true
        }

        if (chapterIndex != android.durChapterIndex) {
            // Remembered because the page for this offset can only be computed after the chapter
            // is laid out.
            pendingCharOffsetJump = charOffset
            android.openChapter(chapterIndex, charOffset)
        } else {
            val targetPage = android.curChapter?.getPageIndexByCharIndex(charOffset) ?: 0
            android.skipToPage(targetPage)
        }
        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        return true
    }

    override fun goBackward(animated: Boolean): Boolean {
        // Without an animated turn, or when it cannot run, the move falls back to an immediate
        // page step, and the locator is published only when a page actually changed.
        if (animated && turnPageWithCurrentAnimation(forward = false)) {
            return true
        }
        val moved = ReadBookHolder.moveToPrevPage()
        if (moved) {
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
        return moved
    }

    override fun goForward(animated: Boolean): Boolean {
        if (animated && turnPageWithCurrentAnimation(forward = true)) {
            return true
        }
        val moved = ReadBookHolder.moveToNextPage()
        if (moved) {
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
        return moved
    }

    fun goLeft(animated: Boolean): Boolean = goBackward(animated)

    fun goRight(animated: Boolean): Boolean = goForward(animated)

    fun goToChapterByTitle(title: String): Boolean {
        val normalizedTitle = title.trim()
        if (normalizedTitle.isEmpty()) return false
        val chapters = allChapters ?: return false
        // Titles compare after trimming both sides, and the first match wins when titles repeat.
        val index = chapters.indexOfFirst { it.title.trim() == normalizedTitle }
        if (index < 0) return false
        // An empty chapter (start == end) is skipped in favour of the next one.
        val targetIndex = chapters[index].let { chapter ->
            if (chapter.start != null &&
                chapter.end != null &&
                chapter.start == chapter.end &&
                index + 1 < chapters.size
            ) {
                index + 1
            } else {
                index
            }
        }
        return goToChapterProgression(targetIndex, 0.0)
    }

    fun goToChapterPageOffset(chapterIndex: Int, pageOffset: Int, targetDisplayPageIndex: Int): Boolean {
        val android = ReadBookHolder
        val chapterCount = android.chapterCount
        if (chapterIndex !in 0 until chapterCount) return false
        val targetPage = pageOffset.coerceAtLeast(0)
        // The seek starts before any navigation so the displayed page count stays stable while the
        // chapter changes; it is settled and ended here only when the target chapter is already
        // laid out.
        stablePageCountController.beginSeek(targetDisplayPageIndex)
        if (chapterIndex == android.durChapterIndex) {
            val chapter = android.curChapter
            if (chapter != null && chapter.pageSize > 0) {
                val safePage = targetPage.coerceIn(0, chapter.pageSize - 1)
                android.skipToPage(safePage)
                stablePageCountController.settleSeek(chapterIndex, safePage)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                // A page count update is emitted only when ending the interaction reports a
                // change.
                if (stablePageCountController.endInteraction()) {
                    _pageCountUpdates.tryEmit(Unit)
                }
                return true
            }
        }
        // The requested page cannot be clamped yet, so the raw non-negative offset waits for the
        // new chapter's layout, and any pending progression is cleared so it cannot override it.
        pendingChapterPageOffset = targetPage
        pendingChapterProgression = null
        android.openChapter(chapterIndex, 0)
        return true
    }

    fun goToChapterProgression(chapterIndex: Int, progressionInChapter: Double): Boolean {
        val android = ReadBookHolder
        val chapterCount = android.chapterCount
        if (chapterIndex !in 0 until chapterCount) return false
        val safeProgression = progressionInChapter.coerceIn(0.0, 1.0)
        if (chapterIndex == android.durChapterIndex) {
            val chapter = android.curChapter
            if (chapter != null && chapter.pageSize > 0) {
                // Same scaling as the fallback in go: 1.0 would index one past the end, so the
                // result is clamped to pageSize - 1.
                val targetOffset = (safeProgression * chapter.pageSize).toInt()
                    .coerceIn(0, chapter.pageSize - 1)
                android.skipToPage(targetOffset)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }
        // The progression is kept for when the chapter finishes loading, because its page count is
        // unknown until then; the chapter is opened at offset 0.
        pendingChapterProgression = safeProgression
        android.openChapter(chapterIndex, 0)
        return true
    }

    fun goToDisplayedPage(displayPageIndex: Int): Boolean {
        val target = stablePageCountController.resolveSeekTarget(displayPageIndex) ?: return false
        return goToChapterPageOffset(
            chapterIndex = target.chapterIndex,
            pageOffset = target.pageOffset,
            targetDisplayPageIndex = target.displayPageIndex
        )
    }

}
