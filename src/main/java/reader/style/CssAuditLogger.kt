package reader.style

import java.util.concurrent.atomic.AtomicInteger

/**
 * CSS 覆盖审计日志记录器，将条目转交给 [CssOverrideMetrics]。
 */
class CssAuditLogger(private val metrics: CssOverrideMetrics = CssOverrideMetrics()) {

    /** sequence 计数器 */
    private val sequence = AtomicInteger(0)

    /**
     * Empty companion object; it declares no members.
     */
    companion object

    /**
     * 记录一条审计事件。
     */
    fun record(entry: AuditEntry) {
        // 委托给 CssOverrideMetrics 进行 metrics 统计
        metrics.record(entry)
    }
}
