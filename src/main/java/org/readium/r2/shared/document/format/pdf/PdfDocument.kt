/*
 * Defines a read-only view of an opened PDF: its page count, metadata and outline, plus page and
 * cover rendering. It also lets opened documents be shared through a publication's cache. cachedIn
 * wraps a PdfDocumentFactory so that opening a resource with a source URL goes through a cache
 * keyed by that URL. When there is no cache service, no cache or no URL, the plain factory is
 * used. Outline nodes convert recursively into Links that point at a #page= fragment of the
 * document href.
 */
package org.readium.r2.shared.document.format.pdf

import android.content.Context
import android.graphics.Bitmap
import kotlin.reflect.KClass
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.PublicationServicesHolder
import org.readium.r2.shared.publication.ReadingProgression
import org.readium.r2.shared.publication.services.getCacheService
import org.readium.r2.shared.util.Closeable
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.cache.Cache
import org.readium.r2.shared.util.cache.getOrPut
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource

public interface PdfDocument : Closeable {

    public val sourceKey: String?

    public val pageCount: Int

    /**
     * This returns null unless an implementation overrides it.
     */
    public val readingProgression: ReadingProgression?
        get() = null

    public val title: String?

    public val author: String?

    public val outline: List<OutlineNode>

    public data class RenderedPage(val bitmap: Bitmap, val pageWidth: Float, val pageHeight: Float)

    public suspend fun renderPage(
        context: Context,
        pageIndex: Int,
        maxDimensionPx: Int
    ): RenderedPage?

    public suspend fun renderCover(context: Context): android.graphics.Bitmap?

    public data class OutlineNode(
        val title: String?,
        val pageNumber: Int?,
        val children: List<OutlineNode>
    )
}

/**
 * Wraps this factory so that opened documents are shared through the publication's cache,
 * when a cache service is available.
 */
public suspend fun <T : PdfDocument> PdfDocumentFactory<T>.cachedIn(
    holder: PublicationServicesHolder
): PdfDocumentFactory<T> {
    // The type's qualified name is the cache namespace. requireNotNull throws for local or
    // anonymous classes, which have no qualified name.
    val namespace = requireNotNull(documentType.qualifiedName)
    // When either the service or the cache is missing, the factory comes back unchanged, so
    // callers can always use the result.
    val cacheService = holder.getCacheService() ?: return this
    val cache = cacheService.cacheOf(documentType, namespace) ?: return this
    return CachingPdfDocumentFactory(this, cache)
}

/**
 * Reuses documents stored in [cache], keyed by the resource's source URL.
 */
private class CachingPdfDocumentFactory<T : PdfDocument>(
    private val factory: PdfDocumentFactory<T>,
    private val cache: Cache<T>
) : PdfDocumentFactory<T> {

    override val documentType: KClass<T>
        get() = factory.documentType

    override suspend fun open(
        resource: Resource,
        password: String?
    ): Try<T, ReadError> {
        // A resource without a source URL cannot be keyed, so each open of it bypasses the cache
        // and creates a new document.
        val url = resource.sourceUrl?.toString()
            ?: return factory.open(resource, password)

        // The key is only the URL, so two opens of the same source share one cached document
        // whatever password is passed.
        return cache.edit { editor ->
            editor.getOrPut(key = url) {
                factory.open(resource, password)
            }
        }
    }
}

/**
 * For pageNumber 3, #page=3 is resolved against the document href, which keeps its path and adds
 * the fragment. Children convert the same way, so the Link tree mirrors the outline.
 */
public fun PdfDocument.OutlineNode.toLink(documentHref: Url): Link =
    Link(
        href = documentHref.resolve(Url("#page=$pageNumber")!!),
        mediaType = MediaType.PDF,
        title = title,
        children = children.toLinks(documentHref)
    )

public fun List<PdfDocument.OutlineNode>.toLinks(documentHref: Url): List<Link> =
    map { it.toLink(documentHref) }
