/*
 * Bundles one online book source's identifiers, start URLs and parse rules; library and language
 * are optional.
 */
package com.solviria.app.data.model.domain.book

data class OnlineBookSourceMetadata(
    val bookSourceId: String,
    val siteCode: String,
    val library: String?,
    val language: String?,
    val tocUrl: String,
    val firstPageUrl: String,
    val parseRules: OnlineBookParseRules
)
