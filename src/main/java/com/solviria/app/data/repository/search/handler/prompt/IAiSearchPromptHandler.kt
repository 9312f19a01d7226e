/*
 * Contract for holding AI search example prompt groups: a state flow of the current groups,
 * loading with an optional server refresh, a throttled refresh, and random selection that tries to
 * avoid repeating the previous result.
 */
package com.solviria.app.data.repository.search.handler.prompt

import com.solviria.app.data.model.domain.search.ai.ExamplePrompt
import com.solviria.app.data.model.domain.search.ai.ExamplePromptGroup
import kotlinx.coroutines.flow.StateFlow

interface IAiSearchPromptHandler {

    val examplePromptGroupListFlow: StateFlow<List<ExamplePromptGroup>>

    fun loadAiSearchExamplePrompts(checkAndRefreshFromServer: Boolean = true)

    fun getRandomExamplePrompts(
        groupCount: Int,
        promptsPerGroup: Int,
        lastResult: List<ExamplePrompt>? = null
    ): List<ExamplePrompt>

    fun checkAndRefreshAiSearchExamplePrompts()
}
