package com.solviria.reader.nativ.navigator

import android.graphics.Rect
import android.net.Uri
import android.util.Log
import anchors.AnchorTable
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.link.LinkType
import com.solviria.reader.nativ.online.OnlineBookSource
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import com.solviria.reader.nativ.search.NativeSearchService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.j_2
import reading.ReadBookHolder
import app.translation.NativeTranslationSnapshot
import app.translation.TranslationParagraph

class NativeNavigatorFragment : NavigatorFragment, h_2, a_2 {

    var listener: Listener? = null
    var locatorCodec: NativeLocatorCodec? = null
    var menuExpandedProvider: (() -> Boolean)? = null
    var nativeSearchService: NativeSearchService? = null
    var onMenuToggleRequested: (() -> Unit)? = null
    var onPrepareInitialTranslationChapter:
        (suspend (List<TranslationParagraph>, NativeTranslationSnapshot) -> NativeTranslationSnapshot)? = null
    var onTranslationLayoutSnapshot: (suspend () -> NativeTranslationSnapshot)? = null
    var onTranslationRetryRequested: ((String) -> Unit)? = null
    var onTranslationViewportSettled: (() -> Unit)? = null
    var onUserTouchStateChanged: ((Boolean) -> Unit)? = null
    var onUserVerticalScroll: (() -> Unit)? = null
    private var onlineChapterSource: OnlineBookSource? = null
    var paginationListener: PaginationListener? = null
    private var pendingTocFragment: String? = null
    var readView: ReadView? = null
    var footnoteForceMode: FootnoteForceMode = FootnoteForceMode.AUTO
    private val _currentLocator: MutableStateFlow<Locator>
    override val currentLocator: StateFlow<Locator>
    var nativeTableOfContents: List<Link> = emptyList()
    private val stablePageCountController: StablePageCountController

    enum class FootnoteForceMode {
        AUTO,
        ALWAYS_POPUP,
        ALWAYS_JUMP,
    }

    interface PaginationListener {
        fun onOnlineChapterNavigationState(state: OnlineChapterNavigationState) {}

        fun onPageChanged(locator: Locator) {}

        fun onPageLoaded() {}

        fun onTableOfContentsChanged() {}
    }

    fun dispatchLinkClick(
        anchorTable: AnchorTable?,
        linkType: LinkType,
        rawHref: String,
        fromChapter: Int,
        anchorRect: Rect,
    ) {
        val onlineChapterSource = this.onlineChapterSource
        val htmlChapter = getTextChapterByIndex(fromChapter)?.htmlChapter
        if (onlineChapterSource != null && htmlChapter != null) {
            val targetHref = rawHref.substringBefore('#')
            // Fragments are stripped on both sides, so a link within the same file stays in
            // fromChapter without a catalog lookup.
            val targetChapter = if (targetHref == htmlChapter.href.substringBefore('#')) {
                fromChapter
            } else {
                onlineChapterSource.catalog.chapters.indexOfFirst { it.href.substringBefore('#') == targetHref }
            }
            // indexOfFirst returns -1 when no catalog chapter matches; such links fall through to
            // the anchor-table handling below.
            if (targetChapter >= 0) {
                // Fragment is URL-decoded so it matches the keys of anchorPositions.
                val fragment = Uri.decode(rawHref.substringAfter('#', ""))
                val anchorPos = getTextChapterByIndex(targetChapter)
                    ?.htmlChapter
                    ?.anchorIndex
                    ?.anchorPositions
                    ?.get(fragment)
                // A blank fragment or a known anchor opens directly; a missing anchor position
                // means the target chapter's layout is not ready yet.
                if (fragment.isNotBlank() && anchorPos == null) {
                    // 锚点尚不可用：记下片段，先打开目标章节
                    pendingTocFragment = fragment
                    ReadBookHolder.openChapter(targetChapter, 0)
                } else {
                    // A link without a fragment opens the target chapter at position 0.
                    openResolvedPosition(targetChapter, anchorPos ?: 0)
                    emitCurrentLocator()
                    paginationListener?.onPageChanged(_currentLocator.value)
                }
                return
            }
        }
        if (linkType == LinkType.External) {
            listener?.onExternalLink(rawHref)
            return
        }
        // 按强制模式改写脚注链接的类型
        val type = when (footnoteForceMode) {
            FootnoteForceMode.AUTO -> linkType
            FootnoteForceMode.ALWAYS_POPUP -> when (linkType) {
                LinkType.FootnoteJump, LinkType.FootnotePopup -> LinkType.FootnotePopup
                else -> linkType
            }
            FootnoteForceMode.ALWAYS_JUMP -> when (linkType) {
                LinkType.FootnoteJump, LinkType.FootnotePopup -> LinkType.FootnoteJump
                else -> linkType
            }
        }
        val resolution = anchorTable?.resolve(fromChapter, rawHref, type)
        // Runs before the null check, so an unresolved internal link can still navigate by href.
        if (shouldFallbackUnresolvedInternalLink(type, resolution != null)) {
            goToHref(rawHref, false)
            return
        }
        if (resolution == null) return
        when (resolution) {
            is AnchorTable.Resolution.External -> {
                listener?.onExternalLink(resolution.href)
            }
            is AnchorTable.Resolution.Footnote -> {
                listener?.onFootnoteActivated(
                    FootnoteContent(resolution.footnote.id, resolution.footnote.html, resolution.footnote.title),
                    anchorRect,
                )
            }
            is AnchorTable.Resolution.FootnoteJump -> {
                // The starting locator is captured before navigation so the listener gets both
                // ends of the jump.
                val from = _currentLocator.value
                val to = locatorFromChapterPos(resolution.chapterIndex, resolution.chapterPos)
                listener?.onFootnoteJumped(from, to)
                // Each jump branch emits the new locator before notifying paginationListener, so
                // onPageChanged reads the updated value.
                openResolvedPosition(resolution.chapterIndex, resolution.chapterPos)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
            }
            is AnchorTable.Resolution.Internal -> {
                openResolvedPosition(resolution.chapterIndex, resolution.chapterPos)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
            }
        }
    }

    fun displayedGlobalPageIndex(locator: Locator): Int {
        // A chapter index outside [0, chapterCount) in the locator falls back to the current
        // chapter, clamped to at least 0.
        val chapterIndex = j_2.a(locator.locations)
            ?.a()
            ?.takeIf { it >= 0 && it < ReadBookHolder.chapterCount() }
            ?: ReadBookHolder.chapterIndex().coerceAtLeast(0)
        val isCurrent = chapterIndex == ReadBookHolder.chapterIndex()
        val chapter = ReadBookHolder.currentChapter().takeIf { isCurrent }
        val completed = chapter != null && chapter.isCompleted
        // Only the current, fully laid-out chapter supplies its real page count; others use
        // chapterPageCount. Both are floored at 1 so pageCount - 1 is never negative.
        val pageCount = if (completed) {
            chapter!!.pageSize.coerceAtLeast(1)
        } else {
            chapterPageCount(chapterIndex).coerceAtLeast(1)
        }
        // 非当前章节按 progression 估算页码
        val pageIndex = if (isCurrent) {
            ReadBookHolder.pageIndex().coerceIn(0, pageCount - 1)
        } else {
            // For example, progression 0.5 over 10 pages gives page 5; progression 1.0 is clamped
            // to the last page, 9.
            val progression = locator.locations.progression?.coerceIn(0.0, 1.0) ?: 0.0
            (progression * pageCount).toInt().coerceIn(0, pageCount - 1)
        }
        // Raw index and count go through stablePageCountController, which also receives whether
        // the layout is complete.
        return stablePageCountController.displayPageIndex(chapterIndex, pageIndex, pageCount, completed)
    }

    override suspend fun firstVisibleElementLocator(): Locator {
        val textChapter = ReadBookHolder.currentChapter()
        if (textChapter == null) {
            Log.d("NativeTTS", "firstVisibleElementLocator: curTextChapter=null, returning _currentLocator")
            return _currentLocator.value
        }
        val pageSize = textChapter.pageSize
        // A chapter with no pages yet cannot be indexed, so the last emitted locator is returned.
        if (pageSize <= 0) {
            Log.d("NativeTTS", "firstVisibleElementLocator: pageSize<=0, returning _currentLocator")
            return _currentLocator.value
        }
        // Clamping keeps a stale page index inside the chapter's pages after a relayout.
        val pageIndex = ReadBookHolder.pageIndex().coerceIn(0, textChapter.pages.lastIndex)
        val page = textChapter.pages[pageIndex]
        // 优先取第一行正文，找不到时再接受译文行
        val line = page.lines.firstOrNull {
            !it.isTitle && !it.isTranslation && !it.isTranslationIndicatorLine
        } ?: page.lines.firstOrNull {
            !it.isTitle && !it.isTranslationIndicatorLine
        }

        // A negative source position means none, so the page start is used instead.
        val safeChapterPos = line?.sourceChapterPosition
            ?.takeIf { it >= 0 }
            ?: page.chapterPosition
        Log.d("NativeTTS", "firstVisibleElementLocator: pageIdx=$pageIndex chapterPos=$safeChapterPos" +
                " chapterIndex=${ReadBookHolder.chapterIndex()}")
        val locatorCodec = this.locatorCodec
        if (locatorCodec != null) {
            val locator = locatorCodec.encode(ReadBookHolder.chapterIndex(), safeChapterPos)
            Log.d("NativeTTS", "firstVisibleElementLocator: codec.encode result=${locator?.toJSON()}")
            // A null codec result falls through to the last emitted locator.
            if (locator != null) return locator
        } else {
            Log.d("NativeTTS", "firstVisibleElementLocator: codec=null")
        }
        Log.d("NativeTTS", "firstVisibleElementLocator: returning _currentLocator=${_currentLocator.value.toJSON()}")
        return _currentLocator.value
    }

    override suspend fun firstVisibleFullySentenceLocator(): Locator {
        // 滚动模式下优先使用朗读位置（需其章节已加载）
        val readAloudPos = if (isScrollMode()) {
            readView?.readAloudPos?.takeIf {
                ReadBookHolder.textChapterAt(it.first - ReadBookHolder.chapterIndex()) != null
            }
        } else {
            null
        }
        val chapterIndex = readAloudPos?.first ?: ReadBookHolder.chapterIndex()
        val _textChapter = ReadBookHolder.textChapterAt(chapterIndex - ReadBookHolder.chapterIndex())
        if (_textChapter == null) {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: curTextChapter=null, returning _currentLocator")
            return _currentLocator.value
        }
        val pageSize = _textChapter.pageSize
        if (pageSize <= 0) {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: pageSize<=0, returning _currentLocator")
            return _currentLocator.value
        }
        // Sentence and page lookups need a finished layout, so a partial chapter falls back to the
        // last emitted locator.
        if (!_textChapter.isCompleted) {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: layout incomplete, returning _currentLocator")
            return _currentLocator.value
        }
        val pageIndex = if (readAloudPos != null) {
            val readAloudLine = readAloudPos.second
            // Prefers the source position of the read-aloud line, so a translation line maps back
            // to a page of the original text.
            _textChapter.getPageIndexByCharIndex(
                readAloudLine.sourceChapterPosition.takeIf { it >= 0 } ?: readAloudLine.chapterPosition
            ).coerceIn(0, _textChapter.pages.lastIndex)
        } else {
            ReadBookHolder.pageIndex().coerceIn(0, _textChapter.pages.lastIndex)
        }
        val page = _textChapter.pages[pageIndex]
        val firstFullyVisibleLine = readAloudPos?.second ?: page.lines.firstOrNull {
            !it.isTitle && !it.isTranslationIndicatorLine
        }
        // 译文行回到其原文段落开头；否则用原文位置，再退回行位置与页位置
        val sentenceStart = firstFullyVisibleLine
            ?.takeIf { it.isTranslation }
            ?.sourceParagraphIdx
            ?.takeIf { it >= 0 }
            ?.let { sourceParagraphStart(chapterIndex, it) }
            ?: firstFullyVisibleLine?.sourceChapterPosition?.takeIf { it >= 0 }
            ?: firstFullyVisibleLine?.chapterPosition
            ?: page.chapterPosition
        val content = _textChapter.content
        val textLen = content.length
        val sentence = createSentenceLocator(
            textChapter = _textChapter,
            chapterIndex = chapterIndex,
            chapterPosition = sentenceStart,
            language = publication.metadata.language,
        )
        if (sentence != null) {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: sentence=${sentence.text.highlight?.take(30)}")
            return sentence
        }

        // NOTE: 构建 fallback locator，注入 before/highlight 文本
        val before = if (sentenceStart > 0) {
            // Takes up to 50 characters ending just before sentenceStart, clamped at the chapter
            // start; e.g. sentenceStart=30 gives content[0,30).
            content.substring((sentenceStart - 50).coerceAtLeast(0), sentenceStart)
        } else {
            ""
        }
        // With no visible line, assume a 100-character highlight; end is clamped to the content
        // length so substring cannot overrun.
        val effectiveCharSize = firstFullyVisibleLine?.charSize ?: 100
        val end = (sentenceStart + effectiveCharSize).coerceAtMost(textLen)
        val highlight = content.substring(sentenceStart, end)
        // NOTE: 计算 progression
        val progression = if (textLen > 0) {
            (sentenceStart.toDouble() / textLen).coerceIn(0.0, 1.0)
        } else 0.0

        Log.d("NativeTTS", "firstVisibleFullySentenceLocator: scroll=${isScrollMode()}" +
                " chapterIndex=$chapterIndex pageIdx=$pageIndex" +
                " chapterPos=$sentenceStart contentLen=$textLen progression=$progression" +
                " before=${before.takeLast(20)} highlight=${highlight.take(30)}")

        val locatorCodec = this.locatorCodec
        if (locatorCodec != null) {
            val codecLoc = locatorCodec.encode(chapterIndex, sentenceStart)
            if (codecLoc != null) {
                // The codec locator keeps its own href and type, but progression and text are
                // replaced with the values computed here so both result paths carry the same
                // fields.
                val withText = codecLoc.copy(
                    locations = codecLoc.locations.copy(progression = progression),
                    text = Locator.Text(before, highlight)
                )
                Log.d("NativeTTS", "firstVisibleFullySentenceLocator: codec result=${withText.toJSON()}")
                return withText
            }
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: codec.encode returned null")
        } else {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: codec=null")
        }
        // Without a codec result, the last emitted locator is reused with only progression and
        // text swapped, so its href may belong to the previously emitted position.
        val resultLoc = _currentLocator.value.copy(
            locations = _currentLocator.value.locations.copy(progression = progression),
            text = Locator.Text(before, highlight)
        )
        Log.d("NativeTTS", "firstVisibleFullySentenceLocator: fallback result=${resultLoc.toJSON()}")
        return resultLoc
    }

}
