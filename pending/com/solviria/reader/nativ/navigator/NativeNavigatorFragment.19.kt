package com.solviria.reader.nativ.navigator

import android.graphics.Rect
import android.os.Bundle
import androidx.fragment.app.FragmentFactory
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.link.LinkType
import com.solviria.reader.nativ.online.OnlineBookSource
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import kotlin.math.roundToInt
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication

class NativeNavigatorFragment(
    override val publication: Publication,
) : NavigatorFragment(), h_2, DecorableNavigator {

    companion object {
        private const val TXT_CHAPTER_CATALOG_FRAGMENT_PREFIX = "readium-txt-chapter-"

        internal enum class FootnotePopupDispatch {
            TABLE_HIT,
            ALT_FALLBACK,
            DEFAULT,
        }

        fun newInstance(
            publication: Publication,
            initialLocator: Locator?,
            bookFilePath: String? = null,
            onlineChapterSource: OnlineBookSource? = null,
        ): NativeNavigatorFragment {
            // The online source is set directly on the instance, not through the arguments bundle.
            val fragment = NativeNavigatorFragment(publication)
            fragment.setOnlineChapterSource(onlineChapterSource)
            val arguments = Bundle()
            // Null values are left out of the bundle, so readers of these keys must accept an
            // absent entry.
            if (initialLocator != null) {
                arguments.putParcelable(ARG_INITIAL_LOCATOR, initialLocator)
            }
            if (bookFilePath != null) {
                arguments.putString(ARG_BOOK_FILE_PATH, bookFilePath)
            }
            fragment.arguments = arguments
            return fragment
        }

        internal fun catalogHref(
            href: String,
            fragments: List<String>,
            highlight: String?,
        ): String? {
            // A pending highlight disables the catalog href, so null is returned even when a
            // fragment exists.
            if (highlight != null && highlight.isNotEmpty()) return null
            val fragment = fragments.firstOrNull { it.isNotBlank() } ?: return null
            if (href.isBlank() || href == "placeholder") return null
            // An href that already has a '#' keeps its own fragment and is returned unchanged.
            // Example: "c.txt" with fragment "f" becomes "c.txt#f".
            return if (!href.contains('#')) "$href#$fragment" else href
        }

        /**
         * Builds a factory around a publication with only placeholder metadata, used for fragment
         * restoration.
         */
        fun createDummyFactory(): FragmentFactory {
            val publication = Publication(
                Manifest(
                    metadata = Metadata("native-navigator-restoration")
                )
            )
            val factory = NativeNavigatorFactory(publication)
            return factory.createFragmentFactory(null)
        }

        private const val ARG_INITIAL_LOCATOR = "native_initial_locator"
        private const val ARG_BOOK_FILE_PATH = "native_book_file_path"

        @JvmStatic
        var activeReadView: ReadView? = null

        @JvmStatic
        var activeSelectionController: NativeSelectionController? = null

        internal fun initialChapterPosition(
            precisePosition: Int?,
            progression: Double,
            hasTextHighlight: Boolean,
            locatedHighlightPosition: Int?,
        ): Int? {
            // A precise position wins over everything else, even when a text highlight is present.
            precisePosition?.let { return it }
            if (hasTextHighlight) {
                // With a highlight, only a located non-negative position counts; progression is
                // ignored and null means the position is still unknown.
                return locatedHighlightPosition?.takeIf { it >= 0 }
            }
            // Without a highlight, only a progression of exactly 0.0 maps to the chapter start.
            // Any other value returns null.
            return if (progression == 0.0) 0 else null
        }

        internal fun initialNativeChapterIndex(
            explicitChapterIndex: Int?,
            locatorHref: String,
        ): Int? {
            // An explicit index takes precedence, and the href fragment is only parsed as a
            // fallback.
            return explicitChapterIndex ?: txtFragmentChapterIndex(locatorHref)
        }

        internal fun locatorPositionMatchesChapter(
            locatorPosition: Int?,
            chapterIndex: Int,
        ): Boolean {
            val chapterPosition = locatorPosition ?: return false
            // Locator positions are 1-based and chapter indices 0-based, so position 3 matches
            // chapter 2. Null or non-positive positions never match.
            return chapterPosition > 0 && chapterPosition - 1 == chapterIndex
        }

        internal fun isInitialChapterCallbackCurrent(
            expectedChapterIndex: Int,
            currentChapterIndex: Int,
        ): Boolean = expectedChapterIndex == currentChapterIndex

        internal fun nativePageLocatorTarget(
            otherLocations: Map<String, Any>,
            chapterCount: Int,
        ): Pair<Int, Int>? {
            val chapterIndex = (otherLocations["chapterIndex"] as? Number)?.toInt()
            val charOffsetInChapter = (otherLocations["charOffsetInChapter"] as? Number)?.toInt()
            if (chapterIndex == null || charOffsetInChapter == null) return null
            // Both values must be present, the chapter index must lie in [0, chapterCount) and the
            // offset must not be negative. Otherwise null is returned and the caller can't use the
            // target.
            if (chapterIndex !in 0 until chapterCount || charOffsetInChapter < 0) return null
            return chapterIndex to charOffsetInChapter
        }

        internal fun shouldFallbackUnresolvedInternalLink(
            linkType: LinkType,
            targetResolved: Boolean,
        ): Boolean {
            return linkType == LinkType.Internal && !targetResolved
        }

        internal fun resolveFootnotePopupDispatch(
            linkType: LinkType,
            forceMode: FootnoteForceMode,
            tableWouldHit: Boolean,
            inlineFootnoteHtml: String?,
            hrefIsShared: Boolean = false,
        ): FootnotePopupDispatch = when {
            // 非 FootnotePopup 永远默认；强制跳转必须不拦截链接。
            linkType != LinkType.FootnotePopup -> FootnotePopupDispatch.DEFAULT
            forceMode == FootnoteForceMode.ALWAYS_JUMP -> FootnotePopupDispatch.DEFAULT
            // 共用 href 优先识别为脚注。
            hrefIsShared && inlineFootnoteHtml?.isNotBlank() == true -> FootnotePopupDispatch.ALT_FALLBACK
            // 表格优先于脚注二次命中。
            tableWouldHit -> FootnotePopupDispatch.TABLE_HIT
            // 表格未命中但脚注内容可用：备用脚注路径。
            inlineFootnoteHtml?.isNotBlank() == true -> FootnotePopupDispatch.ALT_FALLBACK
            // AUTO/ALWAYS_POPUP 且无可用脚注内容：默认处理。
            else -> FootnotePopupDispatch.DEFAULT
        }

        internal fun estimatedRestoredChapterPageCount(
            restoredPageIndex: Int,
            savedProgression: Double,
            loadedPageCount: Int,
        ): Int {
            val loadedPages = loadedPageCount.coerceAtLeast(1)
            // An index of zero or less, or a progression outside the open range (0, 1), can't give
            // an estimate, so the loaded count, at least 1, is used as it stands.
            if (restoredPageIndex <= 0 || savedProgression <= 0.0 || savedProgression >= 1.0) {
                return loadedPages
            }
            // Page count is estimated as restored page index divided by saved progression, never
            // below the loaded count. Example: page 30 at progression 0.25 gives 120; with 150
            // pages loaded it returns 150.
            return (restoredPageIndex / savedProgression).roundToInt().coerceAtLeast(loadedPages)
        }

        internal fun splitCatalogHref(href: String): Pair<String, String> {
            val hashIndex = href.indexOf('#')
            if (hashIndex >= 0) {
                return href.substring(0, hashIndex) to href.substring(hashIndex + 1)
            }
            // 兼容被编码为 %23 的 #，截取时跳过这三个字符。
            val legacyHashIndex = href.indexOf("%23readium-txt-chapter-", ignoreCase = true)
            if (legacyHashIndex >= 0) {
                // Skips the three characters of "%23" so the fragment starts at the chapter
                // prefix. Example: "a.txt%23readium-txt-chapter-4" gives "a.txt" and
                // "readium-txt-chapter-4".
                return href.substring(0, legacyHashIndex) to href.substring(legacyHashIndex + 3)
            }
            return href to ""
        }

        internal fun displayChapterTitle(rawTitle: String): String = rawTitle.trim()

        internal fun txtFragmentChapterIndex(hrefOrFragment: String): Int? {
            // With no '#', the whole string is treated as the fragment, so both full hrefs and
            // bare fragments are accepted.
            val fragment = hrefOrFragment.substringAfter('#', hrefOrFragment)
            if (!fragment.startsWith(TXT_CHAPTER_CATALOG_FRAGMENT_PREFIX)) return null
            // Returns null when the suffix isn't an integer, for example "readium-txt-chapter-x".
            return fragment.removePrefix(TXT_CHAPTER_CATALOG_FRAGMENT_PREFIX).toIntOrNull()
        }

        internal fun txtCatalogTargetListIndex(
            fragment: String,
            chapterIndices: List<Int>,
        ): Int? {
            val chapterIndex = txtFragmentChapterIndex(fragment) ?: return null
            // Maps a chapter number to its position in the list. The first match wins on
            // duplicates, and an absent chapter gives null.
            return chapterIndices.indexOf(chapterIndex).takeIf { it >= 0 }
        }

    }

    data class FootnoteContent(
        val html: String,
        val title: String?,
        val sourceXhtmlHref: String,
    )

    internal enum class FootnoteForceMode {
        AUTO,
        ALWAYS_POPUP,
        ALWAYS_JUMP,
    }

    private data class PendingSearchHighlight(
        val chapterIndex: Int,
        val query: String,
        val textBefore: String,
        val ordinalInHref: Int,
        val charOffsetInChapter: Int = -1,
    )

    interface PaginationListener {
        fun onPageLoaded() {}

        fun onPageChanged(locator: Locator) {}

        fun onTableOfContentsChanged() {}

        fun onOnlineChapterNavigationState(state: OnlineChapterNavigationState) {}
    }

    interface Listener {
        fun onExternalLink(url: String) {}

        fun onFootnoteActivated(content: FootnoteContent, anchorRect: Rect) {}

        fun onFootnoteJumped(fromLocator: Locator, toLocator: Locator) {}

        fun onSelection(data: NativeSelectionAdapter.EnhancedSelectionData) {}

        fun onSelectionCancelled() {}

        fun onSelectionMenuTransientDismiss() {}

        fun onDecorationActivated(decorationId: String, locator: Locator, columnRect: Rect) {}

        fun onInitialContentLoadFailed() {}
    }

    enum class PageAnimation {
        COVER,
        SLIDE,
        SIMULATION,
        SCROLL,
        NO_ANIM,
    }

    private var bookFilePath: String? = null

    private var initialLocator: Locator? = null

    private var onlineChapterSource: OnlineBookSource? = null

    override fun go(link: Link, animated: Boolean): Boolean =
        goToHref(link.f().toString(), animated)

    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
    }

    override fun removeDecorationListener(listener: DecorableNavigator.Listener) {}
}
