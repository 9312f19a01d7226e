/*
 * Resolves a link to a page fragment string for PDF-profile publications by turning it into a
 * locator and taking the text after "page=" in its first fragment; in every other case the result
 * is empty.
 */
package com.solviria.app.reader.utils.extensions

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

fun Link.getPageFragment(publication : Publication) : String {
    var pageFragment = ""
    if (publication.conformsTo(Publication.Profile.PDF)) {
        val locator: Locator? = publication.locatorFromLink(this)
        val fragments: List<String> = locator?.locations?.fragments ?: emptyList<String>()
        // 读取 page 参数（格式: "page=1"）
        if (fragments.isNotEmpty()) {
            try {
                // substringAfter returns the whole string when "page=" is absent, so a fragment
                // "p5" comes back as "p5", while "page=12" gives "12".
                pageFragment = fragments.get(0).substringAfter("page=")
            } catch (e: Exception) {
            }
        }
    }
    return pageFragment
}
