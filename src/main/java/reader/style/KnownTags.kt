/*
 * Reports whether a tag name is in a fixed set of twenty lowercase tags, matching exactly.
 */
package reader.style

object KnownTags {
    private val knownTags: Set<String> = setOf(
        "p", "li", "dd", "dt", "blockquote", "h1", "h2", "h3", "h4", "h5", "h6",
        "span", "a", "em", "strong", "b", "i", "u", "code", "pre"
    )

    fun isKnownTag(tagName: String): Boolean {
        return knownTags.contains(tagName)
    }
}
