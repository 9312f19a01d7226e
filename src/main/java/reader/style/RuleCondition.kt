/*
 * Models when a rule applies, as a sealed hierarchy. Leaf checks cover theme, mode, language
 * prefix, classes, font size and viewport width, and AllOf, AnyOf and Not combine them into trees.
 */
package reader.style

import com.solviria.reader.nativ.css.override.NativeCssMode
import com.solviria.reader.nativ.css.override.Theme

sealed class RuleCondition {
    object AlwaysCondition : RuleCondition()
    data class ThemeIs(val themes: Set<Theme>) : RuleCondition()
    data class ModeIs(val modes: Set<NativeCssMode>) : RuleCondition()
    data class LangPrefix(val prefixes: List<String>) : RuleCondition()
    data class NoneOfClasses(val classes: List<String>) : RuleCondition() {
        /**
         * require throws IllegalArgumentException at construction, so an empty list never gets
         * built. The same guard sits on AncestorClassAny, AncestorEpubTypeAny, AllOf and AnyOf,
         * but not on ThemeIs, ModeIs or LangPrefix.
         */
        init { require(classes.isNotEmpty()) { "NoneOfClasses 不允许空集" } }
    }
    data class FontSizeAtLeastPx(val pxThreshold: Float) : RuleCondition()
    data class ViewportWiderThanOrEqual(val pxThreshold: Int) : RuleCondition()
    /**
     * Batch5Rules builds this with 600 for all of its narrow-viewport rules.
     */
    data class ViewportNarrowerThan(val pxThreshold: Int) : RuleCondition()
    data class AncestorClassAny(val classes: List<String>) : RuleCondition() {
        init { require(classes.isNotEmpty()) { "AncestorClassAny 不允许空集" } }
    }
    data class AncestorEpubTypeAny(val types: List<String>) : RuleCondition() {
        init { require(types.isNotEmpty()) { "AncestorEpubTypeAny 不允许空集" } }
    }
    data class AllOf(val conditions: List<RuleCondition>) : RuleCondition() {
        init { require(conditions.isNotEmpty()) { "AllOf 不允许空集" } }
    }
    data class AnyOf(val conditions: List<RuleCondition>) : RuleCondition() {
        init { require(conditions.isNotEmpty()) { "AnyOf 不允许空集" } }
    }
    data class Not(val condition: RuleCondition) : RuleCondition()
}
