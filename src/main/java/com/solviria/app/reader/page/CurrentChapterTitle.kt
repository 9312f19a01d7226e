package com.solviria.app.reader.page

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator

/**
 * Resolves the title of the current chapter from the selected TOC link
 * and the current progression locator from the reader.
 */
internal fun currentChapterTitle(
    link: Link?,
    locator: Locator,
    isOnlineBook: Boolean,
    isVipBook: Boolean
): String? =
    TocLinkResolver.resolveChapterTitle(
        link?.title,
        locator.title,
        isOnlineBook,
        isVipBook && isOnlineBook
    )
