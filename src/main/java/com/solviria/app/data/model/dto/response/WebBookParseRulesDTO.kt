/*
 * Bundles nullable lists of selector strings, grouped by the page part each list targets.
 */
package com.solviria.app.data.model.dto.response

data class WebBookParseRulesDTO(
    val contentRootSelectors: List<String>? = null,
    val chapterTitleSelectors: List<String>? = null,
    val tocContainerSelectors: List<String>? = null,
    val tocItemSelectors: List<String>? = null,
    val scriptContentRoots: List<String>? = null
)
