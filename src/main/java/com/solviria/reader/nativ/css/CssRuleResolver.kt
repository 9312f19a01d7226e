package com.solviria.reader.nativ.css

import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import app.color.ColorParser
import app.color.CssLengthParser
import app.color.CssRule
import app.color.CssRuleApplier
import app.color.ElementCtx
import app.color.PseudoRule
import app.reader.engine.ReaderEngineState
import reader.style.CssOverrideCache
import reader.style.SemanticTags

/**
 * EN: Resolver for **Reader CSS** (ReaderCss) rule matching and style cascade.
 * JA: **Reader CSS**（ReaderCss）のルールマッチングおよびスタイルカスケード解決器。
 *
 * EN: Builds an indexed map (TAG / CLASS / ID / TAG_CLASS / UNIVERSAL buckets), scans the
 * matching buckets plus the universal set, sorts matches by specificity then document order,
 * and merges their paragraph styles onto a base `ParagraphStyle`. Inline `style="…"` always wins.
 *
 * JA: インデックス化マップ（TAG / CLASS / ID / TAG_CLASS / UNIVERSAL バケット）を構築し、
 * 該当バケットと共通セットをスキャンして特異度→文書順でソートし、ベーススタイルへマージします。
 * インライン `style="…"` が常に優先されます。
 */
class CssRuleResolver(
    val rules: List<CssRule>,
    private val pseudoElementRules: List<PseudoRule>,
) {
    /**
     * A null key collects rules that have no index key. collectMatchingRules reads them as the
     * universal bucket, which is checked for every element.
     */
    private val rulesByIndexKey: Map<RuleIndexKey?, List<CssRule>> =
        rules.groupBy { ruleIndexKeyOf(it.selector) }

    /** Specificity precomputed per rule (avoids re-running the same calc per element). */
    private val specificityByRule: Map<CssRule, Int> = rules.associateWith { SelectorSpecificity.specificity(it.selector) }

    /**
     * A rule missing from the precomputed map sorts as specificity 0.
     */
    private fun specificityKey(rule: CssRule): Int = specificityByRule[rule] ?: 0
    /**
     * Document order breaks ties between equal specificities, so the rule declared later is
     * applied later and wins.
     */
    private fun orderKey(rule: CssRule): Int = rule.documentOrder

    /** Parses column-count / columns values. Returns the effective count; null when not set or not a number. */
    private fun parseColumnCount(
        prop: String,
        value: String,
    ): Int? {
        val v = value.trim().lowercase()
        // Keywords return null instead of a number, so a later auto/inherit does not reset a count
        // that was set earlier.
        if (v.isEmpty() || v == "auto" || v == "initial" || v == "inherit") return null
        return when (prop) {
            "column-count" -> v.toIntOrNull()?.coerceAtLeast(1)
            "columns" -> {
                // For the "columns" shorthand the first integer token is the count, so "2 10em"
                // gives 2 and "10em 3" gives 3. Tokens with units are skipped because toIntOrNull
                // rejects them.
                val tok = Regex("\\s+").split(v).firstOrNull { it.toIntOrNull() != null }
                tok
                    ?.toIntOrNull()
                    ?.coerceAtLeast(1)
            }
            else -> null
        }
    }

    /** Parses a column-rule shorthand value (e.g. "1px solid #ccc") and returns (width, style, color) triple. */
    private fun parseColumnRule(value: String): Triple<Float?, ColumnRuleStyle?, Int?>? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        var idx = 0
        while (idx < trimmed.length) {
            val c = trimmed[idx]
            if (c == '(') {
                // Preserve `rgb(...)` / `rgba(...)` etc. by not splitting on whitespace inside parentheses.
                current.append(c)
                // This copies up to and including the matching ')', tracking nesting depth. An
                // unbalanced '(' swallows the rest of the value into one token.
                idx++
                var depth = 1
                while (idx < trimmed.length && depth > 0) {
                    val inner = trimmed[idx]
                    if (inner == '(') {
                        depth++
                    } else if (inner == ')') {
                        depth--
                    }
                    current.append(inner)
                    idx++
                }
                // Skips the idx++ below, since the inner loop has already moved past ')'. Text
                // straight after ')' is joined to the same token.
                continue
            }
            if (c.isWhitespace()) {
                if (current.isNotEmpty()) {
                    tokens.add(current.toString())
                    current.clear()
                }
            } else {
                current.append(c)
            }
            idx++
        }
        if (current.isNotEmpty()) tokens.add(current.toString())
        var width: Float? = null
        var style: ColumnRuleStyle? = null
        var color: Int? = null
        for (tok in tokens) {
            // A keyword style takes priority. Any other token may set both width and color. Only
            // the first valid width is kept, while the last valid color and the last style win.
            val s = parseRuleStyle(tok)
            if (s != null) style = s
            if (s != null) continue
            val w = parseLength(tok)
            if (w != null && width == null) width = w
            val col = ColorParser.parseColor(tok)
            if (col != null) color = col
        }
        return Triple(width, style, color)
    }

    private fun parseRuleStyle(token: String): ColumnRuleStyle? =
        when (token.trim().lowercase()) {
            "none", "hidden" -> ColumnRuleStyle.NONE
            "solid" -> ColumnRuleStyle.SOLID
            "dotted" -> ColumnRuleStyle.DOTTED
            "dashed" -> ColumnRuleStyle.DASHED
            "double" -> ColumnRuleStyle.DOUBLE
            "groove", "ridge", "inset", "outset" -> ColumnRuleStyle.SOLID
            else -> null
        }

    private fun parseLength(token: String): Float? {
        val t = token.trim().lowercase()
        return when {
            // These keyword widths are fixed pixel values: thin=1, medium=3, thick=5.
            t == "thin" -> 1f
            t == "medium" -> 3f
            t == "thick" -> 5f
            // Units are converted at a fixed 16px per em and 4/3 px per pt, so 2em is 32px and
            // 12pt is 16px. Negative results are discarded by the takeIf check.
            t.endsWith("px") -> t.dropLast(2).trim().toFloatOrNull()
            t.endsWith("em") -> t.dropLast(2).trim().toFloatOrNull()?.times(16f)
            t.endsWith("pt") -> t.dropLast(2).trim().toFloatOrNull()?.times(4f / 3f)
            else -> null
        }?.takeIf { it >= 0f }
    }

    // MARK: Pseudo-elements

    /**
     * EN: Find the matching ::before rule.
     *
     * @param attributes element attributes.
     * @return the highest-specificity matching `::before` rule, or `null`.
     */
    fun findBeforeRule(
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<ElementCtx>,
        attributes: Map<String, String>,
    ): PseudoRule? =
        pseudoElementRules
            .filter {
                it.pseudoType == PseudoType.BEFORE &&
                    it.matches(tagName, classes, idValue, ancestorChain, attributes)
            }
            .maxByOrNull { SelectorSpecificity.specificity(it.selector) }

    /**
     * EN: Compute the final ParagraphStyle for an element from its
     * tag / class / id / ancestorChain / inline-style attribute.
     *
     * JA: 各ブロック要素のタグ / class / id / ancestorChain / style 属性を元に最終的な
     * ParagraphStyle を計算する。
     *
     * @param attributes element attributes.
     * @param tagName the element's tag name (e.g. `p`, `div`).
     * @param classes the class names defined on the element.
     * @param idValue the element's id (nullable).
     * @param ancestorChain ancestor element contexts, used for Reader CSS compound
     *                       selectors combined with a descendant combinator.
     * @param inlineStyle parsed inline `style="…"` ParagraphStyle (nullable).
     * @return the cascaded ParagraphStyle.
     */
    fun computeStyle(
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<ElementCtx>,
        inlineStyle: ParagraphStyle?,
        attributes: Map<String, String>,
    ): ParagraphStyle {
        val out = collectMatchingRules(tagName, classes, idValue, ancestorChain, attributes)
        var base = ParagraphStyle.DEFAULT
        // The poem check runs once per element because the ancestor chain does not change across
        // rules.
        val isParaInPoem = tagName == "p" && SemanticTags.isInPoem(ancestorChain)
        val engine = ReaderEngineState
        val pipeline = engine.cssOverridePipeline
        val recorder = pipeline?.auditLogger
        val layoutVersion = engine.layoutVersion
        val theme = engine.theme
        for (rule in out) {
            // EN: Record the rule to the audit logger when an override pipeline is attached;
            // rules without declarations have nothing to record.
            if (recorder != null && rule.rawDeclarations.isNotEmpty()) {
                // This call only records to the audit logger, and its result is ignored. Styling
                // still comes from rule.paragraphStyle below.
                CssRuleApplier.apply(
                    rule, tagName, classes, attributes,
                    viewportWidthPx = ChapterProvider.viewWidth,
                    viewportHeightPx = ChapterProvider.viewHeight,
                    theme = theme,
                    auditLogger = recorder,
                )
            }
            // Inside a poem, a `p` tag rule doesn't override the paragraph's text alignment.
            val paraStyle =
                if (isParaInPoem &&
                     rule.selector is Selector.TagSelector &&
                     rule.selector.tagName == "p" &&
                     rule.paragraphStyle.textAlign != null
                ) {
                    // Clearing textAlign lets merge keep whatever alignment earlier rules set,
                    // while a bare `p` rule's other properties still apply.
                    rule.paragraphStyle.copy(textAlign = null)
                } else {
                    rule.paragraphStyle
                }
            // Later merges override earlier ones, so rule order from collectMatchingRules decides
            // the cascade.
            base = base.merge(paraStyle)
        }
        // EN: Inline style attribute takes top priority.
        val afterInline = inlineStyle?.let { base.merge(it) } ?: base
        // EN: Apply the CSS override cache entries on top of the cascaded style.
        return CssOverrideCache.applyIfAvailable(afterInline, tagName, classes, idValue, attributes, ancestorChain)
    }

    /**
     * Returns the `writing-mode` (vertical-rl / vertical-lr) declared on a `body` or `html`
     * selector.
     *
     * @return Writing mode string (lowercased); null if none found.
     */
    fun findWritingMode(): String? {
        for (rule in rules) {
            // body / html selector only.
            val sel = rule.selector
            // Only plain tag selectors count, so compound or descendant selectors on body/html are
            // ignored.
            if (sel !is Selector.TagSelector ) continue
            if (sel.tagName != "body" && sel.tagName != "html") continue
            for ((prop, value) in rule.rawDeclarations) {
                if (prop == "writing-mode") {
                    val v = value.trim().lowercase()
                    // Rules are scanned in source order and the first vertical value returns.
                    // Other writing-mode values, such as horizontal-tb, are skipped rather than
                    // ending the search.
                    if (v == "vertical-rl" || v == "vertical-lr") return v
                }
            }
        }
        return null
    }

    /**
     * EN: Find the matching :first-letter rule.
     *
     * @param attributes element attributes.
     * @return the highest-specificity matching `:first-letter` rule, or `null`.
     */
    fun findFirstLetterRule(
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<ElementCtx>,
        attributes: Map<String, String>,
    ): PseudoRule? =
        pseudoElementRules
            .filter {
                it.pseudoType == PseudoType.FIRST_LETTER &&
                    it.matches(tagName, classes, idValue, ancestorChain, attributes)
            }
            .maxByOrNull { SelectorSpecificity.specificity(it.selector) }

    // MARK: Shared

    /**
     * EN: Gather rules whose selector matches the element, sorted
     * by ascending specificity (then documentOrder). Shared by the compute* functions.
     *
     * JA: 該当する要素へマッチする selector を集めて (特異度, documentOrder) 昇順にソート。
     *
     * @param attributes element attributes.
     * @return matching rules sorted ascending by (specificity, documentOrder).
     */
    fun collectMatchingRules(
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<ElementCtx>,
        attributes: Map<String, String>,
    ): List<CssRule> {
        // One rule can be added from several buckets only if it is grouped under several keys.
        // groupBy gives each rule exactly one key, so each rule is added at most once here.
        val candidates = ArrayList<CssRule>()
        // EN: UNIVERSAL bucket.
        rulesByIndexKey[null]?.let { candidates.addAll(it) }
        // EN: TAG bucket.
        rulesByIndexKey[RuleIndexKey(RuleIndexKind.TAG, tagName)]?.let { candidates.addAll(it) }
        // EN: ID bucket.
        if (idValue != null) {
            rulesByIndexKey[RuleIndexKey(RuleIndexKind.ID, idValue)]?.let { candidates.addAll(it) }
        }
        // EN: CLASS / TAG_CLASS buckets.
        for (cls in classes) {
            rulesByIndexKey[RuleIndexKey(RuleIndexKind.CLASS, cls)]?.let { candidates.addAll(it) }
            // A TAG_CLASS key needs both the tag and the class to match, so only the element's own
            // tag is looked up, once per class.
            rulesByIndexKey[RuleIndexKey(RuleIndexKind.TAG_CLASS, tagName, cls)]?.let { candidates.addAll(it) }
        }

        // EN: Run the full `matches(...)` (including ancestor combinators) against each candidate.
        val out = ArrayList<CssRule>()
        for (rule in candidates) {
            // The buckets only narrow the search. This full match is still needed for combinators,
            // attributes and compound parts that the index key ignores.
            if (rule.matches(tagName, classes, idValue, ancestorChain, attributes)) {
                out.add(rule)
            }
        }
        // EN: Sort by (specificity asc, documentOrder asc). Specificity is precomputed per rule.
        out.sortWith(
            compareBy(
                ::specificityKey,
                ::orderKey,
            ),
        )
        return out
    }

    /**
     * Compute the final column count for an element.
     * Iterates in ascending specificity so the later declaration wins.
     * Returns 1 (single column) as the default.
     *
     * JA: 要素に対する最終的なカラム数を計算する。関連ルールを (特異度, 文書順) の昇順に走査し、
     * 後勝ち。既定は 1（単一カラム）。
     *
     * @param attributes element attributes.
     * @return the resolved column count (1 = no multi-column).
     */
    fun computeColumnCount(
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<ElementCtx>,
        attributes: Map<String, String>,
    ): Int {
        // Count stays 1 when no rule declares a usable column count. Values are coerced to at
        // least 1, so 0 becomes 1.
        var count = 1
        for (rule in collectMatchingRules(tagName, classes, idValue, ancestorChain, attributes)) {
            for ((prop, value) in rule.rawDeclarations) {
                parseColumnCount(prop, value)?.let { count = it }
            }
        }
        return count
    }

    /**
     * Compute column-gap for an element (in px). Returns null when no rule sets
     * a positive column-gap.
     */
    fun computeColumnGap(
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<ElementCtx>,
        attributes: Map<String, String>,
    ): Float? {
        var gap: Float? = null
        for (rule in collectMatchingRules(tagName, classes, idValue, ancestorChain, attributes)) {
            for ((prop, value) in rule.rawDeclarations) {
                if (prop == "column-gap") {
                    val v = value.trim().lowercase()
                    if (v == "normal" || v.isEmpty()) continue
                    val px = when {
                        // This uses the same conversions as parseLength, but a bare number such as
                        // "8" is also accepted as px. Zero or negative gaps are ignored, so they
                        // never clear a gap set earlier.
                        v.endsWith("px") -> v.dropLast(2).trim().toFloatOrNull()
                        v.endsWith("em") -> v.dropLast(2).trim().toFloatOrNull()?.times(16f)
                        v.endsWith("pt") -> v.dropLast(2).trim().toFloatOrNull()?.times(4f / 3f)
                        else -> v.toFloatOrNull()
                    }
                    if (px != null && px > 0f) gap = px
                }
            }
        }
        return gap
    }

    /**
     * Compute resolved `column-rule-width` (px), `column-rule-style` and
     * `column-rule-color` (color int) for an element. Honors the `column-rule`
     * shorthand and longhand overrides. Returns (0, NONE, null) when no rule is declared.
     */
    fun computeColumnRule(
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<ElementCtx>,
        attributes: Map<String, String>,
    ): Triple<Float, ColumnRuleStyle, Int?> {
        var width = 0f
        var style: ColumnRuleStyle = ColumnRuleStyle.NONE
        var color: Int? = null
        for (rule in collectMatchingRules(tagName, classes, idValue, ancestorChain, attributes)) {
            for ((prop, value) in rule.rawDeclarations) {
                when (prop) {
                    "column-rule" -> {
                        // An empty shorthand is skipped. Parts the shorthand leaves out keep
                        // earlier values rather than resetting to defaults.
                        val t = parseColumnRule(value) ?: continue
                        t.first?.let { width = it }
                        t.second?.let { style = it }
                        t.third?.let { color = it }
                    }
                    "column-rule-width" -> parseLength(value)?.let { width = it }
                    "column-rule-style" -> parseRuleStyle(value)?.let { style = it }
                    "column-rule-color" -> ColorParser.parseColor(value)?.let { color = it }
                }
            }
        }
        return Triple(width, style, color)
    }

    /** Inline color/border/background author values.
     *  Color ints or px widths (Int); null when not set. */
    data class InlineAuthorColors(
        val colorInt: Int?,
        val backgroundColorInt: Int?,
        val borderTopWidthPx: Int? = null,
        val borderRightWidthPx: Int? = null,
        val borderBottomWidthPx: Int? = null,
        val borderLeftWidthPx: Int? = null,
        val borderColorInt: Int? = null,
    )

    /**
     * Compute inline color/border/background author values.
     *
     * @param attributes element attributes.
     * @return the resolved [InlineAuthorColors].
     *
     * JA: オーサー inline color/border/background 値を計算。
     */
    fun computeInlineColors(
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<ElementCtx>,
        attributes: Map<String, String>,
    ): InlineAuthorColors {
        // rules は (specificity, documentOrder) 昇順でソートされているので
        // 後勝ちで上書きする
        var color: Int? = null
        var backgroundColor: Int? = null
        var borderTop: Int? = null
        var borderRight: Int? = null
        var borderBottom: Int? = null
        var borderLeft: Int? = null
        var borderColor: Int? = null
        for (rule in collectMatchingRules(tagName, classes, idValue, ancestorChain, attributes)) {
            for ((prop, value) in rule.rawDeclarations) {
                when (prop) {
                    "color" -> ColorParser.parseColor(value)?.let { color = it }
                    "background-color", "background" ->
                        ColorParser.parseColor(value)?.let { backgroundColor = it }
                    "border-top-width" ->
                        CssLengthParser.parseFontSize(value, 16f, -1f).takeIf { it >= 0f }?.let {
                            // The width is cut to a whole pixel, so 1.5px becomes 1 and 0.4px
                            // becomes 0.
                            borderTop = it.toInt()
                        }
                    "border-right-width" ->
                        CssLengthParser.parseFontSize(value, 16f, -1f).takeIf { it >= 0f }?.let {
                            borderRight = it.toInt()
                        }
                    "border-bottom-width" ->
                        CssLengthParser.parseFontSize(value, 16f, -1f).takeIf { it >= 0f }?.let {
                            borderBottom = it.toInt()
                        }
                    "border-left-width" ->
                        CssLengthParser.parseFontSize(value, 16f, -1f).takeIf { it >= 0f }?.let {
                            borderLeft = it.toInt()
                        }
                    "border-color" ->
                        ColorParser.parseColor(value)?.let { borderColor = it }
                    "border-top-color", "border-right-color",
                    "border-bottom-color", "border-left-color" ->
                        ColorParser.parseColor(value)?.let { borderColor = it }
                    "border-width" -> {
                        // 1-4 値記法: top / right / bottom / left
                        val parts =
                            value.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                        // The -1 fallback marks a failed parse; the check below rejects the
                        // declaration if any part is negative.
                        val vals = parts.map { CssLengthParser.parseFontSize(it, 16f, -1f) }
                        if (vals.isNotEmpty() && vals.all { it >= 0f }) {
                            val ints = vals.map { it.toInt() }
                            // This follows the CSS 1-4 value pattern: "1px 2px" gives top=1,
                            // right=2, bottom=1, left=2, and "1px 2px 3px" gives left=2 from the
                            // right value. A single negative or unparsable part drops the whole
                            // declaration, leaving earlier values as they were.
                            borderTop = ints.getOrNull(0)
                            borderRight = ints.getOrNull(1) ?: ints.getOrNull(0)
                            borderBottom = ints.getOrNull(2) ?: ints.getOrNull(0)
                            borderLeft =
                                ints.getOrNull(3) ?: ints.getOrNull(1) ?: ints.getOrNull(0)
                        }
                    }
                    "border" -> {
                        // 3 値記法: width style color
                        val parts = value.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                        for (p in parts) {
                            // Color is tried first, so a token that parses as a color is never
                            // also read as a width.
                            val px = ColorParser.parseColor(p)
                            if (px != null) {
                                borderColor = px
                                continue
                            }
                            val wpx = CssLengthParser.parseFontSize(p, 16f, -1f)
                            // A token counts as a width only if it also looks like a number with
                            // an optional px/em/pt/% unit, so keywords such as "solid" that the
                            // length parser might map to a value never set the widths. A width
                            // applies to all four sides, and later width tokens in the same value
                            // overwrite earlier ones.
                            if (wpx >= 0f && p.matches(Regex("^-?\\d+(\\.\\d+)?(px|em|pt|%)?$"))) {
                                val px4 = wpx.toInt()
                                borderTop = px4
                                borderRight = px4
                                borderBottom = px4
                                borderLeft = px4
                            }
                        }
                    }
                }
            }
        }
        return InlineAuthorColors(
            colorInt = color,
            backgroundColorInt = backgroundColor,
            borderTopWidthPx = borderTop,
            borderRightWidthPx = borderRight,
            borderBottomWidthPx = borderBottom,
            borderLeftWidthPx = borderLeft,
            borderColorInt = borderColor,
        )
    }

    /** text-decoration / color / vertical-align values resolved from CSS rules.
     *  null は「CSS ルール非適用」を意味する。 [computeInlineRules] の戻り値型。 */
    data class InlineRuleResolved(
        val underline: Boolean?,
        val lineThrough: Boolean?,
        val overline: Boolean?,
        val dottedUnderline: Boolean?,
        val colorInherit: Boolean?,
        val verticalAlign: VerticalAlign? = null,
    )

    /**
     * Compute inline text-decoration / color / vertical-align rules.
     *
     * @param attributes element attributes.
     * @return the resolved [InlineRuleResolved].
     *
     * JA: インライン text-decoration / color / vertical-align 規則を計算。
     */
    fun computeInlineRules(
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<ElementCtx>,
        attributes: Map<String, String>,
    ): InlineRuleResolved {
        var underline: Boolean? = null
        var lineThrough: Boolean? = null
        var overline: Boolean? = null
        var dottedUnderline: Boolean? = null
        var colorInherit: Boolean? = null
        var verticalAlign: VerticalAlign? = null
        for (rule in collectMatchingRules(tagName, classes, idValue, ancestorChain, attributes)) {
            // Rules without an inline style contribute nothing. A null field leaves the earlier
            // value in place, while an explicit false can override an earlier true.
            val s = rule.inlineStyle ?: continue
            // 各フィールドは null なら未指定 (ルール非適用) なので null のときは上書きしない
            s.underline?.let { underline = it }
            s.lineThrough?.let { lineThrough = it }
            s.overline?.let { overline = it }
            s.dottedUnderline?.let { dottedUnderline = it }
            s.colorInherit?.let { colorInherit = it }
            s.verticalAlign?.let { verticalAlign = it }
        }
        return InlineRuleResolved(underline, lineThrough, overline, dottedUnderline, colorInherit, verticalAlign)
    }

    /**
     * Returns the raw `list-style-type` (lowercased keyword, e.g. "disc", "circle",
     * "square", "decimal", "none") resolved for an element.
     *
     * @param attributes element attributes.
     * @return the raw keyword (lowercased) or `null`.
     *
     * JA: 適用された list-style-type（disc/decimal/none 等）を生文字列で返す。
     */
    fun computeListStyleType(
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<ElementCtx>,
        attributes: Map<String, String>,
    ): String? {
        var value: String? = null
        for (rule in collectMatchingRules(tagName, classes, idValue, ancestorChain, attributes)) {
            for ((prop, v) in rule.rawDeclarations) {
                // The last declaration in ascending cascade order wins. The value is stored
                // without checking it against known keywords.
                if (prop == "list-style-type") value = v.trim().lowercase()
            }
        }
        return value
    }
}
