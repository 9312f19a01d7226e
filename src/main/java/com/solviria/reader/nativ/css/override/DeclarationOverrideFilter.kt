/*
 * Sorts one element's parsed CSS declarations by property name and runs a matching guard for each,
 * and each guard decides whether to append an AuditEntry to the supplied CssAuditLogger. Nothing
 * here edits the declarations; the only output is the audit trail. Some guards decide for
 * themselves by trimming and lowercasing the value. Others ask a decision object such as
 * DisplayHiddenAudit, ColumnsClearance, TransformGuard, BorderImageDecision or
 * ListStyleImageDecision and record according to the enum it returns. The user-select, cursor and
 * pointer-events guards pass the logger to a sanitizer instead of recording here. Every recorded
 * entry carries an OverrideDecision, a final value, a BatchId and the caller's AuthorSource.
 */
package com.solviria.reader.nativ.css.override

import com.solviria.reader.nativ.css.table.ColumnsClearance
import com.solviria.reader.nativ.css.table.ListStyleImageDecision
import reader.style.BlockTagChecker
import reader.style.CssAuditLogger
import reader.style.CursorSanitizer
import reader.style.KnownTags
import reader.style.AuditEntry
import reader.style.PointerEventsResolver
import reader.style.TextOpacity
import reader.style.UserSelectFilter

/**
 * 对解析后的 element CSS 声明逐条跑 override guards，命中则写入 [OverrideAuditLog]。
 */
object DeclarationOverrideFilter {

    /**
     * 对每个 (prop, value) 跑 guard；命中则 append audit log 到聚合器。
     *
     * @param tagName 规范化后的 tag。
     * @param classes 元素上的 class 列表。
     * @param attributes 元素属性。
     * @param declarations 已解析的 (prop, value) 对。
     * @param viewportWidthPx 视口宽度（px），供列数 / transform 判定；未知传 `0`。
     * @param viewportHeightPx 视口高度（px），供 transform 判定；未知传 `0`。
     * @param theme 当前主题，供列表 marker / border-image 判定。
     * @param auditLogger 聚合 `OverrideAuditLog` 的 logger；`null` 时直接跳过。
     */
    fun auditDeclarations(
        tagName: String,
        classes: List<String>,
        attributes: Map<String, String>,
        declarations: List<Pair<String, String>>,
        viewportWidthPx: Int,
        viewportHeightPx: Int,
        theme: Theme,
        auditLogger: CssAuditLogger?,
        source: AuthorSource = AuthorSource.INLINE
    ) {
        // A null logger or an empty list returns before any guard runs, so the sanitizer objects
        // are not called either.
        if (auditLogger == null || declarations.isEmpty()) return
        // Entries follow declaration order, and a property that appears twice is checked twice.
        // Matching on rawProp is exact and case-sensitive with no trimming, so "Width" or " width"
        // matches no branch, and any property not listed is silently ignored.
        declarations.forEach { (rawProp, rawValue) ->
            when (rawProp) {
                "background" -> clearBackgroundImage(
                    tag = tagName,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "background-attachment" -> resetPropertyToInitial(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "background-position" -> resetPropertyToInitial(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "background-size" -> resetPropertyToInitial(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "border-image" -> checkBorderImage(
                    tag = tagName,
                    classes = classes,
                    attributes = attributes,
                    value = rawValue,
                    theme = theme,
                    auditLogger = auditLogger,
                    source = source
                )
                "border-image-source" -> checkBorderImage(
                    tag = tagName,
                    classes = classes,
                    attributes = attributes,
                    value = rawValue,
                    theme = theme,
                    auditLogger = auditLogger,
                    source = source
                )
                "overflow" -> replaceWithAutoOrVisible(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "overflow-y" -> replaceWithAutoOrVisible(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "background-repeat" -> resetPropertyToInitial(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "overflow-x" -> replaceWithAutoOrVisible(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "background-image" -> clearBackgroundImage(
                    tag = tagName,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "filter" -> removeFilter(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "clip-path", "clip" -> removeClipPath(
                    tag = tagName,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "display" -> if (rawValue.trim().equals("none", ignoreCase = true)) checkDisplayNone(
                    tag = tagName,
                    classes = classes,
                    attributes = attributes,
                    auditLogger = auditLogger,
                    source = source
                )
                "width", "height" -> limitDimension(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "clear" -> removeClear(
                    tag = tagName,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "max-width" -> limitMaxSize(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "max-height" -> limitMaxSize(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "opacity" -> clampOpacity(tag = tagName, value = rawValue, auditLogger = auditLogger, source = source)
                "box-sizing" -> enforceBorderBox(tag = tagName, value = rawValue, auditLogger = auditLogger, source = source)
                "user-select", "-webkit-user-select" -> removeUserSelect(
                    tag = tagName,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "columns", "column-count", "column-width" -> limitColumns(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    classes = classes,
                    attributes = attributes,
                    viewportWidthPx = viewportWidthPx,
                    auditLogger = auditLogger,
                    source = source
                )
                "cursor" -> filterCursor(
                    tag = tagName,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "pointer-events" -> checkPointerEvents(
                    tag = tagName,
                    value = rawValue,
                    classes = classes,
                    attributes = attributes,
                    auditLogger = auditLogger,
                    source = source
                )
                "transform" -> limitTransform(
                    tag = tagName,
                    classes = classes,
                    value = rawValue,
                    viewportWidthPx = viewportWidthPx,
                    viewportHeightPx = viewportHeightPx,
                    auditLogger = auditLogger,
                    source = source
                )
                "top", "bottom", "left", "right" -> resetOffset(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    auditLogger = auditLogger,
                    source = source
                )
                "list-style-image", "list-style" -> replaceListStyleImage(
                    tag = tagName,
                    prop = rawProp,
                    value = rawValue,
                    theme = theme,
                    auditLogger = auditLogger,
                    source = source
                )
                "position" -> checkPosition(tag = tagName, value = rawValue, auditLogger = auditLogger, source = source)
            }
        }
    }

    /**
     * Reached only when the display value, trimmed and compared without case, is "none". The
     * decision depends on tag, classes and attributes, never on the value.
     */
    private fun checkDisplayNone(
        tag: String,
        classes: List<String>,
        attributes: Map<String, String>,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        val decision = DisplayHiddenAudit.classify(tag, classes, attributes)
        when (decision) {
            // A KEEP_HIDDEN verdict leaves no trace in the audit log.
            DisplayHiddenAudit.Decision.KEEP_HIDDEN -> {
                /* 保持隐藏，不记录 */
            }
            // Both remaining outcomes record GUARDED. The final value is "footnote-popup" for the
            // footnote route and "block" for forced visibility. The author value is always the
            // literal "none", so an input of " NONE" is logged as "none".
            DisplayHiddenAudit.Decision.ROUTE_TO_FOOTNOTE_TABLE,
            DisplayHiddenAudit.Decision.FORCE_VISIBLE -> {
                auditLogger.record(
                    AuditEntry(
                        -1,
                        selector = tag,
                        property = "display",
                        authorValue = "none",
                        decision = OverrideDecision.GUARDED,
                        finalValue = if (decision == DisplayHiddenAudit.Decision.ROUTE_TO_FOOTNOTE_TABLE)
                            "footnote-popup"
                        else "block",
                        batchId = BatchId.BATCH_6,
                        source = source
                    )
                )
            }
        }
    }

    /**
     * The value is trimmed and lowercased only for the skip test. "auto" and blank values produce
     * no entry, while every other value, including "inherit", is recorded.
     */
    private fun limitDimension(
        tag: String,
        prop: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        val trimmed = value.trim().lowercase()
        if (trimmed == "auto" || trimmed.isEmpty()) return
        // Visual tags still get an entry, but it is PRESERVED with the untouched author value. Any
        // other tag is CLEARED to "auto". For example, div width "300px" logs CLEARED → "auto",
        // while img width "300px" logs PRESERVED → "300px". The set holds lowercase names, so the
        // tag must already be normalized.
        val isVisual = tag in setOf("img", "video", "canvas", "svg")
        val decision = if (isVisual) OverrideDecision.PRESERVED else OverrideDecision.CLEARED
        val clamped = if (isVisual) value else "auto"
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = prop,
                authorValue = value,
                decision = decision,
                finalValue = clamped,
                batchId = BatchId.BATCH_5,
                source = source
            )
        )
    }

    private fun clampOpacity(
        tag: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // The whole trimmed value must parse as a plain float. "50%", "inherit" or an empty string
        // yields null and returns with no entry.
        val floatVal = value.trim().toFloatOrNull() ?: return
        // Whether the value is low enough to act on is left to TextOpacity and can vary by tag.
        // Values at or above its threshold are silent.
        if (!TextOpacity.isBelowThreshold(floatVal, tag)) return
        // The adjusted float is logged through Float.toString as a CLAMPED entry.
        val clamped = TextOpacity.adjustOpacity(floatVal, tag)
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = "opacity",
                authorValue = value,
                decision = OverrideDecision.CLAMPED,
                finalValue = clamped.toString(),
                batchId = BatchId.BATCH_4,
                source = source
            )
        )
    }

    private fun enforceBorderBox(
        tag: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // Only "border-box", compared without case, is silent. "content-box", "inherit" or even a
        // blank value records a REPLACED entry that forces "border-box".
        if (value.trim().equals("border-box", ignoreCase = true)) return
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = "box-sizing",
                authorValue = value,
                decision = OverrideDecision.REPLACED,
                finalValue = "border-box",
                batchId = BatchId.BATCH_5,
                source = source
            )
        )
    }

    private fun removeUserSelect(
        tag: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // Serves both the standard and the -webkit- property without passing the property name.
        // The sanitizer receives the logger, so any entry comes from it rather than from this
        // method.
        UserSelectFilter.sanitizeUserSelect(value, tag, auditLogger)
    }

    private fun limitColumns(
        tag: String,
        prop: String,
        value: String,
        classes: List<String>,
        attributes: Map<String, String>,
        viewportWidthPx: Int,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // The decision ignores the value and the property name; they are only logged. A negative
        // viewport width is passed as 0, the same as an unknown width.
        val decision = ColumnsClearance.decide(
            viewportWidthPx = if (viewportWidthPx > 0) viewportWidthPx else 0,
            classes = classes,
            attributes = attributes
        )
        when (decision) {
            // Whatever property triggered it, the final value is "1". For example, column-width
            // "20em" is logged as CLEARED → "1".
            ColumnsClearance.Decision.FORCE_SINGLE_COLUMN -> {
                auditLogger.record(
                    AuditEntry(
                        -1,
                        selector = tag,
                        property = prop,
                        authorValue = value,
                        decision = OverrideDecision.CLEARED,
                        finalValue = "1",
                        batchId = BatchId.BATCH_5,
                        source = source
                    )
                )
            }
            // PRESERVE_AUTHOR keeps the author's column layout and records nothing.
            ColumnsClearance.Decision.PRESERVE_AUTHOR -> {
                /* 保留作者设置，不记录 */
            }
        }
    }

    private fun filterCursor(
        tag: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // The cursor value goes to CursorSanitizer together with the logger, and no entry is
        // recorded here.
        CursorSanitizer.sanitize(value, tag, auditLogger)
    }

    private fun checkPointerEvents(
        tag: String,
        value: String,
        classes: List<String>,
        attributes: Map<String, String>,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // The element's classes and attributes are forwarded so the resolver can judge in context.
        // Any audit entry comes from the resolver.
        PointerEventsResolver.normalizePointerEvents(value, tag, classes, attributes, auditLogger)
    }

    private fun limitTransform(
        tag: String,
        classes: List<String>,
        value: String,
        viewportWidthPx: Int,
        viewportHeightPx: Int,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // Both viewport dimensions must be positive. If either is unknown (0) or negative,
        // TransformGuard is never consulted and nothing is recorded.
        if (viewportWidthPx <= 0 || viewportHeightPx <= 0) return
        val decision = TransformGuard.decide(
            tagName = tag,
            classes = classes,
            transformValue = value,
            viewportWidthPx = viewportWidthPx,
            viewportHeightPx = viewportHeightPx
        )
        // Only RESET_TO_NONE leads to an entry. Every other decision keeps the author transform
        // silently.
        if (decision != TransformGuard.Decision.RESET_TO_NONE) return
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = "transform",
                authorValue = value,
                decision = OverrideDecision.CLEARED,
                finalValue = "none",
                batchId = BatchId.BATCH_6,
                source = source
            )
        )
    }

    private fun checkPosition(
        tag: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        val trimmed = value.trim().lowercase()
        // The else branch returns from the whole function, so "static", "inherit" or blank records
        // nothing. sticky, fixed and absolute are CLEARED to "static". "relative" is PRESERVED,
        // and the normalized text is logged, so " Relative" appears as "relative".
        val decision = when (trimmed) {
            "sticky", "fixed", "absolute" -> OverrideDecision.CLEARED
            "relative" -> OverrideDecision.PRESERVED
            else -> return
        }
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = "position",
                authorValue = value,
                decision = decision,
                finalValue = if (decision == OverrideDecision.CLEARED) "static" else trimmed,
                batchId = BatchId.BATCH_5,
                source = source
            )
        )
    }

    private fun limitMaxSize(
        tag: String,
        prop: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        val trimmed = value.trim().lowercase()
        // These values already leave the size unconstrained, or are empty, so they are skipped.
        // "100%" and "none" are skipped for either property.
        if (trimmed == "none" || trimmed == "100%" || trimmed == "auto" || trimmed == "initial" || trimmed.isEmpty()) return
        // max-height falls back to "none" and max-width to "100%". For example, max-width "800px"
        // → REPLACED "100%", and max-height "50vh" → REPLACED "none".
        val clamped = if (prop == "max-height") "none" else "100%"
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = prop,
                authorValue = value,
                decision = OverrideDecision.REPLACED,
                finalValue = clamped,
                batchId = BatchId.BATCH_5,
                source = source
            )
        )
    }

    private fun removeFilter(
        tag: String,
        prop: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // The tag gate is the only condition: the value is never inspected, so any filter on a tag
        // KnownTags accepts, "none" included, is logged as CLEARED → "none".
        if (!KnownTags.isKnownTag(tag)) return
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = prop,
                authorValue = value,
                decision = OverrideDecision.CLEARED,
                finalValue = "none",
                batchId = BatchId.BATCH_6,
                source = source
            )
        )
    }

    private fun clearBackgroundImage(
        tag: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // Both "background" and "background-image" arrive here, and the entry is always filed
        // under "background-image". Any value other than "none", compared without case, is
        // recorded as CLEARED, so shorthand such as "#fff" counts too.
        if (value.trim().equals("none", ignoreCase = true)) return
        BackgroundDecisionFactory.create(false)
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = "background-image",
                authorValue = value,
                decision = OverrideDecision.CLEARED,
                finalValue = "none",
                batchId = BatchId.BATCH_4,
                source = source
            )
        )
    }

    private fun replaceListStyleImage(
        tag: String,
        prop: String,
        value: String,
        theme: Theme,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // Serves both "list-style-image" and the "list-style" shorthand. A value of "none" is
        // skipped before any decision is made.
        if (value.trim().equals("none", ignoreCase = true)) return
        // The decision receives fixed arguments plus the theme and never sees the declared value.
        // Within one call, every non-none value therefore gets the same verdict.
        val decision = ListStyleImageDecision.decide(16, 16, true, true, theme)
        // A KEEP_IMAGE verdict is silent. Any other verdict logs a REPLACED entry with final value
        // "disc" under the property as declared.
        if (decision == ListStyleImageDecision.Decision.KEEP_IMAGE) return
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = prop,
                authorValue = value,
                decision = OverrideDecision.REPLACED,
                finalValue = "disc",
                batchId = BatchId.BATCH_5,
                source = source
            )
        )
    }

    private fun removeClear(
        tag: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        val trimmed = value.trim().lowercase()
        // Only the exact lowered value "none" is silent. "both", "left" and even a blank value
        // record CLEARED → "none".
        if (trimmed == "none") return
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = "clear",
                authorValue = value,
                decision = OverrideDecision.CLEARED,
                finalValue = "none",
                batchId = BatchId.BATCH_5,
                source = source
            )
        )
    }

    private fun removeClipPath(
        tag: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // Only tags BlockTagChecker accepts are recorded. Both "clip" and "clip-path" are filed
        // under "clip-path", whatever the value.
        if (!BlockTagChecker.isBlockTag(tag)) return
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = "clip-path",
                authorValue = value,
                decision = OverrideDecision.CLEARED,
                finalValue = "none",
                batchId = BatchId.BATCH_6,
                source = source
            )
        )
    }

    private fun resetOffset(
        tag: String,
        prop: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        val trimmed = value.trim().lowercase()
        // Only these literal neutral forms are skipped. "10px", "-1em" and "0%" all log CLEARED →
        // "auto", because "0%" is not in the skip list.
        if (trimmed == "auto" || trimmed == "0" || trimmed == "0px" || trimmed.isEmpty()) return
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = prop,
                authorValue = value,
                decision = OverrideDecision.CLEARED,
                finalValue = "auto",
                batchId = BatchId.BATCH_5,
                source = source
            )
        )
    }

    private fun checkBorderImage(
        tag: String,
        classes: List<String>,
        attributes: Map<String, String>,
        value: String,
        theme: Theme,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // The verdict depends on tag, classes, attributes and theme, not on the value.
        // "border-image-source" declarations are also logged under "border-image".
        val decision = BorderImageDecision.decideBorderImage(tag, classes, attributes, theme)
        when (decision) {
            // CLEAR removes the border image entirely and logs it as CLEARED → "none".
            BorderImageDecision.Decision.CLEAR -> {
                auditLogger.record(
                    AuditEntry(
                        -1,
                        selector = tag,
                        property = "border-image",
                        authorValue = value,
                        decision = OverrideDecision.CLEARED,
                        finalValue = "none",
                        batchId = BatchId.BATCH_4,
                        source = source
                    )
                )
            }
            // The downgrade swaps the image for a one-pixel solid border coloured by the --border
            // custom property.
            BorderImageDecision.Decision.DOWNGRADE_TO_PLAIN_BORDER -> {
                auditLogger.record(
                    AuditEntry(
                        -1,
                        selector = tag,
                        property = "border-image",
                        authorValue = value,
                        decision = OverrideDecision.REPLACED,
                        finalValue = "1px solid var(--border)",
                        batchId = BatchId.BATCH_4,
                        source = source
                    )
                )
            }
            // With PRESERVE the author's border image stays and nothing is recorded.
            BorderImageDecision.Decision.PRESERVE -> {
                /* 作者保留 — 静默 */
            }
        }
    }

    private fun resetPropertyToInitial(
        tag: String,
        prop: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        // The value is never inspected, so every declaration of these background properties is
        // logged as CLEARED to the CSS initial value. For example, background-size "cover" →
        // "auto". The dispatcher routes only these four properties here.
        val clamped = when (prop) {
            "background-position" -> "0% 0%"
            "background-size" -> "auto"
            "background-repeat" -> "repeat"
            "background-attachment" -> "scroll"
            else -> "initial"
        }
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = prop,
                authorValue = value,
                decision = OverrideDecision.CLEARED,
                finalValue = clamped,
                batchId = BatchId.BATCH_4,
                source = source
            )
        )
    }

    private fun replaceWithAutoOrVisible(
        tag: String,
        prop: String,
        value: String,
        auditLogger: CssAuditLogger,
        source: AuthorSource
    ) {
        val trimmed = value.trim().lowercase()
        // Only "visible" and blank values are skipped. A pre with overflow "auto" is still
        // recorded, with final value "auto".
        if (trimmed == "visible" || trimmed.isEmpty()) return
        // pre / table / figure 允许滚动，其余元素强制 visible
        val clamped = if (tag in setOf("pre", "table", "figure")) "auto" else "visible"
        // For example, div with overflow "hidden" logs REPLACED → "visible", and table with
        // overflow-x "scroll" logs REPLACED → "auto". The property is logged as declared.
        auditLogger.record(
            AuditEntry(
                -1,
                selector = tag,
                property = prop,
                authorValue = value,
                decision = OverrideDecision.REPLACED,
                finalValue = clamped,
                batchId = BatchId.BATCH_5,
                source = source
            )
        )
    }
}
