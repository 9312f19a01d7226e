/*
 * Converts example prompt groups between the server response, stored preferences and the domain
 * model.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.search.ai.ExamplePrompt
import com.solviria.app.data.model.domain.search.ai.ExamplePromptGroup
import com.solviria.app.data.model.dto.response.ai.ExamplePromptGroupDTO
import com.solviria.app.data.model.pref.ExamplePromptGroupPref
import com.solviria.app.data.model.pref.ExamplePromptPref

fun ExamplePromptPref.toExamplePrompt(): ExamplePrompt {
    return ExamplePrompt(text = text)
}

/**
 * Prompts are mapped one by one in order, and toExamplePromptGroupPref mirrors this for storage.
 */
fun ExamplePromptGroupPref.toExamplePromptGroup(): ExamplePromptGroup {
    return ExamplePromptGroup(
        group = group,
        prompts = prompts.map { it.toExamplePrompt() }
    )
}

fun ExamplePromptGroup.toExamplePromptGroupPref(): ExamplePromptGroupPref {
    return ExamplePromptGroupPref(
        group = group,
        prompts = prompts.map { it.toExamplePromptPref() }
    )
}

fun ExamplePrompt.toExamplePromptPref(): ExamplePromptPref {
    return ExamplePromptPref(text = text)
}

/**
 * The response holds prompts as plain strings in tips. Each one is wrapped in an ExamplePrompt in
 * order, so empty tips gives a group with no prompts.
 */
fun ExamplePromptGroupDTO.toExamplePromptGroup(): ExamplePromptGroup {
    return ExamplePromptGroup(
        group = group,
        prompts = tips.map { ExamplePrompt(it) }
    )
}
