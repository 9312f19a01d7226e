/*
 * Wraps TtsUtteranceIterator to hand out ExtractedUtterance values, remembering the last one
 * returned. next, previous and readForward move the iterator and replace it; open and seek reset
 * the iterator and forget it, so the following currentOrNext reads afresh.
 */
package org.readium.navigator.media.tts

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.tokenizer.Tokenizer

class TtsUtteranceSource(
    publication: Publication,
    tokenizerFactory: (Language?) -> Tokenizer<String, IntRange>,
    initialLocator: Locator?,
) {

    private val iterator = TtsUtteranceIterator(
        publication = publication,
        tokenizerFactory = tokenizerFactory,
        initialLocator = initialLocator,
    )

    private var current: ExtractedUtterance? = null

    private fun TtsUtteranceIterator.Utterance2.toUtterance(): ExtractedUtterance {
        return ExtractedUtterance(
            id = id,
            text = text,
            resourceIndex = resourceIndex,
            locator = locator,
            language = language
        )
    }

    suspend fun open() {
        iterator.open()
        current = null
    }

    /**
     * Returns the remembered utterance if any; otherwise advances the iterator once and remembers
     * the result, which may be null at the end.
     */
    suspend fun currentOrNext(): ExtractedUtterance? {
        current?.let {
            return it
        }

        current = iterator.next()?.toUtterance()

        return current
    }

    suspend fun next(): ExtractedUtterance? {
        current = iterator.next()?.toUtterance()

        return current
    }

    suspend fun previous(): ExtractedUtterance? {
        current = iterator.previous()?.toUtterance()

        return current
    }

    suspend fun readForward(limit: Int, maxTextLength: Int): List<ExtractedUtterance> {
        // A non-positive limit or maxTextLength returns an empty list without moving the iterator.
        if (limit <= 0 || maxTextLength <= 0) {
            return emptyList()
        }

        var characters = 0
        val utterances = buildList {
            while (size < limit) {
                val utterance = iterator.next()?.toUtterance() ?: break

                // current ends as the last utterance read, so a later currentOrNext repeats it.
                current = utterance
                add(utterance)

                characters += utterance.text.length
                // The utterance that reaches the length cap is still included: with cap 100 and
                // texts of 60 and 50 characters, both are returned.
                if (characters >= maxTextLength) {
                    break
                }
            }
        }

        return utterances
    }

    suspend fun seek(locator: Locator) {
        iterator.seek(locator)
        current = null
    }
}
