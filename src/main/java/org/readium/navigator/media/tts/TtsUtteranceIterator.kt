package org.readium.navigator.media.tts

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.indexOfFirstWithHref
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.publication.services.content.content
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.tokenizer.Tokenizer

/**
 * Walks the publication's content from [initialLocator] and splits each text segment into
 * utterances with the tokenizer of the segment's language (else the publication's). Moves both
 * ways; an utterance's id stays the same whichever way it is reached.
 */
internal class TtsUtteranceIterator(
    private val publication: Publication,
    private val tokenizerFactory: (Language?) -> Tokenizer<String, IntRange>,
    initialLocator: Locator?,
) {

    data class Utterance2(
        val id: String,
        val text: String,
        val resourceIndex: Int,
        val locator: Locator,
        val language: Language?,
    )

    private var startLocator: Locator? = initialLocator
    private var content: Content.Iterator? = null
    // Utterances of the content element read last, and the position in them.
    private var utterances: List<Utterance2> = emptyList()
    private var index = -1

    fun open() {
        content = publication.content(startLocator)?.iterator()
        utterances = emptyList()
        index = -1
    }

    fun seek(locator: Locator) {
        startLocator = locator
        open()
    }

    /** The utterance read last; null before the first [next] or [previous] after opening. */
    fun current(): Utterance2? = utterances.getOrNull(index)

    suspend fun next(): Utterance2? {
        while (index + 1 >= utterances.size) {
            val it = content ?: return null
            if (!it.hasNext()) return null
            utterances = utterancesOf(it.next())
            index = -1
        }
        return utterances[++index]
    }

    suspend fun previous(): Utterance2? {
        while (index - 1 < 0) {
            val it = content ?: return null
            if (!it.hasPrevious()) return null
            utterances = utterancesOf(it.previous())
            index = utterances.size
        }
        return utterances[--index]
    }

    private fun utterancesOf(element: Content.Element): List<Utterance2> {
        val textElement = element as? Content.TextElement ?: return emptyList()
        val resourceIndex = publication.readingOrder.indexOfFirstWithHref(element.locator.href) ?: -1
        return textElement.segments.flatMap { segment ->
            val language = segment.language ?: publication.metadata.language
            tokenizerFactory(language).tokenize(segment.text).map { range ->
                val locator = segment.locator.locatorForRange(range)
                Utterance2(
                    id = "${segment.locator.href}#${segment.locator.locations.progression ?: 0.0}:${range.first}",
                    text = segment.text.substring(range),
                    resourceIndex = resourceIndex,
                    locator = locator,
                    language = language,
                )
            }
        }
    }
}
