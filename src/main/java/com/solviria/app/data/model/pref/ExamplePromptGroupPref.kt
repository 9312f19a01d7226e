/*
 * Pairs a group string with the ExamplePromptPref entries listed under it.
 */
package com.solviria.app.data.model.pref

data class ExamplePromptGroupPref(
    val group: String,
    val prompts: List<ExamplePromptPref>
)
