package com.solviria.app.data.model.domain.book

/**
 * 在线书籍解析规则
 */
data class OnlineBookParseRules(
    val contentRootSelectors: List<String>,
    val chapterTitleSelectors: List<String>,
    val tocContainerSelectors: List<String>,
    val tocItemSelectors: List<String>,
    val scriptContentRoots: List<String>,
)
