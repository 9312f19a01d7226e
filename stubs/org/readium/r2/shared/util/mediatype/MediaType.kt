// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a parsed media type ("type/subtype; params") with the constants the code names.
package org.readium.r2.shared.util.mediatype

/** A media type, e.g. "application/xhtml+xml". Type, subtype and parameter names are lower-cased. */
public class MediaType private constructor(
    public val type: String,
    public val subtype: String,
    public val parameters: Map<String, String>,
) {
    public val structuredSyntaxSuffix: String? get() = subtype.substringAfterLast('+', "").takeIf { it.isNotEmpty() }?.let { "+$it" }

    public val charset: java.nio.charset.Charset? get() = parameters["charset"]?.let { runCatching { charset(it) }.getOrNull() }

    public val isHtml: Boolean get() = matchesAny(HTML, XHTML)
    public val isPdf: Boolean get() = matches(PDF)

    /** Same type/subtype (a "*" matches anything) and every parameter of [other] present here. */
    public fun matches(other: MediaType?): Boolean {
        other ?: return false
        fun eq(a: String, b: String) = a == "*" || b == "*" || a == b
        return eq(type, other.type) && eq(subtype, other.subtype) &&
            other.parameters.all { (k, v) -> parameters[k] == null || parameters[k] == v } &&
            parameters.all { (k, v) -> other.parameters[k] == null || other.parameters[k] == v }
    }

    public fun matches(other: String?): Boolean = matches(other?.let { invoke(it) })

    public fun matchesAny(vararg others: MediaType?): Boolean = others.any { matches(it) }

    override fun toString(): String =
        "$type/$subtype" + parameters.toSortedMap().entries.joinToString("") { ";${it.key}=${it.value}" }

    override fun equals(other: Any?): Boolean = other is MediaType && other.toString() == toString()
    override fun hashCode(): Int = toString().hashCode()

    public companion object {
        /** Parses "type/subtype; a=b"; null when malformed. */
        public operator fun invoke(string: String): MediaType? {
            val parts = string.split(';').map { it.trim() }
            val types = parts.first().split('/')
            if (types.size != 2 || types.any { it.isBlank() }) return null
            val params = parts.drop(1).mapNotNull { p ->
                val kv = p.split('=', limit = 2)
                if (kv.size != 2) null else kv[0].trim().lowercase() to kv[1].trim().trim('"').let {
                    if (kv[0].trim().equals("charset", true)) it.uppercase() else it
                }
            }.toMap()
            return MediaType(types[0].trim().lowercase(), types[1].trim().lowercase(), params)
        }

        public fun parse(string: String): MediaType? = invoke(string)

        private fun of(s: String) = invoke(s)!!

        public val BINARY: MediaType = of("application/octet-stream")
        public val CSS: MediaType = of("text/css")
        public val EPUB: MediaType = of("application/epub+zip")
        public val GIF: MediaType = of("image/gif")
        public val HTML: MediaType = of("text/html")
        public val JAVASCRIPT: MediaType = of("text/javascript")
        public val JPEG: MediaType = of("image/jpeg")
        public val JSON: MediaType = of("application/json")
        public val MP3: MediaType = of("audio/mpeg")
        public val NCX: MediaType = of("application/x-dtbncx+xml")
        public val OPDS1: MediaType = of("application/atom+xml;profile=opds-catalog")
        public val OPDS2: MediaType = of("application/opds+json")
        public val PDF: MediaType = of("application/pdf")
        public val PNG: MediaType = of("image/png")
        public val READIUM_WEBPUB_MANIFEST: MediaType = of("application/webpub+json")
        public val SVG: MediaType = of("image/svg+xml")
        public val TEXT: MediaType = of("text/plain")
        public val WEBP: MediaType = of("image/webp")
        public val XHTML: MediaType = of("application/xhtml+xml")
        public val XML: MediaType = of("application/xml")
        public val ZIP: MediaType = of("application/zip")
    }
}
