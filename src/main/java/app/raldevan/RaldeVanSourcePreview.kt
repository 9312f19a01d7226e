/*
 * Summarises a page: optional title, description and site name, icon URLs, resolved URL.
 */
package app.raldevan

data class RaldeVanSourcePreview(
    val title: String?,
    val description: String?,
    val iconUrls: List<String>,
    val siteName: String?,
    val resolvedUrl: String
)
