/*
 * Runs a paragraph style through a fixed sequence of override passes, each feeding its output into
 * the next. A pass runs only if the CSS mode allows it and, for most passes, its batch flag is
 * true; DEFAULTS depends on the mode alone. A pass that throws is logged and the style from before
 * it carries on, so one failure does not drop later passes. Fixed-layout renditions bypass every
 * pass and get the input style back.
 */
package com.solviria.reader.nativ.css.override

import android.util.Log
import com.solviria.reader.nativ.css.ParagraphStyle
import reader.style.BackgroundOverride
import reader.style.ContrastAdjuster
import reader.style.ContrastGuard
import reader.style.CssAuditLogger
import reader.style.CssRuleApplier
import reader.style.CssSpecApplier
import reader.style.DefaultStyleOverride
import reader.style.ElementContext
import reader.style.PrePaginatedCheck
import reader.style.StyleOverrides

class CssOverridePipeline(
    private val paramsProvider: StyleOverrides,
    private val cssMode: NativeCssMode,
    private val batchFlags: Map<BatchId, Boolean>,
    val auditLogger: CssAuditLogger,
) {
    /**
     * Entry order does not drive execution; runPasses calls passes in its own fixed sequence.
     */
    private enum class Pass {
        CLAMP,
        ANIMATION,
        DEFAULTS,
        FORCED,
        CONTRAST,
        NON_SEMANTIC_BG,
        CALLOUT_BG,
        OPACITY,
        RUNTIME_DEFENSE,
    }

    fun runPasses(style: ParagraphStyle, context: ElementContext): ParagraphStyle {
        // Fixed-layout guard — skip all CSS passes.
        if (PrePaginatedCheck.isPrePaginated(context.renditionLayout)) {
            return style
        }

        var current = style

        // Pass: CLAMP (PRESERVE_BOOK: enabled)
        if (batchFlags[BatchId.BATCH_1] == true && isPassEnabled(Pass.CLAMP)) {
            // The Elvis fallback keeps the pre-pass style when runPass returns null after a throw.
            current = runPass(Pass.CLAMP, current) {
                CssSpecApplier.applySpecs(it, context, paramsProvider.getFontFaces(), auditLogger)
            } ?: current
        }

        // Pass: ANIMATION (PRESERVE_BOOK: enabled)
        if (batchFlags[BatchId.BATCH_1] == true && isPassEnabled(Pass.ANIMATION)) {
            current = runPass(Pass.ANIMATION, current) {
                DefaultStyleOverride.resolve(it, context, auditLogger)
            } ?: current
        }

        // Pass: DEFAULTS (PRESERVE_BOOK: skipped)
        if (isPassEnabled(Pass.DEFAULTS)) {
            current = runPass(Pass.DEFAULTS, current) {
                // DEFAULTS has no batch check of its own; the whole flag map is handed to the rule
                // applier instead.
                CssRuleApplier.applyRules(it, context, paramsProvider.getRules(), batchFlags, auditLogger)
            } ?: current
        }

        // Pass: FORCED (PRESERVE_BOOK: skipped)
        if (batchFlags[BatchId.BATCH_1] == true && isPassEnabled(Pass.FORCED)) {
            // No work is done for this pass here.
        }

        // Pass: CONTRAST (READER: enabled; PRESERVE_BOOK: enabled)
        if (batchFlags[BatchId.BATCH_4] == true && isPassEnabled(Pass.CONTRAST)) {
            // This is the only pass gated by BATCH_4 that also runs in PRESERVE_BOOK.
            current = runPass(Pass.CONTRAST, current) {
                ContrastGuard.applyContrastOverride(it, context, paramsProvider, auditLogger)
            } ?: current
        }

        // Pass: NON_SEMANTIC_BG (READER: enabled; runs before CALLOUT_BG)
        if (batchFlags[BatchId.BATCH_4] == true && isPassEnabled(Pass.NON_SEMANTIC_BG)) {
            current = runPass(Pass.NON_SEMANTIC_BG, current) {
                BackgroundOverride.clearBackground(
                    it, context.tagName, context.classes, context.attributes, auditLogger,
                )
            } ?: current
        }

        // Pass: CALLOUT_BG / ContrastAdjuster (READER: enabled)
        if (batchFlags[BatchId.BATCH_4] == true && isPassEnabled(Pass.CALLOUT_BG)) {
            current = runPass(Pass.CALLOUT_BG, current) {
                ContrastAdjuster.adjustContrast(it, context, auditLogger)
            } ?: current
        }

        // OPACITY and RUNTIME_DEFENSE have no work in this pipeline.

        return current
    }

    /**
     * PRESERVE_BOOK allows only CLAMP, ANIMATION and CONTRAST, while READER and DATA_SAVER_FONT
     * allow every pass, leaving batch flags as the only gate. The when has no else, so a new
     * NativeCssMode entry must be handled here to compile.
     */
    private fun isPassEnabled(pass: Pass): Boolean = when (cssMode) {
        NativeCssMode.PRESERVE_BOOK -> when (pass) {
            Pass.CLAMP, Pass.ANIMATION, Pass.CONTRAST -> true
            else -> false
        }
        NativeCssMode.READER, NativeCssMode.DATA_SAVER_FONT -> true
    }

    /** Wraps a pass execution with try/catch; returns null on exception (pass skipped). */
    private inline fun runPass(
        pass: Pass,
        style: ParagraphStyle,
        block: (ParagraphStyle) -> ParagraphStyle,
    ): ParagraphStyle? = try {
        // Catching Throwable means errors such as StackOverflowError also skip just this pass
        // instead of propagating out of runPasses.
        block(style)
    } catch (e: Throwable) {
        Log.e("CssOverride", "pass=$pass thrown: $e", e)
        null
    }
}
