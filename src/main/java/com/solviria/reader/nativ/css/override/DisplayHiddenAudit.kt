/*
 * Sorts an element into one of three Decision outcomes from its tag, classes and attributes. The
 * checks run in a fixed order and the first match wins.
 */
package com.solviria.reader.nativ.css.override

internal object DisplayHiddenAudit {

    private val NAV_TAGS = setOf("nav")
    private val MENU_CLASSES = setOf("menu", "navigation", "skip-link")
    private val FOOTNOTE_TYPES = setOf("footnote", "endnote", "annotation", "noteref")

    /**
     * Because hidden checks come first, an aria-hidden footnote stays hidden and is not routed.
     * Tag and class tests are exact and case-sensitive, so "Menu" or "main-menu" fall through.
     */
    fun classify(tagName: String, classes: List<String>, attributes: Map<String, String>): Decision {
        // 1) Semantic hidden
        if (attributes["aria-hidden"]?.equals("true", ignoreCase = true) == true) return Decision.KEEP_HIDDEN
        if (tagName in NAV_TAGS) return Decision.KEEP_HIDDEN
        if (classes.any { it in MENU_CLASSES }) return Decision.KEEP_HIDDEN

        // 2) Footnote route
        val types = attributes["epub:type"]?.split(Regex("\\s+")) ?: emptyList()
        // Whitespace splitting lets a value like "footnote rearnote" match.
        if (types.any { it in FOOTNOTE_TYPES }) return Decision.ROUTE_TO_FOOTNOTE_TABLE

        // 3) Fallback
        return Decision.FORCE_VISIBLE
    }

    enum class Decision { KEEP_HIDDEN, ROUTE_TO_FOOTNOTE_TABLE, FORCE_VISIBLE }
}
