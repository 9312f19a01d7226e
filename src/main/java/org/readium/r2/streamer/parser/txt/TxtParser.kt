/*
 * Turns a ZIP container asset holding a plain-text book into a Publication.Builder. parse rejects
 * other assets and hands the first container entry to txtFactory. On success it derives the
 * reading order from the document's chapters, then builds the table of contents, metadata and
 * manifest from that reading order. The same reading order feeds the positions and
 * playback-progress services, so both measure chapters from identical link properties. A failure
 * from txtFactory is returned as a Reading error.
 */
package org.readium.r2.streamer.parser.txt

import android.content.Context
import logging.AppLog
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.LocalizedString
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.PlaybackProgressService
import org.readium.r2.shared.publication.services.content.DefaultContentService
import org.readium.r2.shared.publication.services.content.iterators.TextResourceContentIterator
import org.readium.r2.shared.publication.services.search.text.TextBookSearchService
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.format.Format
import org.readium.r2.streamer.parser.PublicationParser
import txt.TxtDocumentService
import txt.TxtFactory
import app.book.toLinks
import logging2.WarningListener

public class TxtParser(
    context: Context,
    private val txtFactory: TxtFactory<*>,
    private val textResourceContentIteratorFactory: TextResourceContentIterator.Factory<*>,
) : PublicationParser {
    override suspend fun parse(
        asset: Asset,
        warnings: WarningListener?,
    ): Try<Publication.Builder, PublicationParser.Error> {
        // Only container assets whose format conforms to ZIP are accepted; anything else fails as
        // UnsupportedFormat before the container is read.
        if (asset !is ContainerAsset || !asset.format.conformsTo(Format.ZIP)) {
            return Try.failure(
                PublicationParser.Error.UnsupportedFormat(),
            )
        }

        val container = asset.container

        // The first entry is taken as the text resource, and its href anchors every reading-order
        // link; a container with no entries fails as unsupported.
        val href = container.entries.firstOrNull()
            ?: return Try.failure(PublicationParser.Error.UnsupportedFormat())
        // The non-null assertion throws if the container returns no resource for its own first
        // entry.
        val resource = container[href]!!

        // fold maps both outcomes into the parser's Try: the first lambda builds the publication,
        // and the second wraps the factory's error.
        return txtFactory.create(resource).fold(
            { txtDocument ->
                val readingOrder = txtDocument.chapters.toLinks(href)

                // The table of contents is a filtered copy of the reading order. Links flagged
                // isPreface or is_generated_without_pattern are dropped, remaining titles are
                // trimmed, and links whose title is null or blank after trimming are left out. It
                // can therefore be shorter than the reading order, or empty.
                val tableOfContents =
                    readingOrder
                        .filter {
                            it.properties["isPreface"] != true &&
                                it.properties["is_generated_without_pattern"] != true
                        }.mapNotNull { link ->
                            link.title?.trim()?.takeIf { it.isNotEmpty() }?.let { normalizedTitle ->
                                link.copy(title = normalizedTitle)
                            }
                        }

                AppLog.info(
                    "parse: readingOrder size=${readingOrder.size}, tableOfContents size=${tableOfContents.size}",
                )

                // A blank title becomes no title, and a null author or language yields an empty
                // list. The document's word count is carried under totalWordCount in
                // otherMetadata.
                val metadata =
                    Metadata(
                        identifier = txtDocument.identifier,
                        profiles = setOf(Publication.Profile.TEXT),
                        localizedTitle = txtDocument.title?.takeIf { it.isNotBlank() }?.let { LocalizedString(it) },
                        contributors = listOfNotNull(txtDocument.author).map { Contributor(it) },
                        languages = listOfNotNull(txtDocument.language),
                        otherMetadata =
                            mapOf(
                                "totalWordCount" to txtDocument.wordCount,
                            ),
                    )

                val manifest =
                    Manifest(
                        metadata = metadata,
                        readingOrder = readingOrder,
                        tableOfContents = tableOfContents,
                    )

                // The positions factory ignores the service context and only captures
                // readingOrder, so positions are computed from the link properties alone.
                val positionsServiceFactory = TxtPositionsService.createFactory(readingOrder)
                val searchServiceFactory = TextBookSearchService.createDefaultFactory(txtDocument, 100)

                val contentServiceFactory =
                    DefaultContentService.createFactory(
                        listOf(textResourceContentIteratorFactory),
                    )
                val servicesBuilder =
                    Publication.ServicesBuilder(
                        content = contentServiceFactory,
                        positions = positionsServiceFactory,
                        search = searchServiceFactory,
                    )
                // set registers each extra service under its class key; the TxtDocumentService
                // factory captures the parsed document itself.
                servicesBuilder.set(TxtDocumentService::class, TxtDocumentService.createFactory(txtDocument))
                servicesBuilder.set(
                    PlaybackProgressService::class,
                    TxtPlaybackProgressService.createFactory(readingOrder),
                )

                Try.success(
                    Publication.Builder(
                        manifest = manifest,
                        container = container,
                        servicesBuilder = servicesBuilder,
                    ),
                )
            },
            { error ->
                Try.failure(PublicationParser.Error.Reading(error))
            },
        )
    }
}
