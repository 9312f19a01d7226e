package reader.style

import com.solviria.reader.nativ.css.override.Theme

/**
 * Each getter reads its source again on every access.
 */
class DefaultCssOverrideProvider : StyleOverrides {

    /**
     * rules comes from SemanticTags.roles, not from the batch objects.
     */
    override val rules: List<CssRule> get() = SemanticTags.roles

    /**
     * fontFaces returns the NegativeRules clamp specs.
     */
    override val fontFaces: List<ParagraphStyleClampSpec> get() = NegativeRules.rules

    override fun resolve(theme: Theme): ThemePalette = ThemePalettes.paletteFor(theme)
}
