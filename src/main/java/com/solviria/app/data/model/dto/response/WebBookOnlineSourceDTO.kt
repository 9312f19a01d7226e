/*
 * Describes an online source for a web book, with its URLs, metadata and nested parse rules.
 */
package com.solviria.app.data.model.dto.response

/**
 * Every field defaults to null, so any subset of them may be given when constructing.
 */
data class WebBookOnlineSourceDTO(
    val bookSourceId: String? = null,
    val siteCode: String? = null,
    val library: String? = null,
    val language: String? = null,
    val tocUrl: String? = null,
    val introductionUrl: String? = null,
    val firstPageUrl: String? = null,
    val serialStatus: String? = null,
    val totalWordCount: Long? = null,
    val confidenceScore: Int? = null,
    val parseRules: WebBookParseRulesDTO? = null,
)
