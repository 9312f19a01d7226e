// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a file format (the specifications it conforms to, media type, extension) and hints to sniff it.
package org.readium.r2.shared.util.format

import org.readium.r2.shared.util.mediatype.MediaType

/** One specification a format can conform to (ZIP, EPUB, PDF...). */
@JvmInline
public value class Specification(public val id: String) {
    public companion object {
        public val Zip: Specification = Specification("zip")
        public val Epub: Specification = Specification("epub")
        public val Pdf: Specification = Specification("pdf")
        public val Text: Specification = Specification("text")
        public val Html: Specification = Specification("html")
        public val Lcp: Specification = Specification("lcp")
    }
}

/** A format: every specification it conforms to, its media type and usual file extension. */
public data class Format(
    val specifications: Set<Specification>,
    val mediaType: MediaType,
    val fileExtension: String,
) {
    public fun conformsTo(specification: Specification): Boolean = specification in specifications

    /** True when this format has every specification of [format] (an EPUB conforms to ZIP). */
    public fun conformsTo(format: Format): Boolean = specifications.containsAll(format.specifications)

    public companion object {
        public val ZIP: Format = Format(setOf(Specification.Zip), MediaType.ZIP, "zip")
        public val EPUB: Format = Format(setOf(Specification.Zip, Specification.Epub), MediaType.EPUB, "epub")
        public val PDF: Format = Format(setOf(Specification.Pdf), MediaType.PDF, "pdf")
        public val TXT: Format = Format(setOf(Specification.Text), MediaType.TEXT, "txt")
        public val HTML: Format = Format(setOf(Specification.Html), MediaType.HTML, "html")
        public val BINARY: Format = Format(emptySet(), MediaType.BINARY, "")
    }
}

/** What is known of a file before sniffing: its declared media type and/or extension. */
public data class FormatHints(
    val mediaType: MediaType? = null,
    val fileExtension: String? = null,
)
