/*
 * Groups selector lists for content roots, chapter titles, TOC containers and items, and script
 * roots.
 */
package app.raldevan

data class RaldeVanTaskParseRules(
    val contentRootSelectors: List<String>,
    val chapterTitleSelectors: List<String>,
    val tocContainerSelectors: List<String>,
    val tocItemSelectors: List<String>,
    val scriptContentRoots: List<String>
)
