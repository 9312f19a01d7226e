// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; URLs (absolute or relative) parsed from percent-encoded text, resolved and compared.
package org.readium.r2.shared.util

import android.net.Uri
import java.io.File
import java.net.URI

/** A percent-encoded URL, either [AbsoluteUrl] (has a scheme) or [RelativeUrl]. */
public sealed class Url(internal val uri: URI) {

    public companion object {
        /** Parses an encoded URL string; null when it is not a valid URL. */
        public operator fun invoke(url: String): Url? {
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            return if (uri.scheme != null) AbsoluteUrl(uri) else RelativeUrl(uri)
        }

        /** Builds a relative URL from a decoded path (spaces, '#', '?' and non-ASCII are encoded). */
        public fun fromDecodedPath(path: String): RelativeUrl? =
            runCatching { RelativeUrl(URI(null, null, path, null)) }.getOrNull()
    }

    /** Decoded path, or null when empty. */
    public val path: String? get() = uri.path?.takeIf { it.isNotEmpty() }

    /** Decoded last path segment. */
    public val filename: String? get() = path?.trimEnd('/')?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }

    /** Extension of the last path segment, without the dot. */
    public val extension: String? get() = filename?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }

    /** Decoded fragment, without '#'. */
    public val fragment: String? get() = uri.fragment

    public val query: String? get() = uri.rawQuery

    public fun removeFragment(): Url = if (uri.rawFragment == null) this else
        Url(uri.toString().substringBefore('#'))!!

    public fun removeQuery(): Url = if (uri.rawQuery == null) this else
        Url(uri.toString().replaceFirst("?" + uri.rawQuery, ""))!!

    /** Resolves [url] against this URL, the way a browser resolves a link in a page. */
    public open fun resolve(url: Url): Url {
        if (url is AbsoluteUrl) return url
        if (this is RelativeUrl && uri.rawPath.isNullOrEmpty()) return url
        val base = if (this is RelativeUrl) URI("x-base:///" + uri.toString().removePrefix("/")) else uri
        val resolved = base.resolve(url.uri)
        if (this !is RelativeUrl) return Url(resolved.toString())!!
        val text = resolved.toString().removePrefix("x-base:").trimStart('/')
        return Url(if (uri.toString().startsWith("/")) "/$text" else text)!!
    }

    /** Relative form of [url] seen from this URL, or [url] itself when it can't be relativized. */
    public fun relativize(url: Url): Url {
        val base = toString().substringBeforeLast('/', "")
        val target = url.toString()
        return if (base.isNotEmpty() && target.startsWith("$base/")) Url(target.removePrefix("$base/"))!! else url
    }

    /** Same URL once normalized (case of scheme/host, dot segments, percent-encoding). */
    public fun isEquivalent(url: Url): Boolean = normalize().toString() == url.normalize().toString()

    public open fun normalize(): Url {
        val n = uri.normalize()
        val rebuilt = runCatching { URI(n.scheme?.lowercase(), n.authority?.lowercase(), n.path, n.query, n.fragment) }.getOrNull() ?: n
        return Url(rebuilt.toString()) ?: this
    }

    public fun toUri(): Uri = Uri.parse(toString())

    override fun toString(): String = uri.toString()
    override fun equals(other: Any?): Boolean = other is Url && other.toString() == toString()
    override fun hashCode(): Int = toString().hashCode()
}

/** A URL with a scheme (file:, content:, http(s):, ...). */
public class AbsoluteUrl internal constructor(uri: URI) : Url(uri) {
    public val scheme: String get() = uri.scheme.lowercase()
    public val isFile: Boolean get() = scheme == "file"
    public val isContent: Boolean get() = scheme == "content"
    public val isHttp: Boolean get() = scheme == "http" || scheme == "https"

    /** The local file, for a file: URL. */
    public fun toFile(): File? = if (isFile) File(uri.path) else null

    override fun resolve(url: Url): AbsoluteUrl = super.resolve(url) as AbsoluteUrl

    public companion object {
        public operator fun invoke(url: String): AbsoluteUrl? = Url(url) as? AbsoluteUrl
    }
}

/** A URL without scheme, e.g. a resource path inside a publication. */
public class RelativeUrl internal constructor(uri: URI) : Url(uri) {
    public companion object {
        public operator fun invoke(url: String): RelativeUrl? = Url(url) as? RelativeUrl
    }
}

public fun File.toUrl(): AbsoluteUrl = AbsoluteUrl(toURI())

public fun Uri.toUrl(): Url? = Url(toString())
