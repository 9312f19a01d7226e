package reader.style

import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.OverrideDecision

/**
 * cursor 属性的独立 stub，具备枚举 + sanitize 能力。
 *
 * 允许的枚举值："auto"、"text"、"pointer"、"default"、
 *                "zoom-in"、"zoom-out"、"not-allowed"。
 * 不允许的值回退到 "auto" 并记录 CLEARED audit。
 */
object CursorSanitizer {
    private val ALLOWED_CURSORS: Set<String> = setOf(
        "auto",
        "text",
        "pointer",
        "default",
        "zoom-in",
        "zoom-out",
        "not-allowed"
    )

    /**
     * Sanitize a raw cursor value from CSS.
     * Returns "auto" for disallowed values and records a CLEARED audit event.
     */
    fun sanitize(rawValue: String?, tagName: String, auditLogger: CssAuditLogger): String {
        // Trim and lowercase before matching, so " Pointer " is accepted as "pointer"; blank input
        // becomes null.
        val normalized = (rawValue?.trim()?.lowercase()?.takeIf { value -> value.isNotBlank() })

        if (normalized != null && normalized in ALLOWED_CURSORS) {
            return normalized
        }

        // Null or blank input falls back to "auto" silently; only a non-empty value outside the
        // allowed set records a CLEARED audit.
        if (normalized != null) {
            // Record CLEARED audit event for disallowed value
            auditLogger.record(
                AuditEntry(
                    chapterIndex = -1,
                    selector = tagName,
                    property = "cursor",
                    authorValue = normalized,
                    decision = OverrideDecision.CLEARED,
                    finalValue = "auto",
                    batchId = BatchId.BATCH_1,
                ),
            )
        }

        return "auto"
    }
}
