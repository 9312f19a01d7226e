// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; extracts the plain text of a resource (HTML/XHTML through jsoup, plain text as is).
package org.readium.r2.shared.util.resource.content

import org.jsoup.Jsoup
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource
import org.readium.r2.shared.util.resource.readAsString

/** Reads a resource's text. */
public fun interface ContentExtractor {
    public suspend fun read(resource: Resource): Try<String, ReadError>
}

/** Gives the extractor for a media type, or null when its text can't be extracted. */
public class ContentExtractorFactory {
    public fun create(resource: Resource, mediaType: MediaType): ContentExtractor? = when (mediaType) {
        MediaType.HTML, MediaType.XHTML -> ContentExtractor { r ->
            when (val html = r.readAsString()) {
                is Try.Success -> Try.success(Jsoup.parse(html.value).body()?.text().orEmpty())
                is Try.Failure -> Try.failure(html.value)
            }
        }
        MediaType.TEXT -> ContentExtractor { r -> r.readAsString() }
        else -> null
    }
}
