/*
 * Holds a table of contents as currentUrl plus its chapter list.
 */
package app.raldevan

data class RaldeVanToc(
    val currentUrl: String,
    val chapters: List<RaldeVanChapter>
)
