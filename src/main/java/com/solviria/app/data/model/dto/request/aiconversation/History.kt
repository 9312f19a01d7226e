/*
 * One earlier question and answer pair, sent in a conversation request's history list.
 */
package com.solviria.app.data.model.dto.request.aiconversation

data class History(
    val question: String,
    val answer: String,
    val reference: String? = null
)
