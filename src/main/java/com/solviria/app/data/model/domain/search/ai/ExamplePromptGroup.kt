/*
 * Groups a list of example prompts under one group label.
 */
package com.solviria.app.data.model.domain.search.ai

data class ExamplePromptGroup(val group: String, val prompts: List<ExamplePrompt>)
