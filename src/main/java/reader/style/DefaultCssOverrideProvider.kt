/*
 * Implements StyleOverrides by returning the static SemanticTags, NegativeRules and ThemePalettes
 * data, and keeps no state of its own.
 */
package reader.style

import com.solviria.reader.nativ.css.override.Theme

class DefaultCssOverrideProvider : StyleOverrides {

    override fun getRules(): List<CssRule> = SemanticTags.roles

    override fun getFontFaces(): List<ParagraphStyleClampSpec> = NegativeRules.rules

    override fun resolve(theme: Theme): ThemeColorTokens = ThemePalettes.paletteFor(theme)
}
