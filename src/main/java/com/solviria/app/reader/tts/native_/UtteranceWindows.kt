/*
 * Finds the utterance whose locator equals a given one within a remembered collection and returns
 * it with its immediate neighbours, following the collection's iteration order.
 */
package com.solviria.app.reader.tts.native_

import com.solviria.app.reader.tts.chunk.ChunkUtteranceWindow

import org.readium.navigator.media.tts.ExtractedUtterance
import org.readium.r2.shared.publication.Locator

/** Returns the utterance matching [locator] with its neighbours, or null when none matches. */
fun findWindow(
    rememberedUtterances: Collection<ExtractedUtterance>,
    locator: Locator,
): ChunkUtteranceWindow? {
    val utterances = rememberedUtterances.toList()
    // With duplicate locators, the first match wins.
    val currentIndex = utterances.indexOfFirst { it.locator == locator }
    if (currentIndex < 0) return null
    // At index 0 previous is null; at the last index next is null.
    return ChunkUtteranceWindow(
        previous = utterances.getOrNull(currentIndex - 1),
        current = utterances[currentIndex],
        next = utterances.getOrNull(currentIndex + 1),
    )
}
