/*
 * Holds one site's copy of a web book, with its URLs, metadata and parsing rules.
 */
package com.solviria.app.data.model.domain.search

data class WebBookOnlineSource(
    val bookSourceId: String,
    val siteCode: String,
    val library: String,
    val language: String?,
    val tocUrl: String,
    val introductionUrl: String,
    val firstPageUrl: String,
    val serialStatus: String,
    val totalWordCount: Long,
    val confidenceScore: Int,
    val parseRules: WebBookParseRules,
) {
    /**
     * Returns introductionUrl, else tocUrl, else firstPageUrl; whitespace-only values count as
     * blank.
     */
    fun preferredDetailUrl(): String = introductionUrl.ifBlank { tocUrl.ifBlank { firstPageUrl } }
}
