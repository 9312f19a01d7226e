package app.footnote

import com.solviria.reader.nativ.link.LinkType

class AnchorTable(
    private val anchors: Map<Int, Map<String, Int>>,
    private val hrefToChapter: Map<String, Int>,
    private val footnoteContentTable: FootnoteContentTable? = null
) {

    private val chapterHrefs by lazy {
        // associate keeps the last entry, so if two hrefs share a chapter index, the later href
        // wins.
        hrefToChapter.entries.associate { (href, idx) -> idx to href }
    }

    /**
     * Encodes each segment on its own so '/' survives, and turns URLEncoder's '+' into %20 so that
     * "my file.xhtml" becomes "my%20file.xhtml".
     */
    private fun encodePath(path: String): String =
        path.split("/").joinToString("/") { segment ->
            java.net.URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
        }

    /**
     * Finds the chapter index for [xhtmlFile], an href that is relative to the chapter at
     * [fromChapter]. Tries, in order:
     *
     * 1. Direct lookup in [hrefToChapter] — URL-decoded first, then raw attribute value.
     * 2. Resolve [xhtmlFile] against [fromChapter]'s own href using [java.net.URI].
     * 3. Match by file name, if exactly one entry of [hrefToChapter] has that file name.
     *
     * Returns the chapter index, or null if the file cannot be mapped to a spine entry.
     */
    private fun findChapter(xhtmlFile: String, fromChapter: Int): Int? {
        // Try the filename as-is (URL-decoded) first
        val decoded = runCatching { java.net.URLDecoder.decode(xhtmlFile, "UTF-8") }.getOrDefault(xhtmlFile)
        // Decoded first, so "ch%201.xhtml" finds the key "ch 1.xhtml"; the raw value covers keys
        // stored still encoded.
        hrefToChapter[decoded]?.let { return it }
        hrefToChapter[xhtmlFile]?.let { return it }

        // Resolve the relative path against the source chapter's href.
        val fromHref = chapterHrefs[fromChapter]
        if (fromHref != null) {
            // Encode path segments so URI accepts the string, then decode the result.
            val resolvedPath = runCatching {
                val baseUri = java.net.URI(encodePath(fromHref))
                // Re-encodes the decoded href so an already-encoded href is not encoded twice.
                // With base "Text/ch1.xhtml", "ch2.xhtml" resolves to "Text/ch2.xhtml".
                baseUri.resolve(encodePath(decoded)).path?.let {
                    java.net.URLDecoder.decode(it, "UTF-8")
                }
            }.getOrNull()
            // Null when URI rejects the string or decoding fails; lookup then falls through to the
            // file-name match.
            if (resolvedPath != null) {
                hrefToChapter[resolvedPath]?.let { return it }
                // Keys may be stored without a leading slash even when the resolved path has one.
                hrefToChapter[resolvedPath.trimStart('/')]?.let { return it }
            }
        }

        // Last resort: match by file name when exactly one entry has it
        val filename = decoded.substringAfterLast('/')
        val matches = hrefToChapter.entries
            .filter { it.key.substringAfterLast('/') == filename }
        // No match or several matches gives null rather than a guess.
        return if (matches.size == 1) matches[0].value else null
    }

    /**
     * Splits [rawHref] into [xhtmlFile] and [fragment].
     *
     * Accepts both a decoded '#' (true fragment separator, e.g. `file:///path.xhtml#fn1`)
     * and the percent-encoded form '%23' (e.g. `file:///chap%23fn1.xhtml`).
     */
    private fun splitHref(rawHref: String): Pair<String?, String> {
        // Find the fragment separator: decoded '#' first, then percent-encoded '%23'.
        val decodedHash = rawHref.indexOf('#')
        // '%23' is only looked for when there is no literal '#'.
        val encodedHash = if (decodedHash < 0) rawHref.indexOf("%23", ignoreCase = true) else -1
        val hashPos = if (decodedHash >= 0) decodedHash else encodedHash
        // "a.xhtml#n1" gives ("a.xhtml", "n1"), "#n1" gives (null, "n1") and "" gives (null, "").
        if (hashPos < 0) return rawHref.ifEmpty { null } to ""

        val xhtmlFile = if (hashPos == 0) null else rawHref.substring(0, hashPos)
        // '%23' is 3 chars, '#' is 1.
        val fragment = rawHref.substring(hashPos + if (decodedHash >= 0) 1 else 3)
            .let { runCatching { java.net.URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
        return xhtmlFile to fragment
    }

    fun resolve(fromChapter: Int, rawHref: String, linkType: LinkType): LinkTarget? {
        // Checked before splitting so a '#' in a web URL is never read as a chapter fragment.
        if (linkType == LinkType.External || rawHref.startsWith("http://") || rawHref.startsWith("https://")) {
            return LinkTarget.External(rawHref)
        }

        val (xhtmlFile, fragment) = splitHref(rawHref)

        val targetChapter = if (xhtmlFile != null) {
            // A file that cannot be mapped fails the whole link; it never falls back to the
            // current chapter.
            findChapter(xhtmlFile, fromChapter) ?: return null
        } else {
            fromChapter
        }

        val pos = if (fragment.isNotEmpty()) {
            anchors[targetChapter]?.get(fragment) ?: run {
                // An unknown fragment in a chapter with anchors lands at position 0. A chapter
                // with no anchor map at all gives null.
                if (targetChapter !in anchors) return null
                0
            }
        } else {
            0
        }

        return when (linkType) {
            LinkType.FootnotePopup -> {
                // Without the chapter's href no table key can be built, so the link degrades to a
                // jump.
                val spineHref = chapterHrefs[targetChapter] ?: return LinkTarget.FootnoteJump(
                    targetChapter, pos
                )
                val key = FootnoteContentTable.toAnchorKey(spineHref, fragment)
                val content = footnoteContentTable?.findContent(key)
                if (content != null) {
                    LinkTarget.FootnotePopup(content)
                } else {
                    // Also taken when no content table was supplied.
                    LinkTarget.FootnoteJump(targetChapter, pos)
                }
            }
            LinkType.FootnoteJump -> LinkTarget.FootnoteJump(targetChapter, pos)
            LinkType.Internal -> LinkTarget.Internal(targetChapter, pos)
            LinkType.External -> LinkTarget.External(rawHref)
        }
    }

    sealed class LinkTarget {
        data class Internal(val chapterIndex: Int, val chapterPos: Int) : LinkTarget()
        data class External(val url: String) : LinkTarget()
        data class FootnotePopup(val content: FootnoteContent) : LinkTarget()
        data class FootnoteJump(val chapterIndex: Int, val chapterPos: Int) : LinkTarget()
    }
}
