// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the publication's content as a sequence of elements (text with locators), walked across the reading order.
package org.readium.r2.shared.publication.services.content

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.PublicationServicesHolder
import org.readium.r2.shared.publication.services.content.iterators.ResourceContentIteratorFactory
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.resource.Resource

/** Content of a publication, read element by element. */
public interface Content {

    public fun iterator(): Iterator

    /** A piece of content, with its locator. */
    public interface Element {
        public val locator: Locator
    }

    /** An element holding text. */
    public interface TextualElement : Element {
        public val text: String?
    }

    /** A text attribute, e.g. its language. */
    public data class Attribute<V>(val key: AttributeKey<V>, val value: V)

    @JvmInline
    public value class AttributeKey<V>(public val key: String) {
        public companion object {
            public val LANGUAGE: AttributeKey<Language> = AttributeKey("language")
        }
    }

    /** Text made of [segments]; its text is their concatenation. */
    public data class TextElement(
        override val locator: Locator,
        val role: Role,
        val segments: List<Segment>,
        val attributes: List<Attribute<*>> = emptyList(),
    ) : TextualElement {

        override val text: String get() = segments.joinToString(separator = "") { it.text }

        public data class Segment(
            val locator: Locator,
            val text: String,
            val attributes: List<Attribute<*>> = emptyList(),
        ) {
            val language: Language? get() = attributes.firstOrNull { it.key == AttributeKey.LANGUAGE }?.value as? Language
        }

        public sealed interface Role {
            public data class Heading(val level: Int) : Role
            public object Body : Role
            public object Footnote : Role
            public data class Quote(val referenceUrl: org.readium.r2.shared.util.Url?, val referenceTitle: String?) : Role
        }
    }

    /** Walks elements both ways. */
    public interface Iterator {
        public suspend fun hasNext(): Boolean
        public fun next(): Element
        public suspend fun hasPrevious(): Boolean
        public fun previous(): Element
    }
}

public suspend fun Content.Iterator.nextOrNull(): Content.Element? = if (hasNext()) next() else null
public suspend fun Content.Iterator.previousOrNull(): Content.Element? = if (hasPrevious()) previous() else null

/** Gives the content of the publication from a start locator. */
public interface ContentService : Publication.Service {
    public fun content(start: Locator?): Content
}

/** Content from [start] (or the beginning); null when the publication has no content service. */
public fun Publication.content(start: Locator? = null): Content? = findService(ContentService::class)?.content(start)

/** Content service walking the reading order, each resource read by the first factory that handles it. */
public class DefaultContentService(
    private val manifest: Manifest,
    private val services: PublicationServicesHolder,
    private val container: Container<Resource>,
    private val resourceContentIteratorFactories: List<ResourceContentIteratorFactory>,
) : ContentService {

    public companion object {
        public fun createFactory(
            resourceContentIteratorFactories: List<ResourceContentIteratorFactory>,
        ): (Publication.Service.Context) -> DefaultContentService = { context ->
            DefaultContentService(context.manifest, context.services, context.container, resourceContentIteratorFactories)
        }
    }

    override fun content(start: Locator?): Content = object : Content {
        override fun iterator(): Content.Iterator = ReadingOrderContentIterator(start)
    }

    private inner class ReadingOrderContentIterator(private val start: Locator?) : Content.Iterator {
        private var index: Int? = null
        private var current: Content.Iterator? = null
        private var pending: Content.Element? = null

        // A TXT book's chapters share the document's href: their links and locators name the chapter (chapterIndex).
        private fun indexOf(locator: Locator?): Int =
            locator?.let { l ->
                val chapter = (l.locations.otherLocations["chapterIndex"] as? Number)?.toInt()
                manifest.readingOrder.indexOfFirst { chapter != null && (it.properties.otherProperties["chapterIndex"] as? Number)?.toInt() == chapter }
                    .takeIf { it >= 0 } ?: manifest.readingOrder.indexOfFirst { it.url().removeFragment().isEquivalent(l.href.removeFragment()) }
            }?.takeIf { it >= 0 } ?: 0

        private suspend fun open(i: Int, locator: Locator): Content.Iterator? {
            val link: Link = manifest.readingOrder.getOrNull(i) ?: return null
            val resource = container[link.url()] ?: return null
            val type = link.mediaType ?: return null
            return resourceContentIteratorFactories.firstNotNullOfOrNull {
                it.create(manifest, services, i, resource, type, locator)
            }
        }

        private fun startOf(i: Int, progression: Double): Locator? =
            manifest.readingOrder.getOrNull(i)?.let { manifest.locatorFromLink(it) }?.copyWithLocations(progression = progression)

        override suspend fun hasNext(): Boolean {
            if (pending != null) return true
            var i = index ?: indexOf(start).also { index = it; current = open(it, start ?: startOf(it, 0.0) ?: return false) }
            while (true) {
                val it = current
                if (it != null && it.hasNext()) { pending = it.next(); return true }
                i += 1
                if (i >= manifest.readingOrder.size) return false
                index = i
                current = open(i, startOf(i, 0.0) ?: continue)
            }
        }

        override fun next(): Content.Element = pending?.also { pending = null } ?: throw NoSuchElementException()

        override suspend fun hasPrevious(): Boolean {
            if (pending != null) return true
            var i = index ?: indexOf(start).also { index = it; current = open(it, start ?: startOf(it, 0.0) ?: return false) }
            while (true) {
                val it = current
                if (it != null && it.hasPrevious()) { pending = it.previous(); return true }
                i -= 1
                if (i < 0) return false
                index = i
                current = open(i, startOf(i, 1.0) ?: continue)
            }
        }

        override fun previous(): Content.Element = pending?.also { pending = null } ?: throw NoSuchElementException()
    }
}

/** Splits content text into sentences for speech; [setMaxSentenceLength] caps a sentence's length. */
public class TextContentTokenizer {
    public companion object {
        /** Longest sentence, in characters, before it is cut; 0 means no limit. */
        @Volatile
        public var maxSentenceLength: Int = 0
            private set

        public fun setMaxSentenceLength(length: Int) { maxSentenceLength = length.coerceAtLeast(0) }
    }
}
