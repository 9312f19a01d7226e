/*
 * Pairs a language tag with its display name, without any sample text.
 */
package com.solviria.feature.valnetro.impl.data.model.domain

data class SampleLanguage(
    val languageTag: String,
    val displayName: String
)
