// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; full-text search over a publication, paged through an iterator.
package org.readium.r2.shared.publication.services.search

import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Closeable
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError

/** Searches the publication's text. */
public interface SearchService : Publication.Service {

    /** Search options; null means the service default. */
    public data class Options(
        val caseSensitive: Boolean? = null,
        val diacriticSensitive: Boolean? = null,
        val wholeWord: Boolean? = null,
        val exact: Boolean? = null,
        val language: String? = null,
        val regularExpression: Boolean? = null,
        val otherOptions: Map<String, String> = emptyMap(),
    )

    /** Default options of this service. */
    public val options: Options

    public suspend fun search(query: String, options: Options = this.options): SearchIterator
}

/** Pages of results; [next] gives null once exhausted. */
public interface SearchIterator : Closeable {
    public val resultCount: Int? get() = null
    public suspend fun next(): Try<LocatorCollection?, SearchError>
    override fun close() {}
}

public sealed class SearchError(override val message: String, override val cause: Error? = null) : Error {
    public class Reading(override val cause: ReadError) : SearchError("An error occurred while reading the publication.", cause)
    public class Engine(cause: Error) : SearchError("An error occurred while searching.", cause)
}

public val Publication.isSearchable: Boolean get() = findService(SearchService::class) != null

/** Starts a search; null when the publication has no search service. */
public suspend fun Publication.search(query: String, options: SearchService.Options? = null): SearchIterator? =
    findService(SearchService::class)?.let { it.search(query, options ?: it.options) }
