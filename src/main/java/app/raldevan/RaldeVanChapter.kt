/*
 * Pairs a chapter's title with its URL as one list entry.
 */
package app.raldevan

data class RaldeVanChapter(
    val title: String,
    val url: String
)
