/*
 * Converts reader locator JSON to and from compact position strings, and aligns a saved locator
 * with the current chapter list. buildRaldeVanCurrentPosition encodes a locator's chapter URL,
 * offset and length. raldeVanLocatorJsonStringFromCurrentPosition decodes such a string back into
 * locator JSON with a chapter progression. prepareRaldeVanLocatorForToc works out which listed
 * chapter a locator points at. Each function wraps its work in runCatching and returns null on
 * malformed input instead of throwing. Every function compares URLs through
 * normalizeRaldeVanChapterUrl, so fragments and surrounding whitespace never prevent a match.
 */
package com.solviria.app.data.repository.book.handler.progress

import android.util.Base64

import org.json.JSONObject

/**
 * Positions are written as "raldevan:v1/<base64 url>/<offset>/<length>", so exactly three
 * slash-separated parts follow the prefix.
 */
private const val HTML_BOOK_POSITION_PREFIX = "raldevan:v1"
private const val HTML_BOOK_POSITION_PART_COUNT = 3
private const val CHAPTER_INDEX_KEY = "chapterIndex"
private const val CHAR_OFFSET_IN_CHAPTER_KEY = "charOffsetInChapter"
private const val HTML_BOOK_TEXT_LENGTH_KEY = "raldeVanTextLength"

/**
 * Trims, then drops any '#' fragment, so " ch1.html#p3 " becomes "ch1.html". Returns null when
 * nothing is left, as for "#top" or blank input.
 */
internal fun normalizeRaldeVanChapterUrl(chapterUrl: String): String? {
    return chapterUrl.trim()
        .substringBefore('#')
        .takeIf { it.isNotEmpty() }
}

internal fun buildRaldeVanCurrentPosition(locatorJson: String): String? {
    return runCatching {
        val root = JSONObject(locatorJson)
        // optString gives "" for a missing href, and normalization turns that into null.
        val chapterUrl = normalizeRaldeVanChapterUrl(root.optString("href")) ?: return@runCatching null
        val locations = root.optJSONObject("locations") ?: return@runCatching null
        if (!locations.has(CHAR_OFFSET_IN_CHAPTER_KEY) || !locations.has(HTML_BOOK_TEXT_LENGTH_KEY)) {
            return@runCatching null
        }
        // A positive raldeVanCoordinateVersion switches to the legacy offset and length pair,
        // which must then both exist. The check above still requires the standard keys as well.
        val hasLegacyCoordinates = locations.optInt("raldeVanCoordinateVersion", 0) > 0
        if (hasLegacyCoordinates && (!locations.has("raldeVanLegacyOffset") || !locations.has("raldeVanLegacyLength"))) {
            return@runCatching null
        }
        // The -1 default makes a missing or non-numeric value fail the range check below.
        val charOffset = locations.optInt(
            if (hasLegacyCoordinates) "raldeVanLegacyOffset" else CHAR_OFFSET_IN_CHAPTER_KEY,
            -1
        )
        val textLength = locations.optInt(
            if (hasLegacyCoordinates) "raldeVanLegacyLength" else HTML_BOOK_TEXT_LENGTH_KEY,
            -1
        )
        // The offset may equal the length, so 500/500 marks the end of a chapter, but 501/500 is
        // rejected.
        if (charOffset < 0 || textLength < 0 || charOffset > textLength) return@runCatching null

        // URL-safe, unpadded, unwrapped Base64 contains no '/', so the finished string splits into
        // exactly three parts after the prefix.
        val encodedUrl = Base64.encodeToString(
            chapterUrl.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        "$HTML_BOOK_POSITION_PREFIX/$encodedUrl/$charOffset/$textLength"
    }.getOrNull()
}

internal fun raldeVanLocatorJsonStringFromCurrentPosition(
    progress: String,
    currentPosition: String?
): String? {
    return runCatching {
        // A null value, or text that does not start with the prefix plus '/', yields null.
        val position = currentPosition?.takeIf { it.startsWith("$HTML_BOOK_POSITION_PREFIX/") }
            ?: return@runCatching null
        val parts = position
            .removePrefix("$HTML_BOOK_POSITION_PREFIX/")
            .split('/')
        // A trailing or extra slash changes the part count, so the string is rejected.
        if (parts.size != HTML_BOOK_POSITION_PART_COUNT) return@runCatching null

        // Invalid Base64 throws IllegalArgumentException, which runCatching turns into null.
        val chapterUrl = normalizeRaldeVanChapterUrl(
            String(
                Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                Charsets.UTF_8
            )
        ) ?: return@runCatching null
        val charOffset = parts[1].toIntOrNull() ?: return@runCatching null
        val textLength = parts[2].toIntOrNull() ?: return@runCatching null
        if (charOffset < 0 || textLength < 0 || charOffset > textLength) return@runCatching null

        // A zero-length chapter gives 0.0 instead of dividing by zero. Offset 250 with length 1000
        // gives 0.25.
        val chapterProgression = if (textLength == 0) {
            0.0
        } else {
            charOffset.toDouble() / textLength.toDouble()
        }
        JSONObject().apply {
            put("href", chapterUrl)
            put(
                "locations",
                JSONObject().apply {
                    // Unparseable or non-finite progress, such as "NaN", is stored as 0.0. No
                    // chapterIndex is written here.
                    put("totalProgression", progress.toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0)
                    put("progression", chapterProgression)
                    put(CHAR_OFFSET_IN_CHAPTER_KEY, charOffset)
                    put(HTML_BOOK_TEXT_LENGTH_KEY, textLength)
                }
            )
        }.toString()
    }.getOrNull()
}

internal fun prepareRaldeVanLocatorForToc(
    locatorJson: String,
    chapterUrls: List<String>
): PreparedRaldeVanLocator? {
    return runCatching {
        val root = JSONObject(locatorJson)
        val locations = root.optJSONObject("locations") ?: return@runCatching null
        val savedChapterUrl = normalizeRaldeVanChapterUrl(root.optString("href")) ?: return@runCatching null
        // Prefer matching by URL; fall back to the stored chapter index when no URL matches.
        val resolvedIndex = chapterUrls.indexOfFirst {
            // Matches on normalized URLs, so "ch2.html#x" in the list matches a saved "ch2.html".
            normalizeRaldeVanChapterUrl(it) == savedChapterUrl
        }.takeIf { it >= 0 }
            ?: locations.optInt(CHAPTER_INDEX_KEY, -1)
                .takeIf { it in chapterUrls.indices }
            ?: return@runCatching null
        // resolvedIndex is in range here, whether it came from a URL match or from the checked
        // stored index.
        val chapterUrl = chapterUrls[resolvedIndex]
        // Falls back to the raw list URL when normalization yields null. The returned chapterUrl
        // stays raw.
        root.put("href", normalizeRaldeVanChapterUrl(chapterUrl) ?: chapterUrl)
        // locations is the same object held by root, so this write appears in root.toString()
        // below.
        locations.put(CHAPTER_INDEX_KEY, resolvedIndex)
        PreparedRaldeVanLocator(
            locatorJson = root.toString(),
            chapterIndex = resolvedIndex,
            chapterUrl = chapterUrl
        )
    }.getOrNull()
}
