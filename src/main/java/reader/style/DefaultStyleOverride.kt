/*
 * Forwards paragraph style resolution to NoOpStyleOverride, so its result is whatever that
 * resolver returns.
 */
package reader.style

import com.solviria.reader.nativ.css.ParagraphStyle

/**
 * 默认 stub（委托给 NoOpStyleOverride）。
 */
object DefaultStyleOverride {
    /**
     * 委托给 NoOpStyleOverride。
     */
    fun resolve(
        style: ParagraphStyle,
        context: ElementContext,
        auditLogger: CssAuditLogger
    ): ParagraphStyle {
        // All three arguments are passed on as given; the audit logger gets no entry of its own
        // here.
        return NoOpStyleOverride.resolve(style, context, auditLogger)
    }
}
