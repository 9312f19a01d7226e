package org.readium.r2.shared.publication.services.content.iterators

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.PublicationServicesHolder
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource
import txt.TxtDocument

/**
 * Iterates the content elements of one chapter of a TXT book ([T] is the engine's document type).
 * A subclass parses the chapter into elements and the index of the element at the start locator;
 * the parse runs once, on the first move. Iteration goes forward from that element, or backward
 * from the one before it.
 */
public abstract class TextResourceContentIterator<T : TxtDocument>(
    protected val resource: Resource,
    protected val totalProgressionRange: ClosedFloatingPointRange<Double>,
    protected val locator: Locator,
) : Content.Iterator {

    /** The chapter's elements and the index of the first one to give going forward. */
    public class ParsedElements(
        public val elements: List<Content.Element> = emptyList(),
        public val startIndex: Int = 0,
    )

    protected abstract suspend fun parseElements(): ParsedElements

    private var parsed: ParsedElements? = null

    /** Index of the element last handed out (or about to be); null before the first move. */
    private var currentIndex: Int? = null

    /** An element found by hasNext (+1) or hasPrevious (-1), not yet taken. */
    private var requested: Pair<Content.Element, Int>? = null

    private suspend fun elements(): ParsedElements = parsed ?: parseElements().also { parsed = it }

    override suspend fun hasNext(): Boolean {
        if (requested?.second == 1) return true
        val elements = elements()
        val index = (currentIndex ?: (elements.startIndex - 1)) + 1
        val element = elements.elements.getOrNull(index) ?: return false
        currentIndex = index
        requested = element to 1
        return true
    }

    override fun next(): Content.Element =
        requested?.takeIf { it.second == 1 }?.first?.also { requested = null }
            ?: throw IllegalStateException("next() called without a successful hasNext()")

    override suspend fun hasPrevious(): Boolean {
        if (requested?.second == -1) return true
        val elements = elements()
        val index = (currentIndex ?: elements.startIndex) - 1
        val element = elements.elements.getOrNull(index) ?: return false
        currentIndex = index
        requested = element to -1
        return true
    }

    override fun previous(): Content.Element =
        requested?.takeIf { it.second == -1 }?.first?.also { requested = null }
            ?: throw IllegalStateException("previous() called without a successful hasPrevious()")

    /**
     * Makes the iterators of a TXT publication's chapters. The TXT parser installs it alone, so
     * every reading-order resource is a chapter of the one text document. A chapter's share of
     * the book's total progression is its place in the reading order.
     */
    public abstract class Factory<T : TxtDocument> : ResourceContentIteratorFactory {

        public abstract fun createTextResourceContentIterator(
            manifest: Manifest,
            servicesHolder: PublicationServicesHolder,
            readingOrderIndex: Int,
            resource: Resource,
            totalProgressionRange: ClosedFloatingPointRange<Double>,
            locator: Locator,
        ): TextResourceContentIterator<T>

        override suspend fun create(
            manifest: Manifest,
            servicesHolder: PublicationServicesHolder,
            readingOrderIndex: Int,
            resource: Resource,
            mediaType: MediaType,
            locator: Locator,
        ): Content.Iterator? {
            val count = manifest.readingOrder.size.coerceAtLeast(1)
            val range = readingOrderIndex.toDouble() / count..(readingOrderIndex + 1).toDouble() / count
            return createTextResourceContentIterator(manifest, servicesHolder, readingOrderIndex, resource, range, locator)
        }
    }
}
