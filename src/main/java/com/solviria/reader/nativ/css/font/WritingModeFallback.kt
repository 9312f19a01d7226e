/*
 * Rewrites any vertical CSS writing-mode to horizontal-tb. parseWritingMode recognises only
 * vertical-rl and vertical-lr. For those, resolveWritingMode fires the toast callback at most once
 * per book id for the life of the process, records a cleared audit entry under BATCH_3, and
 * returns horizontal-tb.
 */
package com.solviria.reader.nativ.css.font

import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.OverrideDecision
import reader.style.CssAuditLogger
import reader.style.AuditEntry

object WritingModeFallback {

    enum class WritingMode { HORIZONTAL_TB, VERTICAL_RL, VERTICAL_LR }

    // Book ids for which the toast has already been shown.
    private val seenBookIds: HashSet<String> = HashSet()

    fun resolveWritingMode(
        rawValue: String?,
        bookId: String,
        auditLogger: CssAuditLogger = CssAuditLogger(),
        toastCallback: (bookId: String) -> Unit = {},
    ): WritingMode {
        val parsed = parseWritingMode(rawValue)
        // Horizontal or unrecognised input returns here, before any toast or audit entry is made.
        if (parsed == WritingMode.HORIZONTAL_TB) return parsed

        // Locking the shared set makes check-and-add atomic, so concurrent calls for one book
        // toast once. An id is marked seen even when the default no-op callback is passed, and the
        // set is never cleared.
        synchronized(seenBookIds) {
            if (seenBookIds.add(bookId)) {
                toastCallback(bookId)
            }
        }

        // Vertical writing modes are logged and replaced by horizontal-tb.
        auditLogger.record(
            AuditEntry(
                -1,
                "writing-mode",
                "writing-mode",
                rawValue ?: "",
                OverrideDecision.CLEARED,
                "horizontal-tb",
                BatchId.BATCH_3,
            ),
        )
        return WritingMode.HORIZONTAL_TB
    }

    /**
     * Input is trimmed and lowercased, so " Vertical-RL " maps to VERTICAL_RL. Null, empty or
     * unknown values fall to HORIZONTAL_TB.
     */
    fun parseWritingMode(raw: String?): WritingMode = when (raw?.trim()?.lowercase()) {
        "vertical-rl" -> WritingMode.VERTICAL_RL
        "vertical-lr" -> WritingMode.VERTICAL_LR
        else -> WritingMode.HORIZONTAL_TB
    }
}
