package reader.style

/**
 * Shared block-level tag checker for override modules that apply
 * block-only filters.
 */
object BlockTagChecker {

    /**
     * Matches the set in UserSelectFilter; keep the two in step if either changes.
     */
    private val blockTags = setOf(
        "p", "li", "dd", "dt", "blockquote",
    )

    /**
     * Returns true if the given [tagName] is one of the block-level elements
     * targeted by CSS override modules.
     */
    fun isBlockTag(tagName: String): Boolean = tagName in blockTags
}
