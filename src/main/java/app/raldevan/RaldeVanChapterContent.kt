/*
 * Holds one chapter's title, URL, plain text and optional HTML body.
 */
package app.raldevan

data class RaldeVanChapterContent(
    val title: String,
    val currentUrl: String,
    val textContent: String,
    val contentHtml: String? = null
) {
    /**
     * True if either body is non-blank; whitespace-only text and null HTML count as empty.
     */
    fun hasContent(): Boolean = textContent.isNotBlank() || !contentHtml.isNullOrBlank()
}
