package reader.style

import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.override.BatchId

/**
 * 默认阅读器规则应用器——封装 [CssEngine.applyRules] 一层。
 */
object CssRuleApplier {

    /**
     * 对段落样式应用默认阅读器规则。
     *
     * @param style 应用前的段落样式
     * @param context 元素上下文
     * @param rules 待应用的 [CssDefaultRule] 列表
     * @param batchFlags 各批次的启用标志
     * @param auditLogger 审计日志通道
     */
    fun applyRules(
        style: ParagraphStyle,
        context: ElementContext,
        rules: List<CssDefaultRule>,
        batchFlags: Map<BatchId, Boolean>,
        auditLogger: CssAuditLogger,
    ): ParagraphStyle =
        CssEngine.applyRules(
            style = style,
            context = context,
            rules = rules,
            batchFlags = batchFlags,
            auditLogger = auditLogger,
        )
}
