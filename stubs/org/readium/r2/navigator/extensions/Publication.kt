// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the navigator's Publication extension that settles a locator's href before navigating.
package org.readium.r2.navigator.extensions

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** [locator] with its href normalized, taken from the publication's own link when one matches. */
public fun Publication.normalizeLocator(locator: Locator): Locator {
    val href = locator.href.normalize()
    val link = readingOrder.firstOrNull { it.url().removeFragment().isEquivalent(href.removeFragment()) }
    return locator.copy(href = link?.url() ?: href)
}
