/*
 * Feedback body where question is required and email and score may be null.
 */
package com.solviria.app.data.model.dto.request

data class FeedbackRequest(
    val email: String?,
    val question: String,
    val score: String?,
)
