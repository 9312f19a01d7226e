/*
 * Holds the text of one example prompt.
 */
package com.solviria.app.data.model.domain.search.ai

data class ExamplePrompt(
    val text: String
)
