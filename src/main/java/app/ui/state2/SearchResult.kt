/*
 * Sealed set of search result kinds, each carrying a tag that defaults to its class name; the
 * traditional and AI kinds also carry a keyword.
 */
package app.ui.state2

sealed class SearchResult(
    open val tag: String,
) {
    data class Recommend(
        override val tag: String = "Recommend",
    ) : SearchResult(tag)

    data class TraditionalResult(
        override val tag: String = "TraditionalResult",
        val keyword: String,
    ) : SearchResult(tag)

    data class AIResult(
        override val tag: String = "AIResult",
        val keyword: String,
    ) : SearchResult(tag)
}
