package reader.style

import com.solviria.reader.nativ.css.override.OverrideDecision
import java.util.HashMap

/**
 * 对 CSS override log 进行 metrics 统计。
 *
 * 从 CssAuditLogger 接收 AuditEntry 事件，
 * 跟踪按 decision 计分的指标。
 */
open class CssOverrideMetrics {
    private val countsById: MutableMap<Int, Int> = HashMap()
    private val countsByName: MutableMap<String, Int> = HashMap()
    private val contrastAdjustedCounts: MutableMap<Int, Int> = HashMap()
    private val guardedDisplayCounts: MutableMap<Int, Int> = HashMap()

    /**
     * Negative chapter indexes skip the per-chapter count but still reach the decision counters
     * below, under their own key.
     */
    open fun record(entry: AuditEntry) {
        // Increment per-chapter count
        if (entry.chapterIndex >= 0) {
            countsById[entry.chapterIndex] = (countsById[entry.chapterIndex] ?: 0) + 1
        }

        // Increment by decision type
        when (entry.decision) {
            OverrideDecision.CONTRAST_ADJUSTED -> {
                contrastAdjustedCounts[entry.chapterIndex] = (contrastAdjustedCounts[entry.chapterIndex] ?: 0) + 1
            }

            // GUARDED entries for any property other than "display" are not counted anywhere.
            OverrideDecision.GUARDED -> {
                // Increment guarded-display counter only when the property is "display"
                if (entry.property == "display") {
                    guardedDisplayCounts[entry.chapterIndex] = (guardedDisplayCounts[entry.chapterIndex] ?: 0) + 1
                }
            }

            else -> {}
        }
    }
}
