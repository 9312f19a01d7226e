// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the content iterator of one (X)HTML reading-order resource: its block elements' text (read with jsoup), each with a locator (progression, cssSelector, text).
package org.readium.r2.shared.publication.services.content.iterators

import org.jsoup.Jsoup
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.PublicationServicesHolder
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource

/** Gives the text blocks (headings, paragraphs, list items...) of [resource] from [locator] on, both ways. */
public class HtmlResourceContentIterator(
    private val resource: Resource,
    private val totalProgressionRange: ClosedFloatingPointRange<Double>,
    private val locator: Locator,
    private val base: Locator = locator,
) : Content.Iterator {

    /** Makes the iterator of each (X)HTML resource; other types are left to other factories. */
    public class Factory : ResourceContentIteratorFactory {
        override suspend fun create(
            manifest: Manifest,
            servicesHolder: PublicationServicesHolder,
            readingOrderIndex: Int,
            resource: Resource,
            mediaType: MediaType,
            locator: Locator,
        ): Content.Iterator? {
            if (!mediaType.isHtml) return null
            val count = manifest.readingOrder.size.coerceAtLeast(1)
            val base = manifest.readingOrder.getOrNull(readingOrderIndex)?.let { manifest.locatorFromLink(it) } ?: locator
            return HtmlResourceContentIterator(resource, readingOrderIndex.toDouble() / count..(readingOrderIndex + 1).toDouble() / count, locator, base)
        }
    }

    private var elements: List<Content.Element>? = null
    private var startIndex = 0
    private var index: Int? = null

    private suspend fun elements(): List<Content.Element> = elements ?: parse().also { elements = it }

    private suspend fun parse(): List<Content.Element> {
        val html = (resource.read() as? Try.Success)?.value?.toString(Charsets.UTF_8) ?: return emptyList()
        val body = Jsoup.parse(html).body()
        // This stub keeps only innermost block elements with non-blank text, each becoming one
        // text element with a single segment. Readium's iterator also yields image, audio and
        // video elements, and it splits text into segments where the language changes.
        val blocks = body.select(BLOCKS).filter { it.select(BLOCKS).size == 1 && it.text().isNotBlank() }
        var before = ""
        val list = blocks.mapIndexed { i, el ->
            val text = el.text()
            val progression = i.toDouble() / blocks.size
            val language = generateSequence(el) { it.parent() }.firstNotNullOfOrNull { it.attr("xml:lang").ifBlank { it.attr("lang") }.ifBlank { null } }
            val elLocator = base.copy(
                locations = Locator.Locations(
                    progression = progression,
                    totalProgression = totalProgressionRange.start + progression * (totalProgressionRange.endInclusive - totalProgressionRange.start),
                    otherLocations = mapOf("cssSelector" to el.cssSelector()),
                ),
                text = Locator.Text(before = before.ifEmpty { null }, highlight = text),
            )
            before = (before + text).takeLast(50)
            val role = when (el.tagName()) {
                "h1", "h2", "h3", "h4", "h5", "h6" -> Content.TextElement.Role.Heading(el.tagName()[1] - '0')
                "blockquote" -> Content.TextElement.Role.Quote(null, null)
                else -> Content.TextElement.Role.Body
            }
            val attributes = listOfNotNull(language?.let { Content.Attribute(Content.AttributeKey.LANGUAGE, Language(it)) })
            Content.TextElement(elLocator, role, listOf(Content.TextElement.Segment(elLocator, text, attributes)), attributes)
        }
        // The start element: the one the locator's cssSelector names, else the first at or past its progression.
        val selector = locator.locations.otherLocations["cssSelector"] as? String
        val progression = locator.locations.progression ?: 0.0
        startIndex = list.indexOfFirst { selector != null && it.locator.locations.otherLocations["cssSelector"] == selector }.takeIf { it >= 0 }
            ?: list.indexOfFirst { (it.locator.locations.progression ?: 0.0) >= progression }.takeIf { it >= 0 }
            ?: list.size
        return list
    }

    private var pending: Pair<Content.Element, Int>? = null

    override suspend fun hasNext(): Boolean {
        if (pending?.second == 1) return true
        val list = elements()
        val i = (index ?: (startIndex - 1)) + 1
        pending = (list.getOrNull(i) ?: return false) to 1
        index = i
        return true
    }

    override fun next(): Content.Element = pending?.takeIf { it.second == 1 }?.first?.also { pending = null } ?: throw NoSuchElementException()

    override suspend fun hasPrevious(): Boolean {
        if (pending?.second == -1) return true
        val list = elements()
        val i = (index ?: startIndex) - 1
        pending = (list.getOrNull(i) ?: return false) to -1
        index = i
        return true
    }

    override fun previous(): Content.Element = pending?.takeIf { it.second == -1 }?.first?.also { pending = null } ?: throw NoSuchElementException()

    private companion object {
        const val BLOCKS = "h1, h2, h3, h4, h5, h6, p, li, blockquote, pre, dt, dd, figcaption, td, th, div"
    }
}
