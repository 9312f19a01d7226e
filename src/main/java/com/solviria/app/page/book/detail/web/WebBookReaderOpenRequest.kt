/*
 * Carries a web book's identity, display metadata, table-of-contents and first-chapter URLs, and
 * site parse rules for opening it.
 */
package com.solviria.app.page.book.detail.web

import app.raldevan.RaldeVanTaskParseRules

data class WebBookReaderOpenRequest(
    val bookSourceId: String,
    val title: String,
    val author: String,
    val cover: String,
    val siteCode: String,
    val library: String,
    val language: String?,
    val tocUrl: String,
    val firstChapterUrl: String,
    val parseRules: RaldeVanTaskParseRules,
)
