package com.solviria.reader.nativ.navigator

import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.config.HeaderFooterColorProvider
import app.config.LinkColorProvider
import app.input.InputListener
import app.model.ReadBook2
import app.tokenizer.SentenceTokenizer
import app.translation.NativeTranslationViewport
import app.translation.TranslationParagraph
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.m_2
import kotlinx.coroutines.flow.n_2
import kotlinx.coroutines.launch
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.k_2
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.tokenizer.TextUnit

class NativeNavigatorFragment : NavigatorFragment(), h_2, a_2 {

    private val _currentLocator: n_2<Locator>
    private val stablePageCountController: StablePageCountController
    private val _pageCountUpdates: m_2<Unit>
    private var viewportRelayoutJob: Job? = null

    private var locatorCodec: NativeLocatorCodec? = null
    var listener: Listener? = null
    private var readView: ReadView? = null
    private val inputListeners: MutableList<InputListener> = mutableListOf()
    private var allChapters: List<BookChapter>? = null
    private val translationParagraphsByChapter = ConcurrentHashMap<Int, List<TranslationParagraph>>()
    private val translationChapterSources = ConcurrentHashMap<Int, TranslationChapterSource>()
    private val translationSourceRevision = AtomicLong(0)
    private val preparedTranslationLanguagesByChapter = ConcurrentHashMap<Int, Pair<String, String>>()

    private val viewportLayoutListener =
        View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val width = right - left
            val height = bottom - top
            // Relayout only when the viewport has a real, changed size.
            if (width > 0 && height > 0 && (width != oldRight - oldLeft || height != oldBottom - oldTop)) {
                // Only the latest size matters; an earlier pending relayout is cancelled so rapid
                // size changes lead to one refresh.
                viewportRelayoutJob?.cancel()
                viewportRelayoutJob = viewLifecycleOwner.lifecycleScope.launch {
                    // The launched block may run after the view was detached; refreshing then
                    // would lay out a view that is no longer shown.
                    if (view.isAttachedToWindow) {
                        readView?.refreshLayout()
                    }
                }
            }
        }

    private fun NativeSelectionAdapter.wireListener() {
        setListener(object : NativeSelectionAdapter.SelectionListener {
            override fun onSelection(data: NativeSelectionAdapter.EnhancedSelectionData) {
                this@NativeNavigatorFragment.listener?.onSelection(data)
            }

            override fun onSelectionCancelled() {
                this@NativeNavigatorFragment.listener?.onSelectionCancelled()
            }

            override fun onSelectionMenuTransientDismiss() {
                this@NativeNavigatorFragment.listener?.onSelectionMenuTransientDismiss()
            }
        })
    }

    override fun addInputListener(listener: InputListener) {
        this.inputListeners.add(listener)
    }

    override suspend fun applyDecorations(decorations: List<Decoration>, group: String) {
        // Groups not listed here are ignored.
        when (group) {
            "underlines" -> applyHighlightDecorations(decorations, group)
            "tts_utterance" -> applyTtsUtteranceDecorations(decorations)
            "tts_token" -> applyTtsTokenDecorations(decorations)
            "note" -> applyHighlightDecorations(decorations, group)
            "search_content" -> applySearchDecorations(decorations)
        }
    }

    /**
     * Applies the reading colors and background, refreshing the reader views
     * according to what changed.
     */
    fun applyReadingBackground(
        textColor: Int,
        linkColor: Int,
        bgColor: Int,
        background: Drawable?,
        headerFooterTextColor: Int,
        backgroundTintAlpha: Float,
        backgroundBlurRadius: Float,
        refreshContent: Boolean,
        refreshThemeStyles: Boolean
    ) {
        // The changed flags must be computed before the providers are overwritten below; after the
        // writes every comparison would report no change.
        val textColorChanged = LinkColorProvider.textColor != textColor
        val linkColorChanged = LinkColorProvider.linkColor != linkColor
        val themeColorsChanged = textColorChanged || linkColorChanged || refreshThemeStyles
        val headerColorChanged = HeaderFooterColorProvider.headerFooterTextColor != headerFooterTextColor
        // Compared by reference: a new Drawable instance counts as a new background even if it
        // draws the same image.
        val backgroundSourceUnchanged = LinkColorProvider.background === background
        // The stored radius is always non-negative, so the incoming value is coerced the same way
        // before comparing; otherwise a negative input would look like a change on every call.
        val blurUnchanged = LinkColorProvider.backgroundBlurRadius ==
                backgroundBlurRadius.coerceAtLeast(0f)
        LinkColorProvider.textColor = textColor
        LinkColorProvider.linkColor = linkColor
        LinkColorProvider.bgColor = bgColor
        LinkColorProvider.background = background
        HeaderFooterColorProvider.headerFooterTextColor = headerFooterTextColor
        // Alpha is stored as a whole percentage, e.g. 0.456 becomes 45 and 1.7 becomes 100.
        LinkColorProvider.backgroundTintAlpha =
            (backgroundTintAlpha.coerceIn(0f, 1f) * 100).toInt()
        LinkColorProvider.backgroundBlurRadius = backgroundBlurRadius.coerceAtLeast(0f)
        // The colors are stored even without a view, so a later view picks them up; only the
        // refresh is skipped.
        val readView = this.readView ?: return
        readView.run {
            if (backgroundSourceUnchanged && blurUnchanged) {
                updateBackgroundAndCover()
            } else {
                updateBackground()
            }
            if (textColorChanged || headerColorChanged) {
                if (refreshContent) {
                    this.refreshContent()
                } else {
                    updatePages()
                }
            }
            // Theme color changes invalidate cached pages, so the page index is reset and the
            // cache dropped before relayout.
            if (themeColorsChanged) {
                setPageIndex(0, false)
                resetPageCache()
                refreshLayout()
            }
        }
        // After a full content refresh with new theme colors, the page is re-jumped so the reader
        // lands back on the current position.
        if (refreshContent && themeColorsChanged) {
            ReadBook2.callBack?.jumpToPage()
        }
    }

    fun beginPageDisplayInteraction() {
        stablePageCountController.beginInteraction()
    }

    override suspend fun canAutoNavigateTo(locator: Locator): Boolean {
        return super<h_2>.canAutoNavigateTo(locator)
    }

    fun cancelPageDisplayInteraction() {
        // Page count listeners are notified only when cancelling actually changed the state.
        if (stablePageCountController.cancelInteraction()) {
            _pageCountUpdates.a(Unit)
        }
    }

    fun chapterPageCount(chapterIndex: Int): Int =
        stablePageCountController.chapterPageCount(chapterIndex)

    /**
     * Every missing piece (no chapters, index out of range, no title) yields an empty string
     * rather than null.
     */
    fun chapterTitleAt(index: Int): String {
        val chapters = allChapters ?: return ""
        val chapter = chapters.getOrNull(index) ?: return ""
        val title = chapter.title ?: return ""
        return displayChapterTitle(title) ?: ""
    }

    fun chapterTitleAtDisplayedPage(displayPageIndex: Int): String {
        val target = stablePageCountController.resolveSeekTarget(displayPageIndex)
            ?: return ""
        val chapterFallback = chapterTitleAt(target.chapterIndex)
        val textChapter = listOfNotNull(
            ReadBook2.prevTextChapter,
            ReadBook2.curTextChapter,
            ReadBook2.nextTextChapter,
        ).firstOrNull { it.position == target.chapterIndex } ?: return chapterFallback
        val pages = textChapter.pagesSnapshot()
        if (pages.isEmpty()) return chapterFallback
        // Int.MAX_VALUE as pageOffset means "last page of the chapter", which may not be known
        // until the chapter is laid out; any other offset is clamped into the pages that exist
        // now.
        val pageIndex = if (target.pageOffset == Int.MAX_VALUE) {
            pages.lastIndex
        } else {
            target.pageOffset.coerceIn(0, pages.lastIndex)
        }
        // The source range start is preferred over the page's chapterPosition when the page maps
        // to one.
        val sourceStart = sourceRangeOfPage(pages[pageIndex])?.first
            ?: pages[pageIndex].chapterPosition
        return NativeTocTitleResolver.resolve(
            tocTitleAnchors(),
            target.chapterIndex,
            sourceStart
        )?.let { displayChapterTitle(it) } ?: chapterFallback
    }

    fun clearTranslationChapterCache() {
        // The revision is bumped before the maps are cleared, so work started against the old
        // sources can tell its results are stale.
        translationSourceRevision.incrementAndGet()
        translationChapterSources.clear()
        translationParagraphsByChapter.clear()
        preparedTranslationLanguagesByChapter.clear()
    }

    override suspend fun compareLocatorsWhenSamePage(locator: Locator, locator1: Locator): Boolean {
        // Two locators count as the same page only when both href and progression match exactly.
        return if (locator.href == locator1.href &&
            locator.locations.progression == locator1.locations.progression
        )
            true
        else false
    }

    fun createSentenceContextAt(
        chapterIndex: Int,
        chapterPosition: Int,
        selectionLength: Int,
        language: org.readium.r2.shared.util.Language?
    ): NativeSentenceContext? {
        // Sentence context is built only from the chapter currently loaded; a selection from
        // another chapter returns null instead of using the wrong text.
        if (chapterIndex != ReadBook2.durChapterIndex) {
            Log.w(
                "NativeTTS",
                "createSentenceContextAt: chapter changed, selection=$chapterIndex " +
                    "current=${ReadBook2.durChapterIndex}"
            )
            return null
        }
        val chapter = ReadBook2.curTextChapter ?: return null
        val content = chapter.content
        if (content.isEmpty()) return null

        // Clamp the selection into the chapter text and find the sentence that contains it.
        val selectionPosition = chapterPosition.coerceIn(0, content.lastIndex)
        val sentenceRange = SentenceTokenizer(TextUnit.Sentence, language)
            .tokenize(content)
            .firstOrNull { selectionPosition in it.first..it.last }
            ?: return null
        val contextRange = resolveSentenceTextContext(
            content,
            sentenceRange,
            selectionPosition,
            selectionLength
        ) ?: return null

        // Without a codec the current locator is used as the base, so the locator then carries the
        // current position's href with the sentence's progression and text.
        val contentLocator = locatorCodec?.encode(chapterIndex, contextRange.sentenceStartInChapter)
            ?: _currentLocator.value
        // Progression is the sentence start over the chapter length, e.g. a sentence starting at
        // 250 in a 1000-character chapter gives 0.25. The content is non-empty here, so the
        // division is never by zero.
        val totalProgression = contextRange.sentenceStartInChapter.toDouble() / content.length
        // Up to 50 characters before and after the sentence go into the locator text; near the
        // chapter edges the window is clipped, so before or after can be shorter or empty.
        val before = content.substring(
            (contextRange.sentenceStartInChapter - 50).coerceAtLeast(0),
            contextRange.sentenceStartInChapter
        )
        val after = content.substring(
            contextRange.sentenceEndExclusiveInChapter,
            (contextRange.sentenceEndExclusiveInChapter + 50).coerceAtMost(content.length)
        )
        val contentText = contextRange.sentence

        val locator = contentLocator.copy(
            locations = contentLocator.locations.copy(progression = totalProgression.toDouble()),
            text = Locator.Text(
                before = before,
                highlight = contentText,
                after = after
            )
        )

        return NativeSentenceContext(
            contentText,
            contextRange.sentenceStartInChapter,
            contextRange.sentenceEndExclusiveInChapter,
            contextRange.selectedTextStartInSentence,
            locator
        )
    }

    fun createSentenceLocatorAt(
        chapterIndex: Int,
        chapterPosition: Int,
        language: org.readium.r2.shared.util.Language?
    ): Locator? = createSentenceContextAt(chapterIndex, chapterPosition, 1, language)?.locator

    fun createSourceParagraphStartLocator(
        chapterIndex: Int,
        paragraphIndex: Int,
        language: org.readium.r2.shared.util.Language?
    ): Locator? {
        // Returns null unless the requested chapter is the one currently loaded.
        if (chapterIndex != ReadBook2.durChapterIndex) return null
        val chapter = ReadBook2.curTextChapter ?: return null
        val chapterPosition = sourceParagraphStart(chapterIndex, paragraphIndex) ?: return null
        return createSentenceLocator(chapter, chapterIndex, chapterPosition, language)
    }

    fun currentChapterPageMetrics(chapterIndex: Int): Pair<Int, Int> {
        // For a chapter other than the current one, the page is reported as 1 of its stable count,
        // at least 1.
        if (chapterIndex != ReadBook2.durChapterIndex) {
            val pageCount = chapterPageCount(chapterIndex).coerceAtLeast(1)
            return 1 to pageCount
        }
        val chapter = ReadBook2.curTextChapter
        // A completed chapter's own page size is exact; while still laying out, the stable count
        // is used but never less than the pages already built.
        val pageCount = if (chapter?.isCompleted == true) {
            chapter.pageSize.coerceAtLeast(1)
        } else {
            chapterPageCount(chapterIndex).coerceAtLeast(chapter?.pageSize ?: 1)
        }
        // The page index is clamped so the result is always within 1..pageCount, 1-based.
        val pageIndex = ReadBook2.durPageIndex.coerceIn(0, pageCount - 1)
        return pageIndex + 1 to pageCount
    }

    fun currentTranslationViewport(): NativeTranslationViewport {
        val chapterIndex = ReadBook2.durChapterIndex
        val visibleIndices = readView?.curPage?.contentTextView
            ?.getVisibleParagraphIndices(chapterIndex)
            ?: emptySet()
        return NativeTranslationViewport(
            translationParagraphsByChapter[chapterIndex].orEmpty(),
            visibleIndices
        )
    }

    fun currentVisiblePageRange(): NativeVisiblePageRange? {
        val textChapter = ReadBook2.curTextChapter ?: return null
        val page = textChapter.pagesSnapshot().getOrNull(ReadBook2.durPageIndex) ?: return null
        val range = sourceRangeOfPage(page)
        val start = (range?.first ?: page.chapterPosition).coerceAtLeast(0)
        // The range end is exclusive, so the reported last index is end - 1, but never before
        // start, so an empty page yields start..start.
        val exclusiveEnd = range?.second ?: (page.chapterPosition + page.charSize)
        return NativeVisiblePageRange(
            ReadBook2.durChapterIndex.coerceAtLeast(0),
            start,
            (exclusiveEnd - 1).coerceAtLeast(start)
        )
    }

    fun decodeCfiRange(cfi: String): k_2? = locatorCodec?.decodeRangeCfi(cfi)

}
