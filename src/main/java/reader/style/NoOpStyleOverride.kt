package reader.style

import com.solviria.reader.nativ.css.ParagraphStyle

/**
 * 透传 stub 实现
 */
object NoOpStyleOverride {
    /**
     * 透传：不应用覆盖决策。
     */
    fun resolve(
        style: ParagraphStyle,
        context: ElementContext,
        auditLogger: CssAuditLogger
    ): ParagraphStyle {
        // 返回 style 未修改 — 无覆盖意图
        return style
    }
}
