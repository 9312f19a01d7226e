/*
 * Finds which chapter link holds the reader's current position in EPUB and TXT publications, steps
 * to the next or previous chapter, snaps near-end progress to complete, and picks a content
 * language code. Chapter lookups search the depth-first flattened reading order first and fall
 * back to the top-level table of contents when nothing usable is found. EPUB links are matched by
 * href without fragment, and when several links share one file the locator's CFI is compared with
 * each fragment's CFI taken from the navigator fragment's DOM. TXT lookup matches a chapter index
 * property instead.
 */
package com.solviria.app.reader.utils.extensions

import org.readium.r2.shared.publication.html.packagePath
import org.readium.r2.shared.publication.html.partialCfi
import org.readium.r2.shared.publication.txt.chapterIndex
import com.solviria.app.reader.utils.ReaderLanguageResolver
import app.log.ReaderLogger
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Href
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.positions
import org.readium.r2.shared.util.cfi.CFIUtil
import kotlin.math.ceil

/**
 * Publication 扩展工具类
 * 提供 EPUB 2 章节定位核心逻辑
 */

/** 通过定位器查找当前 EPUB 章节链接：先查阅读顺序，未找到再查目录。 */
suspend fun Publication.findCurChapterLink(
    currentPageLocator: Locator,
    epubNavigatorFragment: EpubNavigatorFragment
): Link? {
    // Flattening places each link's children right after it, so the indexes used later are
    // depth-first positions.
    val allLinks = flattenLinks(readingOrder)
    // The table of contents is passed unflattened, so the fallback only sees its top-level
    // entries.
    val chapterIndex = findCurrentChapterInEpub2(currentPageLocator, allLinks, epubNavigatorFragment)
        ?: findCurrentChapterInEpub2(currentPageLocator, tableOfContents, epubNavigatorFragment)
    return chapterIndex?.value
}


/** 同步获取当前 TXT 章节定位。 */
fun Publication.findCurChapterLinkSync(currentPageLocator: Locator): Link? {
    val allLinks = flattenLinks(readingOrder)
    // As in the EPUB lookup, the fallback searches only top-level table-of-contents entries.
    return findTxtChapterLink(currentPageLocator, allLinks)
        ?: findTxtChapterLink(currentPageLocator, tableOfContents)
}

/** EPUB 章节定位，分单条与多条链接两种情况处理。 */
private suspend fun Publication.findCurrentChapterInEpub2(
    currentPageLocator: Locator,
    allLinks: List<Link>,
    epubNavigatorFragment: EpubNavigatorFragment
): IndexedValue<Link>? {
    //如果allLinks为空，返回null
    if (allLinks.isEmpty()) {
        // Returning null lets each caller retry with the table of contents.
        ReaderLogger.error(
            "PublicationExt",
            "findCurrentChapterInEpub2: allLinks is empty"
        )
        return null
    }

    // 从全量链接中筛选出与 locator href 匹配的所有链接（带索引）
    val matchedLinks = allLinks.withIndex().filter { it.value.matchesLocatorHref(currentPageLocator) }
    val matchedLinksCount = matchedLinks.size
    ReaderLogger.debug(
        "PublicationExt",
        "findCurrentChapterInEpub2: start matching. currentPageLocator=${currentPageLocator.href}, matchedLinksCount=$matchedLinksCount"
    )
    if (matchedLinks.isEmpty()) {
        ReaderLogger.warn(
            "PublicationExt",
            "findCurrentChapterInEpub2: no matched links for href=${currentPageLocator.href}"
        )
        return null
    }

    //单条无歧义场景：直接返回唯一匹配链接
    if (matchedLinksCount==1){
        val singleMatched=matchedLinks[0]
        ReaderLogger.debug(
            "PublicationExt",
            "findCurrentChapterInEpub2: found unique match: ${singleMatched.value.href}"
        )
        return singleMatched
    }

    //多条 Link 有歧义场景：通过 locator 的 packagePath 与 partialCfi 拼接完整 CFI 后比较
    val packagePath = currentPageLocator.locations.packagePath
    val partialCfi = currentPageLocator.locations.partialCfi
    // Without CFI data the matches cannot be told apart, so the one with the lowest index is
    // chosen.
    if (packagePath.isNullOrEmpty() || partialCfi.isNullOrEmpty()) {
        ReaderLogger.error(
            "PublicationExt",
            "findCurrentChapterInEpub2: currentPageLocator lacks CFI info. packagePath=$packagePath,"
                    + " partialCfi=$partialCfi. Fallback to first match."
        )
        return matchedLinks.first()
    }
    val targetCfi = CFIUtil.buildCfi(packagePath, partialCfi)
    // A CFI that cannot be parsed also falls back to the lowest-index match.
    val targetNode = CFIUtil.parse(targetCfi) ?: run {
        ReaderLogger.error(
            "PublicationExt",
            "findCurrentChapterInEpub2: failed to parse locatorFullCfi: $targetCfi"
        )
        return matchedLinks.first()
    }
    ReaderLogger.debug("PublicationExt", "findCurrentChapterInEpub2: multi-links detected. targetCfi=$targetCfi")

    /*
     * 倒序遍历匹配链接：取第一个片段位于目标 CFI 之前（或与之相等、包含目标）的链接；
     * 遇到无片段的基础 HTML 链接直接选中；都不满足时回退到首个匹配。
     */
    return (matchedLinks.reversed().firstNotNullOfOrNull { linkIndex ->
        val fragmentId = linkIndex.value.href.resolve().fragment
        if (fragmentId.isNullOrEmpty()) {
            // 链接无片段，即基础 HTML，直接选中
            ReaderLogger.debug(
                "PublicationExt",
                "findCurrentChapterInEpub2: hit base HTML link (no fragment): ${linkIndex.value.href}"
            )
            linkIndex
        } else {
            // A null or empty CFI means the element could not be placed, so this link is skipped
            // and the scan moves to the next earlier match.
            val fragmentCfi = epubNavigatorFragment.cfiFromElementId(fragmentId) ?: run {
                ReaderLogger.verbose(
                    "PublicationExt",
                    "findCurrentChapterInEpub2: fragment '$fragmentId' not found in DOM, skipping."
                )
                return@firstNotNullOfOrNull null
            }
            if (fragmentCfi.isNullOrEmpty()) {
                ReaderLogger.verbose(
                    "PublicationExt",
                    "findCurrentChapterInEpub2: fragment '$fragmentId' not found in DOM, skipping."
                )
                return@firstNotNullOfOrNull null
            }

                val linkCfiNode = CFIUtil.parse(fragmentCfi) ?: run {
                ReaderLogger.warn(
                    "PublicationExt",
                    "findCurrentChapterInEpub2: failed to parse fragmentCfi: $fragmentCfi"
                )
                return@firstNotNullOfOrNull null
            }

            // The target is passed first, so A_AFTER_B means the current position lies after this
            // link's anchor.
            val compareResult = CFIUtil.compareRanges(targetNode, linkCfiNode)
            val isWithinChapter = compareResult == CFIUtil.CfiCompareResult.EQUAL ||
                    compareResult == CFIUtil.CfiCompareResult.A_AFTER_B ||
                    compareResult == CFIUtil.CfiCompareResult.A_CONTAINS_B
            ReaderLogger.verbose(
                "PublicationExt",
                "findCurrentChapterInEpub2: comparing with fragment [#$fragmentId]. " +
                        "fragmentCfi=$fragmentCfi, result=$compareResult, isMatch=$isWithinChapter"
            )

            if (isWithinChapter) {
                ReaderLogger.debug(
                    "PublicationExt",
                    "findCurrentChapterInEpub2: found best match: ${linkIndex.value.href} (Result: $compareResult)"
                )
                linkIndex
            } else null
        }
    } ?: matchedLinks.first()).also {
        // The logged value is whichever link the scan found, or the first match when every
        // candidate was skipped.
        ReaderLogger.info(
            "PublicationExt",
            "findCurrentChapterInEpub2: final selection -> ${it.value.href}"
        )
    }
}

/** TXT 章节定位，按章节索引匹配。 */
private fun Publication.findTxtChapterLink(locator: Locator, allLinks: List<Link>): Link? {
    // A locator without a chapter index yields null; otherwise the first link with an equal
    // chapterIndex property wins.
    val chapterIndex = locator.locations.chapterIndex ?: return null
    return allLinks.firstOrNull { it.properties.chapterIndex == chapterIndex }
}


/**
 * 找下一章。
 * EPUB：定位当前章节后返回其后一项；TXT：按目录查找。
 */
suspend fun Publication.findNextChapterLink(currentPageLocator: Locator, navigatorFragment: NavigatorFragment): Link? {
    //当前章节定位
    var allLinks = flattenLinks(readingOrder)
    // allLinks is reassigned in each branch so the index lookup below uses the same list the
    // current link came from.
    val currentChapterLink = when (navigatorFragment) {
        is EpubNavigatorFragment -> {
            // The last reading-order entry has no successor, so that case and a failed match both
            // retry against the table of contents.
            var indexedChapter =
                findCurrentChapterInEpub2(currentPageLocator, allLinks, navigatorFragment)
            // 未匹配或已是最后一项时，改用目录重新定位
            if (indexedChapter == null || indexedChapter.index == allLinks.size - 1) {
                allLinks = tableOfContents
                indexedChapter =
                    findCurrentChapterInEpub2(currentPageLocator, allLinks, navigatorFragment)
            }
            indexedChapter?.value
        }

        is TxtNavigatorFragment<*, *> -> {
            // TXT chapters are looked up only in the top-level table of contents.
            allLinks = tableOfContents
            findTxtChapterLink(currentPageLocator, tableOfContents)
        }

        else -> null
    }

    //下一章定位
    currentChapterLink ?: return null
    // indexOf uses equality and returns the first equal entry, which can differ from the matched
    // index if the list holds duplicate links.
    val currentChapterIndex = allLinks.indexOf(currentChapterLink)
    // Example: current at index 3 gives entry 4; at the last index getOrNull returns null.
    return allLinks.getOrNull(currentChapterIndex + 1)
}

/**
 * 找上一章。
 * EPUB：定位当前章节后返回其前一项；TXT：按目录查找。
 */
suspend fun Publication.findPreChapterLink(currentPageLocator: Locator, navigatorFragment: NavigatorFragment): Link? {

    //当前章节定位
    var allLinks = flattenLinks(readingOrder)
    val currentChapterLink: Link? = when (navigatorFragment) {
        is EpubNavigatorFragment -> {
            var indexedChapter =
                findCurrentChapterInEpub2(currentPageLocator, allLinks, navigatorFragment)

            // Index 0 has no predecessor in the reading order, so that case and a failed match
            // both retry against the table of contents.
            if (indexedChapter == null || indexedChapter.index == 0) {
                allLinks = tableOfContents
                indexedChapter =
                    findCurrentChapterInEpub2(currentPageLocator, allLinks, navigatorFragment)
            }
            indexedChapter?.value
        }

        is TxtNavigatorFragment<*, *> -> {
            allLinks = tableOfContents
            findTxtChapterLink(currentPageLocator, tableOfContents)
        }

        else -> {
            null
        }
    }

    //上一章定位
    currentChapterLink ?: return null
    val currentChapterIndex = allLinks.indexOf(currentChapterLink)
    // At index 0 this asks for index -1, which getOrNull turns into null.
    return allLinks.getOrNull(currentChapterIndex - 1)
}


/**
 * 修正Locator的TotalProgression。
 * 位置已到最后一页或总进度超过 99.5% 时，将总进度置为 1.0。
 */
suspend fun Publication.fixLocatorTotalProgression(locator: Locator): Locator {
    //如果 positions 为空，直接原样返回。
    val lastLocator = this.positions().lastOrNull()
    // With no positions there is nothing to compare against, so the locator is returned unchanged.
    if (lastLocator == null) {
        ReaderLogger.error("Publication","fixLocatorTotalProgression: lastLocator is null")
        return locator
    }
    val lastLocatorPosition = lastLocator.locations.position

    val originalTotalProgression = locator.locations.totalProgression
    // A missing position is estimated from progression: 0.5 with a last position of 200 gives
    // ceil(100.0) = 100; a missing last position makes the estimate 0.
    val locatorPosition = locator.locations.position
        ?: ceil((originalTotalProgression ?: 0.0) * (lastLocatorPosition?.toDouble() ?: 0.0)).toInt()

    //阈值保护：只要总进度超过 99.5%，就直接置为 100%。
    val isNearEnd = (originalTotalProgression ?: 0.0) > 0.995

    // Example with last position 200: locator position 200 gives 1.0, and progression 0.996 gives
    // 1.0 at any position, while exactly 0.995 is left as is.
    return if ((lastLocatorPosition != null && (lastLocatorPosition == locatorPosition)) || isNearEnd) {
        // Only totalProgression is replaced; position and other location fields stay as they were.
        locator.copyWithLocations(totalProgression = 1.0)
    } else {
        locator
    }
}

/**
 * Pre-order flattening: [A with children B and C, D] becomes [A, B, C, D]; the recursion goes as
 * deep as the link tree.
 */
private fun flattenLinks(links: List<Link>): List<Link> {
    if (links.isNullOrEmpty()) return emptyList()
    return links.flatMap { link ->
        listOf(link) + flattenLinks(link.children)
    }
}

/**
 * 解析内容语言
 * @param defaultKey 默认回退的语言标识 (例如 "en")
 * @return 返回解析到的语言代码，或者默认值
 */
fun Publication.resolveLanguage(defaultKey: String): String {
    // A null resolution falls back to defaultKey; only the two exact strings below map to "zh",
    // and any other code, including "zh" itself, passes through unchanged.
    val readiumLanguage = ReaderLanguageResolver.resolveContentLanguage(this)
    // The language code of the locale, not its display name, is matched below.
    val lang = readiumLanguage?.let { it.locale.language }

    // 统一处理中文语系
    return when (lang) {
        "简体中文", "中文" -> "zh"
        else -> lang ?: defaultKey
    }
}

/** 判断locator的href是否与link的href匹配。 */
private fun Link.matchesLocatorHref(locator: Locator): Boolean {
    // 按解析后的 href 比较
    return this.href.resolve().removeFragment().isEquivalent(locator.href.removeFragment())
}
