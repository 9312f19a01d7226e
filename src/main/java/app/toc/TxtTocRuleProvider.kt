package app.toc

import app.book.TxtTocRule

/**
 * Source of the chapter-title rules used to split a plain-text book into chapters.
 */
fun interface TxtTocRuleProvider {
    /** The enabled rules, in the order they are tried. */
    fun getTocRules(): List<TxtTocRule>
}
