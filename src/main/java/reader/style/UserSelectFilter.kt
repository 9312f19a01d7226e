package reader.style

import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.OverrideDecision

/**
 * Normalizes user-select CSS values on block elements to `auto`.
 */
object UserSelectFilter {

    private val blockTags = setOf("p", "li", "dd", "dt", "blockquote")

    /**
     * Sanitize a user-select value for a given element.
     *
     * Rules:
     * - Non-target element → unchanged
     * - Target block element → set to auto
     * - Any value other than "auto" or "text" on a block element is recorded as cleared
     *
     * @param rawValue The raw [user-select] CSS value (may be null).
     * @param tagName The HTML tag name (lowercase).
     * @param auditLogger For recording cleared values.
     * @return Sanitized value.
     */
    fun sanitizeUserSelect(
        rawValue: String?,
        tagName: String,
        auditLogger: CssAuditLogger,
    ): String? {
        // Tags outside the block set keep the author value as given, null included.
        if (!isBlockTag(tagName)) return rawValue

        val trimmed = rawValue?.trim()?.lowercase()
        // Null or blank-after-trim values are not logged; "auto" and "text" count as already
        // acceptable, so only other values such as "none" produce an audit entry.
        if (trimmed != null && trimmed != "auto" && trimmed != "text") {
            // Record the override
            auditLogger.record(
                AuditEntry(
                    chapterIndex = -1,
                    selector = tagName,
                    property = "user-select",
                    authorValue = trimmed,
                    decision = OverrideDecision.CLEARED,
                    finalValue = "auto",
                    batchId = BatchId.BATCH_1,
                )
            )
        }

        // Every block tag gets "auto", even when the input was null or "text".
        return "auto"
    }

    /** Returns true if the element is a target for user-select filtering. */
    fun isBlockTag(tagName: String): Boolean = tagName in blockTags
}
