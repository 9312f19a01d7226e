/*
 * Sends a list of customization entries for a single book.
 */
package com.solviria.app.data.model.dto.request

data class CustomizationRequest(
    val bookId: String,
    val params: List<Customization>
)
