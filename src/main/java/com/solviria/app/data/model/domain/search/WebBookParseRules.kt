/*
 * Holds selector lists for chapter content, chapter titles, table-of-contents containers and
 * items, and script content roots.
 */
package com.solviria.app.data.model.domain.search

data class WebBookParseRules(
    val contentRootSelectors: List<String>,
    val chapterTitleSelectors: List<String>,
    val tocContainerSelectors: List<String>,
    val tocItemSelectors: List<String>,
    val scriptContentRoots: List<String>,
)
