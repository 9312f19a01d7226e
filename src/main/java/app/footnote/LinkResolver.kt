package app.footnote

import com.solviria.reader.nativ.link.LinkType

/** Classifies a link into a [LinkType] based on EPUB-native metadata. */
object LinkResolver {

    private val externalPrefixes = listOf(
        "http://", "https://", "mailto:", "tel:",
        "sms:", "smsto:", "ftp://"
    )

    private fun isExternalHref(href: String): Boolean {
        val lower = href.trim().lowercase()
        return externalPrefixes.any { lower.startsWith(it) }
    }

    private val noteRefTypes = setOf("noteref", "biblioref")
    private val footnotePopupTypes = setOf("footnote", "endnote", "note")
    private val footnoteListClasses = setOf("footnotes")
    private val footnoteParentEpubTypes = setOf("footnotes")

    /**
     * Checks run in order and the first match wins, so a noteref source overrides every target
     * heuristic.
     */
    fun classifyLink(
        hrefAttr: String,
        sourceEpubTypeAttr: String?,
        targetCtx: TargetContext?
    ): LinkType {
        // Check #1 — exact scheme prefix
        if (isExternalHref(hrefAttr)) return LinkType.External

        // Check #2 — epub:type="noteref" or "biblioref" on the source link element
        if (sourceEpubTypeAttr != null) {
            // epub:type is a space-separated list. A leading space yields an empty token, which
            // matches nothing.
            val tokens = sourceEpubTypeAttr.lowercase().split(Regex("\\s+"))
            if (tokens.any { it in noteRefTypes }) return LinkType.FootnotePopup
        }

        // Checks #3–#8 require target context
        if (targetCtx == null) {
            // Without a target, only the scheme and the source's epub:type can be judged.
            return LinkType.Internal
        }

        // Check #3 — target's own epub:type token indicates a footnote target
        if (targetCtx.epubTypeAttr != null) {
            val tokens = targetCtx.epubTypeAttr.lowercase().split(Regex("\\s+"))
            if (tokens.any { it in footnotePopupTypes }) return LinkType.FootnotePopup
        }

        // Check #4 — small <aside> with little prose
        if (targetCtx.tagName == "aside" && targetCtx.subtreeCharCount < 800) {
            return LinkType.FootnotePopup
        }

        // Check #5 — <li> inside a footnotes list
        if (targetCtx.tagName == "li" && targetCtx.parentTag == "ol") {
            // Exact, case-sensitive class match, unlike the prefix matches of checks 6–8.
            val classMatch = targetCtx.parentClasses.any { it in footnoteListClasses }
            val typeMatch = targetCtx.parentEpubTypeAttr?.lowercase()
                ?.split(Regex("\\s+"))?.any { it in footnoteParentEpubTypes } ?: false
            if (classMatch || typeMatch) return LinkType.FootnotePopup
        }

        // Checks #6–#8 apply only to fragment links whose target has no epub:type
        if (hrefAttr.contains('#') && targetCtx.epubTypeAttr == null) {
            // Check #6 — same-page footnote jump
            if (targetCtx.classes.any { it.startsWith("footnote", ignoreCase = true) }) {
                return LinkType.FootnoteJump
            }

            // Check #7 — same-page anchor with note-like target
            if (targetCtx.classes.any { it.startsWith("note", ignoreCase = true) }) {
                return LinkType.FootnoteJump
            }

            // Check #8 — parent container is a footnote wrapper
            if (targetCtx.parentClasses.any { it.startsWith("footnote", ignoreCase = true) }) {
                return LinkType.FootnoteJump
            }
        }

        return LinkType.Internal
    }

    data class TargetContext(
        val tagName: String,
        val classes: List<String>,
        val idValue: String?,
        val epubTypeAttr: String?,
        val parentTag: String?,
        val parentClasses: List<String>,
        val parentEpubTypeAttr: String?,
        val subtreeCharCount: Int
    )
}
