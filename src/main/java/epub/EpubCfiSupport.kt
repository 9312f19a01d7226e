package epub

import org.readium.r2.shared.publication.Publication

/** Whether locators of [publication] can carry EPUB CFIs: EPUBs and other HTML-based publications. */
fun supportsEpubCfi(publication: Publication): Boolean =
    publication.conformsTo(Publication.Profile.EPUB) || publication.readingOrder.any { it.mediaType?.isHtml == true }
