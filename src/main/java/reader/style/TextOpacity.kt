package reader.style

/**
 * Elevates author opacity on text elements that fall
 * below readability thresholds.
 *
 * Per-tag-type profiles:
 * - Body text (p, li, blockquote, etc.): 0.85
 * - Links/buttons (a, button): 0.75
 * - Small text (figcaption, caption, sup, sub): 0.65
 */
object TextOpacity {

    private val paragraphTags = setOf(
        "p", "li", "dd", "dt", "blockquote",
        "h1", "h2", "h3", "h4", "h5", "h6",
        "td", "th", "code", "pre",
        "span", "em", "strong",
    )
    private val linkTags = setOf("a", "button")
    private val captionTags = setOf("figcaption", "caption", "sup", "sub")
    /**
     * Order of checks in opacityThreshold matters only if a tag were added to more than one set;
     * paragraph wins first.
     */
    private val allTags = paragraphTags + linkTags + captionTags

    /**
     * Adjust opacity if [opacity] falls below the readability threshold
     * for [tagName]. Returns [FULL_OPACITY] if below threshold.
     */
    fun adjustOpacity(opacity: Float, tagName: String): Float {
        // Below the threshold the value jumps to 1.0 rather than to the threshold, e.g. 0.5 on "p"
        // becomes 1.0 while 0.9 stays 0.9.
        return if (isBelowThreshold(opacity, tagName)) {
            FULL_OPACITY
        } else opacity
    }

    /**
     * Returns true if the opacity value is below the readability threshold
     * for this tag type.
     */
    fun isBelowThreshold(computedOpacity: Float, tagName: String): Boolean {
        val threshold = opacityThreshold(tagName)
        // The comparison is strict, so a value equal to the threshold, like 0.85 on "p", is kept;
        // unknown tags never count as below.
        return threshold != null && computedOpacity < threshold
    }

    /**
     * Returns the readability threshold for a given tag type, or null
     * if no threshold applies.
     */
    fun opacityThreshold(tagName: String): Float? = when {
        tagName in paragraphTags -> PARAGRAPH_THRESHOLD
        tagName in linkTags -> LINK_THRESHOLD
        tagName in captionTags -> CAPTION_THRESHOLD
        else -> null
    }

    private const val FULL_OPACITY = 1.0f
    private const val PARAGRAPH_THRESHOLD = 0.85f
    private const val LINK_THRESHOLD = 0.75f
    private const val CAPTION_THRESHOLD = 0.65f
}
