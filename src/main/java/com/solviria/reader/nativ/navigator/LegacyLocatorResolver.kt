/*
 * Maps a legacy reading position to a chapter index by trying, in turn, an in-range native index,
 * a matching href, the overall progression, and finally chapter 0 marked MISSING. Href matching
 * compares normalized forms that drop any fragment, whitespace and surrounding slashes, then
 * URL-decode.
 */
package com.solviria.reader.nativ.navigator

import java.net.URLDecoder

internal object LegacyLocatorResolver {
    fun resolve(
        href: String,
        @Suppress("UNUSED_PARAMETER") legacyPosition: Int?,
        nativeChapterIndex: Int?,
        totalProgression: Double?,
        chapterHrefs: List<String>,
    ): LegacyLocatorResolution {
        // An out-of-range native index, or any index when the list is empty, falls through to the
        // weaker checks.
        if (nativeChapterIndex != null && nativeChapterIndex in chapterHrefs.indices) {
            return LegacyLocatorResolution(nativeChapterIndex, LegacyLocatorConfidence.NATIVE)
        }
        findHrefChapter(href, chapterHrefs)?.let { chapterIndex ->
            return LegacyLocatorResolution(chapterIndex, LegacyLocatorConfidence.HREF)
        }
        if (totalProgression != null) {
            // Map the clamped overall progression onto a chapter index.
            val maxIndex = chapterHrefs.lastIndex.coerceAtLeast(0)
            // With 10 chapters, 0.95 gives 9, and 1.0 gives 10 clamped to 9. An empty list gives
            // 0.
            val target = (totalProgression.coerceIn(0.0, 1.0) * chapterHrefs.size)
                .toInt()
                .coerceIn(0, maxIndex)
            return LegacyLocatorResolution(target, LegacyLocatorConfidence.TOTAL_PROGRESSION)
        }
        return LegacyLocatorResolution(0, LegacyLocatorConfidence.MISSING)
    }

    private fun findHrefChapter(href: String, chapterHrefs: List<String>): Int? {
        val normalizedTarget = normalizeHref(href)
        // Blank and placeholder hrefs return null so they never match a chapter.
        if (normalizedTarget.isBlank() || normalizedTarget == "placeholder") return null
        // Either href may carry extra leading path segments, so match on a path suffix too.
        return chapterHrefs.indexOfFirst { chapterHref ->
            val normalizedChapter = normalizeHref(chapterHref)
            // The first match wins, so "OEBPS/ch2.xhtml" matches "ch2.xhtml" by suffix.
            normalizedChapter == normalizedTarget ||
                normalizedChapter.endsWith("/$normalizedTarget") ||
                normalizedTarget.endsWith("/$normalizedChapter")
        }.takeIf { it >= 0 }
    }

    private fun normalizeHref(raw: String): String {
        val withoutAnchor = raw.substringBefore("#").trim().trim('/')
        // If the escapes are malformed, the undecoded text is kept.
        return runCatching {
            URLDecoder.decode(withoutAnchor, "UTF-8")
        }.getOrDefault(withoutAnchor)
    }
}
