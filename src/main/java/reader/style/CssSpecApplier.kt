/*
 * Passes a paragraph style and its clamp specs straight to StyleOverrideApplier.applyOverrides
 * with the same audit logger, returning its result as is.
 */
package reader.style

import com.solviria.reader.nativ.css.ParagraphStyle

/**
 * 覆盖执行入口——委托 [StyleOverrideApplier.applyOverrides] 应用 [ParagraphStyleClampSpec] 列表。
 */
object CssSpecApplier {

    fun applySpecs(
        style: ParagraphStyle,
        context: ElementContext,
        specs: List<ParagraphStyleClampSpec>,
        auditLogger: CssAuditLogger,
    ): ParagraphStyle = StyleOverrideApplier.applyOverrides(style, context, specs, auditLogger)
}
