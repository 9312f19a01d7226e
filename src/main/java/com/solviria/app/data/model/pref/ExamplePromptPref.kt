/*
 * Wraps a single non-null text string as one example prompt.
 */
package com.solviria.app.data.model.pref

data class ExamplePromptPref(
    val text: String
)
