package reader.style

import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.SelectorMatcher
import com.solviria.reader.nativ.css.override.BatchId

/** Applies the reader's default CSS rules to a paragraph's style. */
object CssEngine {

    /**
     * Applies, in list order, each rule whose batch is enabled in [batchFlags] (a batch missing
     * from the map counts as enabled), whose selector matches the element [context] and whose
     * condition (if any) holds; every change is recorded in [auditLogger].
     */
    fun applyRules(
        style: ParagraphStyle,
        context: ElementContext,
        rules: List<CssDefaultRule>,
        batchFlags: Map<BatchId, Boolean>,
        auditLogger: CssAuditLogger,
    ): ParagraphStyle = rules
        .filter { rule ->
            batchFlags[rule.batchId] != false &&
                SelectorMatcher.matches(
                    rule.selector,
                    context.tagName,
                    context.classes,
                    context.idValue,
                    context.ancestorChain,
                    context.attributes,
                ) &&
                rule.condition?.let { ConditionMatcher.matches(it, context) } != false
        }
        .fold(style) { current, rule -> CssDefaultRuleApplier.applyRule(current, rule, context, auditLogger) }
}
