package app.color

/**
 * Expands CSS shorthand properties into longhand property→value pairs.
 *
 * Supported shorthands:
 *   background, font, border, border-top, border-bottom, border-left, border-right,
 *   margin, padding, list-style
 *
 * Design rules:
 *   - Unknown property → pass through unchanged (single entry: normalized key→trimmed value).
 *   - Blank value → empty map.
 */
object ShorthandExpander {

  // ─── Keyword sets ─────────────────────────────────────────────────────────

  private val BORDER_STYLES = setOf(
    "none", "hidden", "dotted", "dashed", "solid", "double",
    "groove", "ridge", "inset", "outset",
  )

  private val BORDER_WIDTHS = setOf("thin", "medium", "thick", "auto", "0")

  private val FONT_STYLES = setOf("normal", "italic", "oblique")
  private val FONT_VARIANTS = setOf("normal", "small-caps")
  private val FONT_WEIGHTS = setOf(
    "normal", "bold", "bolder", "lighter",
  )

  private val LIST_STYLE_TYPES = setOf(
    "none", "disc", "circle", "square", "decimal", "decimal-leading-zero",
    "lower-roman", "upper-roman", "lower-greek", "lower-latin", "upper-latin",
    "lower-alpha", "upper-alpha", "armenian", "georgian",
    "cjk-ideographic", "hiragana", "katakana", "hiragana-iroha", "katakana-iroha",
  )

  private val LIST_POSITIONS = setOf("inside", "outside")

  // ─── Public API ───────────────────────────────────────────────────────────

  /**
   * Expands a CSS shorthand property into its longhand components.
   *
   * @param property CSS shorthand property name (case-insensitive)
   * @param value Raw CSS value string
   * @return Map of property→value pairs. For unknown properties, returns a single
   *         entry with the normalized key and trimmed value; a blank value yields an empty map.
   */
  fun expand(property: String, value: String): Map<String, String> {
    val key = property.trim().lowercase()
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return emptyMap()
    return when (key) {
      "margin" -> parseBoxShorthand("margin", trimmed)
      "padding" -> parseBoxShorthand("padding", trimmed)
      "border" -> parseBorder(trimmed)
      "border-top" -> parseBorderSide("top", trimmed)
      "border-right" -> parseBorderSide("right", trimmed)
      "border-bottom" -> parseBorderSide("bottom", trimmed)
      "border-left" -> parseBorderSide("left", trimmed)
      "font" -> parseFont(trimmed)
      "background" -> parseBackground(trimmed)
      "list-style" -> parseListStyle(trimmed)
      else -> mapOf(key to trimmed) // pass-through
    }
  }

  // ─── Shorthand parsers ────────────────────────────────────────────────────

  private fun parseBoxShorthand(prefix: String, value: String): Map<String, String> {
    // Runs of whitespace count as one separator. The filter drops the empty first token that a
    // leading separator would give, though the value arrives trimmed.
    val parts = value.split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when (parts.size) {
      // One value covers all four sides. For example "4px" gives top, right, bottom and left all
      // "4px".
      1 -> mapOf(
        "${prefix}-top" to parts[0],
        "${prefix}-right" to parts[0],
        "${prefix}-bottom" to parts[0],
        "${prefix}-left" to parts[0],
      )
      // Two values map to vertical then horizontal. For example "1px 2px" gives top=bottom=1px and
      // right=left=2px.
      2 -> mapOf(
        "${prefix}-top" to parts[0],
        "${prefix}-right" to parts[1],
        "${prefix}-bottom" to parts[0],
        "${prefix}-left" to parts[1],
      )
      // With three values, left copies right. For example "1 2 3" gives top=1, right=2, bottom=3,
      // left=2.
      3 -> mapOf(
        "${prefix}-top" to parts[0],
        "${prefix}-right" to parts[1],
        "${prefix}-bottom" to parts[2],
        "${prefix}-left" to parts[1],
      )
      4 -> mapOf(
        "${prefix}-top" to parts[0],
        "${prefix}-right" to parts[1],
        "${prefix}-bottom" to parts[2],
        "${prefix}-left" to parts[3],
      )
      else -> emptyMap() // malformed: more than 4 parts
    }
  }

  private fun isBorderStyle(token: String): Boolean =
    token.lowercase() in BORDER_STYLES

  /**
   * Keywords are matched case-sensitively, unlike styles. A number with no unit counts as a width,
   * so "2" or "-1" land here.
   */
  private fun isBorderWidth(token: String): Boolean {
    if (token.isEmpty()) return false
    if (token in BORDER_WIDTHS) return true
    return token.matches(Regex("^-?\\d+(\\.\\d+)?(px|em|rem|%|pt|vh|vw|ex|ch|cm|mm|in)?$"))
  }

  /**
   * Expands the `border` shorthand.
   * Styles are applied to all four sides; width and color go to border-width and border-color.
   */
  private fun parseBorder(value: String): Map<String, String> {
    val parts = value.split(Regex("\\s+")).filter { it.isNotEmpty() }
    val result = mutableMapOf<String, String>()
    var hasWidth = false
    var hasNoneOrHidden = false

    for (token in parts) {
      when {
        // A later style token overwrites an earlier one on all four sides.
        isBorderStyle(token) -> {
          val lower = token.lowercase()
          if (lower == "none" || lower == "hidden") hasNoneOrHidden = true
          else {
            result["border-top-style"] = lower
            result["border-right-style"] = lower
            result["border-bottom-style"] = lower
            result["border-left-style"] = lower
          }
        }
        // This branch comes after the style check and before the color check. A token such as "0"
        // is taken as a width and never tested as a color.
        isBorderWidth(token) -> {
          result["border-width"] = token
          hasWidth = true
        }
        // Only parseability is checked here. The original token text is stored unchanged, not the
        // parsed value.
        ColorParser.parseColor(token) != null -> result["border-color"] = token
        // else: ignore unknown token
      }
    }

    // none/hidden with no explicit width → force width 0
    if (hasNoneOrHidden && !hasWidth) {
      result["border-width"] = "0"
      result["border-top-width"] = "0"
      result["border-right-width"] = "0"
      result["border-bottom-width"] = "0"
      result["border-left-width"] = "0"
    }

    return result
  }

  /** Expands e.g., `border-top: 1px solid #ccc` into per-side width/style/color. */
  private fun parseBorderSide(side: String, value: String): Map<String, String> {
    val parts = value.split(Regex("\\s+")).filter { it.isNotEmpty() }
    val result = mutableMapOf<String, String>()
    var hasWidth = false
    var hasNoneOrHidden = false

    for (token in parts) {
      when {
        isBorderStyle(token) -> {
          val lower = token.lowercase()
          if (lower == "none" || lower == "hidden") hasNoneOrHidden = true
          else result["border-$side-style"] = lower
        }
        isBorderWidth(token) -> {
          result["border-$side-width"] = token
          hasWidth = true
        }
        ColorParser.parseColor(token) != null -> result["border-$side-color"] = token
      }
    }

    // none/hidden + no width → force 0 for this side
    if (hasNoneOrHidden && !hasWidth) {
      result["border-$side-width"] = "0"
    }
    return result
  }

  /**
   * Parses the `font` shorthand.
   */
  private fun parseFont(value: String): Map<String, String> {
    val parts = value.split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (parts.isEmpty()) return emptyMap()
    val result = mutableMapOf<String, String>()
    var i = 0

    var fontStyleSet = false
    var fontVariantSet = false
    var fontWeightSet = false

    // Consume optional font-style, font-variant, font-weight in any order (up to 3 tokens)
    while (i < parts.size && i < 3) {
      val lower = parts[i].lowercase()
      when {
        !fontStyleSet && lower in FONT_STYLES -> {
          result["font-style"] = lower; fontStyleSet = true; i++
        }
        !fontVariantSet && lower in FONT_VARIANTS -> {
          result["font-variant"] = lower; fontVariantSet = true; i++
        }
        // Numeric weights must be whole hundreds from 100 to 900. A null from toIntOrNull is never
        // in the range, so "550" or "x" fall through to font-size.
        !fontWeightSet && (lower in FONT_WEIGHTS || lower.toIntOrNull() in (100..900 step 100)) -> {
          result["font-weight"] = lower; fontWeightSet = true; i++
        }
        else -> break
      }
    }

    // Next token: font-size, optionally followed by /line-height
    if (i >= parts.size) return result
    // The first token after the keywords is always treated as the size, even if it isn't one.
    // Given "Arial", font-size becomes "Arial" and there is no family.
    val sizeToken = parts[i++]
    // Only the first slash splits the token, and "12px / 1.5" with spaces is not split. For
    // example "12px/1.5" gives size 12px and line-height 1.5.
    val slashIdx = sizeToken.indexOf('/')
    if (slashIdx >= 0) {
      result["font-size"] = sizeToken.substring(0, slashIdx)
      result["line-height"] = sizeToken.substring(slashIdx + 1)
    } else {
      result["font-size"] = sizeToken
    }

    // Remaining tokens → font-family
    if (i < parts.size) {
      // Splitting on whitespace means original spacing and tabs in family names collapse to single
      // spaces.
      result["font-family"] = parts.subList(i, parts.size).joinToString(" ")
    }

    return result
  }

  /**
   * Parses the `list-style` shorthand; tokens may appear in any order.
   */
  private fun parseListStyle(value: String): Map<String, String> {
    val parts = value.split(Regex("\\s+")).filter { it.isNotEmpty() }
    val result = mutableMapOf<String, String>()

    for (token in parts) {
      when {
        // Because of the whitespace split, a url() that contains spaces is cut into pieces, and
        // only the first piece is kept. Unmatched tokens are dropped.
        token.startsWith("url(", ignoreCase = true) -> {
          result["list-style-image"] = token
        }
        token.lowercase() in LIST_POSITIONS -> {
          result["list-style-position"] = token.lowercase()
        }
        token.lowercase() in LIST_STYLE_TYPES -> {
          result["list-style-type"] = token.lowercase()
        }
      }
    }

    return result
  }

  /** Extracts the first color token as background-color.
   */
  private fun parseBackground(value: String): Map<String, String> {
    // Only the first token that parses as a color is kept. Images, positions and other tokens are
    // never emitted.
    val parts = value.split(Regex("\\s+")).filter { it.isNotEmpty() }
    for (token in parts) {
      if (ColorParser.parseColor(token) != null) {
        return mapOf("background-color" to token)
      }
    }
    // No color token found: other background-* sub-properties are not expanded
    return emptyMap()
  }
}
