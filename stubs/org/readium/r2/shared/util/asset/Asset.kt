// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; an opened file (single resource or container) with its sniffed format, and the retriever that opens files/URLs.
package org.readium.r2.shared.util.asset

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Closeable
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.file.FileResource
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.format.FormatHints
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.InMemoryResource
import org.readium.r2.shared.util.resource.Resource

/** An opened publication file. */
public sealed interface Asset : Closeable {
    public val format: Format
}

/** A single resource (e.g. a PDF). */
public class ResourceAsset(override val format: Format, public val resource: Resource) : Asset {
    override fun close() { resource.close() }
}

/** A container of resources (e.g. a ZIP or EPUB). */
public class ContainerAsset(override val format: Format, public val container: Container<Resource>) : Asset {
    override fun close() { container.close() }
}

/** Opens files, content:// and http(s) URLs, and resources as [Asset]s, sniffing their [Format]. */
public class AssetRetriever(
    private val contentResolver: ContentResolver,
    private val httpClient: DefaultHttpClient,
) {
    /** Why an asset could not be retrieved. */
    public sealed class RetrieveError(override val message: String, override val cause: Error?) : Error {
        public class Reading(override val cause: ReadError) : RetrieveError("An error occurred when trying to read asset.", cause)
        public class FormatNotSupported(cause: Error? = null) : RetrieveError("Asset format is not supported.", cause)
    }

    /** Why an asset could not be retrieved from a URL. */
    public sealed class RetrieveUrlError(override val message: String, override val cause: Error?) : Error {
        public class SchemeNotSupported(public val scheme: String, cause: Error? = null) : RetrieveUrlError("Url scheme $scheme is not supported.", cause)
        public class Reading(override val cause: ReadError) : RetrieveUrlError("An error occurred when trying to read asset.", cause)
        public class FormatNotSupported(cause: Error? = null) : RetrieveUrlError("Asset format is not supported.", cause)
    }

    public suspend fun retrieve(url: AbsoluteUrl, format: Format?): Try<Asset, RetrieveUrlError> =
        retrieve(url, FormatHints(mediaType = format?.mediaType, fileExtension = format?.fileExtension))

    public suspend fun retrieve(url: AbsoluteUrl, mediaType: MediaType?): Try<Asset, RetrieveUrlError> =
        retrieve(url, FormatHints(mediaType = mediaType))

    public suspend fun retrieve(url: AbsoluteUrl, formatHints: FormatHints = FormatHints()): Try<Asset, RetrieveUrlError> {
        val hints = formatHints.copy(fileExtension = formatHints.fileExtension ?: url.extension)
        val result: Try<Asset, RetrieveError> = when {
            url.isFile -> retrieve(url.toFile()!!, hints)
            url.isContent -> readContent(url).let { r ->
                when (r) {
                    is Try.Success -> retrieve(r.value, hints)
                    is Try.Failure -> Try.failure(RetrieveError.Reading(r.value))
                }
            }
            url.isHttp -> try {
                // This stub downloads the whole HTTP body into memory before sniffing it, whereas
                // the library's HTTP resource reads the remote file lazily by byte ranges.
                retrieve(InMemoryResource(httpClient.fetch(url), url), hints)
            } catch (e: Exception) {
                Try.failure(RetrieveError.Reading(ReadError.Access(ThrowableError(e))))
            }
            else -> return Try.failure(RetrieveUrlError.SchemeNotSupported(url.scheme))
        }
        return when (result) {
            is Try.Success -> Try.success(result.value)
            is Try.Failure -> Try.failure(
                when (val e = result.value) {
                    is RetrieveError.Reading -> RetrieveUrlError.Reading(e.cause)
                    is RetrieveError.FormatNotSupported -> RetrieveUrlError.FormatNotSupported(e.cause)
                }
            )
        }
    }

    private suspend fun readContent(url: AbsoluteUrl): Try<Resource, ReadError> = withContext(Dispatchers.IO) {
        try {
            val bytes = contentResolver.openInputStream(Uri.parse(url.toString()))?.use { it.readBytes() }
                ?: return@withContext Try.failure(ReadError.Access(DebugError("Cannot open $url")))
            Try.success(InMemoryResource(bytes, url))
        } catch (e: Exception) {
            Try.failure(ReadError.Access(ThrowableError(e)))
        }
    }

    /** Opens [file]: a ZIP becomes a [ContainerAsset] (EPUB when its mimetype entry says so), anything else a [ResourceAsset]. */
    public suspend fun retrieve(file: File, formatHints: FormatHints = FormatHints()): Try<Asset, RetrieveError> =
        withContext(Dispatchers.IO) {
            if (!file.isFile) return@withContext Try.failure(RetrieveError.Reading(ReadError.Access(
                org.readium.r2.shared.util.file.FileSystemError.FileNotFound(java.io.FileNotFoundException(file.path)))))
            val head = ByteArray(5).also { b -> file.inputStream().use { it.read(b) } }
            val formatHints = formatHints.copy(fileExtension = formatHints.fileExtension ?: file.extension)
            if (head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte()) {
                val zip = try { ZipFile(file) } catch (e: Exception) {
                    return@withContext Try.failure(RetrieveError.Reading(ReadError.Decoding(ThrowableError(e))))
                }
                val container = ZipContainer(zip, file.toURI().let { Url(it.toString()) as AbsoluteUrl })
                Try.success(ContainerAsset(sniffZip(zip, formatHints), container))
            } else {
                val resource = FileResource(file)
                val format = sniffBytes(head, formatHints)
                // The project's TxtParser reads a text book as a ZIP-conforming container whose first entry is the file.
                if (format == Format.TXT) Try.success(ContainerAsset(Format(format.specifications + Specification.Zip, format.mediaType, format.fileExtension), SingleFileContainer(resource)))
                else Try.success(ResourceAsset(format, resource))
            }
        }

    /** Wraps [resource]; its bytes are sniffed (a ZIP is read into a container). */
    public suspend fun retrieve(resource: Resource, formatHints: FormatHints = FormatHints()): Try<Asset, RetrieveError> {
        if (resource is FileResource) return retrieve(resource.file, formatHints)
        val bytes = when (val r = resource.read()) {
            is Try.Success -> r.value
            is Try.Failure -> return Try.failure(RetrieveError.Reading(r.value))
        }
        if (bytes.size >= 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
            // This stub writes a ZIP held by a non-file resource to a temporary file and opens
            // that file, whereas the library reads the archive directly from the resource by byte
            // ranges.
            val tmp = withContext(Dispatchers.IO) { File.createTempFile("asset", ".zip").apply { deleteOnExit(); writeBytes(bytes) } }
            return retrieve(tmp, formatHints)
        }
        return Try.success(ResourceAsset(sniffBytes(bytes, formatHints), resource))
    }

    private fun sniffZip(zip: ZipFile, hints: FormatHints): Format {
        val mimetype = zip.getEntry("mimetype")?.let { e -> zip.getInputStream(e).use { String(it.readBytes()).trim() } }
        return when {
            mimetype == MediaType.EPUB.toString() || zip.getEntry("META-INF/container.xml") != null -> Format.EPUB
            hints.mediaType?.matches(MediaType.EPUB) == true || hints.fileExtension.equals("epub", true) -> Format.EPUB
            else -> Format.ZIP
        }
    }

    /**
     * This stub recognizes PDF by its "%PDF-" signature and text or HTML only from the hints,
     * whereas the library also sniffs HTML and many other formats from their content.
     */
    private fun sniffBytes(head: ByteArray, hints: FormatHints): Format = when {
        String(head, 0, minOf(head.size, 5), Charsets.ISO_8859_1) == "%PDF-" -> Format.PDF
        hints.mediaType?.matches(MediaType.PDF) == true || hints.fileExtension.equals("pdf", true) -> Format.PDF
        hints.mediaType?.matches(MediaType.TEXT) == true || hints.fileExtension.equals("txt", true) -> Format.TXT
        hints.mediaType?.isHtml == true || hints.fileExtension in setOf("html", "htm", "xhtml") -> Format.HTML
        else -> Format.BINARY
    }
}

/** One file as the only entry of a container, addressed by its name. */
private class SingleFileContainer(private val resource: FileResource) : Container<Resource> {
    private val url: Url = Url.fromDecodedPath(resource.file.name)!!
    override val entries: Set<Url> get() = setOf(url)
    override fun get(url: Url): Resource? = resource.takeIf { url.removeFragment().isEquivalent(this.url) }
    override fun close() { resource.close() }
}

/** Entries of a ZIP file as resources, addressed by their relative path. */
private class ZipContainer(private val zip: ZipFile, private val source: AbsoluteUrl) : Container<Resource> {
    private val byUrl: Map<Url, java.util.zip.ZipEntry> =
        zip.entries().asSequence().filter { !it.isDirectory }
            .mapNotNull { e -> Url.fromDecodedPath(e.name)?.let { it as Url to e } }.toMap()

    override val entries: Set<Url> get() = byUrl.keys

    override fun get(url: Url): Resource? {
        val key = byUrl.keys.firstOrNull { it.isEquivalent(url.removeFragment()) } ?: return null
        val entry = byUrl.getValue(key)
        return object : Resource {
            override val sourceUrl: AbsoluteUrl? get() = null
            override suspend fun length(): Try<Long, ReadError> = Try.success(entry.size)
            override suspend fun read(range: LongRange?): Try<ByteArray, ReadError> = withContext(Dispatchers.IO) {
                try {
                    val all = zip.getInputStream(entry).use { it.readBytes() }
                    Try.success(if (range == null) all else all.copyOfRange(
                        range.first.coerceIn(0, all.size.toLong()).toInt(),
                        (range.last + 1).coerceIn(range.first.coerceAtLeast(0), all.size.toLong()).toInt()))
                } catch (e: Exception) {
                    Try.failure(ReadError.Decoding(ThrowableError(e)))
                }
            }
            override fun close() {}
        }
    }

    override fun close() { zip.close() }
}
