/*
 * Builds the domain form of a web book search result from its DTO, with no null inputs left in
 * most fields. Missing strings become empty, missing numbers become zero and missing lists become
 * empty. The public detail mapper maps each source, and each source gets its parse rules from
 * toWebBookParseRules.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.search.WebBookOnlineSource
import com.solviria.app.data.model.domain.search.WebBookOnlineSourceDetail
import com.solviria.app.data.model.domain.search.WebBookParseRules
import com.solviria.app.data.model.dto.response.WebBookOnlineSourceDTO
import com.solviria.app.data.model.dto.response.WebBookOnlineSourceDetailDTO
import com.solviria.app.data.model.dto.response.WebBookParseRulesDTO

/**
 * This is used as the library whenever the DTO gives none, or gives only blanks.
 */
private const val DEFAULT_HTML_BOOK_LIBRARY = "zh"

/**
 * library and language are trimmed first, and an empty result is treated as absent. For example, a
 * library of "  " trims to "", becomes null and falls back to "zh". Language has no default and
 * stays null.
 */
private fun WebBookOnlineSourceDTO.toWebBookOnlineSource(): WebBookOnlineSource {
    return WebBookOnlineSource(
        bookSourceId = bookSourceId.orEmpty(),
        siteCode = siteCode.orEmpty(),
        library = library?.trim()?.ifEmpty { null } ?: DEFAULT_HTML_BOOK_LIBRARY,
        language = language?.trim()?.ifEmpty { null },
        tocUrl = tocUrl.orEmpty(),
        introductionUrl = introductionUrl.orEmpty(),
        firstPageUrl = firstPageUrl.orEmpty(),
        serialStatus = serialStatus.orEmpty(),
        totalWordCount = totalWordCount ?: 0L,
        confidenceScore = confidenceScore ?: 0,
        parseRules = toWebBookParseRules(parseRules)
    )
}

/**
 * A null sources list yields an empty list of sources.
 */
fun WebBookOnlineSourceDetailDTO.toWebBookOnlineSourceDetail(): WebBookOnlineSourceDetail {
    return WebBookOnlineSourceDetail(
        bookUnifiedId = bookUnifiedId.orEmpty(),
        title = title.orEmpty(),
        primaryAuthor = primaryAuthor.orEmpty(),
        coverUrl = coverUrl.orEmpty(),
        description = description.orEmpty(),
        sources = sources.orEmpty().map { it.toWebBookOnlineSource() },
    )
}

/**
 * A null DTO still returns a rules object, with all five selector lists empty.
 */
private fun toWebBookParseRules(dto: WebBookParseRulesDTO?): WebBookParseRules {
    return WebBookParseRules(
        contentRootSelectors = dto?.contentRootSelectors.orEmpty(),
        chapterTitleSelectors = dto?.chapterTitleSelectors.orEmpty(),
        tocContainerSelectors = dto?.tocContainerSelectors.orEmpty(),
        tocItemSelectors = dto?.tocItemSelectors.orEmpty(),
        scriptContentRoots = dto?.scriptContentRoots.orEmpty(),
    )
}
