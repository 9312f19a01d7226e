package com.solviria.app.raldevan.storage

import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest

/** Rules for the table-of-contents URL a user opens as a web book. */
object RaldeVanUrlRules {

    /**
     * Trims the input and adds https:// when no scheme is given; anything that is not an http(s)
     * URL with a host throws IllegalArgumentException.
     */
    fun resolveTocUrl(raw: String): String {
        val trimmed = raw.trim()
        require(trimmed.isNotEmpty()) { "empty url" }
        val withScheme = if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(trimmed)) trimmed else "https://$trimmed"
        val uri = try { URI(withScheme) } catch (e: URISyntaxException) { throw IllegalArgumentException("invalid url", e) }
        require(uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) { "unsupported scheme: ${uri.scheme}" }
        require(!uri.host.isNullOrBlank()) { "missing host" }
        return uri.toString()
    }

    /** A stable book id for a TOC URL: the same URL always gives the same id. */
    fun bookIdFromTocUrl(tocUrl: String): String =
        "raldevan_" + MessageDigest.getInstance("SHA-256").digest(tocUrl.toByteArray(Charsets.UTF_8))
            .take(12).joinToString("") { "%02x".format(it) }
}
