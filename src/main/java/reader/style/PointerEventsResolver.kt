package reader.style

import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.OverrideDecision

/**
 * Ensures link-like elements always receive `pointer-events: auto`.
 *
 * Elements that are not link-like keep their value unchanged.
 * For link-like elements 'auto' is enforced.
 */
object PointerEventsResolver {

    /**
     * Tag names are compared case-sensitively, so "A" or "BUTTON" do not match this set.
     */
    private val LINK_TAGS = setOf("a", "button")
    private val FOOTNOTE_REF_CLASSES = setOf("footnote-ref")
    private val NOTE_ROLE_TYPES = setOf("noteref", "biblioref", "footnote", "annoref")

    /**
     * Normalise pointer-events for a link-like element.
     *
     * @param rawValue    Author pointer-events value or null
     * @param tagName     Element tag name
     * @param classes     Element CSS class names
     * @param attributes  Element HTML/EPUB attributes
     * @param auditLogger Audit logger (records clearing events)
     * @return The normalised pointer-events value (always `"auto"` for link-like)
     */
    fun normalizePointerEvents(
        rawValue: String?,
        tagName: String,
        classes: List<String>,
        attributes: Map<String, String>,
        auditLogger: CssAuditLogger
    ): String? {
        // For elements that are not link-like, the author value, including null, passes through
        // untouched.
        if (!isLinkLike(tagName, classes, attributes)) return rawValue

        // Trimming and lowercasing means " NONE " is treated the same as "none".
        val lower = rawValue?.trim()?.lowercase()

        // pointer-events: none 必定清除
        if (lower != null && lower != "auto" && lower == "none") {
            // Only "none" is logged as cleared. Any other non-auto value, or null, is still
            // replaced with "auto" but leaves no audit entry.
            auditLogger.record(
                AuditEntry(
                    chapterIndex = -1,
                    selector = tagName,
                    property = "pointer-events",
                    authorValue = lower,
                    decision = OverrideDecision.CLEARED,
                    finalValue = "auto",
                    batchId = BatchId.BATCH_1
                )
            )
        }

        // Every link-like element gets "auto" whatever the author set, including when no value was
        // given.
        return "auto"
    }

    /**
     * Determine whether the element is link-like.
     *
     * Link-like means:
     * - tag is `<a>` or `<button>`
     * - has footnote-ref class (footnote marker)
     * - role contains "link"
     * - epub:type contains noteref/biblioref/footnote/annoref
     */
    fun isLinkLike(tagName: String, classes: List<String>, attributes: Map<String, String>): Boolean {
        if (tagName in LINK_TAGS) return true
        if (classes.any { it in FOOTNOTE_REF_CLASSES }) return true

        val role = attributes["role"]
        // Any role containing "link" in any case counts, e.g. "doc-backlink".
        if (role != null && role.contains("link", ignoreCase = true)) return true

        val epubType = attributes["epub:type"]
        // epub:type holds space-separated tokens, and each token must match exactly and
        // case-sensitively, e.g. "noteref" matches but "NoteRef" does not.
        val types = epubType?.split("\\s+".toRegex()) ?: emptyList()
        if (types.any { it in NOTE_ROLE_TYPES }) return true

        return false
    }
}
