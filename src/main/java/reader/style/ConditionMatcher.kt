/*
 * Decides whether one style rule condition holds for one element, using only the data in its
 * ElementContext. matches branches on the condition's subtype. Leaf branches read the element's
 * classes, attributes, language, theme, mode, viewport width or ancestor chain. AllOf, AnyOf and
 * Not call matches again on their children with the same context, so a nested tree is evaluated
 * depth-first. Nothing is stored between calls.
 */
package reader.style

/**
 * DSL 规则条件匹配器。
 *
 * 根据 [ElementContext] 判断某条 [RuleCondition] 是否满足。
 *
 * 不含 Android API；属纯函数集合（object）。
 */
object ConditionMatcher {

    /**
     * 判断 [condition] 针对 [context] 是否满足。
     */
    fun matches(condition: RuleCondition, context: ElementContext): Boolean {
        // The when is an expression with no else branch, so it must cover every RuleCondition
        // subtype for the code to compile.
        return when (condition) {
            // -----------------------------------------------------------------------
            // AlwaysCondition：无条件匹配，但过滤图标和 aria-hidden=true 的元素
            // -----------------------------------------------------------------------
            is RuleCondition.AlwaysCondition -> {
                // This is a prefix test that ignores case, so classes such as "Icon-star" or
                // "iconic" both exclude the element.
                val hasIcon = context.classes.any { it.startsWith("icon", ignoreCase = true) }
                // A missing attribute gives null, and == true turns that into false, so only an
                // explicit "true" (in any case) hides the element.
                val isAriaHiddenTrue = context.attributes["aria-hidden"]?.equals("true", ignoreCase = true) == true
                !hasIcon && !isAriaHiddenTrue
            }

            // -----------------------------------------------------------------------
            // LangPrefixCondition：语言前缀包含匹配（忽略大小写）；无语言信息时不匹配
            // -----------------------------------------------------------------------
            is RuleCondition.LangPrefix -> {
                // Returns false from matches at once when no language is known. Otherwise it is a
                // substring test, so langPrefix "zh" matches prefix "zh" and also prefix "h".
                val lang = context.langPrefix?.lowercase() ?: return false
                condition.prefixes.any { prefix -> lang.contains(prefix.lowercase()) }
            }

            // -----------------------------------------------------------------------
            // ThemeIsCondition：当前主题属于目标主题之一
            // -----------------------------------------------------------------------
            is RuleCondition.ThemeIs -> {
                condition.themes.contains(context.theme)
            }

            // -----------------------------------------------------------------------
            // ModeIsCondition：当前模式属于目标模式之一
            // -----------------------------------------------------------------------
            is RuleCondition.ModeIs -> {
                condition.modes.contains(context.mode)
            }

            // -----------------------------------------------------------------------
            // ViewportNarrowerThanCondition：视口窄于阈值；widthPx <= 0 不匹配
            // -----------------------------------------------------------------------
            is RuleCondition.ViewportNarrowerThan -> {
                val w = context.viewportWidthPx
                // Non-positive widths never match; with threshold 600, width 599 matches and width
                // 600 does not.
                w > 0 && w < condition.pxThreshold
            }

            // -----------------------------------------------------------------------
            // ViewportWidthAtLeastCondition：视口宽度不小于阈值
            // -----------------------------------------------------------------------
            is RuleCondition.ViewportWiderThanOrEqual -> {
                // With threshold 600, width 600 matches and width 599 does not.
                context.viewportWidthPx >= condition.pxThreshold
            }

            // FontSizeAtLeastPxCondition：此处不求值，始终不匹配
            is RuleCondition.FontSizeAtLeastPx -> false

            // -----------------------------------------------------------------------
            // NoneOfClassesCondition：元素无 class，或不含任一目标 class
            // -----------------------------------------------------------------------
            is RuleCondition.NoneOfClasses -> {
                val classes = context.classes
                // An element with no classes always passes. Otherwise classes are compared exactly
                // and case-sensitively, so ["a","b"] passes for targets ["c"] and fails for
                // targets ["b"].
                classes.isEmpty() || condition.classes.none { cls ->
                    classes.contains(cls)
                }
            }

            // -----------------------------------------------------------------------
            // AncestorClassAnyCondition：祖先链中任一 ancestor 含目标 class
            // class 不做拆分，按整值精确匹配。
            // -----------------------------------------------------------------------
            is RuleCondition.AncestorClassAny -> {
                val targetClasses = condition.classes
                // An empty ancestor chain yields false.
                context.ancestorChain.any { ancestor ->
                    ancestor.classes.any { cls -> targetClasses.contains(cls) }
                }
            }

            // -----------------------------------------------------------------------
            // AncestorEpubTypeAnyCondition：祖先链 epub:type（按空白拆分）含目标词
            // -----------------------------------------------------------------------
            is RuleCondition.AncestorEpubTypeAny -> {
                // An ancestor without epub:type is skipped by return@any false, which exits only
                // the lambda, not matches.
                context.ancestorChain.any { ancestor ->
                    val epubTypeAttr = ancestor.attributes["epub:type"] ?: return@any false
                    // Splitting on whitespace turns "bodymatter chapter" into two tokens matched
                    // exactly, and blank tokens from leading spaces are ignored.
                    epubTypeAttr.split(Regex("\\s+")).any { token ->
                        token.isNotBlank() && condition.types.contains(token)
                    }
                }
            }

            // -----------------------------------------------------------------------
            // AllOfCondition：所有子条件均满足（AND）
            // -----------------------------------------------------------------------
            is RuleCondition.AllOf -> {
                // all is true for an empty list and stops at the first failing child.
                condition.conditions.all { sub -> matches(sub, context) }
            }

            // -----------------------------------------------------------------------
            // AnyOfCondition：至少一个子条件满足（OR）
            // -----------------------------------------------------------------------
            is RuleCondition.AnyOf -> {
                // any is false for an empty list and stops at the first matching child.
                condition.conditions.any { sub -> matches(sub, context) }
            }

            // -----------------------------------------------------------------------
            // NotCondition：取反
            // -----------------------------------------------------------------------
            is RuleCondition.Not -> {
                // Negation applies to the child's whole result, including the icon and aria-hidden
                // filter of AlwaysCondition, so Not(AlwaysCondition) matches icons.
                !matches(condition.condition, context)
            }
        }
    }
}
