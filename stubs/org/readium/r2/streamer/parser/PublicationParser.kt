// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; parses an asset into a Publication.Builder. The default parser reads EPUB (OPF metadata, spine, table of contents; content service over its XHTML) and PDF files first; others go to the given parsers.
package org.readium.r2.streamer.parser

import android.content.Context
import javax.xml.parsers.DocumentBuilderFactory
import org.readium.r2.shared.document.format.pdf.PdfDocumentFactory
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.LocalizedString
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.ReadingProgression
import org.readium.r2.shared.publication.services.PositionsService
import org.readium.r2.shared.publication.services.content.DefaultContentService
import org.readium.r2.shared.publication.services.content.iterators.HtmlResourceContentIterator
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.asset.ResourceAsset
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource
import org.w3c.dom.Element

/** Parses an asset into the parts of a publication. */
public interface PublicationParser {

    public suspend fun parse(asset: Asset, warnings: logging2.WarningListener?): Try<Publication.Builder, Error>

    public sealed class Error(override val message: String, override val cause: org.readium.r2.shared.util.Error?) : org.readium.r2.shared.util.Error {
        public class UnsupportedFormat(cause: org.readium.r2.shared.util.Error? = null) : Error("Asset format not supported.", cause)
        public class Reading(override val cause: ReadError) : Error("An error occurred while trying to read asset.", cause)
    }
}

/** Reads EPUB and PDF itself; other assets go to [additionalParsers] (the project's TxtParser takes any ZIP container). */
public class DefaultPublicationParser(
    context: Context,
    private val httpClient: DefaultHttpClient,
    private val assetRetriever: AssetRetriever,
    private val pdfFactory: PdfDocumentFactory<*>?,
    private val additionalParsers: List<PublicationParser> = emptyList(),
) : PublicationParser {

    override suspend fun parse(asset: Asset, warnings: logging2.WarningListener?): Try<Publication.Builder, PublicationParser.Error> {
        // EPUB and PDF are matched before additionalParsers are asked, and warnings reach only
        // those parsers; Readium's default parser tries the given parsers ahead of its own.
        if (asset is ContainerAsset && asset.format.conformsTo(Specification.Epub)) return parseEpub(asset.container)
        if (asset is ResourceAsset && asset.format.conformsTo(Specification.Pdf)) return parsePdf(asset.resource)
        for (parser in additionalParsers) {
            val r = parser.parse(asset, warnings)
            if (r is Try.Failure && r.value is PublicationParser.Error.UnsupportedFormat) continue
            return r
        }
        return Try.failure(PublicationParser.Error.UnsupportedFormat())
    }

    /**
     * The PDF is never opened, since pdfFactory goes unused: the manifest has no title or page
     * data and no positions service, and this path runs even when pdfFactory is null, whereas
     * Readium adds its PDF parser only when given a factory.
     */
    private suspend fun parsePdf(resource: Resource): Try<Publication.Builder, PublicationParser.Error> {
        val href = Url("publication.pdf")!!
        val manifest = Manifest(
            metadata = Metadata(profiles = setOf(Publication.Profile.PDF)),
            readingOrder = listOf(Link(href, mediaType = MediaType.PDF)),
        )
        val container = object : Container<Resource> {
            override val entries: Set<Url> = setOf(href)
            override fun get(url: Url): Resource? = resource.takeIf { url.removeFragment().isEquivalent(href) }
            override fun close() { resource.close() }
        }
        return Try.success(Publication.Builder(manifest, container))
    }

    private suspend fun readXml(container: Container<Resource>, url: Url): Element? {
        val bytes = (container[url]?.read() as? Try.Success)?.value ?: return null
        return runCatching {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(bytes.inputStream()).documentElement
        }.getOrNull()
    }

    private fun Element.children(localName: String): List<Element> {
        val nodes = getElementsByTagNameNS("*", localName)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    /**
     * Neither encryption.xml nor media overlays are read here, unlike Readium's EPUB parser.
     */
    private suspend fun parseEpub(container: Container<Resource>): Try<Publication.Builder, PublicationParser.Error> {
        val containerXml = readXml(container, Url("META-INF/container.xml")!!)
            ?: return Try.failure(PublicationParser.Error.Reading(ReadError.Decoding(DebugError("Missing META-INF/container.xml"))))
        val opfPath = containerXml.children("rootfile").firstOrNull()?.getAttribute("full-path")
            ?: return Try.failure(PublicationParser.Error.Reading(ReadError.Decoding(DebugError("No rootfile in container.xml"))))
        val opfUrl = Url.fromDecodedPath(opfPath)!!
        val opf = readXml(container, opfUrl)
            ?: return Try.failure(PublicationParser.Error.Reading(ReadError.Decoding(DebugError("Cannot read $opfPath"))))

        fun text(name: String) = opf.children(name).map { it.textContent.trim() }.filter { it.isNotEmpty() }
        val items = opf.children("item").associate { item ->
            item.getAttribute("id") to Link(
                href = opfUrl.resolve(Url(item.getAttribute("href")) ?: Url.fromDecodedPath(item.getAttribute("href"))!!),
                mediaType = MediaType(item.getAttribute("media-type")),
                rels = item.getAttribute("properties").split(' ').filter { it.isNotEmpty() }.map { if (it == "cover-image") "cover" else it }.toSet(),
            )
        }
        val spine = opf.children("spine").firstOrNull()
        val readingOrder = opf.children("itemref").mapNotNull { items[it.getAttribute("idref")] }
        val coverId = opf.children("meta").firstOrNull { it.getAttribute("name") == "cover" }?.getAttribute("content")
        val resources = items.filterValues { it !in readingOrder }.map { (id, link) -> if (id == coverId) link.copy(rels = link.rels + "cover") else link }
        val toc = items.values.firstOrNull { "nav" in it.rels }?.let { parseNav(container, it.url()) }
            ?: items[spine?.getAttribute("toc")]?.let { parseNcx(container, it.url()) }
            ?: emptyList()
        val metadata = Metadata(
            identifier = text("identifier").firstOrNull(),
            profiles = setOf(Publication.Profile.EPUB),
            localizedTitle = text("title").firstOrNull()?.let { LocalizedString(it) },
            languages = text("language"),
            authors = text("creator").map { Contributor(it) },
            publishers = text("publisher").map { Contributor(it) },
            description = text("description").firstOrNull(),
            readingProgression = ReadingProgression(spine?.getAttribute("page-progression-direction")),
            otherMetadata = opf.children("meta").firstOrNull { it.getAttribute("property") == "rendition:layout" }
                ?.let { mapOf("presentation" to mapOf("layout" to if (it.textContent.trim() == "pre-paginated") "fixed" else "reflowable")) }
                ?: emptyMap(),
        )
        val manifest = Manifest(metadata = metadata, readingOrder = readingOrder, resources = resources, tableOfContents = toc)
        val servicesBuilder = Publication.ServicesBuilder(
            content = DefaultContentService.createFactory(listOf(HtmlResourceContentIterator.Factory())),
            positions = { ResourcePositionsService(it.manifest) },
        )
        return Try.success(Publication.Builder(manifest, container, servicesBuilder))
    }

    /**
     * Only the toc nav is read; the page-list and landmarks navs, which Readium's EPUB parser also
     * turns into collections, are ignored.
     */
    private suspend fun parseNav(container: Container<Resource>, url: Url): List<Link>? {
        val root = readXml(container, url) ?: return null
        val nav = root.children("nav").firstOrNull { it.getAttributeNS("http://www.idpf.org/2007/ops", "type") == "toc" } ?: return null
        fun list(ol: Element?): List<Link> = ol?.childNodes?.let { nodes ->
            (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { it.localName == "li" }.mapNotNull { li ->
                val a = li.children("a").firstOrNull() ?: return@mapNotNull null
                val href = Url(a.getAttribute("href"))?.let { url.resolve(it) } ?: return@mapNotNull null
                val sub = (0 until li.childNodes.length).mapNotNull { li.childNodes.item(it) as? Element }.firstOrNull { it.localName == "ol" }
                Link(href, title = a.textContent.trim(), children = list(sub))
            }
        }.orEmpty()
        return list((0 until nav.childNodes.length).mapNotNull { nav.childNodes.item(it) as? Element }.firstOrNull { it.localName == "ol" })
    }

    private suspend fun parseNcx(container: Container<Resource>, url: Url): List<Link>? {
        val root = readXml(container, url) ?: return null
        fun points(parent: Element): List<Link> =
            (0 until parent.childNodes.length).mapNotNull { parent.childNodes.item(it) as? Element }.filter { it.localName == "navPoint" }.mapNotNull { p ->
                val src = p.children("content").firstOrNull()?.getAttribute("src") ?: return@mapNotNull null
                val href = Url(src)?.let { url.resolve(it) } ?: return@mapNotNull null
                Link(href, title = p.children("text").firstOrNull()?.textContent?.trim(), children = points(p))
            }
        return root.children("navMap").firstOrNull()?.let { points(it) }
    }
}

/** One position per reading-order resource, with its total progression. */
private class ResourcePositionsService(private val manifest: Manifest) : PositionsService {
    /**
     * Each reading-order resource gets exactly one position, whereas Readium's EPUB positions
     * service splits each reflowable resource into several positions by its length.
     */
    override suspend fun positionsByReadingOrder(): List<List<Locator>> {
        val count = manifest.readingOrder.size
        return manifest.readingOrder.mapIndexed { i, link ->
            listOfNotNull(manifest.locatorFromLink(link)?.copyWithLocations(progression = 0.0, position = i + 1, totalProgression = i.toDouble() / count))
        }
    }
}
