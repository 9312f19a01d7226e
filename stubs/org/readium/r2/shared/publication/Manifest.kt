// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the publication manifest (metadata, reading order, table of contents) and its metadata.
package org.readium.r2.shared.publication

import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Url

/** What a publication holds: metadata, links, reading order, resources, table of contents. */
public data class Manifest(
    val context: List<String> = emptyList(),
    val metadata: Metadata,
    val links: List<Link> = emptyList(),
    val readingOrder: List<Link> = emptyList(),
    val resources: List<Link> = emptyList(),
    val tableOfContents: List<Link> = emptyList(),
    val subcollections: Map<String, List<Any>> = emptyMap(),
) {
    /** Link of the reading order, resources or links whose URL matches [href] (fragment ignored). */
    public fun linkWithHref(href: Url): Link? =
        readingOrder.firstWithHref(href) ?: resources.firstWithHref(href) ?: links.firstWithHref(href)

    public fun linkWithRel(rel: String): Link? =
        (readingOrder + resources + links).firstOrNull { rel in it.rels }

    /** Locator at the start of [link]'s resource (fragment kept), or null when it has no media type. */
    public fun locatorFromLink(link: Link): Locator? {
        val url = link.url()
        val fragment = url.fragment
        val resourceLink = linkWithHref(url) ?: link
        val type = resourceLink.mediaType ?: link.mediaType ?: return null
        return Locator(
            href = url.removeFragment(),
            mediaType = type,
            title = resourceLink.title ?: link.title,
            locations = Locator.Locations(
                fragments = listOfNotNull(fragment),
                progression = if (fragment == null) 0.0 else null,
            ),
        )
    }
}

/** Publication metadata; unknown keys go to [otherMetadata]. */
public data class Metadata(
    val identifier: String? = null,
    val type: String? = null,
    val profiles: Set<Publication.Profile> = emptySet(),
    val localizedTitle: LocalizedString? = null,
    val localizedSubtitle: LocalizedString? = null,
    val localizedSortAs: LocalizedString? = null,
    val modified: java.util.Date? = null,
    val published: java.util.Date? = null,
    val languages: List<String> = emptyList(),
    val subjects: List<String> = emptyList(),
    val authors: List<Contributor> = emptyList(),
    val translators: List<Contributor> = emptyList(),
    val editors: List<Contributor> = emptyList(),
    val narrators: List<Contributor> = emptyList(),
    val contributors: List<Contributor> = emptyList(),
    val publishers: List<Contributor> = emptyList(),
    val readingProgression: ReadingProgression? = null,
    val description: String? = null,
    val duration: Double? = null,
    val numberOfPages: Int? = null,
    val otherMetadata: Map<String, Any> = emptyMap(),
) {
    public val title: String? get() = localizedTitle?.string

    /** First declared language, if any. */
    public val language: Language? get() = languages.firstOrNull()?.let { Language(it) }

}
