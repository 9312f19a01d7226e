/*
 * Parses ePub CSS text into rules for CssRuleResolver. In a separate pass, it collects outline
 * settings from :focus rules into a FocusOutlineRegistry. Both passes scan the text the same way:
 * comments are stripped, @-statements are skipped whole, and each top-level selector {
 * declarations } pair is cut out by counting braces. Selector text goes through
 * parseSelectorWithPseudo and parseSelectorAtom to become Selector values. Declarations are split
 * by parseDeclarations, expanded by ShorthandExpander and folded by parseBlock into a
 * ParagraphStyle and an InlineStyleRange. Lengths become whole pixels through parseLength, which
 * reads the reader's base font size at the moment of parsing.
 */
package com.solviria.reader.nativ.css

import android.content.res.Resources
import android.util.TypedValue
import app.color.ColorParser
import app.color.CssRule
import app.color.InlineStyleRange
import app.color.PseudoRule
import app.color.ShorthandExpander
import com.solviria.reader.nativ.css.override.FocusOutlineDecision
import com.solviria.reader.nativ.css.override.FocusOutlineRegistry
import reader.style.PageBreakValues
import reader.style.ThemeColorTokens
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig

/**
 * Hand-written CSS parser for ePub stylesheet processing.
 * Produces CssRule objects for CssRuleResolver.
 *
 * Pipeline:
 * 1. stripComments() — remove /* ... */
 * 2. parseStylesheet() — walk top-level, handle @-statements, find { } blocks
 * 3. parseSelector() — compound/descendant selectors
 * 4. parseBlock() — declarations into ParagraphStyle + InlineStyleRange
 */
object CssParser {

    // ---- Public API ----

    fun parseStylesheet(cssText: String): CssRuleResolver {
        // Comments are removed first so that a brace or '@' inside a comment cannot shift the
        // block scan below.
        val stripped = stripComments(cssText)
        val rules = mutableListOf<CssRule>()
        val pseudoRules = mutableListOf<PseudoRule>()
        // One counter is shared across all blocks. It advances once per selector that parses,
        // including ::first-letter, ::before and :focus selectors that produce no CssRule, so the
        // orders stored in rules can have gaps.
        var documentOrder = 0

        var pos = 0
        // Each pass consumes one run of whitespace, one @-statement or one selector block, and pos
        // always ends just past what was consumed, so the loop never stalls.
        while (pos < stripped.length) {
            if (stripped[pos].isWhitespace()) { pos++; continue }
            // Skip @-statements
            if (stripped[pos] == '@') {
                // A block at-rule such as @media is skipped together with its whole body, so rules
                // nested inside it never reach the resolver.
                pos = skipStatement(stripped, pos)
                continue
            }

            // Everything from pos up to the next '{' is taken as the selector text, so trailing
            // text with no brace after it ends the scan.
            val openBrace = stripped.indexOf('{', pos)
            if (openBrace < 0) break

            // A block whose braces never balance stops parsing; rules found before it are still
            // returned.
            val closeBrace = findClosingBrace(stripped, openBrace)
            if (closeBrace < 0) break

            val selectorText = stripped.substring(pos, openBrace).trim()
            val declarationText = stripped.substring(openBrace + 1, closeBrace).trim()

            pos = closeBrace + 1

            // A block with nothing before its brace is dropped after pos has already moved past
            // it.
            if (selectorText.isEmpty()) continue

            // The block is parsed once, and the same ParsedBlock is shared by every selector in
            // the comma list.
            val block = parseBlock(declarationText)

            // Split comma-separated selectors into individual rules
            for (rawSelector in selectorText.split(",")) {
                // The selector text is split on each comma, so 'h1, p { ... }' yields two entries
                // with consecutive documentOrder values and identical styles. A selector that
                // fails to parse is dropped without using up an order number.
                val parsed = parseSelectorWithPseudo(rawSelector.trim())
                if (parsed != null) {
                    when (parsed) {
                        is Selector.FirstLetter -> {
                            // A ::first-letter rule keeps only the inline part of the block; any
                            // content value is ignored here.
                            pseudoRules.add(
                                PseudoRule(
                                    target = parsed.target,
                                    type = PseudoType.FIRST_LETTER,
                                    inlineStyle = block.inlineStyle,
                                    contentText = null
                                )
                            )
                        }
                        is Selector.Before -> {
                            // A ::before rule keeps both the inline style and the content text
                            // from unquoteContent, which is null when content is not a quoted
                            // string.
                            pseudoRules.add(
                                PseudoRule(
                                    target = parsed.target,
                                    type = PseudoType.BEFORE,
                                    inlineStyle = block.inlineStyle,
                                    contentText = block.contentText
                                )
                            )
                        }
                        is Selector.Focus -> {
                            // :focus rules are excluded from the main cascade
                            // They are handled by buildFocusOverrides()
                        }
                        else -> {
                            // This branch takes every other selector, including a Descendant whose
                            // last atom carries :focus, because only a bare Selector.Focus matches
                            // the branch above.
                            rules.add(
                                CssRule(
                                    selector = parsed,
                                    paragraphStyle = block.paragraphStyle,
                                    inlineStyle = if (block.inlineStyle != InlineStyleRange(0, 0)) {
                                        // When the block's inline style equals InlineStyleRange(0,
                                        // 0), the rule stores null instead of that value.
                                        block.inlineStyle
                                    } else null,
                                    documentOrder = documentOrder,
                                    rawDeclarations = block.rawDeclarations
                                )
                            )
                        }
                    }
                    documentOrder++
                }
            }
        }

        // rules are in increasing documentOrder, and pseudoRules are in source order.
        return CssRuleResolver(rules, pseudoRules)
    }

    /**
     * Parse a selector supporting ::first-letter, ::before (and single-colon variants).
     * ::first-letter / ::before must be at the end of the simple selector.
     * Examples:
     *   "p::first-letter" → FirstLetter(TagSelector("p"))
     *   ".drop-cap::first-letter" → FirstLetter(ClassSelector("drop-cap"))
     *   ".chapter::before" → Before(ClassSelector("chapter"))
     * Returns null if invalid.
     */
    fun parseSelectorWithPseudo(raw: String): Selector? {
        if (raw.isEmpty()) return null

        // Check for a pseudo-element suffix at the end
        for (suffix in listOf("::first-letter", ":first-letter", "::before", ":before")) {
            // Double-colon forms are listed before their single-colon forms. Testing ':before'
            // first on 'p::before' would leave 'p:' as the target, which fails the tag check. The
            // length test makes a bare '::before' fall through to parseSelector, which rejects it
            // because ':' is not a valid tag character.
            if (raw.endsWith(suffix) && raw.length > suffix.length) {
                val targetPart = raw.substring(0, raw.length - suffix.length).trim()
                if (targetPart.isEmpty()) return null
                // The target may be a descendant chain: 'div p::first-letter' gives
                // FirstLetter(Descendant([div, p])).
                val targetSelector = parseSelector(targetPart) ?: return null
                return if (suffix.endsWith("before")) Selector.Before(targetSelector)
                       else Selector.FirstLetter(targetSelector)
            }
        }

        // Selectors ending in :focus or :visited are handled inside parseSelectorAtom, not here.
        return parseSelector(raw)
    }

    /**
     * Scan a stylesheet for `:focus` rules whose body declares an outline.
     * Returns a [FocusOutlineRegistry] keyed by the `:focus` selector text.
     *
     * Collects only outline declarations defined directly on the `:focus` rule.
     * Resolution against background and theme is performed by FocusOutlineDecision.resolveOutline().
     */
    fun buildFocusOverrides(
        cssText: String,
        backgroundColorInt: Int,
        themeTokens: ThemeColorTokens
    ): FocusOutlineRegistry {
        val registry = FocusOutlineRegistry()
        val stripped = stripComments(cssText)
        var pos = 0
        // This repeats parseStylesheet's scan over the raw text, with the same handling of
        // comments, @-statements and unbalanced braces.
        while (pos < stripped.length) {
            if (stripped[pos].isWhitespace()) { pos++; continue }
            if (stripped[pos] == '@') { pos = skipStatement(stripped, pos); continue }
            val openBrace = stripped.indexOf('{', pos); if (openBrace < 0) break
            val closeBrace = findClosingBrace(stripped, openBrace); if (closeBrace < 0) break
            val selectorText = stripped.substring(pos, openBrace).trim()
            val declarationText = stripped.substring(openBrace + 1, closeBrace).trim()
            pos = closeBrace + 1
            if (selectorText.isEmpty()) continue
            for (rawSelector in selectorText.split(",")) {
                val sel = rawSelector.trim()
                // A quick text filter runs before any parsing: only selectors whose text ends in
                // ':focus' are considered.
                if (!sel.endsWith(":focus")) continue
                val parsed = parseSelectorWithPseudo(sel) ?: continue
                // A descendant such as 'nav a:focus' parses to Selector.Descendant and is skipped.
                // Only single-atom selectors such as 'a:focus' or '.link:focus' can register an
                // outline.
                if (parsed !is Selector.Focus) continue

                // Parse only outline declarations defined directly on this :focus rule
                val rawOutline = findOutlineValue(declarationText) ?: continue
                // Blocks that declare neither outline nor an outline-* longhand were skipped by
                // the continue above and leave the registry untouched.
                val outlineSpec = FocusOutlineDecision.parseOutline(rawOutline)
                // Author width, style and colour are combined with the page background and the
                // theme tokens by resolveOutline; this parser only supplies the raw pieces.
                val resolved = FocusOutlineDecision.resolveOutline(
                    authorColor = outlineSpec.colorInt,
                    authorWidthPx = outlineSpec.widthPx,
                    authorStyle = outlineSpec.style,
                    backgroundColorInt = backgroundColorInt,
                    themeTokens = themeTokens
                )
                // The key is the trimmed selector text as written, not a normalised form, so
                // 'A:focus' and 'a:focus' are stored under different keys.
                registry.putSpec(selector = sel, spec = resolved)
            }
        }
        return registry
    }

    // ---- Focus outline ----

    /**
     * Extract outline-related declarations from a focus rule body.
     * Returns the raw outline value string (e.g. "1px solid #af815d"), or null.
     */
    private fun findOutlineValue(declarationText: String): String? {
        // Reads the block's own declarations without ShorthandExpander, so the outline shorthand
        // reaches parseOutline exactly as written.
        val decls = parseDeclarations(declarationText)
        // Check shorthand first
        for ((prop, value) in decls) {
            // The first outline shorthand wins, even when longhands appear before it.
            if (prop == "outline") return value
        }
        // Otherwise join the individual properties in declaration order
        val outlineParts = mutableListOf<String>()
        // Longhands are joined in declaration order, not in width-style-color order:
        // 'outline-color: red; outline-width: 2px' gives 'red 2px'.
        for ((prop, value) in decls) {
            if (prop == "outline-width" || prop == "outline-style" || prop == "outline-color") {
                outlineParts.add(value)
            }
        }
        return if (outlineParts.isEmpty()) null else outlineParts.joinToString(" ")
    }

    // ---- Internal parsing ----

    private data class ParsedBlock(
        val paragraphStyle: ParagraphStyle,
        val inlineStyle: InlineStyleRange,
        val contentText: String?,
        val rawDeclarations: List<Pair<String, String>>
    )

    /**
     * Whitespace is the only combinator understood. 'div p' becomes Descendant([TagSelector(div),
     * TagSelector(p)]), but 'div > p' fails because '>' is not a valid atom, and any failing atom
     * rejects the whole selector.
     */
    private fun parseSelector(raw: String): Selector? {
        val parts = raw.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (parts.isEmpty()) return null
        /**
         * A single atom is returned unwrapped, so a Descendant always holds at least two parts.
         */
        if (parts.size == 1) return parseSelectorAtom(parts[0])

        // Descendant selector: each part must be a valid simple selector
        val atoms = parts.mapNotNull { parseSelectorAtom(it) }
        if (atoms.size < parts.size) return null
        return Selector.Descendant(atoms)
    }

    /**
     * Checks run in a fixed order: a :not( prefix, a :visited suffix, a :focus suffix, attribute
     * brackets, then id, class, tag.class and plain tag. :not is only recognised when the whole
     * atom ends in ')'. So ':not(a):focus' reaches the :focus branch, whose base is a Not and is
     * rejected.
     */
    private fun parseSelectorAtom(atom: String): Selector? {
        if (atom.isEmpty()) return null

        // :not() pseudo-class
        if (atom.startsWith(":not(") && atom.endsWith(")")) {
            // substring(5, ...) drops ':not(' and the final ')': ':not(.x)' gives the inner text
            // '.x' and then Selector.Not(ClassSelector(x)).
            val inner = atom.substring(5, atom.length - 1).trim()
            if (inner.isEmpty()) return null
            if (inner.startsWith(":not(", ignoreCase = true)) return null  // nested :not → invalid
            val innerSelector = parseSelectorAtom(inner) ?: return null
            if (innerSelector is Selector.FirstLetter || innerSelector is Selector.Before) return null  // pseudo-element not allowed
            if (innerSelector is Selector.Descendant) return null  // no descendants in :not
            if (innerSelector is Selector.Not) return null  // no nested :not
            return Selector.Not(innerSelector)
        }

        // :visited pseudo-class (attached after base selector)
        if (atom.endsWith(":visited") && atom.length > 8) {
            // 'a:visited' has length 9, which leaves the base 'a'. The length guard rejects a bare
            // ':visited' before it can recurse on an empty string.
            val basePart = atom.substring(0, atom.length - 8)
            val baseSel = parseSelectorAtom(basePart) ?: return null
            if (baseSel is Selector.FirstLetter || baseSel is Selector.Before) return null
            if (baseSel is Selector.Descendant || baseSel is Selector.Not || baseSel is Selector.Visited) return null
            return Selector.Visited(baseSel)
        }

        // :focus pseudo-class (attached after base selector)
        if (atom.endsWith(":focus") && atom.length > 6) {
            // '.link:focus' gives Focus(ClassSelector(link)). A base that is already a Focus,
            // Visited or Not is rejected.
            val basePart = atom.substring(0, atom.length - 6)
            val baseSel = parseSelectorAtom(basePart) ?: return null
            if (baseSel is Selector.FirstLetter || baseSel is Selector.Before) return null
            if (baseSel is Selector.Descendant || baseSel is Selector.Not
                || baseSel is Selector.Visited || baseSel is Selector.Focus) return null
            return Selector.Focus(baseSel)
        }

        // [...] attribute selectors
        if (atom.startsWith("[") && atom.endsWith("]")) {
            val inner = atom.substring(1, atom.length - 1).trim()
            if (inner.isEmpty()) return null

            // [epub|type~="value"] — epub:type definition selector
            if (inner.startsWith("epub|type")) {
                // 9 is the length of 'epub|type'. Only the ~= operator is accepted, so
                // '[epub|type~="footnote"]' gives AttributeEpubType(footnote).
                val afterAttr = inner.substring(9).trim()
                if (!afterAttr.startsWith("~=")) return null
                val rawValue = afterAttr.substring(2).trim()
                val value = unquoteValue(rawValue)
                if (value.isEmpty()) return null
                return Selector.AttributeEpubType(value)
            }

            // [name~="value"] word match / [name^="prefix"] prefix match /
            // [name="value"] exact match / [attr-name] attribute existence
            if (inner.contains("~=")) {
                // '~=' and '^=' are tested before plain '=' because each also contains '='.
                // Otherwise '[class~="note"]' would split at '=' and get the name 'class~'.
                val eqIdx = inner.indexOf("~=")
                val attrName = inner.substring(0, eqIdx).trim()
                val rawValue = inner.substring(eqIdx + 2).trim()
                if (attrName.isEmpty() || rawValue.isEmpty()) return null
                // Lowercase attribute name for canonical comparison; preserve value case
                return Selector.AttributeContainsWord(attrName.lowercase(), unquoteValue(rawValue))
            }
            if (inner.contains("^=")) {
                // '[lang^="en"]' gives AttributePrefix(lang, en).
                val eqIdx = inner.indexOf("^=")
                val attrName = inner.substring(0, eqIdx).trim()
                val rawValue = inner.substring(eqIdx + 2).trim()
                if (attrName.isEmpty() || rawValue.isEmpty()) return null
                // Lowercase attribute name for canonical comparison; preserve value case
                return Selector.AttributePrefix(attrName.lowercase(), unquoteValue(rawValue))
            }
            if (inner.contains("=")) {
                // The split is at the first '=', so any other operator character before it stays
                // in the attribute name.
                val eqIdx = inner.indexOf("=")
                val attrName = inner.substring(0, eqIdx).trim()
                val rawValue = inner.substring(eqIdx + 1).trim()
                if (attrName.isEmpty() || rawValue.isEmpty()) return null
                return Selector.AttributeEquals(attrName.lowercase(), unquoteValue(rawValue))
            }
            // [name] — attribute existence, no = or ~=
            // Only allow attribute name characters: letters, digits, '-', '_' and ':'
            val attrName = inner.lowercase()
            // Letters, digits, '-', '_' and ':' are accepted. So '[epub:type]' becomes
            // AttributeExists(epub:type), while '[a b]' is rejected because of the space.
            if (attrName.isEmpty()) return null
            for (c in attrName) {
                if (!c.isLetterOrDigit() && c != '-' && c != '_' && c != ':') return null
            }
            return Selector.AttributeExists(attrName)
        }

        return when {
            atom.startsWith("#") -> {
                val id = atom.substring(1)
                if (id.isEmpty()) null else Selector.IdSelector(id)
            }
            atom.startsWith(".") -> {
                val cls = atom.substring(1)
                if (cls.isEmpty()) null else Selector.ClassSelector(cls)
            }
            atom.contains(".") -> {
                // tag.class (leading dot handled above)
                val parts = atom.split(".")
                if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                    Selector.TagClass(parts[0].lowercase(), parts[1])
                } else null
            }
            else -> {
                // Validate tag name: only letters, digits, '-' and '_' allowed
                for (c in atom) {
                    // This check also rejects '*', a '#' after a tag as in 'p#x', and any leftover
                    // pseudo-class such as ':hover'.
                    if (!c.isLetterOrDigit() && c != '-' && c != '_') return null
                }
                Selector.TagSelector(atom.lowercase())
            }
        }
    }

    // ---- Block / declaration parsing ----

    private fun parseBlock(text: String): ParsedBlock {
        // Each declaration is expanded by ShorthandExpander and flattened in place, so longhands
        // from a shorthand keep the shorthand's position among the other declarations.
        val rawDecls = parseDeclarations(text)
        val expandedDecls = rawDecls.flatMap { (property, value) ->
            ShorthandExpander.expand(property, value).entries.map { it.key to it.value }
        }

        // Accumulate into var locals, then construct immutable objects
        var alignment: TextAlign? = null
        // Every value starts as null, meaning not declared in this block, and stays null in the
        // built objects unless a declaration sets it.
        var indentPx: Float? = null
        var lineHeightRatio: Float? = null
        var marginTopPx: Int? = null
        var marginRightPx: Int? = null
        var marginBottomPx: Int? = null
        var marginLeftPx: Int? = null
        var colorInt: Int? = null
        var colorInherit: Boolean? = null
        var backgroundColorInt: Int? = null
        var paddingTopPx: Int? = null
        var paddingRightPx: Int? = null
        var paddingBottomPx: Int? = null
        var paddingLeftPx: Int? = null
        var borderTopWidthPx: Int? = null
        var borderRightWidthPx: Int? = null
        var borderBottomWidthPx: Int? = null
        var borderLeftWidthPx: Int? = null
        var borderColorInt: Int? = null
        var borderRadiusPx: Int? = null
        var bold: Boolean? = null
        var underline: Boolean? = null
        var overline: Boolean? = null
        var dottedUnderline: Boolean? = null
        var lineThrough: Boolean? = null
        var letterSpacingPx: Float? = null
        var fontFamily: String? = null
        var fontStyle: FontStyle? = null
        var verticalAlign: VerticalAlign? = null
        var fontVariant: FontVariant? = null
        var fontSizeRatio: Float? = null
        var borderStyle: BorderStyle? = null
        var pageBreakBefore: Boolean? = null
        var pageBreakAfter: Boolean? = null
        var contentText: String? = null

        // Later declarations overwrite earlier ones. Properties parsed with ?.let keep the earlier
        // value when the new one does not parse. font-style, text-align and font-variant reset to
        // null on an unknown keyword, and font-size and line-height reset to null on a value they
        // cannot read.
        for ((property, value) in expandedDecls) {
            when (property) {
                "font-weight" -> {
                    // 'bold', 'bolder' and numbers of 600 or more give true. '700' is true;
                    // 'normal', 'lighter' and '400' give false, and that false is still stored.
                    bold = value.lowercase() == "bold" || value.lowercase() == "bolder" ||
                        (value.toIntOrNull() ?: 0) >= 600
                }
                "font-style" -> {
                    fontStyle = when (value.lowercase()) {
                        "normal" -> FontStyle.NORMAL
                        "italic" -> FontStyle.ITALIC
                        "oblique" -> FontStyle.OBLIQUE
                        else -> null
                    }
                }
                "font-size" -> {
                    val trimmed = value.lowercase().trim()
                    // This branch also covers rem: '1.5rem' loses 'em' and then 'r' to give 1.5.
                    // '120%' gives 1.2, while px, pt and keywords clear the ratio.
                    if (trimmed.endsWith("em")) {
                        fontSizeRatio = trimmed.removeSuffix("em").removeSuffix("r").trim().toFloatOrNull()
                    } else if (trimmed.endsWith("%")) {
                        val percent = trimmed.dropLast(1).trim().toFloatOrNull()
                        fontSizeRatio = if (percent != null) percent / 100f else null
                    } else {
                        fontSizeRatio = null  // px / pt / keywords → ignore
                    }
                }
                "text-align" -> {
                    alignment = when (value.lowercase()) {
                        "center" -> TextAlign.CENTER
                        "right" -> TextAlign.RIGHT
                        "justify" -> TextAlign.JUSTIFY
                        "left" -> TextAlign.LEFT
                        else -> null
                    }
                }
                "text-indent" -> {
                    // A value parseLength cannot read, such as a percentage, sets the indent back
                    // to null.
                    indentPx = parseLength(value)?.toFloat()
                }
                "line-height" -> {
                    val trimmed = value.lowercase().trim()
                    // 'normal' maps to 1.2, '150%' gives 1.5, '1.4em' gives 1.4 and a unitless
                    // '1.4' is used as the ratio itself. A px value does not parse as a number and
                    // yields null.
                    if (trimmed == "normal") {
                        lineHeightRatio = 1.2f
                    } else if (trimmed.endsWith("em")) {
                        lineHeightRatio = trimmed.removeSuffix("em").removeSuffix("r").trim().toFloatOrNull()
                    } else if (trimmed.endsWith("%")) {
                        val percent = trimmed.dropLast(1).trim().toFloatOrNull()
                        lineHeightRatio = percent?.let { it / 100f }
                    } else {
                        lineHeightRatio = trimmed.toFloatOrNull()
                    }
                }
                "margin-top" -> {
                    parseLength(value)?.let { marginTopPx = it }
                }
                "margin-right" -> {
                    parseLength(value)?.let { marginRightPx = it }
                }
                "margin-bottom" -> {
                    parseLength(value)?.let { marginBottomPx = it }
                }
                "margin-left" -> {
                    parseLength(value)?.let { marginLeftPx = it }
                }
                "color" -> {
                    val lower = value.trim().lowercase()
                    // 'inherit' sets a separate flag and leaves colorInt as it was. Any other
                    // value replaces colorInt only when ColorParser accepts it.
                    if (lower == "inherit") {
                        colorInherit = true
                    } else {
                        ColorParser.parseColor(value)?.let { colorInt = it }
                    }
                }
                "background-color" -> {
                    ColorParser.parseColor(value)?.let { backgroundColorInt = it }
                }
                "padding-top" -> {
                    parseLength(value)?.let { paddingTopPx = it }
                }
                "padding-right" -> {
                    parseLength(value)?.let { paddingRightPx = it }
                }
                "padding-bottom" -> {
                    parseLength(value)?.let { paddingBottomPx = it }
                }
                "padding-left" -> {
                    parseLength(value)?.let { paddingLeftPx = it }
                }
                "border-width" -> {
                    // A single length sets all four sides. A string with several values does not
                    // parse as one length and leaves the sides unchanged.
                    parseLength(value)?.let { w ->
                        borderTopWidthPx = w; borderRightWidthPx = w
                        borderBottomWidthPx = w; borderLeftWidthPx = w
                    }
                }
                "border-top-width" -> {
                    parseLength(value)?.let { borderTopWidthPx = it }
                }
                "border-right-width" -> {
                    parseLength(value)?.let { borderRightWidthPx = it }
                }
                "border-bottom-width" -> {
                    parseLength(value)?.let { borderBottomWidthPx = it }
                }
                "border-left-width" -> {
                    parseLength(value)?.let { borderLeftWidthPx = it }
                }
                "border-color" -> {
                    ColorParser.parseColor(value)?.let { borderColorInt = it }
                }
                "border-top-color", "border-right-color",
                "border-bottom-color", "border-left-color" -> {
                    // All four side colours write the single borderColorInt, so the last one
                    // declared wins.
                    ColorParser.parseColor(value)?.let { borderColorInt = it }
                }
                "border-style", "border-top-style", "border-right-style",
                "border-bottom-style", "border-left-style" -> {
                    // Every border style property, including a single side, sets the one
                    // borderStyle that later fills borderTopStyle. 'none' or an unknown keyword
                    // keeps the earlier style.
                    parseBorderStyle(value)?.let { borderStyle = it }
                    // A dotted bottom border or dotted all-round border is also recorded as a
                    // dotted underline for inline text.
                    if (property == "border-bottom-style" || property == "border-style") {
                        if (value.trim().lowercase() == "dotted") dottedUnderline = true
                    }
                }
                "border-radius" -> {
                    parseLength(value)?.let { borderRadiusPx = it }
                }
                "text-decoration", "text-decoration-line" -> {
                    val lower = value.lowercase()
                    // 'none' clears all three flags first, so 'none underline' ends with only
                    // underline set. Flags set by earlier declarations stay set unless a later
                    // value contains 'none'.
                    if (lower.contains("none")) {
                        underline = false
                        overline = false
                        lineThrough = false
                    }
                    if (lower.contains("underline")) underline = true
                    if (lower.contains("line-through")) lineThrough = true
                    if (lower.contains("overline")) overline = true
                }
                "letter-spacing" -> {
                    parseLength(value)?.let { letterSpacingPx = it.toFloat() }
                }
                "font-family" -> {
                    val parts = value.trim().split(",")
                    // Only the first family is kept, with its quotes removed: '"Georgia", serif'
                    // gives Georgia.
                    fontFamily = parts.firstOrNull()?.trim()?.trim('"', '\'')
                }
                "vertical-align" -> {
                    // Unknown values such as lengths keep the previous vertical-align instead of
                    // clearing it.
                    verticalAlign = when (value.trim().lowercase()) {
                        "super" -> VerticalAlign.SUPER
                        "sub" -> VerticalAlign.SUB
                        "baseline" -> VerticalAlign.BASELINE
                        "middle" -> VerticalAlign.MIDDLE
                        "text-top" -> VerticalAlign.TEXT_TOP
                        "text-bottom" -> VerticalAlign.TEXT_BOTTOM
                        else -> verticalAlign
                    }
                }
                "font-variant", "font-variant-caps" -> {
                    fontVariant = when (value.trim().lowercase()) {
                        "normal" -> FontVariant.NORMAL
                        "small-caps" -> FontVariant.SMALL_CAPS
                        else -> null
                    }
                }
                "page-break-before", "break-before" -> {
                    // These flags are only ever set to true; a value that is not a page break
                    // leaves an earlier true in place.
                    if (PageBreakValues.isPageBreakValue(value)) {
                        pageBreakBefore = true
                    }
                }
                "page-break-after", "break-after" -> {
                    if (PageBreakValues.isPageBreakValue(value)) {
                        pageBreakAfter = true
                    }
                }
                "content" -> {
                    // A content value that is not quoted, such as none, replaces an earlier quoted
                    // one with null.
                    contentText = unquoteContent(value)
                }
            }
        }

        // Construct immutable objects
        val paragraphStyle = ParagraphStyle(
            fontSizeRatio = fontSizeRatio,
            fontFamilyKey = fontFamily,
            textAlign = alignment,
            textIndent = indentPx,
            lineHeightRatio = lineHeightRatio,
            letterSpacingPx = letterSpacingPx,
            fontStyle = fontStyle,
            fontWeightBold = bold,
            fontVariant = fontVariant,
            marginTopPx = marginTopPx,
            marginRightPx = marginRightPx,
            marginBottomPx = marginBottomPx,
            marginLeftPx = marginLeftPx,
            paddingTopPx = paddingTopPx,
            paddingRightPx = paddingRightPx,
            paddingBottomPx = paddingBottomPx,
            paddingLeftPx = paddingLeftPx,
            borderTopWidthPx = borderTopWidthPx,
            borderRightWidthPx = borderRightWidthPx,
            borderBottomWidthPx = borderBottomWidthPx,
            borderLeftWidthPx = borderLeftWidthPx,
            borderColorInt = borderColorInt,
            borderRadiusPx = borderRadiusPx,
            backgroundColorInt = backgroundColorInt,
            colorInt = colorInt,
            borderTopStyle = borderStyle,
            pageBreakBefore = pageBreakBefore,
            pageBreakAfter = pageBreakAfter
        )

        // ITALIC and OBLIQUE both map to italic true, NORMAL maps to false, and an undeclared
        // font-style gives null.
        val italic = fontStyle?.let { it == FontStyle.ITALIC || it == FontStyle.OBLIQUE }

        // Positions are fixed at 0, the same positions parseStylesheet compares against with
        // InlineStyleRange(0, 0). Inline padding takes only the left and top sides, as its
        // horizontal and vertical values.
        val inlineStyle = InlineStyleRange(
            chapterPosStart = 0,
            chapterPosEnd = 0,
            bold = bold,
            italic = italic,
            underline = underline,
            overline = overline,
            dottedUnderline = dottedUnderline,
            lineThrough = lineThrough,
            colorInt = colorInt,
            colorInherit = colorInherit,
            backgroundColorInt = backgroundColorInt,
            verticalAlign = verticalAlign,
            letterSpacingPx = letterSpacingPx,
            fontSizeRatio = fontSizeRatio,
            fontVariant = fontVariant,
            borderRadiusPx = borderRadiusPx,
            paddingHorizontalPx = paddingLeftPx?.toFloat(),
            paddingVerticalPx = paddingTopPx?.toFloat()
        )

        // rawDeclarations carries the pairs after shorthand expansion, not the text as written.
        return ParsedBlock(paragraphStyle, inlineStyle, contentText, expandedDecls)
    }

    // ---- Helpers ----

    /**
     * Split a declaration block into (lowercased property, value) pairs.
     * Declarations without a property or value are dropped.
     */
    private fun parseDeclarations(body: String): List<Pair<String, String>> {
        val result = mutableListOf<Pair<String, String>>()
        // The body is split on each ';' with no regard for quotes.
        for (decl in body.split(";")) {
            val colonIdx = decl.indexOf(':')
            // colonIdx <= 0 drops both pieces with no colon and pieces that start with one. The
            // value keeps everything after the first colon, so 'background: url(a:b)' stays whole.
            if (colonIdx <= 0) continue
            val property = decl.substring(0, colonIdx).trim().lowercase()
            var value = decl.substring(colonIdx + 1).trim()
            // Strip !important — treat as normal declaration
            value = IMPORTANT_PATTERN.replace(value, "").trim()
            if (property.isEmpty() || value.isEmpty()) continue
            result.add(property to value)
        }
        return result
    }

    /**
     * The \b makes the match end at a word boundary, so '!importantly' is not stripped; whitespace
     * before the marker is removed with it.
     */
    private val IMPORTANT_PATTERN = Regex("""\s*!important\b""", RegexOption.IGNORE_CASE)

    /**
     * Unquote a CSS value: strip surrounding double or single quotes.
     * `"footnote"` → `footnote`
     * `'footnote'` → `footnote`
     */
    private fun unquoteValue(raw: String): String {
        // A value opened with one kind of quote and closed with the other is returned unchanged.
        // The length check keeps a lone quote character from being stripped.
        var v = raw.trim()
        // Strip quotes
        if (v.length >= 2 && (v.startsWith("\"") && v.endsWith("\""))) {
            v = v.substring(1, v.length - 1)
        } else if (v.length >= 2 && (v.startsWith("'") && v.endsWith("'"))) {
            v = v.substring(1, v.length - 1)
        }
        return v
    }

    /**
     * This is the user's base font size from ReaderStyleConfig in sp, converted to pixels with the
     * system display metrics. For example 16 at a scale of 2.0 gives 32px. Any exception falls
     * back to 16f.
     */
    private fun getRemBaseSize(): Float {
        // The size is read on every em or rem conversion, so a change to baseFontSize applies only
        // to stylesheets parsed afterwards.
        return runCatching {
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                ReaderStyleConfig.baseFontSize,
                Resources.getSystem().displayMetrics
            )
        }.getOrDefault(16f)
    }

    /**
     * Converts a CSS length to whole pixels, truncating toward zero. '12pt' gives 15 (12 × 1.333 =
     * 15.996), '2rem' at a 32px base gives 64, and a unitless '0' gives 0. Percentages and
     * anything unparseable return null.
     */
    private fun parseLength(value: String): Int? {
        val trimmed = value.trim().lowercase()
        return when {
            trimmed.endsWith("px") -> {
                trimmed.dropLast(2).trim().toFloatOrNull()?.toInt()
            }
            trimmed.endsWith("pt") -> {
                val pt = trimmed.dropLast(2).trim().toFloatOrNull() ?: return null
                (pt * 1.333f).toInt()
            }
            // rem must be tested before em because 'rem' also ends in 'em'. Otherwise '2rem' would
            // leave '2r', which does not parse.
            trimmed.endsWith("rem") -> {
                val rem = trimmed.dropLast(3).trim().toFloatOrNull() ?: return null
                (rem * getRemBaseSize()).toInt()
            }
            // em uses the same base as rem, not the font size of any enclosing element.
            trimmed.endsWith("em") -> {
                val em = trimmed.dropLast(2).trim().toFloatOrNull() ?: return null
                (em * getRemBaseSize()).toInt()
            }
            trimmed.endsWith("%") -> null  // cascade
            else -> trimmed.toFloatOrNull()?.toInt()
        }
    }

    /** Parse "content: 'text'" or "content: \"text\"" → raw text, or null for non-quoted values */
    private fun unquoteContent(raw: String): String? {
        // '""' gives an empty string rather than null, while unquoted values such as counter() or
        // attr() give null.
        val v = raw.trim()
        if (v.startsWith("\"") && v.endsWith("\"") && v.length >= 2) {
            return v.substring(1, v.length - 1)
        }
        if (v.startsWith("'") && v.endsWith("'") && v.length >= 2) {
            return v.substring(1, v.length - 1)
        }
        return null
    }

    /** Map CSS border-style keywords to BorderStyle enum. Returns null for unknown keywords. */
    private fun parseBorderStyle(value: String): BorderStyle? {
        return when (value.trim().lowercase()) {
            "dotted" -> BorderStyle.DOTTED
            "dashed" -> BorderStyle.DASHED
            "double" -> BorderStyle.DOUBLE
            "solid", "groove", "ridge", "inset", "outset" -> BorderStyle.SOLID
            else -> null  // none, hidden, or unknown → no border style
        }
    }

    private fun stripComments(text: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < text.length) {
            if (i + 1 < text.length && text[i] == '/' && text[i + 1] == '*') {
                val end = text.indexOf("*/", i + 2)
                if (end < 0) break
                i = end + 2
            } else {
                sb.append(text[i])
                i++
            }
        }
        return sb.toString()
    }

    /**
     * Returns the index just past the statement, which is always greater than start when start is
     * in range, so the callers' scan loops always advance.
     */
    private fun skipStatement(text: String, start: Int): Int {
        // @charset "UTF-8";   → skip to ';'
        // @media (...) { }     → skip to the balanced '}'
        var pos = start
        // Find the terminator: ';' or '{'
        while (pos < text.length) {
            // A ';' before any '{' ends the statement, so '@import "a.css";' is skipped up to and
            // including the semicolon.
            if (text[pos] == ';') return pos + 1
            if (text[pos] == '{') {
                val closing = findClosingBrace(text, pos)
                // A block that never closes consumes the rest of the text.
                return if (closing >= 0) closing + 1 else text.length
            }
            pos++
        }
        return text.length
    }

    /**
     * Counts brace depth starting at openPos, which must hold '{'; for '{a{b}c}' from index 0 it
     * returns 6. Braces inside strings are counted too, and -1 means the block never closes.
     */
    private fun findClosingBrace(text: String, openPos: Int): Int {
        var depth = 0
        var pos = openPos
        while (pos < text.length) {
            when (text[pos]) {
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return pos
                }
            }
            pos++
        }
        return -1
    }
}
