/*
 * Holds MIME type strings for callers and decides, from an OkHttp MediaType's lowercased type and
 * subtype, whether a body should be treated as readable text.
 */
package com.solviria.app.core.utils

import okhttp3.MediaType

object ContentTypes {
    // Text formats
    val TEXT_PLAIN = "text/plain"
    private val TEXT_HTML = "text/html"

    // Image formats
    private val IMAGE_JPEG = "image/jpeg"
    private val IMAGE_PNG = "image/png"
    private val IMAGE_GIF = "image/gif"
    val IMAGE_ANY = "image/*"

    // Application formats
    private val APPLICATION_PDF = "application/pdf"
    val APPLICATION_JSON = "application/json"
    private val APPLICATION_XML = "application/xml"
    private val APPLICATION_ZIP = "application/zip"
    private val OCTET_STREAM = "application/octet-stream"

    // Multipart formats
    val MULTIPART_FORM_DATA = "multipart/form-data"
    private val FORM_URL_ENCODED = "application/x-www-form-urlencoded"

    fun isTextMediaType(mediaType: MediaType?): Boolean {
        // A missing media type never counts as text.
        if (mediaType == null) {
            return false
        }
        // Server-sent event streams are ruled out before any other check, even though their type
        // is text.
        if (mediaType.subtype == "event-stream") {
            return false
        }
        val subtype = mediaType.subtype.lowercase()
        val type = mediaType.type.lowercase()
        return if (type == "text" && subtype !in listOf("plain", "csv")) {
            true
        } else if (subtype in
                        listOf(
                                "json",
                                "xml",
                                "html",
                                "webviewhtml",
                                "javascript",
                        )
        ) {
            true
        } else if (type == "application" && subtype == "x-www-form-urlencoded") {
            true
        } else {
            false
        }
    }
}
