/*
 * Chooses how an element's border-image is treated. Listed block tags clear it, preserved or
 * chapter- prefixed classes and figure tags keep it, and anything else keeps it only in the light
 * theme.
 */
package com.solviria.reader.nativ.css.override

object BorderImageDecision {

    enum class Decision {
        CLEAR,
        DOWNGRADE_TO_PLAIN_BORDER,
        PRESERVE,
    }

    private val blockTags = setOf("blockquote", "hr", "table", "td", "th")

    private val preservedClasses = setOf(
        "chapter-header",
        "chapter-title",
        "figure",
        "callout",
        "note",
        "tip",
        "warning",
        "info",
    )

    fun decideBorderImage(
        tagName: String,
        classes: List<String>,
        attributes: Map<String, String>,
        theme: Theme,
    ): Decision {
        // The tag test comes first, so a td with class note still clears. Tag and class
        // comparisons are case-sensitive.
        if (tagName in blockTags) return Decision.CLEAR

        val hasPreservedClass = classes.any { it in preservedClasses || it.startsWith("chapter-") }
        if (hasPreservedClass) return Decision.PRESERVE

        if (tagName == "figure") return Decision.PRESERVE

        return when (theme) {
            Theme.LIGHT -> Decision.PRESERVE
            else -> Decision.DOWNGRADE_TO_PLAIN_BORDER
        }
    }
}
