package com.solviria.reader.nativ.css

/**
 * Weights are 1 for tag, 10 for class-like and 100 for id, so e.g. `div .a` = 1 + 10 = 11, the
 * same as `div.a`.
 */
object SelectorSpecificity {
    /**
     * Recursive; ties between equal sums such as 11 must be broken by the caller.
     */
    fun specificity(selector: Selector): Int = when (selector) {
        is Selector.TagSelector -> 1
        is Selector.ClassSelector -> 10
        is Selector.IdSelector -> 100
        // TagClass = Tag (1) + Class (10) = 11
        is Selector.TagClass -> 11
        // Descendant = parça spesifisite toplamı
        is Selector.Descendant -> selector.parts.sumOf { specificity(it) }
        // ::first-letter / ::before özgüllüğü = hedef seçici özgüllüğü
        is Selector.FirstLetter -> specificity(selector.target)
        is Selector.Before -> specificity(selector.target)
        // :not(...) = iç seçici spesifisitesi
        is Selector.Not -> specificity(selector.target)
        // attr*/epub:type: class düzeyi (10)
        is Selector.AttributeExists,
        is Selector.AttributeEquals,
        is Selector.AttributeContainsWord,
        is Selector.AttributePrefix,
        is Selector.AttributeEpubType -> 10
        // :visited/:focus = iç seçici spesifisitesi + 10
        is Selector.Visited -> specificity(selector.target) + 10
        is Selector.Focus -> specificity(selector.target) + 10
    }
}
