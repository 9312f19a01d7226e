/*
 * Classifies inline SVG markup and rewrites its colours to follow the reader theme. detectKind
 * tries formula classes first, then icon signals, and otherwise defaults to illustration.
 * applyThemeColors then either stamps the theme text colour as a fill on the root svg tag for
 * icons, or swaps literal black values for that colour outside the light theme. Colours are
 * written as six-digit uppercase hex with alpha dropped.
 */
package com.solviria.reader.nativ.css.image

import com.solviria.reader.nativ.css.override.Theme
import reader.style.ThemeColorTokens

object SvgColorRouter {

    enum class SvgKind { ICON, FORMULA, ILLUSTRATION }

    private val formulaClasses = listOf("formula", "math-equation", "math")

    fun detectKind(
        classes: List<String>,
        attributes: Map<String, String>,
        widthPx: Int,
        heightPx: Int,
    ): SvgKind {
        val lowerClasses = classes.map { it.lowercase() }
        // This is a substring match on lowercased classes, so "inline-math" counts as a formula. A
        // formula wins even if the SVG is small or aria-hidden.
        if (lowerClasses.any { cls -> formulaClasses.any { f -> cls.contains(f) } }) {
            return SvgKind.FORMULA
        }
        if (isIcon(classes, attributes, widthPx, heightPx)) {
            return SvgKind.ICON
        }
        return SvgKind.ILLUSTRATION
    }

    fun applyThemeColors(
        svgRaw: String,
        kind: SvgKind,
        theme: Theme,
        themeTokens: ThemeColorTokens,
    ): String {
        var svg = svgRaw
        when (kind) {
            SvgKind.ICON -> {
                // No theme test guards this branch, so icons take the text colour in the light
                // theme too.
                svg = setFillColor(svg, themeTokens.textColor)
            }
            SvgKind.FORMULA -> {
                if (theme != Theme.LIGHT) {
                    svg = recolorBlack(svg, theme, themeTokens)
                }
            }
            SvgKind.ILLUSTRATION -> {
                svg = recolorBlack(svg, theme, themeTokens)
            }
        }
        return svg
    }

    fun isIcon(
        classes: List<String>,
        attributes: Map<String, String>,
        widthPx: Int,
        heightPx: Int,
    ): Boolean {
        if (classes.any { it.startsWith("icon", ignoreCase = true) }) return true
        val ariaHidden = attributes["aria-hidden"]
        if (ariaHidden != null && ariaHidden.equals("true", ignoreCase = true)) return true
        // Unlike ImageThemeFilter, both sides must be under 32 px here, so 20x40 is not an icon.
        if (widthPx > 0 && heightPx > 0 && widthPx < 32 && heightPx < 32) return true
        return false
    }

    fun setFillColor(svgRaw: String, colorInt: Int): String {
        // Convert colorInt (0xRRGGBB) to a CSS hex string like "#FFFFFF".
        val hexColor = "#%06X".format(colorInt and 0x00FFFFFF)
        // Find the opening <svg ...> tag and inject/replace fill attribute.
        val svgTagRegex = Regex("""(?is)<svg\b([^>]*)>""")
        // Only the first svg tag is touched. Markup without one is returned unchanged.
        val match = svgTagRegex.find(svgRaw) ?: return svgRaw
        val tagContent = match.groupValues[1]
        val updatedTagContent: String
        // An existing fill on the root tag is overwritten whether its value is double- or
        // single-quoted.
        if (Regex("""(?i)\bfill\s*=""").containsMatchIn(tagContent)) {
            // Replace existing fill value.
            val fillReplaced = tagContent.replace(Regex("""(?i)\bfill\s*=\s*"[^"]*""""), "fill=\"$hexColor\"")
            // Also handle single-quoted fill values.
            val fillReplacedSq = fillReplaced.replace(Regex("""(?i)\bfill\s*=\s*'[^']*'"""), "fill=\"$hexColor\"")
            updatedTagContent = fillReplacedSq
        } else {
            // Otherwise the fill is appended, e.g. <svg width="10"> with text colour 0xFFFFFFFF
            // becomes <svg width="10" fill="#FFFFFF">.
            updatedTagContent = "$tagContent fill=\"$hexColor\""
        }
        val newTag = "<svg$updatedTagContent>"
        // Only the rebuilt root tag is spliced in at the matched span, leaving child elements and
        // their own fills as they were.
        return svgRaw.replaceRange(match.range, newTag)
    }

    fun recolorBlack(svgRaw: String, theme: Theme, themeTokens: ThemeColorTokens): String {
        if (theme == Theme.LIGHT) return svgRaw
        // Masking drops alpha, so 0xFFE0E0E0 becomes "#E0E0E0".
        val replacement = "#%06X".format(themeTokens.textColor and 0x00FFFFFF)
        // Only exact quoted #000 or #000000 attribute values are swapped. Spellings such as black,
        // #000000ff, or values inside a style declaration stay as they are.
        return svgRaw
            .replace("\"#000\"", "\"$replacement\"")
            .replace("\"#000000\"", "\"$replacement\"")
            .replace("='#000'", "='$replacement'")
            .replace("='#000000'", "='$replacement'")
    }
}
