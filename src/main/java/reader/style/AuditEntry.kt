package reader.style

import com.solviria.reader.nativ.css.override.AuthorSource
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.OverrideDecision

/**
 * A single entry in the audit log recording an override decision.
 */
data class AuditEntry(
    val chapterIndex: Int,
    val selector: String,
    val property: String,
    val authorValue: String,
    val decision: OverrideDecision,
    val finalValue: String,
    val batchId: BatchId,
    val source: AuthorSource = AuthorSource.INLINE,
    val timestamp: Long = System.currentTimeMillis(),
)
