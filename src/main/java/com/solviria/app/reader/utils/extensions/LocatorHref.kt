package com.solviria.app.reader.utils.extensions

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * Orders two locators of different resources by their place in the reading order: true when
 * [htmlLocator]'s resource comes after [ttsLocator]'s, null when either is not in the reading order.
 */
fun isHrefMatching(htmlLocator: Locator, publication: Publication, ttsLocator: Locator): Boolean? {
    val htmlIndex = publication.readingOrder.indexOfFirst { it.url().isEquivalent(htmlLocator.href) }
    val ttsIndex = publication.readingOrder.indexOfFirst { it.url().isEquivalent(ttsLocator.href) }
    if (htmlIndex < 0 || ttsIndex < 0) return null
    return htmlIndex > ttsIndex
}
