/*
 * Reports whether EPUB CFI locations apply: true when the publication conforms to the EPUB
 * profile, or when every reading-order item has an HTML media type, which holds trivially for an
 * empty reading order.
 */
package app.href

import org.readium.r2.shared.publication.Publication

fun Publication.supportsEpubCfi(): Boolean =
    conformsTo(Publication.Profile.EPUB) || readingOrder.all { it.mediaType?.isHtml == true }
