/*
 * Pairs a text passage with the language tag and display name it belongs to.
 */
package com.solviria.feature.valnetro.impl.data.model.domain

data class CloneSampleText(
    val languageTag: String,
    val displayName: String,
    val text: String
)
