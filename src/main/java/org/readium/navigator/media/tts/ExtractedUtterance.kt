/*
 * Holds one utterance's text with its id, resource index, locator and optional language.
 */
package org.readium.navigator.media.tts

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Language

data class ExtractedUtterance(
    val id: String,
    val text: String,
    val resourceIndex: Int,
    val locator: Locator,
    val language: Language?
)
